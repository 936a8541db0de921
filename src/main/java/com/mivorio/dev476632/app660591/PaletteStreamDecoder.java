package com.mivorio.dev476632.app660591;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.c_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

// Decodes a palette either from a cached palette stream or by generating it from an image
public class PaletteStreamDecoder implements com.bumptech.glide.load.e {

    private final com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder;
    private final com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder;

    public PaletteStreamDecoder(com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder, com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    @Override
    public final com.bumptech.glide.load.b.l a(Object source, int width, int height) throws IOException {
        return decodeStream((InputStream) source, width, height);
    }

    // decodes the input stream into a Palette
    private com.bumptech.glide.load.b.l<android.support.v7.d.b> decodeStream(InputStream source, int width, int height) throws IOException {
        if (!source.markSupported()) {
            source = new BufferedInputStream(source);
        }
        if (!source.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }

        source.mark(1);
        boolean isPalette = source.read() == 0 ? false : true;
        source.reset();

        if (isPalette) {
            // decode the image and generate a palette from it
            com.bumptech.glide.load.b.l<Bitmap> bitmapResource = bitmapDecoder.a(source, width, height);
            try {
                // get the decoded bitmap
                Bitmap bitmap = bitmapResource.a();
                // use palette android support library to process the bitmap resource
                android.support.v7.d.b palette = new android.support.v7.d.b.a(bitmap).a()
                        .a(PaletteTargets.FIRST).a(PaletteTargets.SECOND).a(PaletteTargets.THIRD).a(PaletteTargets.FOURTH)
                        .a(PaletteTargets.FIFTH).a(PaletteTargets.SIXTH).a(PaletteTargets.SEVENTH).a(PaletteTargets.EIGHTH)
                        .b();

                if (Collections.unmodifiableList(palette.a).isEmpty()) {
                    // no swatches found: build again after clearing the builder's list
                    android.support.v7.d.b.a builder = new android.support.v7.d.b.a(bitmap).a()
                            .a(PaletteTargets.FIRST).a(PaletteTargets.SECOND).a(PaletteTargets.THIRD).a(PaletteTargets.FOURTH)
                            .a(PaletteTargets.FIFTH).a(PaletteTargets.SIXTH).a(PaletteTargets.SEVENTH).a(PaletteTargets.EIGHTH);
                    builder.a.clear();
                    palette = builder.b();
                }

                return new c_2<>(palette);

            } finally {
                // release the bitmap
                bitmapResource.c();
            }
        } else {
            // skip the marker byte and decode a cached Palette
            if (source.read() == 0) {
                return paletteDecoder.a(source, width, height);
            } else {
                throw new IOException("Cannot read palette magic.");
            }
        }
    }

    @Override
    public String a() {
        return PaletteStreamDecoder.class.getSimpleName();
    }
}
