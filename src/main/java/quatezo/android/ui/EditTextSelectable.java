package quatezo.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports changes of its cursor and selection to a listener.
 */
public class EditTextSelectable extends AppCompatEditText {

    /**
     * Told about every new selection; selStart equals selEnd for a plain cursor.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private OnSelectionChangedListener mSelectionListener;

    public EditTextSelectable(Context context) {
        super(context);
    }

    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSelectable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mSelectionListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // TextView calls this from its own constructor, before the listener field exists.
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(selStart, selEnd);
        }
    }
}
