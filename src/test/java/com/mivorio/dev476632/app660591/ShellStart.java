/*
 * Launches the app through ShellTest.launch, prints the class, title and visible texts of the
 * screen it ends on, then measures, lays out and draws that screen's decor view into
 * target/shell-start.png.
 */
package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host: Robolectric plays the device. Run it with
 * mvn -q -B test -Dtest=ShellStart (the normal suite leaves it out). It prints the screen the app lands on
 * and writes target/shell-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellStart {

    @Test
    public void start() throws Exception {
        Activity activity = ShellTest.launch();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title:    " + activity.getTitle());
        System.out.println("Texts:    " + texts);

        // The decor view can still be 0 x 0 here, so 320 x 470 is used, the same portrait size
        // ShellTest works from.
        int width = root.getWidth() > 0 ? root.getWidth() : 320;
        int height = root.getHeight() > 0 ? root.getHeight() : 470;
        // Measuring and laying out with EXACTLY gives every view a size before draw; without it
        // the drawn bitmap could stay empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory has
        // to exist or FileOutputStream throws.
        File png = new File("target/shell-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only a TextView that is shown, with every ancestor visible, and has text is collected;
        // other views are searched only when they are ViewGroups.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
