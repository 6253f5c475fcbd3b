package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.R;

/**
 * A fast scroller shown at the right edge of a RecyclerView: a handle that can be dragged along
 * the list's height, and a bubble beside it that shows the section (for contacts: the first
 * letter) of the row the handle points to. The adapter supplies the sections by implementing
 * SectionedAdapter. The scroller hides itself when the whole list fits on the screen.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Implemented by adapters that can name the section of a row.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private static final int HANDLE_WIDTH_DP = 8;
    private static final int HANDLE_HEIGHT_DP = 48;

    private TextView mBubble;
    private View mHandle;
    private RecyclerView mRecyclerView;
    private int mHeight;
    private boolean mIsDragging;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            updateVisibility();
            if (mIsDragging || mHandle == null) {
                return;
            }
            int offset = recyclerView.computeVerticalScrollOffset();
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            float proportion = range > 0 ? (float) offset / range : 0f;
            setHandlePosition(mHeight * proportion);
        }
    };

    public RecyclerViewFastScroller(Context context) {
        super(context);
        init(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setClipChildren(false);

        float density = context.getResources().getDisplayMetrics().density;

        mBubble = new TextView(context);
        mBubble.setBackgroundResource(R.drawable.fastscroll_bubble);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mBubble.setGravity(Gravity.CENTER);
        int bubbleSize = (int) (56 * density);
        mBubble.setMinWidth(bubbleSize);
        mBubble.setMinHeight(bubbleSize);
        mBubble.setVisibility(INVISIBLE);
        addView(mBubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHandle = new View(context);
        mHandle.setBackgroundResource(R.drawable.fastscroll_handle);
        addView(mHandle, new LayoutParams((int) (HANDLE_WIDTH_DP * density), (int) (HANDLE_HEIGHT_DP * density)));
    }

    /**
     * Couples the scroller to a list. It follows the list's scrolling from now on.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(mScrollListener);
            updateVisibility();
        }
    }

    /**
     * Shows the scroller only while the list is longer than the screen.
     */
    public void updateVisibility() {
        if (mRecyclerView == null) {
            return;
        }
        boolean scrollable = mRecyclerView.computeVerticalScrollRange() > mRecyclerView.computeVerticalScrollExtent();
        setVisibility(scrollable ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the handle's column starts a drag
                if (event.getX() < mHandle.getX() - mHandle.getPaddingLeft()) {
                    return false;
                }
                mIsDragging = true;
                mHandle.setSelected(true);
                mBubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging) {
                    return false;
                }
                setHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollListTo(float y) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || mHeight == 0) {
            return;
        }
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        int position = getPositionForProportion(y / mHeight, adapter.getItemCount());
        if (position < 0) {
            return;
        }
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
        mBubble.setText(getSectionName(adapter, position));
    }

    private void setHandlePosition(float y) {
        int handleHeight = mHandle.getHeight();
        mHandle.setY(clamp(0, mHeight - handleHeight, (int) (y - handleHeight / 2f)));
        int bubbleHeight = mBubble.getHeight();
        mBubble.setY(clamp(0, mHeight - bubbleHeight, (int) (y - bubbleHeight)));
    }

    /**
     * Maps the handle's place to a row: proportion 0 is the top of the scroller, 1 its bottom.
     * @return the row to show, or -1 for an empty list
     */
    public static int getPositionForProportion(float proportion, int itemCount) {
        if (itemCount <= 0) {
            return -1;
        }
        return clamp(0, itemCount - 1, (int) (proportion * itemCount));
    }

    /**
     * @return the section of the row, or "" when the adapter names no sections
     */
    public static String getSectionName(RecyclerView.Adapter<?> adapter, int position) {
        if (adapter instanceof SectionedAdapter && position >= 0 && position < adapter.getItemCount()) {
            String name = ((SectionedAdapter) adapter).getSectionName(position);
            return name != null ? name : "";
        }
        return "";
    }

    private static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(value, max));
    }
}
