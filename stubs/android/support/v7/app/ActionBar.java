// Stand-in for the support library's ActionBar, wrapping the framework's: b(show) shows or hides the bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void b(boolean show) {
        if (show) {
            bar.show();
        } else {
            bar.hide();
        }
    }
}
