/*
 * The app's start screen: lists the app's screens (R.array.activity_000_classes, by their titles)
 * and opens the one chosen.
 */
package com.mivorio.dev391844.app598321;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Both arrays are read by the same position, so they must list the screens in the same
        // order; a title with no class at its index fails on click.
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        ListView list = (ListView) findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No page is passed, so an Activity opens without NAVIGATION_PAGE. False comes
                // back when the class is missing, cannot be created or started, and the toast then
                // names the chosen title.
                if (!IntentHelper.openScreen(MainActivity.this, classes[position], null)) {
                    Toast.makeText(MainActivity.this, getString(R.string.failed_to_open_url, titles[position]), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
