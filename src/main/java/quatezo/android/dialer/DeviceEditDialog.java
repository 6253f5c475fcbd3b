package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;
import quatezo.android.util.Utilities;

/**
 * Edits the name and number of a phone added on this device. Saving adds a new device to the
 * devices; with setAsThisDevice() the device also becomes this phone and the active device, with
 * its default call mode.
 */
public class DeviceEditDialog {

    private static final String LOG_TAG = DeviceEditDialog.class.getSimpleName();

    private final Device mDevice;
    private boolean mAsThisDevice = false;
    private Runnable mOnSaved;

    public DeviceEditDialog(Device device) {
        mDevice = device;
    }

    /**
     * The saved device becomes this phone.
     */
    public DeviceEditDialog setAsThisDevice() {
        mAsThisDevice = true;
        return this;
    }

    /**
     * Runs after the device was saved.
     */
    DeviceEditDialog setOnSavedListener(Runnable onSaved) {
        mOnSaved = onSaved;
        return this;
    }

    public void show(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_device_edit, null);
        final EditText nameEdit = layout.findViewById(R.id.device_name_edit);
        final EditText numberEdit = layout.findViewById(R.id.device_number_edit);
        nameEdit.setText(mDevice.getName());
        numberEdit.setText(mDevice.getNumber());

        new AlertDialog.Builder(context, AppUtility.getDialogTheme())
                .setTitle(mAsThisDevice ? R.string.device_this_add : R.string.device_edit_title)
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(nameEdit.getText().toString(), numberEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Stores name and number; a device without number is not saved, since no call could reach it.
     * @return true if the device was saved
     */
    boolean save(String name, String number) {
        String trimmedNumber = number.trim();
        if (trimmedNumber.isEmpty()) {
            Utilities.showToast(R.string.device_number_missing);
            return false;
        }
        mDevice.setName(name.trim().isEmpty() ? trimmedNumber : name.trim());
        mDevice.setNumber(trimmedNumber);

        Devices devices = Data.getDevices();
        if (!devices.getAll().contains(mDevice)) {
            devices.add(mDevice);
        }
        if (mAsThisDevice) {
            devices.setThis(mDevice);
            devices.setActive(mDevice);
            mDevice.setDefaultCallMode();
        }
        Data.writeDevices();
        Data.onDevicesChanged();
        ClientLog.i(LOG_TAG, "saved device " + mDevice.getName() + " this=" + mAsThisDevice);

        if (mAsThisDevice && mDevice.getCallMode() == CallMode.Type.VOIP) {
            MobileClientApp.initVoipService();
        }
        if (mOnSaved != null) {
            mOnSaved.run();
        }
        return true;
    }
}
