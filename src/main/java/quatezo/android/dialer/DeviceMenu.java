/*
 * Puts a custom view on the options menu's device item that shows the active device's name and the
 * current call mode, and opens the device selection screen when tapped. The constructor finds the
 * item, inflates the view and sets the click listeners. It then fills the view through
 * updateViews, which can be called again whenever the devices in Data change. getCallModeName
 * turns a call mode into display text and is also used by DeviceSelectionFragment.
 */
package quatezo.android.dialer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.navigation.HelperActivity;

/**
 * The device item of the dialer's options menu: shows the active device and the current call
 * mode, and opens the device selection when tapped.
 */
public class DeviceMenu {

    private static final String LOG_TAG = DeviceMenu.class.getSimpleName();

    private final MenuItem mItem;
    private TextView mDeviceNameView;
    private TextView mCallModeView;

    /**
     * When the menu has no device item, the constructor stops early and leaves both text views
     * null. The null check in updateViews then turns every later refresh into a no-op.
     */
    public DeviceMenu(Menu menu, LayoutInflater inflater) {
        mItem = menu.findItem(R.id.action_device);
        if (mItem == null) {
            ClientLog.e(LOG_TAG, "menu has no device item");
            return;
        }
        final Context context = inflater.getContext();
        // No parent is given because the view is not attached to a layout here; it is handed to
        // the menu item as its action view below.
        View actionView = inflater.inflate(R.layout.device_menu_item, null);
        mDeviceNameView = actionView.findViewById(R.id.device_name);
        mCallModeView = actionView.findViewById(R.id.call_mode);
        // A custom action view takes taps itself, so the same screen is opened from the view as
        // well as from the item's own click listener.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceSelection(context);
            }
        });
        mItem.setActionView(actionView);
        mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openDeviceSelection(context);
                return true;
            }
        });
        updateViews();
    }

    /**
     * The extras tell HelperActivity which fragment to host (DEVICE_SELECTION) and which animation
     * to play when it finishes (SLIDE_RIGHT).
     */
    private static void openDeviceSelection(Context context) {
        Intent intent = new Intent(context, HelperActivity.class);
        intent.putExtra(HelperActivity.ARG_FRAGMENT, HelperActivity.DEVICE_SELECTION);
        intent.putExtra(HelperActivity.ARG_FINISH_ANIMATION, HelperActivity.SLIDE_RIGHT);
        context.startActivity(intent);
    }

    /**
     * Shows the active device and the current call mode again.
     */
    public void updateViews() {
        // Only mDeviceNameView is checked because mCallModeView is assigned in the same step of
        // the constructor.
        if (mItem == null || mDeviceNameView == null) {
            return;
        }
        Device active = Data.getDevices().getActive();
        Context context = mDeviceNameView.getContext();
        String name = active != null ? active.getName() : context.getString(R.string.device_none);
        mDeviceNameView.setText(name);
        mCallModeView.setText(getCallModeName(context, Data.getDevices().getCallModeCurrent()));
        // The item title carries the same name as the view, falling back to device_none when there
        // is no active device.
        mItem.setTitle(name);
    }

    /**
     * @return the name of a call mode as shown to the user
     */
    static String getCallModeName(Context context, CallMode.Type mode) {
        // A null mode gives the same text as any mode not listed in the switch.
        if (mode == null) {
            return context.getString(R.string.call_mode_invalid);
        }
        switch (mode) {
            case VOIP:
                return context.getString(R.string.call_mode_voip);
            case CTI:
                return context.getString(R.string.call_mode_cti);
            // Each DTMF variant shares the text of its plain mode, so CALLBACK_DTMF is shown as
            // callback and CALLTHROUGH_DTMF as call through.
            case CALLBACK:
            case CALLBACK_DTMF:
                return context.getString(R.string.callback);
            case CALLTHROUGH:
            case CALLTHROUGH_DTMF:
                return context.getString(R.string.call_through);
            case DIRECTCALL:
                return context.getString(R.string.direct_call);
            default:
                return context.getString(R.string.call_mode_invalid);
        }
    }
}
