/*
 * Slides the second child of the layout up and down with translationY, so it can rest expanded,
 * anchored half way, collapsed to a strip or hidden below the layout. Offsets map to translations
 * through slideRange: 1 is translation 0 and 0 is the full range. setPanelState animates to the
 * target, or only stores it until onLayout can place the panel. The touch path runs from
 * onInterceptTouchEvent to onTouchEvent. There the panel follows the finger, and on release a
 * fling or the nearer end picks the state that animateTo settles on. mIsDragging, mAnimator and
 * mState are shared by all three paths, and the listener hears each frame and each arrival.
 */
package quatezo.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout of two children: the first fills the layout, the second is a panel at the bottom
 * (give it layout_gravity="bottom") that the user can slide down until only its top strip shows,
 * and up again. The slide offset runs from 0 (collapsed) to 1 (expanded).
 */
public class CustomSlidingPanelLayout extends FrameLayout {

    /**
     * DRAGGING is set only while a finger moves the panel; offsetForState maps the other values to
     * offsets.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    /**
     * Told about the panel's movements and the state it comes to rest in.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Height in dp of the strip of the panel that stays visible when it is collapsed.
     */
    private static final int PEEK_HEIGHT_DP = 48;
    /**
     * With a range of 400 px, ANCHORED sits at translation 200.
     */
    private static final float ANCHOR_OFFSET = 0.5f;
    private static final int ANIMATION_MS = 250;

    private PanelSlideListener mListener;
    /**
     * Starting EXPANDED means a panel laid out before any setPanelState call rests at translation
     * 0.
     */
    private PanelState mState = PanelState.EXPANDED;
    private boolean mTouchEnabled = true;
    private final int mPeekHeight;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    /**
     * Down position and translation at that moment; during a drag the translation is
     * mDownTranslation plus how far the finger has moved since.
     */
    private float mDownY;
    private float mDownTranslation;
    /**
     * True from the moment the slop is crossed until release; it keeps onLayout from repositioning
     * the panel mid-gesture.
     */
    private boolean mIsDragging;
    private VelocityTracker mVelocityTracker;
    /**
     * Only one animation runs at a time, because animateTo and dragging cancel the previous one.
     */
    private ValueAnimator mAnimator;

    public CustomSlidingPanelLayout(Context context) {
        this(context, null);
    }

