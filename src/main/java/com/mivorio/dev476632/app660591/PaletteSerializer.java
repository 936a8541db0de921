package com.mivorio.dev476632.app660591;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PaletteSerializer implements com.bumptech.glide.load.f {
    private static boolean serializePalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> source, OutputStream os) {
        SerializablePalette palette = new SerializablePalette(source.a());
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(palette);
            oos.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String a() {
        return PaletteSerializer.class.getSimpleName();
    }

    @Override
    public boolean a(Object source, OutputStream os) {
        return serializePalette((com.bumptech.glide.load.b.l) source, os);
    }
}
