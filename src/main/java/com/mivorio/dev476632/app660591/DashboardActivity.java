/*
 * An abstract activity base that subclasses configure through two hooks: whether to hide the
 * action bar and whether to show an ad. When the bar is shown, it finds this activity's position
 * among the configured activity class names. Its options menu adds a share action that is always
 * shown. Other menu items go first to OptionsMenuHandler and then to the superclass.
 */
package com.mivorio.dev476632.app660591;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {

    private ImageView bannerImage;
    /**
     * -1 means this activity's class is not among the listed names, or that it was not looked up
     * because the action bar is hidden.
     */
    int selectedIndex = -1;

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAd();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.b(false);
            }
        } else {
            // The names from getActivityClasses are relative to the package, so the package name
            // and a dot are prefixed before comparing with the class name.
            if (this.selectedIndex == -1) {
                // Find this activity's position among the listed activity class names
                String[] activityNames = getActivityClasses();
                String currentName = getClass().getName();
                String prefix = getPackageName() + ".";
                for (int i = 0; i < activityNames.length; i++) {
                    //noinspection SimplifiableIfStatement
                    if (currentName.equals(prefix + activityNames[i])) {
                        this.selectedIndex = i;
                        break;
                    } else {
                        this.selectedIndex = -1;
                    }
                }
            }
        }

        if (shouldShowAd()) {
            // When ads are enabled, the current layout must contain contentAdLayout as a
            // LinearLayout for this cast to succeed.
            LinearLayout adLayout = (LinearLayout) findViewById( com.mivorio.dev476632.app660591.R.id.contentAdLayout);
            AdHelper.attachAdView( this, adLayout );
        }

        // Called whether or not an ad view was attached.
        AdHelper.onCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate( com.mivorio.dev476632.app660591.R.menu.dashboard_options_menu, menu );
        }

        // The share item is added in code after the menu resource is inflated, with the share ID
        // that onOptionsItemSelected checks.
        MenuItem menuItem = menu.add( 0, com.mivorio.dev476632.app660591.R.id.share, 0, com.mivorio.dev476632.app660591.R.string.options_menu_share );
        if (menuItem != null) {
            menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if (menuItem != null) {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                menuItem.setIcon( com.mivorio.dev476632.app660591.R.drawable.ic_share_black_24dp );
            }
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share opens the intent built by MarketIntentHelper. Other items go to OptionsMenuHandler
        // first, and to the superclass only when the handler returns false.
        if (item.getItemId() == com.mivorio.dev476632.app660591.R.id.share) {
            startActivity( MarketIntentHelper.createShareIntent(this) );
            return true;
        } else
            return OptionsMenuHandler.handleItem(this, item) || super.onOptionsItemSelected( item );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bannerImage != null) {
            bannerImage.setImageDrawable( null );
            bannerImage.setBackgroundDrawable( null );
            bannerImage = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
