/*
 * Checks the three location views built in code: their child order, which children are visible
 * after each setter, their margins converted through DensityUtil, and that their backgrounds are
 * set. The test relies on fixed child indexes, so reordering children inside these views breaks
 * the casts here.
 */
package com.dortefen.cityselect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortefen.utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitySelectViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void headerItemViewShowsTheIconOnlyWhenGiven() {
        HeaderItemView view = new HeaderItemView(context);
        // Index 0 is taken as the icon and index 1 as the title; the casts fail if either is not a
        // TextView.
        TextView icon = (TextView) view.getChildAt(0);
        TextView title = (TextView) view.getChildAt(1);
        // Read once. The margin checks below pass only if the setters change this same params
        // object rather than replacing it.
        MarginLayoutParams margins = (MarginLayoutParams) title.getLayoutParams();
        assertNotNull(view.getBackground());
        assertNotNull(icon.getBackground());

        view.setContent("Beijing", 'B');
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("B", icon.getText().toString());
        // With an icon, the title sits flush left and keeps 10dp on its right.
        assertEquals(0, margins.leftMargin);
        assertEquals(DensityUtil.dip2px(context, 10), margins.rightMargin);

        view.setTitle("Shanghai");
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals("Shanghai", title.getText().toString());
        // Without an icon, both sides get 16dp; comparing through dip2px keeps the test
        // independent of screen density.
        assertEquals(DensityUtil.dip2px(context, 16), margins.leftMargin);
        assertEquals(DensityUtil.dip2px(context, 16), margins.rightMargin);
    }

    @Test
    public void locateFailureViewShowsTheActionAndPassesItsClick() {
        LocateFailureView view = new LocateFailureView(context);
        TextView action = (TextView) view.getChildAt(1);
        // An array lets the lambda set the flag, because a captured local must be effectively
        // final.
        boolean[] clicked = {false};
        assertNotNull(action.getBackground());

        view.setContent("Locating failed", "Retry", v -> clicked[0] = true);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Retry", action.getText().toString());
        // performClick calls the listener passed to setContent.
        action.performClick();
        assertTrue(clicked[0]);

        // An empty label with no listener hides the action.
        view.setContent("Locating failed", "", null);
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void locatingViewAddsAProgressBarAndTheTitle() {
        LocatingView view = new LocatingView(context);
        view.setTitleAndIcon("Locating");
        assertNotNull(view.getBackground());

        // Exactly a ProgressBar followed by the title, so setTitleAndIcon adds no further child.
        assertEquals(2, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof ProgressBar);
        assertEquals("Locating", ((TextView) view.getChildAt(1)).getText().toString());
    }
}
