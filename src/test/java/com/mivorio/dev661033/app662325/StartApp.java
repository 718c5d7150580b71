package com.mivorio.dev661033.app662325;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

/**
 * The app's start under Robolectric, its host here (see README): opens the launcher and prints what
 * it shows; with -Dscreen=NAME it then taps that entry and prints what the opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Adapter entries = list.getAdapter();
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItem(i));
        }
        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) {
            return;
        }
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        int position = java.util.Arrays.asList(classes).indexOf(screen);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Application app = launcher.getApplication();
        // Robolectric binds no service by itself: hand the screen the binders the services return.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        Activity opened = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Then run the services the screen starts, as Android would, until it starts no more.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (AudioService.class.getName().equals(name)) {
                    audio.withIntent(started).startCommand(0, round);
                } else if (started.getAction() == null && AudioCacheService.class.getName().equals(name)) {
                    continue; // Robolectric lists a bind among the starts
                } else {
                    Service service = Robolectric.buildService(serviceClass(started), started).create().get();
                    if (service instanceof IntentService) {
                        handle((IntentService) service, started);
                    } else {
                        service.onStartCommand(started, 0, round);
                    }
                }
            }
            SystemClock.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + opened.getTitle());
        print(opened.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the intent on the calling thread, as the service's worker thread would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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
