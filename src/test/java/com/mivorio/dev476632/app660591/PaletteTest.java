/*
 * Checks that PaletteStreamDecoder turns PNG bytes into a Palette, builds it again without the
 * filter when no swatch passes, reads back what PaletteEncoder wrote, and rejects bytes that are
 * neither. Each test builds its image with stripes, decodes it at original size through decode,
 * and flattens the result with describe into one string that can be compared whole. The round-trip
 * test chains decoder, encoder, a second decode and PaletteTarget, so the second decode has to
 * take the encoder's bytes as a palette rather than as an image.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The palette plug-in as the image loader drives it: image stream -> palette, palette cache, target callback
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteTest {

    // the loader's own bitmap decoder
    static final ResourceDecoder<InputStream, Bitmap> BITMAPS = new ResourceDecoder<InputStream, Bitmap>() {
        @Override
        public Resource<Bitmap> decode(InputStream source, int width, int height) throws IOException {
            // decodeStream returns null instead of throwing for bytes that hold no image, so the
            // null is turned into an IOException here; width and height are ignored and the bitmap
            // keeps its encoded size.
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            if (bitmap == null) {
                throw new IOException("Not an image");
            }
            return new SimpleResource<>(bitmap);
        }

        @Override
        public String getId() {
            return "bitmap";
        }
    };

    /**
     * The array order fixes the order of the eight target slots in describe's output: in the
     * black-and-white test, slot five shows ffffff and slot eight shows 000000.
     */
    private static final Target[] TARGETS = {PaletteTargets.FIRST, PaletteTargets.SECOND, PaletteTargets.THIRD,
            PaletteTargets.FOURTH, PaletteTargets.FIFTH, PaletteTargets.SIXTH, PaletteTargets.SEVENTH, PaletteTargets.EIGHTH};

    // a PNG of vertical stripes: colours[k] repeated widths[k] columns, 10 pixels high
    static byte[] stripes(int[] colours, int[] widths) {
        // The image width is the sum of the widths: {6, 4} gives a 10 x 10 bitmap, so the
        // populations are 6 x 10 = 60 and 4 x 10 = 40.
        int width = 0;
        for (int w : widths) {
            width += w;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
        // x carries over from one stripe to the next: k = 0 fills columns 0 to 5, and k = 1 starts
        // at x = 6 and fills 6 to 9; widths needs at least as many entries as colours.
        for (int k = 0, x = 0; k < colours.length; k++) {
            for (int end = x + widths[k]; x < end; x++) {
                for (int y = 0; y < 10; y++) {
                    bitmap.setPixel(x, y, colours[k]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so each stripe's colour reaches the decoder exactly and the expected
        // hex values can be written out.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // swatches as colour x population, then each target's choice
    static String describe(Palette palette) {
        StringBuilder text = new StringBuilder();
        for (Palette.Swatch swatch : palette.getSwatches()) {
            // Alpha is masked off and the rest printed as six hex digits, then the population:
            // Color.rgb(64, 160, 240) over 3 columns of 10 rows gives "40a0f0x30".
            text.append(String.format("%06x", swatch.rgb & 0xffffff)).append('x').append(swatch.population).append(' ');
        }
        for (Target target : TARGETS) {
            Palette.Swatch swatch = palette.getSwatchForTarget(target);
            // A target with no matching swatch prints "-", so every palette yields exactly eight
            // target slots after its swatches.
            text.append(swatch == null ? "-" : String.format("%06x", swatch.rgb & 0xffffff)).append(' ');
        }
        // trim removes the trailing space left by the last append.
        return text.toString().trim();
    }

    static Palette decode(PaletteStreamDecoder decoder, byte[] data) throws IOException {
        // SIZE_ORIGINAL for both dimensions asks for the image at its own size.
        return (Palette) decoder.decode(new ByteArrayInputStream(data), com.bumptech.glide.request.target.Target.SIZE_ORIGINAL,
                com.bumptech.glide.request.target.Target.SIZE_ORIGINAL).get();
    }

    @Test
    public void imageWithoutSwatchesIsBuiltAgainWithoutTheFilter() throws IOException {
        // only black and white: nothing passes the filter, so the decoder builds the palette again without it
        Palette palette = decode(new PaletteStreamDecoder(new PaletteDeserializer(), BITMAPS),
                stripes(new int[] {Color.BLACK, Color.WHITE}, new int[] {6, 4}));
        // Only targets five and eight find a swatch, white and black, once the palette is built
        // again without the filter.
        assertEquals("000000x60 ffffffx40 - - - - ffffff - - 000000", describe(palette));
    }

    @Test
    public void paletteGoesThroughTheCacheToTheTarget() throws IOException {
        // Three and two columns give populations 30 and 20, and the two colours are picked by
        // targets two and three.
        byte[] image = stripes(new int[] {Color.rgb(64, 160, 240), Color.rgb(160, 20, 40)}, new int[] {3, 2});
        // the example in README.md
        PaletteStreamDecoder decoder = new PaletteStreamDecoder(new PaletteDeserializer(), BITMAPS);
        PaletteEncoder encoder = new PaletteEncoder(new PaletteSerializer());
        // A one-element array lets the callback lambda hand the delivered palette back to the
        // test.
        Palette[] delivered = new Palette[1];
        PaletteTarget target = new PaletteTarget(palette -> delivered[0] = palette);
        int[] size = new int[2];
        // The size the target reports is passed to both decodes, as the loader would pass it.
        target.getSize((width, height) -> { size[0] = width; size[1] = height; });

        Resource fromImage = decoder.decode(new ByteArrayInputStream(image), size[0], size[1]);
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // encode returns true when it has written the palette to the stream, which then serves as
        // the cache entry.
        assertTrue(encoder.encode(fromImage, cache));
        // This decode reads the encoder's bytes, not an image, and has to give back an equal
        // palette.
        Resource fromCache = decoder.decode(new ByteArrayInputStream(cache.toByteArray()), size[0], size[1]);
        target.onResourceReady(fromCache.get(), null);

        // Comparing describe strings checks every swatch, population and target choice at once,
        // since Palette does not compare by value.
        assertEquals(describe((Palette) fromImage.get()), describe(delivered[0]));
        assertEquals("40a0f0x30 a01428x20 - 40a0f0 a01428 - - - - -", describe(delivered[0]));
    }

    @Test
    public void streamThatIsNeitherImageNorPaletteFails() {
        PaletteStreamDecoder decoder = new PaletteStreamDecoder(new PaletteDeserializer(), BITMAPS);
        try {
            // A leading zero byte followed by text is neither an image nor a cached palette.
            decode(decoder, new byte[] {0, 'n', 'o', 'p', 'e'});
            fail();
        } catch (IOException e) {
            // The message comes from the palette path, not from the bitmap decoder's "Not an
            // image", so that is where the decoder reports the failure.
            assertEquals("Cannot read palette", e.getMessage());
        }
    }
}
