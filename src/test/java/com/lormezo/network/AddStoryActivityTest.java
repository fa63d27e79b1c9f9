/*
 * Robolectric tests that AddStoryActivity opens with its toolbar title, Up arrow, button labels
 * and screen-relative paddings, and that Up closes it.
 */
package com.lormezo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormezo.network.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddStoryActivityTest {

    @Test
    public void opensTheScreenWithItsToolbarAndPaddings() {
        AddStoryActivity activity = Robolectric.buildActivity(AddStoryActivity.class).setup().get();

        // Passing this means App.onCreate ran before the activity, so static calls to
        // App.getInstance in the other tests see this application.
        assertSame(App.getInstance(), activity.getApplication());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Add Story", toolbar.getTitle().toString());
        assertTrue(toolbar.getNavigationIcon() != null);
        assertEquals("Choose image", ((TextView) activity.findViewById(R.id.btn_choose_image)).getText().toString());
        assertEquals("Upload", ((TextView) activity.findViewById(R.id.btn_upload)).getText().toString());

        // The paddings are percentages of the display, cut down by the int cast: on a 480x800
        // display, left is 4.688*480/100 = 22.5 → 22, top 16.66 → 16, bottom 8.34 → 8.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        View title = activity.findViewById(R.id.layout_title);
        // With a zero-size display every expected padding would be 0, and the checks below would
        // pass without testing anything.
        assertTrue(size.y > 0);
        assertEquals((int) (4.688 * size.x / 100), title.getPaddingLeft());
        assertEquals((int) (2.083 * size.y / 100), title.getPaddingTop());
        assertEquals((int) (1.042 * size.y / 100), title.getPaddingBottom());
    }

    @Test
    public void upFinishesTheScreen() {
        AddStoryActivity activity = Robolectric.buildActivity(AddStoryActivity.class).setup().get();

        // android.R.id.home is the menu item id the toolbar's Up arrow sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
