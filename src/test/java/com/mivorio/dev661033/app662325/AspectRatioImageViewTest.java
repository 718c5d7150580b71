/*
 * Robolectric measurements of AspectRatioImageView with a 100 by 50 drawable, which gives a 2:1
 * ratio. In the first two tests one side is fixed by an exact measure spec, and the test checks
 * the side the view derives from it. The last test adds an ancestor id and a width ratio that cap
 * the width while the ancestor is present.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view from an attribute set holding only aspectMatch, with a 100 by 50 shape
     * drawable.
     */
    private static AspectRatioImageView viewMatching(String match) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void widthMatchingTakesTheHeightFromTheDrawablesRatio() {
        AspectRatioImageView view = viewMatching("width");
        // With width exactly 200 and height unspecified, 200 × 50 / 100 gives a height of 100.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void heightMatchingTakesTheWidthFromTheDrawablesRatio() {
        AspectRatioImageView view = viewMatching("height");
        // With height exactly 30 and width up to 500, 30 × 100 / 50 gives a width of 60, which
        // fits under the 500 limit.
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY));
        assertEquals(60, view.getMeasuredWidth());
        assertEquals(30, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorsCapNarrowsTheViewAndAMissingAncestorLeavesItAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view names title_text as its ancestor with widthRatio 0.5; with a 200-wide ancestor
        // the expected width is 100 and, at 2:1, the height is 50.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").addAttribute(R.attr.parentId, "@id/title_text")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Reuses the 100 by 50 drawable, so the same 2:1 ratio applies.
        view.setImageDrawable(viewMatching("width").getDrawable());
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.title_text);
        ancestor.addView(view);
        // In a window the walk up ends at a parent that is not a view.
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(200, 200));
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // Once no ancestor carries title_text, the cap no longer applies and the view takes the
        // full 200 width and a height of 100.
        ancestor.setId(R.id.artist_text);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
