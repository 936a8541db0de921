/*
 * Glide encoder that writes a single zero byte and then another palette encoder's output.
 * PaletteStreamDecoder peeks at that first byte: zero means a cached palette follows, and any
 * other value is taken as image data.
 */
package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements ResourceEncoder {
    private final ResourceEncoder<Palette> paletteEncoder;

    public PaletteEncoder(ResourceEncoder<Palette> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    private boolean encodePalette(Resource<Palette> source, OutputStream os) {
        boolean result;

        try {
            // marker byte telling the decoder that a cached palette follows
            os.write(0);
            result = paletteEncoder.encode(source, os);
        } catch (IOException e) {
            // An IOException from writing the marker reports false, so the palette is not counted
            // as written.
            result = false;
        }

        return result;
    }

    @Override
    public String getId() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean encode(Object source, OutputStream os) {
        return encodePalette((Resource) source, os);
    }
}
