/*
 * Checks that toggling and clearing the adapter's selection keep the selected rows in ascending
 * order and redraw exactly the rows they change. A data observer registered by the test adapter
 * records the start position of every change notification, and the tests compare that log with the
 * expected rows in order.
 */
package quatezo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecyclerViewSelectableAdapterTest {

    /**
     * Log of notified rows in the order they arrive; JUnit builds a new test instance per test, so
     * each test starts with an empty log.
     */
    private final List<Integer> changed = new ArrayList<>();

    private class TestAdapter extends RecyclerViewSelectableAdapter<RecyclerView.ViewHolder> {
        TestAdapter() {
            // Both onItemRangeChanged overloads are overridden so a row is logged whether it is
            // notified with or without a payload.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    changed.add(positionStart);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    changed.add(positionStart);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // A fixed ten rows, so positions 0 to 9 are valid to select.
            return 10;
        }
    }

    @Test
    public void toggleSelectsAndDeselectsAndRedrawsTheRow() {
        TestAdapter adapter = new TestAdapter();
        adapter.toggleSelection(5);
        adapter.toggleSelection(2);
        adapter.toggleSelection(7);
        assertEquals(3, adapter.getSelectedItemCount());
        // Toggled as 5, 2, 7 but returned sorted as 2, 5, 7.
        assertEquals(Arrays.asList(2, 5, 7), adapter.getSelectedItems());
        assertTrue(adapter.isSelected(5));

        adapter.toggleSelection(5);
        assertFalse(adapter.isSelected(5));
        assertEquals(Arrays.asList(2, 7), adapter.getSelectedItems());
        // One notification per toggle, deselecting 5 included, in call order.
        assertEquals(Arrays.asList(5, 2, 7, 5), changed);
    }

    @Test
    public void clearDeselectsAllAndRedrawsOnlyThoseRows() {
        TestAdapter adapter = new TestAdapter();
        adapter.toggleSelection(1);
        adapter.toggleSelection(4);
        // Drops the toggle notifications so only clearSelection's remain.
        changed.clear();
        adapter.clearSelection();
        assertEquals(0, adapter.getSelectedItemCount());
        assertTrue(adapter.getSelectedItems().isEmpty());
        // Only the two selected rows are redrawn, not all ten.
        assertEquals(Arrays.asList(1, 4), changed);
    }
}
