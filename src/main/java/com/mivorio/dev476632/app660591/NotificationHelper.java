/*
 * Routes taps on OneSignal push notifications and keeps OneSignal's subscription, sound and
 * vibration in step with the app's default shared preferences. init stores the context in a static
 * field and starts OneSignal with the shared open handler. It then applies the current settings
 * and registers a listener that re-applies them on each preference change. The open handler reads
 * that stored context, so init must run before any notification is opened. The launch URL picks
 * what opens: a web page in a browser, a named activity for the app's own scheme, or else the
 * launcher activity.
 */
package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public final class NotificationHelper {

    /**
     * Set by init and read by the open handler to start activities; null until init has run.
     */
    private static Context appContext;

    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly, so
     * a listener with no other reference could be collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private static final OneSignal.NotificationOpenedHandler notificationHandler = new OneSignal.NotificationOpenedHandler() {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // Handle the tap/open action for the notification
            if (result.notification != null && result.notification.payload != null) {
                String url = result.notification.payload.launchURL;
                if (url != null && !url.isEmpty()) {
                    // Any URL starting with "http", including "https", goes to an external viewer;
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an
                    // Activity.
                    if (url.startsWith("http")) {
                        // Open URL in external browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        return;
                    } else if (url.startsWith("mivorio://")) {
                        // Open specific activity by name
                        String activityName = url.split("://", -1)[1];
                        String classPath    = resolveActivityClass(appContext, activityName);
                        try {
                            // An unmatched name resolves to "", so loading throws and the catch
                            // falls through to the default; a class that loads but is not an
                            // Activity also falls through.
                            Class<?> clazz = appContext.getClassLoader().loadClass(classPath);
                            if (Activity.class.isAssignableFrom(clazz)) {
                                Intent intent = new Intent(appContext, clazz);
                                // REORDER_TO_FRONT brings an existing instance of that activity
                                // forward instead of stacking a new one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                                return;
                            }
                        } catch (Throwable t) {
                            // Invalid activity, fall through to default
                        }
                    }
                }
            }

            // Default: open main activity
            if (!result.notification.isAppInFocus) {
                // This fallback runs only when the app is not in focus; an open while in focus
                // with no usable URL starts nothing.
                Intent launchIntent = appContext.getPackageManager()
                        .getLaunchIntentForPackage(appContext.getPackageName());
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started.
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(launchIntent);
                }
            }
        }
    };

    /**
     * Searches two string-array resources in order, matching case-insensitively, and returns the
     * package name plus "." plus the first matching entry in its stored casing, e.g. "main"
     * matching "Main" in package p gives "p.Main"; returns "" when nothing matches.
     */
    static String resolveActivityClass(Context context, String activityName) {
        String packageName = context.getPackageName();
        final int[] resourceIds = new int[] {
                R.array.activity_000_classes ,
                R.array.hidden_activity_classes
        };
        for (int i=0;i<resourceIds.length;i++) {
            int resource = resourceIds[i];
            String[] classNames = context.getResources().getStringArray(resource);
            for (int j = 0; j < classNames.length; j++) {
                if (classNames[j].equalsIgnoreCase(activityName)) {
                    return packageName + "." + classNames[j];
                }
            }
        }

        return "";
    }

    public NotificationHelper(){}

    public static void init(Context context) {
        appContext = context;

        OneSignal.Builder builder = OneSignal.startInit(context);
        builder.mNotificationOpenedHandler = notificationHandler;
        OneSignal.OSInFocusDisplayOption mode = OneSignal.OSInFocusDisplayOption.Notification;
        OneSignal.getCurrentOrNewInitBuilder().mDisplayOptionCarryOver = false;
        builder.mDisplayOption = mode;
        // OneSignal unsubscribes the device when notifications are disabled for the app.
        builder.mUnsubscribeWhenNotificationsAreDisabled = true;
        OneSignal.init(builder);

        // Applied once here so OneSignal matches the stored settings before any change arrives.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        applySettings(preferences);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any key change, even one unrelated to notifications, re-applies all three
                // settings; each call to init registers one more listener.
                applySettings(sharedPreferences);
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Each missing key defaults to true, so with no saved settings the device is subscribed with
     * sound and vibration on.
     */
    private static void applySettings(SharedPreferences preferences) {
        boolean notificationEnabled  = preferences.getBoolean("notification_enabled", true);
        boolean notificationSound    = preferences.getBoolean("notification_sound", true);
        boolean notificationVibrate  = preferences.getBoolean("notification_vibrate", true);

        OneSignal.setSubscription(notificationEnabled);
        OneSignal.enableSound(notificationSound);
        OneSignal.enableVibrate(notificationVibrate);
    }
}
