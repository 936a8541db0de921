/*
 * Full-screen splash activity. It shows splash.png from the assets, places a tinted progress bar
 * using the image's on-screen bounds, then after a delay goes through AdHelper.runAfterAd to start
 * HomeActivity, found by name, and finishes. The static instance, the handler and the delayedStart
 * runnable let scheduleSplash re-time the pending start while the activity is alive. Clearing
 * instance in onStop and onDestroy makes later scheduleSplash calls do nothing.
 */
package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {
    /**
     * Set in onCreate and cleared in onStop and onDestroy; scheduleSplash only acts while it is
     * non-null.
     */
    private static SplashScreenActivity instance;
    private final String tag = "SplashScreenActivity";
    final String assetName = "";
    final int reservedInt1 = 0;
    final int reservedInt2 = 0;
    final int reservedInt3 = 0;
    final int reservedInt4 = 0;
    final int reservedInt5 = 0;
    final int reservedInt6 = 0;
    final String reservedString1 = "";
    final long reservedLong1 = 0L;
    final long reservedLong2 = 0L;
    final String reservedString2 = "";
    /**
     * Taken at the end of onCreate; scheduleSplash subtracts the time since then from the chosen
     * delay.
     */
    private long startTime;
    private boolean scheduled = false;
    private Handler handler;
    private Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            AdHelper.runAfterAd(SplashScreenActivity.this, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The target class is looked up by name under the app package. If it
                        // cannot be found, the exception is ignored and nothing starts, but finish
                        // is still posted.
                        startActivity(new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + ".HomeActivity")));
                    } catch (Exception e) {
                    }
                    // Posting to the handler created in onCreate runs finish on that thread's
                    // looper after the current callback, whether or not the start succeeded.
                    SplashScreenActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };

    public SplashScreenActivity() {
    }

    public static int clamp(float scale, int offset, int max) {
        // Multiplying by 0.0f gives 0, so round equals offset and the result is offset clamped to
        // [0, max]. For example offset -20 gives 0, and offset 50 with max 40 gives 40.
        int round = offset + Math.round(0.0f * scale);
        if (round < 0) {
            return 0;
        }
        return round > max ? max : round;
    }

    public static void scheduleSplash(long minDelay, long maxDelay) {
        if (instance != null) {
            SplashScreenActivity splashScreenActivity = instance;
            // The delay counts from startTime. With min=max=2000 and 500 ms gone it waits 1500;
            // with 3000 ms gone it clamps to 0.
            long delay = Math.max(0L, randomDelay(minDelay, maxDelay) - (System.currentTimeMillis() - splashScreenActivity.startTime));
            // Any pending start is removed first, so only one delayedStart is ever queued.
            splashScreenActivity.handler.removeCallbacks(splashScreenActivity.delayedStart);
            splashScreenActivity.handler.postDelayed(splashScreenActivity.delayedStart, delay);
            splashScreenActivity.scheduled = true;
        }
    }

    public static Object[] getImageBounds(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null) {
            return null;
        }
        float[] matrixValues = new float[9];
        // Entries 0 and 4 of the image matrix are its x and y scale factors.
        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[0];
        float scaleY = matrixValues[4];
        Drawable drawable = imageView.getDrawable();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        int scaledWidth = Math.round(intrinsicWidth * scaleX);
        int scaledHeight = Math.round(intrinsicHeight * scaleY);
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // Returns ten boxed values: x offset, y offset, scaled width and height, intrinsic width
        // and height, scaleX, scaleY, view width and height. A 100x50 drawable at scale 2 in a
        // 300x200 view gives offsets 50, 50 and size 200x100.
        return new Object[]{Integer.valueOf((width - scaledWidth) / 2), Integer.valueOf((height - scaledHeight) / 2), Integer.valueOf(scaledWidth), Integer.valueOf(scaledHeight), Integer.valueOf(intrinsicWidth), Integer.valueOf(intrinsicHeight), Float.valueOf(scaleX), Float.valueOf(scaleY), Integer.valueOf(width), Integer.valueOf(height)};
    }

    private static long randomDelay(long minDelay, long maxDelay) {
        // The result lies in [minDelay, maxDelay] inclusive. maxDelay must not be below minDelay,
        // or nextInt gets a non-positive bound and throws.
        return new Random().nextInt((int) (maxDelay - minDelay) + 1) + (int) minDelay;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before AdHelper.onCreate and everything after it, so scheduleSplash called from this
        // point on can reschedule this activity.
        instance = this;
        this.handler = new Handler();
        AdHelper.onCreate(this);
        // Hides the status and navigation bars in immersive mode while the layout still extends
        // under them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        setContentView(R.layout.splash);
        final ImageView imageView = (ImageView) findViewById(R.id.splash_view);
        ImageView iconHolder = (ImageView) findViewById(R.id.splash_icon_holder);
        // try-with-resources closes the asset stream. If splash.png cannot be opened, the catch
        // leaves the icon holder visible.
        try (InputStream splash = getAssets().open("splash.png")) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(splash));
            iconHolder.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.splash_loading_circle);
        // Posted so it runs after onCreate returns and the views are attached, instead of reading
        // sizes here while they are still zero.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#3F51B5"), PorterDuff.Mode.MULTIPLY);
                Object[] imageBounds = getImageBounds(imageView);
                // The x position is the image's horizontal offset in the view, clamped to the
                // view's width. An offset of 50 in a 300px view gives 50.
                float progressX = clamp(((Float) imageBounds[6]).floatValue(), ((Integer) imageBounds[0]).intValue(), ((Integer) imageBounds[8]).intValue());
                float progressY = clamp(((Float) imageBounds[7]).floatValue(), ((Integer) imageBounds[1]).intValue(), ((Integer) imageBounds[9]).intValue());
                int size = Math.round(((Float) imageBounds[6]).floatValue() * 0.0f);
                progressBar.setX(progressX);
                progressBar.setY(progressY);
                ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
                layoutParams.height = size;
                layoutParams.width = size;
                progressBar.setLayoutParams(layoutParams);
            }
        });
        this.startTime = System.currentTimeMillis();
        // The default post is skipped only if scheduleSplash has already run for this instance
        // since instance was set above.
        if (!this.scheduled) {
            this.scheduled = true;
            // randomDelay(0, 0) is 0, so the start is queued at once unless scheduleSplash
            // re-times it.
            this.handler.postDelayed(this.delayedStart, randomDelay(0L, 0L));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        AdHelper.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;
        // Leaving the screen keeps only the layout flags, so the system bars show again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
