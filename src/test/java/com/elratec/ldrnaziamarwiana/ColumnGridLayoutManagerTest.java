/*
 * Checks that ColumnGridLayoutManager keeps the column count it was given on a normal screen, and
 * on a large screen replaces it with a count worked out from the RecyclerView's width. Both tests
 * build their view through attachRecyclerView, which sizes the view and idles the main looper so
 * layout has run. They then read the span count back through spanCount.
 */
package com.elratec.ldrnaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Kept in fields so the large-screen test can detach and re-add the same view and build a new
     * manager on the same activity.
     */
    private Activity activity;
    private FrameLayout root;

    /** Attaches a RecyclerView twice as wide as the screen; it has no width yet at attach time. */
    private RecyclerView attachRecyclerView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // Five empty item views give the layout something to place; their content is never read.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // On the w640dp mdpi configuration one dp is one pixel, so the width is 2 × 640 = 1280 px,
        // as the large-screen test asserts.
        int width = 2 * activity.getResources().getDisplayMetrics().widthPixels;
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        // Idling the main looper runs the pending measure and layout, so the width and the span
        // count are settled before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void normalScreen_keepsGivenColumnCount() {
        RecyclerView recyclerView = attachRecyclerView();

        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-large-mdpi")
    public void largeScreen_takesCountNearestTargetColumnWidth() {
        RecyclerView recyclerView = attachRecyclerView();
        assertEquals(1280, recyclerView.getWidth());
        // Target 640 / 3 = 213: 1280 / 6 = 213 is nearest, 7 columns move away again.
        assertEquals(6, spanCount(recyclerView));

        // Each new attach works the count out from the given 3 once more, not from the last one.
        for (int i = 0; i < 2; i++) {
            // Remove and add detach the view from the window and attach it again, so each pass
            // triggers a fresh attach and layout on the same manager.
            root.removeView(recyclerView);
            root.addView(recyclerView);
            assertEquals(6, spanCount(recyclerView));
        }

        // A manager attached to a view that has its width already takes the count at once.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // No looper idle comes before this assertion, so the 6 must be set during setLayoutManager
        // from the width the view already has.
        assertEquals(6, spanCount(recyclerView));
    }
}
