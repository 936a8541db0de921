/*
 * Writes a palette for Glide's cache as one SerializablePalette in a Java object stream, the form
 * PaletteDeserializer reads back; any IOException returns false.
 */
package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PaletteSerializer implements ResourceEncoder {
    private static boolean serializePalette(Resource<Palette> source, OutputStream os) {
        SerializablePalette palette = new SerializablePalette(source.get());
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(palette);
            // Flushing pushes the object stream's buffered bytes into os; the object stream is not
            // closed, so os stays open for its owner.
            oos.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getId() {
        return PaletteSerializer.class.getSimpleName();
    }

    @Override
    public boolean encode(Object source, OutputStream os) {
        return serializePalette((Resource) source, os);
    }
}
