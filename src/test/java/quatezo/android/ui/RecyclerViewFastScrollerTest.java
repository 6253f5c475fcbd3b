/*
 * Checks the fast scroller's two static helpers without a real list: one turns a handle place,
 * given as a fraction of the track, into an adapter row, and the other asks an adapter for the
 * bubble text of a row. Two small adapters back the second check: a plain one that only counts
 * names, and a sectioned one that also answers with each name's first letter.
 */
package quatezo.android.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecyclerViewFastScrollerTest {

    /**
     * Creates bare views and binds nothing, since the helpers only read getItemCount and, in the
     * subclass, getSectionName.
     */
    private static class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> names;

        NamesAdapter(List<String> names) {
            this.names = names;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }

    private static class SectionedNamesAdapter extends NamesAdapter implements RecyclerViewFastScroller.SectionedAdapter {
        SectionedNamesAdapter(List<String> names) {
            super(names);
        }

        @Override
        public String getSectionName(int position) {
            // The assertion for row 4 below expects "" even though names.get(4) would throw on
            // this four-name list.
            return names.get(position).substring(0, 1);
        }
    }

    @Test
    public void handlePlaceMapsToRow() {
        assertEquals(0, RecyclerViewFastScroller.getPositionForProportion(0f, 10));
        // 0.5 of 10 rows gives row 5.
        assertEquals(5, RecyclerViewFastScroller.getPositionForProportion(0.5f, 10));
        // 9.9 is cut down to row 9, not rounded to 10.
        assertEquals(9, RecyclerViewFastScroller.getPositionForProportion(0.99f, 10));
        // the bottom and places beyond the ends stay on the list
        assertEquals(9, RecyclerViewFastScroller.getPositionForProportion(1f, 10));
        // Past the end is held on the last row, count minus one.
        assertEquals(9, RecyclerViewFastScroller.getPositionForProportion(1.5f, 10));
        assertEquals(0, RecyclerViewFastScroller.getPositionForProportion(-0.2f, 10));
        // An empty list has no row, so -1 comes back.
        assertEquals(-1, RecyclerViewFastScroller.getPositionForProportion(0.5f, 0));
    }

    @Test
    public void bubbleShowsTheLetterOfTheRow() {
        List<String> names = Arrays.asList("Adams", "Baker", "Brown", "Clark");
        SectionedNamesAdapter adapter = new SectionedNamesAdapter(names);
        // 0.5 of 4 rows gives row 2, "Brown", whose letter is "B".
        int row = RecyclerViewFastScroller.getPositionForProportion(0.5f, adapter.getItemCount());
        assertEquals("B", RecyclerViewFastScroller.getSectionName(adapter, row));
        assertEquals("C", RecyclerViewFastScroller.getSectionName(adapter, 3));
        assertEquals("", RecyclerViewFastScroller.getSectionName(adapter, 4));
        // an adapter without sections shows no letter
        assertEquals("", RecyclerViewFastScroller.getSectionName(new NamesAdapter(names), 1));
    }
}
