package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;
import quatezo.android.service.PalServiceListener;

/**
 * Lists the devices the user can call from, marks the active one with its call mode, and lets
 * the user pick the device and call mode to use. Devices added on this phone can be edited with
 * a long press; the menu adds a new one.
 */
public class DeviceSelectionFragment extends Fragment {

    private static final String LOG_TAG = DeviceSelectionFragment.class.getSimpleName();

    private LinearLayout mListView;

    public DeviceSelectionFragment() {
    }

    /**
     * Makes the device the active one with the given call mode and stores the devices. A desk
     * phone chosen for CTI is announced to the server; VoIP starts the VoIP service.
     */
    public static void setCallMode(Device device, CallMode.Type mode) {
        ClientLog.i(LOG_TAG, "setCallMode " + device.getName() + " " + mode);
        Devices devices = Data.getDevices();
        devices.setActive(device);
        device.setCallMode(mode);
        Data.writeDevices();
        Data.onDevicesChanged();

        if (mode == CallMode.Type.CTI && AppUtility.canSendPalRequests()) {
            MobileClientApp.sPalService.palSetCTIDevice(device.getDeviceId(), new PalServiceListener());
        }
        if (mode == CallMode.Type.VOIP) {
            MobileClientApp.initVoipService();
        }
    }

    /**
     * The call modes the user can choose for a device: this phone dials by VoIP, call through,
     * callback or directly; a desk phone by CTI or callback; another phone only by callback.
     * Each mode needs its server feature, and callback a number to ring.
     */
    static List<CallMode.Type> getSelectableCallModes(Device device) {
        List<CallMode.Type> modes = new ArrayList<>();
        boolean canCallBack = !device.getNumber().isEmpty() || !device.getSipUri().isEmpty();
        if (device.isThisDevice()) {
            if (ServerInfo.isServerFeatureAvailable("VOIP")) {
                modes.add(CallMode.Type.VOIP);
            }
            if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
                modes.add(CallMode.Type.CALLTHROUGH);
            }
        } else if (device.isUserDevice() && ServerInfo.isServerFeatureAvailable("CTI")) {
            modes.add(CallMode.Type.CTI);
        }
        if (canCallBack && ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
            modes.add(CallMode.Type.CALLBACK);
        }
        if (device.isThisDevice()) {
            modes.add(CallMode.Type.DIRECTCALL);
        }
        return modes;
    }

    /**
     * The devices shown: those the server offers for call mode selection and the phones added
     * here, with this phone first if the server does not offer it.
     */
    static List<Device> getDevices() {
        Devices devices = Data.getDevices();
        List<Device> list = new ArrayList<>(devices.getAll());
        Device thisDevice = devices.getThis();
        if (thisDevice != null && !devices.getForCallModeSelection().contains(thisDevice)) {
            list.remove(thisDevice);
            list.add(0, thisDevice);
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_selection_fragment, container, false);
        mListView = root.findViewById(R.id.device_list);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.device_selection, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_device) {
            DeviceEditDialog dialog = new DeviceEditDialog(new Device());
            dialog.setOnSavedListener(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
            dialog.show(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the rows of all devices again.
     */
    void updateViews() {
        if (mListView == null || getActivity() == null) {
            return;
        }
        mListView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        Device active = Data.getDevices().getActive();

        for (final Device device : getDevices()) {
            View row = inflater.inflate(R.layout.device_selection_item, mListView, false);
            TextView name = row.findViewById(R.id.device_name);
            TextView number = row.findViewById(R.id.device_number);
            TextView callMode = row.findViewById(R.id.call_mode);

            String title = device.getName().isEmpty() ? device.getNumber() : device.getName();
            if (device.isThisDevice()) {
                title = getString(R.string.device_this_name, title);
            }
            name.setText(title);
            number.setText(device.getNumber());
            if (device == active) {
                callMode.setVisibility(View.VISIBLE);
                callMode.setText(DeviceMenu.getCallModeName(getActivity(), Data.getDevices().getCallModeCurrent()));
            } else {
                callMode.setVisibility(View.GONE);
            }
            row.setActivated(device == active);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCallMode(device);
                }
            });
            if (!device.isUserDevice() && !device.isMobileAppDevice()) {
                // only phones added here can be edited; the others belong to the server
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DeviceEditDialog dialog = new DeviceEditDialog(device);
                        dialog.setOnSavedListener(new Runnable() {
                            @Override
                            public void run() {
                                updateViews();
                            }
                        });
                        dialog.show(getActivity());
                        return true;
                    }
                });
            }
            mListView.addView(row);
        }
    }

    private void chooseCallMode(final Device device) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        final List<CallMode.Type> modes = getSelectableCallModes(device);
        if (modes.isEmpty()) {
            new AlertDialog.Builder(context, AppUtility.getDialogTheme())
                    .setMessage(R.string.device_no_call_mode)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        String[] names = new String[modes.size()];
        int checked = -1;
        boolean isActive = device == Data.getDevices().getActive();
        for (int i = 0; i < modes.size(); i++) {
            names[i] = DeviceMenu.getCallModeName(context, modes.get(i));
            if (isActive && modes.get(i) == device.getCallMode()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context, AppUtility.getDialogTheme())
                .setTitle(device.getName().isEmpty() ? device.getNumber() : device.getName())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < modes.size()) {
                            setCallMode(device, modes.get(which));
                            updateViews();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
