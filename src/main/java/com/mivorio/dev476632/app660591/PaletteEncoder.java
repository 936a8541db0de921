package com.mivorio.dev476632.app660591;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements com.bumptech.glide.load.f {
    private final com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder;

    public PaletteEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    private boolean encodePalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> source, OutputStream os) {
        boolean result;

        try {
            // marker byte telling the decoder that a cached palette follows
            os.write(0);
            result = paletteEncoder.a(source, os);
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    @Override
    public String a() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean a(Object source, OutputStream os) {
        return encodePalette((com.bumptech.glide.load.b.l) source, os);
    }
}