    public CustomSlidingPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSlidingPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // At density 2 this gives 96 px.
        mPeekHeight = (int) (PEEK_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    /**
     * Enables or disables sliding the panel by touch. The panel keeps its place.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
        // Clearing the flag means a later ACTION_UP won't settle the panel, and onLayout may place
        // it again.
        if (!enabled) {
            mIsDragging = false;
        }
    }

    /**
     * Moves the panel to the given state. DRAGGING can't be set.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("panel state cannot be " + state);
        }
        View panel = getPanel();
        // A height of 0 means the panel isn't measured yet; onLayout later applies mState without
        // animation or listener calls.
        if (panel == null || panel.getHeight() == 0) {
            // not laid out yet: applied in onLayout
            mState = state;
            return;
        }
        animateTo(panel, state);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        // Skipped during a drag or animation so a relayout doesn't snap the panel back to mState's
        // position.
        if (panel != null && !mIsDragging && (mAnimator == null || !mAnimator.isRunning())) {
            panel.setTranslationY(translationForOffset(panel, offsetForState(mState)));
        }
    }

    private View getPanel() {
        // With fewer than two children there is no panel, and every caller returns early.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float slideRange(View panel) {
        // The distance from expanded to collapsed; a panel shorter than the peek height has range
        // 0 and cannot slide.
        return Math.max(0, panel.getHeight() - mPeekHeight);
    }

    private float translationForOffset(View panel, float offset) {
        // Only HIDDEN's -1 is negative.
        if (offset < 0) {
            // hidden: the whole panel is below the layout
            return panel.getHeight();
        }
        // Height 448, peek 48, range 400: offset 1 gives 0, 0.5 gives 200, 0 gives 400.
        return (1f - offset) * slideRange(panel);
    }

    private float offsetForTranslation(View panel, float translation) {
        float range = slideRange(panel);
        // Inverse of translationForOffset: translation 100 over range 400 gives 0.75. A hidden
        // panel at translation 448 gives -0.12.
        return range > 0 ? 1f - translation / range : 1f;
    }

    private static float offsetForState(PanelState state) {
        switch (state) {
            case COLLAPSED:
                return 0f;
            case ANCHORED:
                return ANCHOR_OFFSET;
            case HIDDEN:
                return -1f;
            default:
                // EXPANDED lands here.
                return 1f;
        }
    }

    private void animateTo(final View panel, final PanelState state) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = translationForOffset(panel, offsetForState(state));
        // Starting from the current translation lets a drag or an interrupted animation continue
        // without a jump.
        mAnimator = ValueAnimator.ofFloat(panel.getTranslationY(), target);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                panel.setTranslationY(t);
                if (mListener != null) {
                    mListener.onPanelSlide(panel, offsetForTranslation(panel, t));
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel too, so this flag keeps a
            // cancelled animation from claiming its state.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    setStateAndNotify(panel, state);
                }
            }
        });
        mAnimator.start();
    }

    private void setStateAndNotify(View panel, PanelState state) {
        mState = state;
        if (mListener == null) {
            return;
        }
        switch (state) {
            case EXPANDED:
                mListener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                mListener.onPanelCollapsed(panel);
                break;
            case ANCHORED:
                mListener.onPanelAnchored(panel);
                break;
            case HIDDEN:
                mListener.onPanelHidden(panel);
                break;
            default:
                break;
        }
    }

    private boolean isOnPanel(View panel, float y) {
        // The panel's visible top is its layout top plus its translation; touches above it belong
        // to the first child.
        return y >= panel.getTop() + panel.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (!mTouchEnabled || panel == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down is never intercepted, so taps still reach the panel's children; only a
                // vertical move past the slop that started on the panel takes over the gesture.
                mIsDragging = false;
                mDownY = ev.getY();
                mDownTranslation = panel.getTranslationY();
                startVelocityTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // After interception the rest of the gesture goes to onTouchEvent with mIsDragging
                // already true.
                if (isOnPanel(panel, mDownY) && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (!mTouchEnabled || panel == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownTranslation = panel.getTranslationY();
                startVelocityTracking(ev);
                // A down arrives here only if no child consumed it; claiming it just on the panel
                // lets touches above fall through.
                return isOnPanel(panel, mDownY);
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // This path covers gestures whose down came straight to this view, where
                // interception never set the flag.
                if (!mIsDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    // Clamped between expanded and collapsed: down at translation 200 with the
                    // finger 300 px lower gives 500, clamped to 400.
                    float t = Math.max(0, Math.min(slideRange(panel), mDownTranslation + ev.getY() - mDownY));
                    panel.setTranslationY(t);
                    // The state stays DRAGGING until the settling animation ends.
                    mState = PanelState.DRAGGING;
                    if (mListener != null) {
                        mListener.onPanelSlide(panel, offsetForTranslation(panel, t));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    float velocity = 0;
                    if (mVelocityTracker != null) {
                        // Adding the release event counts the last movement; units of 1000 give
                        // pixels per second, positive downwards.
                        trackVelocity(ev);
                        mVelocityTracker.computeCurrentVelocity(1000);
                        velocity = mVelocityTracker.getYVelocity();
                    }
                    animateTo(panel, stateAfterRelease(offsetForTranslation(panel, panel.getTranslationY()), velocity));
                }
                // The tracker is recycled on every up or cancel, whether or not a drag happened.
                stopVelocityTracking();
                return true;
            default:
                return true;
        }
    }

    /**
     * A fling decides by its direction (downwards collapses); a slow release goes to the nearer
     * end.
     */
    PanelState stateAfterRelease(float offset, float velocityY) {
        // A slow release at offset 0.6 expands, at 0.4 collapses, and exactly 0.5 expands; this
        // method never returns ANCHORED or HIDDEN.
        if (Math.abs(velocityY) >= mMinFlingVelocity) {
            return velocityY > 0 ? PanelState.COLLAPSED : PanelState.EXPANDED;
        }
        return offset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED;
    }

    private void startVelocityTracking(MotionEvent ev) {
        // Recycles a tracker left over from a gesture that ended without up or cancel.
        stopVelocityTracking();
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
    }

    private void stopVelocityTracking() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            // Nulled so trackVelocity does nothing until the next down.
            mVelocityTracker = null;
        }
    }
}
