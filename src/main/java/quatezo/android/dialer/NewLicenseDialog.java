/*
 * Shows a dialog after a new license that offers to switch this device to VoIP. Nothing is shown
 * on deskphones or when the current call mode is already VOIP. The checkbox starts with the saved
 * VoIP-on-3G setting. The positive button saves the checkbox value and sets the VOIP call mode,
 * but only when a device is registered as this device; otherwise it just logs.
 */
package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.settings.SettingsView;

/**
 * The dialog offers to activate VoIP for this device after a new license
 */
public class NewLicenseDialog {

    private static final String LOG_TAG = NewLicenseDialog.class.getSimpleName();

    public NewLicenseDialog() {}


    /**
     * Shows the dialog
     * @param context   context
     */
    public void show(Context context) {
        ClientLog.i(LOG_TAG, "show");

        if (AppUtility.isDeskphone()) {
            ClientLog.i(LOG_TAG, "don't show this device wizard for Deskphones");
            return;
        }
        if (Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP) {
            ClientLog.w(LOG_TAG, "show dialog: unexpected call mode VOIP");
            return;
        }

        // get layout
        LayoutInflater inflater = MobileClientApp.sMainActivity.getLayoutInflater();
        // The parent is null because the AlertDialog gives the view its container through setView.
        View layoutDialog = inflater.inflate(R.layout.dialog_new_license, null);

        // get check box
        CheckBox checkBox = (CheckBox) layoutDialog.findViewById(R.id.mobile_data_checkbox);
        // show current state:
        checkBox.setChecked(SettingsView.isVoipfor3gActive());

        // create dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(layoutDialog)
            .setTitle(R.string.new_license_title)
            .setPositiveButton(R.string.new_license_activate_voip,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ClientLog.i(LOG_TAG, "active VoIP");
                            Device thisDevice = Data.getDevices().getThis();
                            // With no device set as this device, the checkbox choice is also not
                            // saved.
                            if (thisDevice != null) {
                                // activate VoIP on 3G:
                                SettingsView.setVoipfor3g(checkBox.isChecked());
                                // and activate VoIP now:
                                DeviceSelectionFragment.setCallMode(thisDevice, CallMode.Type.VOIP);
                            }
                            ClientLog.i(LOG_TAG, "active VoIP done");
                        }
                    })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ClientLog.i(LOG_TAG, "dialog canceled");
                    dialog.dismiss();
                }
            })
            .setCancelable(true).create();
        // The dialog can be closed with back or by touching outside, as well as with the cancel
        // button.
        dialog.show();
    }
}
