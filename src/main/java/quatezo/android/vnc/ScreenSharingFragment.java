package quatezo.android.vnc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;

/**
 * The screen sharing screen. It starts the screen sharing SDK on its own thread (SdkThread) and
 * shows what the SDK reports: a licence or start error, or that screen sharing is ready.
 */
public class ScreenSharingFragment extends Fragment implements SdkThread.Callback {

    private static final String LOG_TAG = "ScreenSharingFragment";

    /** The SDK's data store (its licence configuration), in the app's files directory. */
    static final String DATA_STORE_FILENAME = "screensharing.datastore";

    private TextView mTitleText;
    private TextView mMessageText;
    private ProgressBar mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.screen_sharing, container, false);
        mTitleText = (TextView) view.findViewById(R.id.screenSharingTitle);
        mMessageText = (TextView) view.findViewById(R.id.screenSharingMessage);
        mProgress = (ProgressBar) view.findViewById(R.id.screenSharingProgress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String configFile = new File(getActivity().getFilesDir(), DATA_STORE_FILENAME).getAbsolutePath();
        mTitleText.setText(R.string.screen_sharing_starting);
        mMessageText.setText("");
        mProgress.setVisibility(View.VISIBLE);

        // init() blocks until the SDK has started or failed, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdkThread.getInstance().init(configFile, ScreenSharingFragment.this);
                final boolean ready = SdkThread.getInstance().initComplete();
                ClientLog.i(LOG_TAG, "SDK started=" + ready);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        if (ready) {
                            mTitleText.setText(R.string.screen_sharing_ready);
                            mMessageText.setText("");
                        }
                    }
                });
            }
        }, "screen_sharing_init").start();
    }

    /**
     * Called by SdkThread, on its own thread, with an error of the SDK.
     */
    @Override
    public void displayMessage(final int titleId, final String message) {
        ClientLog.e(LOG_TAG, "displayMessage: " + message);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mTitleText.setText(titleId);
                mMessageText.setText(message == null ? "" : message);
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(runnable);
        }
    }
}
