/*
 * Lets a swipe to the left uncover buttons under a RecyclerView row, or swipe a row away when it
 * has no buttons. While a row is dragged, onChildDraw asks the subclass for that position's
 * buttons, caches them in mButtonsBuffer, draws them and limits how far the row moves. onSwiped
 * then takes the cached list and either reports the position to the listener or records the row as
 * open in mSwipedPos and mOpenButtons. The touch listener and gesture detector test taps against
 * the open buttons and close the row. Closing puts a position in mRecoverQueue, and
 * recoverSwipedItem redraws it at rest.
 */
package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import quatezo.android.app.ClientLog;

/**
 * Swipe support for a RecyclerView, attached to it by the constructor. Swiping a row to the left
 * reveals the buttons that the subclass supplies in instantiateUnderlayButton; the row stays
 * open until a button or any other place of the list is tapped. A row for which no button is
 * supplied is swiped away and reported to the SwipeHelperListener.
 */
public abstract class SwipeButtonsHelper extends ItemTouchHelper.SimpleCallback {

    private static final String SWIPE_TAG = "SwipeButtonsHelper";

    /**
     * Width of one underlay button in dp.
     */
    public static final int BUTTON_WIDTH_DP = 80;

    /**
     * Told when a row without buttons was swiped away.
     */
    public interface SwipeHelperListener {
        void onSwiped(int pos);
    }

