/*
 * Shows one tile per entry of the navigation's class-name array, each titled through
 * AppNavigation. A tap starts the activity of that name in the app's package once AdHelper has run
 * its ad step. The adapter's count and each tile's position come from that same array, so tile i
 * is both titled and opened from class i.
 */
package com.mivorio.dev476632.app660591;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The home screen: a tile for each screen in the navigation; a tap opens that screen. */
public class HomeActivity extends DashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RecyclerView) findViewById(R.id.recycler)).setAdapter(new TileAdapter());
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityName() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return shouldShowAds();
    }

    void openScreen(int position) {
        // The array holds simple class names. Putting the package name in front forms the full
        // name, so each listed activity has to be in this package.
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + getActivityClasses()[position]);
        AdHelper.runAfterAd(this, new ActivityStarter(this, intent));
    }

    private final class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder(getLayoutInflater().inflate(R.layout.home_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            holder.title.setText(AppNavigation.getTitle(HomeActivity.this, position));
        }

        @Override
        public int getItemCount() {
            // Reads the string array from resources on every call; it is not cached.
            return getActivityClasses().length;
        }
    }

    private final class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        TileHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tile_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            openScreen(getAdapterPosition());
        }
    }
}
