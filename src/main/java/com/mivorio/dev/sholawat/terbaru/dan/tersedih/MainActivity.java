/*
 * Builds a plain ListView of screen titles in code, with no layout file, and opens the screen
 * whose row was tapped.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens and opens the one tapped. Up from a screen leads
 * back here.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel arrays: entry i of TITLES names the screen at entry i of
     * SCREENS. Both must keep the same length and order, because the rows are built from TITLES
     * and a tap looks its position up in SCREENS.
     */
    private static final Class<?>[] SCREENS = {Audio297247.class, Audio297251.class, Audio297259.class, Audio359484.class,
            Audio359532.class, Audio360898.class, Audio362860.class, Audio376383.class};
    private static final int[] TITLES = {R.string.Audio297247_activity_title, R.string.Audio297251_activity_title,
            R.string.Audio297259_activity_title, R.string.Audio359484_activity_title, R.string.Audio359532_activity_title,
            R.string.Audio360898_activity_title, R.string.Audio362860_activity_title, R.string.Audio376383_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // Resolved to strings once, so the adapter holds plain text.
            titles[i] = this.getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes SCREENS directly, since the adapter's rows are TITLES in
                // the same order.
                MainActivity.this.startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        this.setContentView(list);
    }
}
