package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar (with an up button back to the home
 * screen) and title, and asks whether ads are shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether ads of the given network are on; "none" means no ad network. */
    static class AdSettings {
        boolean isEnabled(Context context, String adType) {
            return adType != null && !"none".equals(adType);
        }
    }

    /** The same ad gate, as the web screen asks it. */
    static class ActivityHelper {
        boolean check(Context context, String adType) {
            return new AdSettings().isEnabled(context, adType);
        }
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityName();

    protected abstract String getActivityTitle();

    protected void onColorsResolved(int dominantColor, int accentColor) {
    }

    protected boolean shouldShowAds() {
        return false;
    }

    protected void setActivityLayout() {
    }

    protected void setupContentView() {
        setActivityLayout();
    }

    protected boolean checkActivity() {
        return shouldShowAds();
    }

    public void setupAds() {
    }

    public void initialize() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        setupContentView();
        showToolbar();
        setTitle(getActivityTitle());
        if (checkActivity()) {
            setupAds();
        }
    }

    private void showToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(!(this instanceof DashboardActivity));
        }
    }

    protected void setupToolbar(int titleResId) {
        showToolbar();
        setActivityTitle(titleResId);
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createCommonOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return OptionsMenuHandler.handleItem(this, item) || super.onOptionsItemSelected(item);
    }
}
