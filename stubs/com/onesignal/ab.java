// Stand-in for the push service's (OneSignal 3) OSNotificationOpenResult: a.a is whether the app was in
// focus, a.d.k the notification's launch URL.
package com.onesignal;

public class ab {
    public final Notification a;

    public ab(String launchUrl, boolean appInFocus) {
        a = new Notification(new Payload(launchUrl), appInFocus);
    }

    public static class Notification {
        public final boolean a;
        public final Payload d;

        Notification(Payload payload, boolean appInFocus) {
            d = payload;
            a = appInFocus;
        }
    }

    public static class Payload {
        public final String k;

        Payload(String launchUrl) {
            k = launchUrl;
        }
    }
}
