package com.mivorio.dev661033.app662325;

import android.app.Activity;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScratchTest {
    @Test
    public void theme() {
        Activity a = Robolectric.setupActivity(LauncherActivity.class);
        int style = ThemeUtils.getAttrResourceId(a, R.attr.toolbar_theme);
        System.out.println("STYLE " + Integer.toHexString(style) + " " + (style != 0 ? a.getResources().getResourceName(style) : ""));
        Context t = ThemeUtils.getThemedContext(a, style);
        System.out.println("TEXT " + Integer.toHexString(ThemeUtils.getTextColor(t)));
        System.out.println("SEC " + Integer.toHexString(ThemeUtils.getSecondaryTextColor(t, 0x12345678)));
        System.out.println("PRIM " + Integer.toHexString(ThemeUtils.resolveColor(a, R.attr.colorPrimary)));
        System.out.println("TIME " + TimeFormatter.format(0) + " " + TimeFormatter.format(61500) + " " + TimeFormatter.format(3723000));
        System.out.println("TITLE " + TitleFormatter.format(a, -1) + " / " + TitleFormatter.format(a, 2));
    }
}
