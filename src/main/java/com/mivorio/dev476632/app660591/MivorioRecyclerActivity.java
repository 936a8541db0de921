package com.mivorio.dev476632.app660591;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/** A screen showing a grid: the toolbar, a recycler view laid out in columns, and the ad container. */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    static final int COLUMNS = 2;

    @Override
    protected void setActivityLayout() {
        setContentView(R.layout.recycler_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RecyclerView) findViewById(R.id.recycler)).setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
    }
}
