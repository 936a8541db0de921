/*
 * Glide decoder that reads one SerializablePalette from a Java object stream and wraps its palette
 * in a SimpleResource; width and height are ignored. Any failure while reading, including a wrong
 * object type, surfaces as an IOException that keeps the cause. The source must be an InputStream,
 * or the cast in decode throws before reading starts.
 */
package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class PaletteDeserializer implements ResourceDecoder {

    private static Resource<Palette> readPalette(InputStream is) throws IOException {
        try {
            ObjectInputStream ois = new ObjectInputStream(is);
            SerializablePalette palette = (SerializablePalette) ois.readObject();
            return new SimpleResource<>(palette.palette);
        } catch (Exception e) {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public Resource decode(Object source, int width, int height) throws IOException {
        return readPalette((InputStream) source);
    }

    @Override
    public String getId() {
        return PaletteDeserializer.class.getSimpleName();
    }
}
