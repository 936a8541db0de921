// Stand-in for the push service's client (OneSignal 3): no server; it keeps what the app sets (the init
// builder with its open handler, display mode and flags; the subscription, sound and vibrate switches) and
// hands an opened notification (notificationOpened, called by whoever plays the push server) to the handler.
package com.onesignal;

import android.content.Context;

public class ai {
    private static a current;
    private static a initialised;
    public static boolean subscribed = true;
    public static boolean sound = true;
    public static boolean vibrate = true;

    // startInit
    public static a b(Context context) {
        current = new a(context);
        return current;
    }

    // the builder being set up, or a new one
    public static a c() {
        if (current == null) {
            current = new a(null);
        }
        return current;
    }

    // init
    public static void a(a builder) {
        initialised = builder;
        current = builder;
    }

    public static void c(boolean enabled) {
        subscribed = enabled;
    }

    public static void b(boolean enabled) {
        sound = enabled;
    }

    public static void a(boolean enabled) {
        vibrate = enabled;
    }

    // an opened notification reaches the handler of the initialised builder
    public static void notificationOpened(ab result) {
        if (initialised != null && initialised.b != null) {
            initialised.b.a(result);
        }
    }

    public static class a {
        public final Context context;
        public i b;
        public int i = k.b;
        public boolean f;
        public boolean h = true;

        a(Context context) {
            this.context = context;
        }
    }

    public interface i {
        void a(ab result);
    }

    // in-focus display options
    public static final class k {
        public static final int a = 0;
        public static final int b = 1;
        public static final int c = 2;
    }
}
