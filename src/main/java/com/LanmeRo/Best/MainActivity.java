/*
 * Shows a full-screen list of the titles in main_screen_titles, and a tap starts the activity
 * whose class name sits at the same position in main_screen_classes.
 */
package com.LanmeRo.Best;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the podcast screens by their titles and starts the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays are read as parallel, so position i of the titles must match the class
        // name at position i.
        final String[] classes = getResources().getStringArray(R.array.main_screen_classes);
        ListView list = new ListView(this);
        // An id lets the platform save and restore the list's scroll state when the activity is
        // recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, classes[position])));
        setContentView(list);
    }
}
