package quatezo.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.util.Utilities;

/**
 * The account: who is logged in to which server, and the logout, which removes the account and
 * its data from the device and returns to the login screen.
 */
public class Profile extends Fragment {
    private static final String LOG_TAG = "Profile";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        ((TextView) view.findViewById(R.id.profileDisplayName)).setText(UserInfo.getDisplayName());
        ((TextView) view.findViewById(R.id.profileUserName)).setText(UserInfo.getUsername());
        ((TextView) view.findViewById(R.id.profileNumber)).setText(UserInfo.getBusinessPhone());
        ((TextView) view.findViewById(R.id.profileServer)).setText(ServerInfo.getServerUri());
        Button logout = view.findViewById(R.id.profileLogout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        return view;
    }

    private void confirmLogout() {
        new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
                .setTitle(R.string.profile_logout)
                .setMessage(R.string.profile_logout_question)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void logout() {
        // The push tokens are removed on the server, so the PAL service must be there.
        if (MobileClientApp.sPalService == null) {
            Utilities.showToast(R.string.network_unavailable);
            return;
        }
        ClientLog.i(LOG_TAG, "logout by the user");
        ModuleManager.getModuleManager().getAppInterface().logout(null);
        Home.showLogin(getActivity(), null);
        getActivity().finish();
    }
}