    /**
     * Told when an underlay button is tapped, with the adapter position of its row.
     */
    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    private final RecyclerView mRecyclerView;
    private final SwipeHelperListener mSwipeListener;
    /**
     * Button width in pixels, truncated; at a density of 2.0 it is 160.
     */
    private final int mButtonWidth;
    private final GestureDetector mGestureDetector;
    /**
     * Buttons per adapter position, built while drawing and reused by onSwiped; emptied whenever a
     * row opens.
     */
    private final Map<Integer, List<UnderlayButton>> mButtonsBuffer = new HashMap<>();
    /**
     * Positions whose rows must be redrawn so they slide back; drained by recoverSwipedItem.
     */
    private final Queue<Integer> mRecoverQueue = new LinkedList<>();
    private List<UnderlayButton> mOpenButtons = new ArrayList<>();
    /**
     * Adapter position of the open row, or NO_POSITION when no row is open.
     */
    private int mSwipedPos = RecyclerView.NO_POSITION;
    /**
     * Once a row has opened, this holds a distance in pixels; getSwipeThreshold divides it by the
     * row width.
     */
    private float mSwipeThreshold = 0.5f;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeButtonsHelper(Context context, RecyclerView recyclerView, SwipeHelperListener listener) {
        // No drag directions, and swiping only to the left.
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mSwipeListener = listener;
        mButtonWidth = (int) (BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only the first button whose region holds the tap is called.
                for (UnderlayButton button : mOpenButtons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        break;
                    }
                }
                // a tap on the open row, on a button or beside, closes it
                if (mSwipedPos != RecyclerView.NO_POSITION) {
                    // Queues the row to be redrawn closed and clears the position, so the touch
                    // listener stops routing touches to the detector.
                    mRecoverQueue.add(mSwipedPos);
                    mSwipedPos = RecyclerView.NO_POSITION;
                }
                mOpenButtons = new ArrayList<>();
                recoverSwipedItem();
                return true;
            }
        });

        // The listener always returns false, so the RecyclerView and ItemTouchHelper still receive
        // every event; it only watches them.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (mSwipedPos == RecyclerView.NO_POSITION) {
                    return false;
                }
                // There is no view holder when the open row is not laid out, for example after it
                // was scrolled off; any queued rows are still redrawn.
                RecyclerView.ViewHolder swiped = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
                if (swiped == null) {
                    recoverSwipedItem();
                    return false;
                }
                View swipedItem = swiped.itemView;

                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Only the y coordinate is tested, so a touch anywhere across the open row's
                    // height counts as inside it.
                    if (swipedItem.getTop() < e.getY() && swipedItem.getBottom() > e.getY()) {
                        // a touch inside the open row goes to the buttons
                        mGestureDetector.onTouchEvent(e);
                    } else {
                        // a touch anywhere else closes the open row
                        mRecoverQueue.add(mSwipedPos);
                        mSwipedPos = RecyclerView.NO_POSITION;
                        recoverSwipedItem();
                    }
                }
                return false;
            }
        });

        // Attaching registers this callback, so it comes last, after the fields used by the
        // callbacks have been set.
        new ItemTouchHelper(this).attachToRecyclerView(mRecyclerView);
    }

    /**
     * Adds the buttons to show under the given row; leave the list empty for a row that is to be
     * swiped away instead.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means rows can never be dragged to a new place.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // A holder no longer bound to an adapter position is ignored.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        // The list built while drawing is taken out so it cannot be reused later; if none was
        // drawn, it is built here.
        List<UnderlayButton> buttons = mButtonsBuffer.remove(pos);
        if (buttons == null) {
            buttons = new ArrayList<>();
            instantiateUnderlayButton(viewHolder, buttons);
        }

        if (buttons.isEmpty()) {
            // nothing to reveal: the row is gone
            ClientLog.d(SWIPE_TAG, "row swiped away pos=" + pos);
            // When the row that was open is swiped away, it is no longer the open row.
            if (mSwipedPos == pos) {
                mSwipedPos = RecyclerView.NO_POSITION;
            }
            mSwipeListener.onSwiped(pos);
            return;
        }

        // Only one row stays open: a different row that was open is queued to slide back.
        if (mSwipedPos != pos && mSwipedPos != RecyclerView.NO_POSITION) {
            mRecoverQueue.add(mSwipedPos);
        }
        mSwipedPos = pos;
        mOpenButtons = buttons;
        for (UnderlayButton button : buttons) {
            // Each button keeps its row's position to report on a tap.
            button.mPos = pos;
        }
        mButtonsBuffer.clear();
        // Half the buttons' total width: with 2 buttons of 160 px the threshold is 160 px.
        mSwipeThreshold = 0.5f * buttons.size() * mButtonWidth;
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        int width = viewHolder.itemView.getWidth();
        // A fraction of the row width: 160 px on a 1080 px row gives about 0.148, at most 1; an
        // unmeasured row uses 0.5.
        return width > 0 ? Math.min(1f, mSwipeThreshold / width) : 0.5f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A tenth of the default escape velocity, so a slower fling already counts as a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises the fling velocity that ItemTouchHelper considers to five times its default.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // mSwipedPos takes the negative position, and the row is neither drawn nor moved, because
        // super.onChildDraw is skipped.
        if (pos < 0) {
            mSwipedPos = pos;
            return;
        }

        // Buttons exist only while swiping, and only for a leftward offset.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = mButtonsBuffer.get(pos);
            if (buffer == null) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                mButtonsBuffer.put(pos, buffer);
            }
            if (!buffer.isEmpty()) {
                // the row moves at most by the width of its buttons
                translationX = dX * buffer.size() * mButtonWidth / Math.max(1, itemView.getWidth());
                drawButtons(c, itemView, buffer, pos, translationX);
            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        float right = itemView.getRight();
        // The revealed strip is shared equally: an offset of -160 over 2 buttons gives 80 px each.
        float buttonWidth = -1 * dX / buffer.size();

        // Buttons are laid out from the right edge leftwards, so the first in the list is the
        // rightmost.
        for (UnderlayButton button : buffer) {
            float left = right - buttonWidth;
            button.onDraw(itemView.getContext(), c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    /**
     * Redraws rows that were open so they slide back.
     */
    private synchronized void recoverSwipedItem() {
        // Positions beyond the current item count, for example after rows were removed, are
        // dropped without a redraw.
        while (!mRecoverQueue.isEmpty()) {
            Integer pos = mRecoverQueue.poll();
            if (pos != null && pos > -1 && mRecyclerView.getAdapter() != null
                    && pos < mRecyclerView.getAdapter().getItemCount()) {
                mRecyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    /**
     * One button drawn under a swiped row: a coloured area with its text and an optional icon.
     */
    public static class UnderlayButton {
        private final String mText;
        private final int mImageResId;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        private int mPos;
        private RectF mClickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            mText = text;
            mImageResId = imageResId;
            mColor = color;
            mClickListener = clickListener;
        }

        /**
         * @return true if the point lies on this button, in which case its listener was told
         */
        boolean onClick(float x, float y) {
            // The region comes from the last onDraw, so a button that was never drawn ignores
            // taps.
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                mClickListener.onClick(mPos);
                return true;
            }
            return false;
        }

        void onDraw(Context context, Canvas c, RectF rect, int pos) {
            Paint p = new Paint();
            p.setColor(mColor);
            c.drawRect(rect, p);

            float textTop = rect.centerY();
            if (mImageResId != 0) {
                Drawable d = ContextCompat.getDrawable(context, mImageResId);
                if (d != null) {
                    // The icon is a square of half the button's smaller side, with its bottom on
                    // the vertical centre; for a 160 by 120 button its size is 60 and the text
                    // centre moves 30 px below the centre.
                    int size = (int) Math.min(rect.height() / 2, rect.width() / 2);
                    int left = (int) (rect.centerX() - size / 2f);
                    int top = (int) (rect.centerY() - size);
                    d.setBounds(left, top, left + size, top + size);
                    d.draw(c);
                    textTop = rect.centerY() + size / 2f;
                }
            }

            p.setColor(Color.WHITE);
            p.setAntiAlias(true);
            // Text height is a fifth of the button height, at least 12 px.
            p.setTextSize(Math.max(12f, rect.height() / 5));
            Rect r = new Rect();
            p.setTextAlign(Paint.Align.LEFT);
            p.getTextBounds(mText, 0, mText.length(), r);
            // getTextBounds measures from the baseline origin, so subtracting r.left and r.bottom
            // centres the drawn glyphs themselves.
            float x = rect.centerX() - r.width() / 2f - r.left;
            float y = textTop + r.height() / 2f - r.bottom;
            c.drawText(mText, x, y, p);

            // The drawn rectangle becomes the tap region used by onClick.
            mClickRegion = rect;
            mPos = pos;
        }
    }
}
