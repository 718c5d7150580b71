package com.mivorio.dev661033.app662325;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (see README): opens the launcher and prints what
 * it shows; with -Dscreen=NAME it then taps that entry and prints what the opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AudioScreens {

    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Same lookup as the launcher test: the list is the content frame's first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Adapter entries = list.getAdapter();
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItem(i));
        }
        String screen = System.getProperty("screen");
        // Without -Dscreen only the launcher's entries are printed.
        if (screen == null || screen.isEmpty()) {
            return;
        }
        // Robolectric binds no service by itself: open hands the screen the binders the services
        // return. Then run the services the screen starts, as Android would, until it starts no more.
        Activity opened = open(screen);
        // At most 20 rounds. Each runs the services queued by the round before, since a service
        // may start more.
        for (int round = 0; round < 20; round++) {
            // Copied before clearing, so services started during this round wait for the next one.
            List<Intent> started = new ArrayList<>(otherServices);
            otherServices.clear();
            for (Intent intent : started) {
                runIntentService(intent);
            }
            // A 50 ms pause per round before idling, so the loop takes at least one second in all.
            SystemClock.sleep(50);
            idle();
        }
        System.out.println("== " + opened.getTitle());
        print(opened.getWindow().getDecorView(), "  ");
    }

    /**
     * Hidden views and everything under them are skipped, and empty texts are not printed. Nested
     * views keep the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
