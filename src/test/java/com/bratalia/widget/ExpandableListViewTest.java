/*
 * Checks that the folding source list inflated from fragment_bookintro_novel takes its height from
 * its own rows, after unfolding and after a later adapter change. rows gives an adapter whose rows
 * are all 40 px tall. heightIn measures and lays out the host frame at exactly 480×2000 and
 * returns the list's height. shown inflates a list into a new frame with the given row count. The
 * test unfolds a 12-row list, sets a 2-row adapter on it and compares its height with a list that
 * had 2 rows from the start.
 */
package com.bratalia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bratalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The folding list of the intro page's and the end page's sources (fragment_bookintro_novel). */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListViewTest {

    private static BaseAdapter rows(final int count) {
        return new BaseAdapter() {
            public int getCount() { return count; }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                // Every row is the same height, so list heights differ only by row count and by
                // folding.
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return row;
            }
        };
    }

    private static int heightIn(FrameLayout parent) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 2000);
        return parent.getChildAt(0).getHeight();
    }

    private static FrameLayout shown(Activity a, int count) {
        FrameLayout parent = new FrameLayout(a);
        // Inflated with attachToRoot false and then added, so the list is the frame's only child,
        // which heightIn reads as child 0.
        View list = LayoutInflater.from(a).inflate(R.layout.fragment_bookintro_novel, parent, false);
        parent.addView(list);
        ((ExpandableListView) list).setAdapter(rows(count));
        heightIn(parent);
        return parent;
    }

    @Test
    public void newRowsAfterUnfoldingMeasureTheirOwnHeight() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = shown(a, 12);
        ExpandableListView list = (ExpandableListView) parent.getChildAt(0);
        int folded = list.getHeight();
        // unfold: run the toggle's animation to its end
        list.findViewById(R.id.expand_collapse_view).performClick();
        Animation unfold = list.getAnimation();
        // The first call fixes the animation's start time at 1000; the second, at start plus
        // duration, runs it to its end without any frame clock.
        unfold.getTransformation(1000, new Transformation());
        unfold.getTransformation(1000 + unfold.getDuration(), new Transformation());
        assertTrue(heightIn(parent) > folded);
        // a shorter source list then takes the height of its own rows
        list.setAdapter(rows(2));
        // The unfolded list with 2 rows must measure the same as a fresh 2-row list and keep no
        // height from its 12 rows.
        assertEquals(heightIn(shown(a, 2)), heightIn(parent));
    }
}
