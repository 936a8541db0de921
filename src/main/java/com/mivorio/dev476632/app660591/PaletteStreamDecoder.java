package com.mivorio.dev476632.app660591;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

// Decodes a palette either from a cached palette stream or by generating it from an image
public class PaletteStreamDecoder implements ResourceDecoder {

    private final ResourceDecoder<InputStream, Bitmap> bitmapDecoder;
    private final ResourceDecoder<InputStream, Palette> paletteDecoder;

    public PaletteStreamDecoder(ResourceDecoder<InputStream, Palette> paletteDecoder, ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    @Override
    public final Resource decode(Object source, int width, int height) throws IOException {
        return decodeStream((InputStream) source, width, height);
    }

    // decodes the input stream into a Palette
    private Resource<Palette> decodeStream(InputStream source, int width, int height) throws IOException {
        // Peeking needs mark/reset; the stream is wrapped only when it lacks them.
        if (!source.markSupported()) {
            source = new BufferedInputStream(source);
        }
        if (!source.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }

        // A limit of 1 keeps the mark valid for exactly the one byte read next.
        source.mark(1);
        // A leading 0 means a cached palette. Any other byte means image data, and so does -1 from
        // an empty stream.
        boolean isImage = source.read() != 0;
        source.reset();

        if (isImage) {
            // decode the image and generate a palette from it
            Resource<Bitmap> bitmapResource = bitmapDecoder.decode(source, width, height);
            try {
                // get the decoded bitmap
                Bitmap bitmap = bitmapResource.get();
                // use palette android support library to process the bitmap resource
                Palette palette = new Palette.Builder(bitmap).clearTargets()
                        .addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH)
                        .addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH)
                        .generate();

                // Retries without the builder's filters so colours they drop can still form
                // swatches. The result may still be empty.
                if (palette.getSwatches().isEmpty()) {
                    // no swatches found: build again after clearing the builder's filters
                    Palette.Builder builder = new Palette.Builder(bitmap).clearTargets()
                            .addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH)
                            .addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH);
                    builder.clearFilters();
                    palette = builder.generate();
                }

                return new SimpleResource<>(palette);

            } finally {
                // release the bitmap
                bitmapResource.recycle();
            }
        } else {
            // skip the marker byte and decode a cached Palette
            if (source.read() == 0) {
                return paletteDecoder.decode(source, width, height);
            } else {
                throw new IOException("Cannot read palette magic.");
            }
        }
    }

    @Override
    public String getId() {
        return PaletteStreamDecoder.class.getSimpleName();
    }
}
