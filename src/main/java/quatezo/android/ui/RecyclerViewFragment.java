package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.navigation.MainTabletActivity;

/**
 * Base of the list screens: inflates the layout given to init(), sets up the RecyclerView with
 * the id contactRecyclerView (and the fast scroller with the id fastScroller, if the layout has
 * one), lets the subclass create its adapter in setupModelAdapter() and supports moving rows by a
 * drag handle when the adapter implements ItemTouchHelperAdapter.
 */
public abstract class RecyclerViewFragment extends Fragment {

    private static final String TAG_BASE = "RecyclerViewFragment";

    /**
     * Container of the activity into which openDetailView puts the detail fragment.
     */
    protected int mDetailsFragmentId = R.id.details_container;

    private int mLayoutResId;
    private RecyclerView mRecyclerView;
    private RecyclerViewFastScroller mFastScroller;
    private RecyclerView.Adapter<?> mRecyclerAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private List<?> mModels = new ArrayList<>();
    private boolean mAnimation = false;

    /**
     * Sets the layout that onCreateView inflates; call it from the subclass constructor.
     */
    protected void init(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    /**
     * Creates the adapter and hands it over with setModels and setAdapter. Called once the list
     * view exists.
     */
    public abstract void setupModelAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLayoutResId == 0) {
            ClientLog.e(TAG_BASE, "onCreateView: no layout set by init()");
            return null;
        }
        View root = inflater.inflate(mLayoutResId, container, false);

        mRecyclerView = root.findViewById(R.id.contactRecyclerView);
        if (mRecyclerView == null) {
            ClientLog.e(TAG_BASE, "onCreateView: layout has no contactRecyclerView");
            return root;
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        applyAnimation();

        View scroller = root.findViewById(R.id.fastScroller);
        if (scroller instanceof RecyclerViewFastScroller) {
            mFastScroller = (RecyclerViewFastScroller) scroller;
            mFastScroller.setRecyclerView(mRecyclerView);
        }

        setupModelAdapter();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = null;
        }
        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(null);
            mFastScroller = null;
        }
        mRecyclerView = null;
    }

    /**
     * Switches the animations of added, removed and moved rows on or off.
     */
    public void setAnimation(boolean animation) {
        mAnimation = animation;
        applyAnimation();
    }

    private void applyAnimation() {
        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(mAnimation ? new DefaultItemAnimator() : null);
        }
    }

    /**
     * Takes a new list of models; the adapter shows the same list.
     */
    public void setModels(List<?> models) {
        mModels = models != null ? models : new ArrayList<>();
        ClientLog.d(TAG_BASE, "setModels size=" + mModels.size());
        updateScroller();
    }

    /**
     * Takes the list after rows were added or removed; the adapter is told about the single change
     * by the caller, so nothing is redrawn here.
     */
    public void updateModels(List<?> models) {
        mModels = models != null ? models : new ArrayList<>();
        ClientLog.d(TAG_BASE, "updateModels size=" + mModels.size());
        updateScroller();
    }

    private void updateScroller() {
        if (mFastScroller != null && mRecyclerView != null) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mFastScroller != null) {
                        mFastScroller.updateVisibility();
                    }
                }
            });
        }
    }

    /**
     * Shows the adapter in the list. An adapter that implements ItemTouchHelperAdapter can have
     * its rows moved by the drag handles passed to setDragView.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerAdapter = adapter;
        if (mRecyclerView == null) {
            ClientLog.e(TAG_BASE, "setAdapter without list view");
            return;
        }
        mRecyclerView.setAdapter(adapter);

        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = null;
        }
        if (adapter instanceof ItemTouchHelperAdapter) {
            mItemTouchHelper = new ItemTouchHelper(new DragCallback((ItemTouchHelperAdapter) adapter));
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
        updateScroller();
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return mRecyclerAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void scrollToPosition(int position) {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Makes a touch on the handle start dragging the row of the holder.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setDragView(final RecyclerView.ViewHolder holder, View dragHandle) {
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mItemTouchHelper != null) {
                    mItemTouchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Creates the fragment that openDetailView shows.
     */
    protected Fragment createDetailFragment() {
        return new ContactDetailsFragment();
    }

    /**
     * Opens the detail fragment with the given arguments: on tablets in the detail pane, otherwise
     * over the list in mDetailsFragmentId, and Back closes it again.
     */
    public void openDetailView(Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            ClientLog.e(TAG_BASE, "openDetailView without activity");
            return;
        }
        Fragment details = createDetailFragment();
        details.setArguments(args);

        if (AppUtility.isTablet() && activity instanceof MainTabletActivity) {
            ((MainTabletActivity) activity).showDetailFragment(details);
        } else {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_out_right, android.R.anim.slide_out_right);
            transaction.add(mDetailsFragmentId, details);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Moves rows only through the drag handles (no long press) and reports the start and end of a
     * drag to the adapter. Swiping is left to SwipeButtonsHelper.
     */
    private static class DragCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter mTouchAdapter;
        private int mDragFrom = RecyclerView.NO_POSITION;
        private int mDragTo = RecyclerView.NO_POSITION;

        DragCallback(ItemTouchHelperAdapter adapter) {
            mTouchAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                return false;
            }
            if (mDragFrom == RecyclerView.NO_POSITION) {
                mDragFrom = from;
            }
            boolean moved = mTouchAdapter.onItemMove(from, to);
            if (moved) {
                mDragTo = to;
            }
            return moved;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            mTouchAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (mDragFrom != RecyclerView.NO_POSITION && mDragTo != RecyclerView.NO_POSITION) {
                mTouchAdapter.onItemDropped(mDragFrom, mDragTo);
            }
            mDragFrom = RecyclerView.NO_POSITION;
            mDragTo = RecyclerView.NO_POSITION;
        }
    }
}
