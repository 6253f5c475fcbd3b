/*
 * Shows meetings in a RecyclerView, one row per Meeting with its name and a call button, and lets
 * rows be swiped away or dragged to new places. The adapter keeps the list reference it is given.
 * Each dismiss or move changes that list in place and then notifies the RecyclerView, so the rows
 * stay in step with it. Row taps and long presses go from ItemViewHolder to the ClickListener
 * given at construction, reported as adapter positions. setListItems replaces the whole list and
 * rebinds every row.
 */
package quatezo.android.meetings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.Meeting;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.ui.RecyclerViewSelectableAdapter;

public class MeetingsRecyclerViewAdapter extends RecyclerViewSelectableAdapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    private static final String LOG_TAG = MeetingsRecyclerViewAdapter.class.getSimpleName();

    public static final int VIEW_ID = 5329;

    /**
     * Shared by every holder this adapter creates; when null, taps are ignored and long presses
     * report false.
     */
    private ItemViewHolder.ClickListener mClickListener;

    /**
     * Not copied, so dismissing or moving rows also changes the caller's list.
     */
    private List<Meeting> mListItems;

    /**
     * The recycler view this adapter is attached to
     */
    private RecyclerView mRecyclerView;

    MeetingsRecyclerViewAdapter(
            List<Meeting> items, ItemViewHolder.ClickListener clickListener) {
        mListItems = items;
        mClickListener = clickListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onItemDismiss(int position) {
        // The item is removed before the notification, so getItemCount already reports the smaller
        // size when the RecyclerView asks for it.
        mListItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemDropped(int fromPosition, int toPosition) {
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Exchanges just the two entries, e.g. a move from 2 to 3 swaps the meetings at 2 and 3;
        // returning true reports the move as accepted.
        Collections.swap(mListItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    private RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        ClientLog.v(LOG_TAG, "onCreateViewHolder");
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meeting_item, parent, false);
        return new ItemViewHolder(view, mClickListener, this);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ClientLog.v(LOG_TAG, "onBindViewHolder pos=" + position);

        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // A position at or past the end, e.g. 5 on a list of 5, is logged and the row is left with
        // whatever it showed before.
        if (mListItems.size() <= position) {
            ClientLog.e(LOG_TAG, "onBindViewHolder at invalid position " + position);
            return;
        }
        // The bound meeting is kept on the holder so the row's handlers can reach it.
        itemHolder.meeting = mListItems.get(position);
        itemHolder.mNameTextView.setText(itemHolder.meeting.getName());

        // A fresh listener is set on each bind and replaces the one from the row's earlier use;
        // the number it dials is a fixed string, not taken from the meeting.
        itemHolder.mCallButtonImageView.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModuleManager.getModuleManager().getDialerInterface().
                        placeCall("99", false);
            }
        });
    }


    void setListItems(List<Meeting> listItems) {
        ClientLog.d(LOG_TAG, "setListItems");
        mListItems = listItems;
        // Redraws every row, since no difference between the old and new lists is worked out.
        notifyDataSetChanged();
    }


    /**
     * A ViewHolder for an Item entry.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnLongClickListener {

        final TextView mNameTextView;
        final ImageView mCallButtonImageView;
        final View mView;

        private ClickListener listener;
        ContactsRecyclerViewAdapter.UpdateImageAsyncTask loadImageTask;
        private MeetingsRecyclerViewAdapter mAdapter;

        Meeting meeting;

        ItemViewHolder(View view, ClickListener listener, MeetingsRecyclerViewAdapter adapter) {
            super(view);
            this.listener = listener;
            this.mAdapter = adapter;
            loadImageTask = null;
            view.setOnLongClickListener(this);
            // The adapter position is read at tap time, so it reflects moves and removals made
            // since the row was bound.
            view.setOnClickListener(v -> {
                if (this.listener != null) {
                    this.listener.onItemClicked(getAdapterPosition());
                }
            });
            mView = view;
            mNameTextView = itemView.findViewById(R.id.name);
            mCallButtonImageView = itemView.findViewById(R.id.callButton);
            meeting = null;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameTextView.getText();
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                // The listener's result is returned, so true marks the long press as handled.
                return listener.onItemLongClicked(getAdapterPosition());
            }
            return false;
        }

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }
}
