// Stand-in for the push service's client (OneSignal 3): no server; it keeps what the app sets (the init
// builder with its open handler, display mode and flags; the subscription, sound and vibrate switches) and
// hands an opened notification (notificationOpened, called by whoever plays the push server) to the handler.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Builder current;
    private static Builder initialised;
    public static boolean subscribed = true;
    public static boolean sound = true;
    public static boolean vibrate = true;

    public static Builder startInit(Context context) {
        current = new Builder(context);
        return current;
    }

    // the builder being set up, or a new one
    public static Builder getCurrentOrNewInitBuilder() {
        if (current == null) {
            current = new Builder(null);
        }
        return current;
    }

    public static void init(Builder builder) {
        // Only stores the builder, unlike OneSignal's real init, which registers the device with
        // its server; nothing is sent, even when the subscription changes.
        initialised = builder;
        current = builder;
    }

    public static void setSubscription(boolean enabled) {
        subscribed = enabled;
    }

    public static void enableSound(boolean enabled) {
        sound = enabled;
    }

    public static void enableVibrate(boolean enabled) {
        vibrate = enabled;
    }

    // an opened notification reaches the handler of the initialised builder
    public static void notificationOpened(OSNotificationOpenResult result) {
        if (initialised != null && initialised.mNotificationOpenedHandler != null) {
            initialised.mNotificationOpenedHandler.notificationOpened(result);
        }
    }

    public static class Builder {
        public final Context mContext;
        public NotificationOpenedHandler mNotificationOpenedHandler;
        public OSInFocusDisplayOption mDisplayOption = OSInFocusDisplayOption.InAppAlert;
        public boolean mUnsubscribeWhenNotificationsAreDisabled;
        public boolean mDisplayOptionCarryOver = true;

        Builder(Context context) {
            mContext = context;
        }
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }
}
