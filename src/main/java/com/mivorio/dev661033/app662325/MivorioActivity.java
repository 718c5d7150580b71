package com.mivorio.dev661033.app662325;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio and web page screens. It sets the content layout and the title, shows the Up
 * button in the action bar (Up returns to the launcher), and calls the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether an option of a screen is switched on. The screens pass the mode they were
     * made with; "none" means the option is off.
     */
    public static class ActivityHelper {

        public boolean isEnabled(Activity activity, String mode) {
            // null and "none" both mean off; any other value, even an empty string, means on.
            return null != mode && !"none".equals(mode);
        }
    }

    /** The screens of the app (simple class names), from R.array.activity_000_classes. */
    public abstract String[] getActivityClasses();

    /** The kind of screen, e.g. "Audio" or "HTML Archive". */
    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /** Whether the screen's ads are switched on; when they are, the base calls loadAds() once the screen is built. */
    protected abstract boolean shouldShowAds();

    /** Sets the content view; called from onCreate. */
    protected abstract void setContentLayout();

    /** Loads the screen's ads into its ad layout. */
    public void loadAds() {
    }

    /**
     * Gives the screen the colours of the toolbar: its background colour and its text colour,
     * -1 where a colour is not supplied.
     */
    protected void applyToolbarColors(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the title and action bar are set, so a toolbar the screen installs here is
        // the one they go to.
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar leaves the screen with no Up button.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's own onCreate, when its views exist: hands it the toolbar colours and
     * loads the ads if they are on.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // colorPrimary from the screen's theme; -1 when the theme does not set it.
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int backgroundColor = a.getColor(0, -1);
        // The array is recycled only after the colour is read from it.
        a.recycle();
        // The text colour is always passed as not supplied.
        applyToolbarColors(backgroundColor, -1);
        if (shouldShowAds()) {
            loadAds();
        }
    }

    protected void setActivityTitle(@StringRes int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu); the screens add their own items first. */
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returns what AppCompat returns, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the launcher, closing the screens above it
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Ends this screen even when the launcher was not on the stack and CLEAR_TOP removed
            // nothing.
            finish();
            // Marks Up as handled, so the default home handling does not run as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
