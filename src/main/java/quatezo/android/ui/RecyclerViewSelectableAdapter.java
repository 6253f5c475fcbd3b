package quatezo.android.ui;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter base that keeps a set of selected positions, as used by the multi-select action modes.
 * Every change of a position's state redraws that row.
 */
public abstract class RecyclerViewSelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray mSelectedItems;

    public RecyclerViewSelectableAdapter() {
        mSelectedItems = new SparseBooleanArray();
    }

    /**
     * @return true if the item at this position is selected
     */
    public boolean isSelected(int position) {
        return mSelectedItems.get(position, false);
    }

    /**
     * Selects an unselected position, or deselects a selected one.
     */
    public void toggleSelection(int position) {
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Deselects all positions and redraws the rows that were selected.
     */
    public void clearSelection() {
        List<Integer> selection = getSelectedItems();
        mSelectedItems.clear();
        for (Integer position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * @return the selected positions in ascending order
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
