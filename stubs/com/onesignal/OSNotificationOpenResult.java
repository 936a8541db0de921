// Stand-in for the push service's (OneSignal 3) OSNotificationOpenResult: notification.isAppInFocus is whether
// the app was in focus, notification.payload.launchURL the notification's launch URL.
package com.onesignal;

public class OSNotificationOpenResult {
    public final OSNotification notification;

    public OSNotificationOpenResult(String launchUrl, boolean appInFocus) {
        notification = new OSNotification(new OSNotificationPayload(launchUrl), appInFocus);
    }

    public static class OSNotification {
        public final boolean isAppInFocus;
        public final OSNotificationPayload payload;

        OSNotification(OSNotificationPayload payload, boolean appInFocus) {
            this.payload = payload;
            isAppInFocus = appInFocus;
        }
    }

    public static class OSNotificationPayload {
        public final String launchURL;

        OSNotificationPayload(String launchUrl) {
            launchURL = launchUrl;
        }
    }
}
