package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A dialog that holds one screen over the tablet's main screen; the argument "popupType" says
 * which. At most one popup is shown at a time, and dismissPopup closes it.
 */
public class PopupContainer extends DialogFragment {
    private static final String LOG_TAG = "PopupContainer";

    public static final String ARG_POPUP_TYPE = "popupType";

    /** The presence status choice (RichPresenceFragment). */
    public static final int POPUP_RICH_PRESENCE = 3;

    private static PopupContainer sShown = null;

    /** Closes the popup shown, if any. */
    public static void dismissPopup() {
        PopupContainer popup = sShown;
        sShown = null;
        if (popup != null && popup.isAdded()) {
            popup.dismissAllowingStateLoss();
        }
    }

    /** The screen of a popup type, or null for an unknown type. */
    static Fragment createContent(int popupType) {
        switch (popupType) {
            case POPUP_RICH_PRESENCE:
                return new RichPresenceFragment();
            default:
                return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, AppUtility.getDialogTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // the content fragment is restored by the child fragment manager
            return;
        }
        Bundle arguments = getArguments();
        int popupType = arguments == null ? 0 : arguments.getInt(ARG_POPUP_TYPE);
        Fragment content = createContent(popupType);
        if (content == null) {
            ClientLog.e(LOG_TAG, "unknown popup type " + popupType);
            dismissAllowingStateLoss();
            return;
        }
        getChildFragmentManager().beginTransaction().replace(R.id.popupContent, content).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sShown != null && sShown != this) {
            sShown.dismissAllowingStateLoss();
        }
        sShown = this;
    }

    @Override
    public void onDestroy() {
        if (sShown == this) {
            sShown = null;
        }
        super.onDestroy();
    }
}
