/*
 * Lists the titles of the screens named in R.array.activity_000_classes and starts the screen that
 * is tapped. The titles and the class names share one index, so a tapped position maps straight to
 * its class name.
 */
package com.mivorio.dev661033.app662325;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Each title is looked up by name: a class name X gives the string resource
            // X_activity_title. A missing resource makes getIdentifier return 0, and getString
            // then throws.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is joined to the package name, so each entry must be the simple name of a
        // class in this package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
