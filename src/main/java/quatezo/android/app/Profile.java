/*
 * Shows the account fields from UserInfo and ServerInfo and the user's picture from the contact
 * image store, keyed by the user's book id. The picture is drawn at once from the store, then
 * re-read from the server when requests can be sent, and the response listener redraws it. A tap
 * on the picture opens the system picker; onActivityResult reads the picked content into bytes and
 * hands them to uploadPicture. Logout first asks for confirmation and needs the PAL service, then
 * hands the work to the app module, opens the login screen and finishes the host activity.
 */
package quatezo.android.app;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.util.Utilities;

/**
 * The account: who is logged in to which server, the user's own picture (read from the server;
 * a tap picks a new one and uploads it), and the logout, which removes the account and its data
 * from the device and returns to the login screen.
 */
public class Profile extends Fragment {
    private static final String LOG_TAG = "Profile";
    /**
     * Ties the picker's answer to this fragment; onActivityResult ignores every other request
     * code.
     */
    private static final int REQUEST_PICTURE = 4712;

    /**
     * Kept so that showPicture can redraw after the server answers; it is null until the view is
     * created.
     */
    private ImageView mPicture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        ((TextView) view.findViewById(R.id.profileDisplayName)).setText(UserInfo.getDisplayName());
        ((TextView) view.findViewById(R.id.profileUserName)).setText(UserInfo.getUsername());
        ((TextView) view.findViewById(R.id.profileNumber)).setText(UserInfo.getBusinessPhone());
        ((TextView) view.findViewById(R.id.profileServer)).setText(ServerInfo.getServerUri());
        mPicture = view.findViewById(R.id.profilePicture);
        // Drawn first from what the store already holds, so a known picture shows without waiting
        // for the server.
        showPicture();
        mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any image content may be picked; the answer carries a content URI.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(pick, REQUEST_PICTURE);
            }
        });
        if (AppUtility.canSendPalRequests()) {
            MobileClientApp.sPalService.palReadOwnUserPicture(new PalServiceListener() {
                @Override
                public void onReadUserPictureResponse(String bookId, ResponseData response) {
                    // The base listener's handling runs first, then the picture is redrawn from
                    // the store.
                    super.onReadUserPictureResponse(bookId, response);
                    showPicture();
                }
            });
        }
        Button logout = view.findViewById(R.id.profileLogout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        return view;
    }

    private void showPicture() {
        // Null when the store holds nothing for the book id; the image view then keeps its current
        // image.
        Bitmap bitmap = Data.getContactImageStore().getBitmap(UserInfo.getBookId());
        if (bitmap != null && mPicture != null) {
            mPicture.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns for any other request, a cancelled pick or an answer without a URI.
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        // The stream is closed by try-with-resources even when reading fails; a null stream reads
        // nothing, so an empty array is passed on.
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks; a 20000-byte image takes reads of 8192, 8192 and 3616
            // bytes before read returns -1 and the loop ends.
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole picture is held in memory and sent as read, without scaling.
            uploadPicture(out.toByteArray());
        } catch (IOException e) {
            // A read failure is only logged: nothing is uploaded and the user sees no message.
            ClientLog.e(LOG_TAG, "cannot read the picked picture: " + e.getMessage());
        }
    }

    /** Sends a new own picture to the server; the answer reads it back into the image store. */
    static void uploadPicture(byte[] picture) {
        // Without a usable connection the picture is dropped and a toast is shown.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            return;
        }
        // A plain PalServiceListener, so the answer gets only the default handling.
        MobileClientApp.sPalService.palUploadUserPicture(picture, new PalServiceListener());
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
        // The login screen is started before this activity finishes.
        Home.showLogin(getActivity(), null);
        // Ends the host activity, so the profile of the removed account is no longer on the back
        // stack.
        getActivity().finish();
    }
}
