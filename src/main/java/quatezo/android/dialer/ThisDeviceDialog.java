package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;

/**
 * The Dialog lets the user select the number of this mobile device
 * or add a new device.
 */
public class ThisDeviceDialog {

    private static final String LOG_TAG = ThisDeviceDialog.class.getSimpleName();

    /**
     * mNumberList and mDisplayList are parallel: the dialog's item index selects the number at the
     * same index. Display entries marked " *" are the user's own mobile numbers and mobile app
     * devices.
     */
    private ArrayList<String> mNumberList = new ArrayList<>();
    private ArrayList<String> mDisplayList = new ArrayList<>();
    private DialogInterface.OnDismissListener mListener = null;
    /**
     * Index into mNumberList that is preselected in the dialog. It stays 0 if no entry maps to
     * this device.
     */
    private int mSelectedNumber;



    public ThisDeviceDialog() {
        // get own mobile number:
        if (!UserInfo.getMobileNumber().isEmpty()) {
            mNumberList.add(UserInfo.getMobileNumber());
            mDisplayList.add(UserInfo.getMobileNumber()+ " *");
        }
        if (!UserInfo.getMobileNumber2().isEmpty()) {
            mNumberList.add(UserInfo.getMobileNumber2());
            mDisplayList.add(UserInfo.getMobileNumber2() + " *");
        }

        // for all devices available for call mode selection:
        for (Device device : Data.getDevices().getForCallModeSelection()) {

            // User devices are listed unmarked and are not checked against numbers already added.
            if (device.isUserDevice()) {
                String num = device.getNumber();
                mNumberList.add(num);
                mDisplayList.add(num);
            } else  if (device.isMobileAppDevice()) {
                // remember user number:
                String num = device.getNumber();
                // Mobile app devices are skipped when the number is empty or equals either own
                // mobile number, so those are not listed twice.
                if (!(num.isEmpty()) && !(num.equals(UserInfo.getMobileNumber())) &&
                        !(num.equals(UserInfo.getMobileNumber2()))) {
                    mNumberList.add(num);
                    mDisplayList.add(num + " *");
                }
            }
        }

        // find this device in list
        mSelectedNumber = 0;
        // count follows the index in mNumberList. The first entry whose device is this device
        // wins.
        int count = 0;
        for (String num : mNumberList) {
            // the device may not be found for a number
            Device dev = Data.getDevices().getByNumberWithoutPhoneId(num);
            if (dev != null) {
                if (dev.isThisDevice()) {
                    mSelectedNumber = count;
                    break;
                }
            }
            count++;
        }
    }


    /**
     * Set the listener if the dialog is dismissed
     * @param listener  listener
     */
    public ThisDeviceDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        mListener = listener;
        // AlertDialog.Builder.setOnDismissListener exists only from API 17. Below that, the
        // listener is stored but never attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ClientLog.w(LOG_TAG, "setDismissListener will not work on API level <17");
        }
        return this;
    }


    /**
     * Shows the dialog box
     * @param context   context
     */
    public void show(Context context) {
        // The dialog is shown only if at least one call mode is possible: either license or the
        // CALL_BACK server feature.
        if(!ServerInfo.getMobileCommunicatorLicenseAvailability() &&
                !ServerInfo.getMobileOfficeLicenseAvailability()  &&
                !ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
            ClientLog.i(LOG_TAG, "don't show this device wizard as no call modes available");
            return;
        }

        // don't show this dialog for tablets and Desk phones:
        if(AppUtility.isTablet() || AppUtility.isDeskphone()) {
            ClientLog.i(LOG_TAG, "don't show this device wizard for Tablets and Deskphones");
            return;
        }

        // get tile layout:
        LayoutInflater inflater = MobileClientApp.sMainActivity.getLayoutInflater();
        View layoutDialog = inflater.inflate(R.layout.device_select_this_title, null);


        // create listener for local call modes, is in this case: List of devices!
        DialogInterface.OnClickListener onClickListener = new LocalCallModeOnClickListener();

        DialogInterface.OnClickListener onNewDeviceListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Add" opens the device editor with a prefilled name, already marked as
                        // this device.
                        Device defaultDevice = new Device();
                        defaultDevice.setName("Android phone");
                        new DeviceEditDialog(defaultDevice).setAsThisDevice().show(MobileClientApp.sMainActivity);

                    }
                };

        // get call mode items, it is the list of devices
        String[] items = new String[mDisplayList.size()];
        // The items come from mDisplayList, so their indexes match mNumberList.
        items = mDisplayList.toArray(items);

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        if (mListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(mListener);
            }
        }
        builder.setCustomTitle(layoutDialog)
                .setSingleChoiceItems(items, mSelectedNumber, onClickListener)
                .setNeutralButton(R.string.device_this_add, onNewDeviceListener)
                .create().show();
    }


    private class LocalCallModeOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            // Button presses arrive with negative values and are rejected here along with anything
            // past the list.
            if (which >= 0 && which < mNumberList.size()) {
                Devices devices = Data.getDevices();

                // assign these source to current device
                Device device = devices.getMobileByNumber(mNumberList.get(which));
                // A number with no matching mobile device only closes the dialog.
                if (device != null) {
                    // set current device as this device and active device
                    devices.setThis(device);
                    devices.setActive(device);
                    device.setDefaultCallMode();
                    Data.writeDevices();
                    // start VoIP if needed
                    if (device.getCallMode() == CallMode.Type.VOIP) {
                        MobileClientApp.initVoipService();
                    }
                    DeviceSelectionFragment.setCallMode(device, device.getCallMode());
                }
                dialog.dismiss();
            } else {
                ClientLog.e(LOG_TAG, "onClick: unexpected item. which=" + which);
            }
        }
    }


}
