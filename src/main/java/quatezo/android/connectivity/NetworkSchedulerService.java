package quatezo.android.connectivity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ConnectionStatusBroadcastReceiver;

/**
 * The job MobileClientApp can schedule to watch the network: while the job runs, the connectivity
 * receiver is registered with this service.
 */
public class NetworkSchedulerService extends JobService {

    private static final String LOG_TAG = "NetworkSchedulerService";

    private boolean mRegistered = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        ClientLog.i(LOG_TAG, "onStartJob");
        if (!mRegistered) {
            registerReceiver(ConnectionStatusBroadcastReceiver.getInstance(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
        // The job keeps running until the system stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ClientLog.i(LOG_TAG, "onStopJob");
        if (mRegistered) {
            unregisterReceiver(ConnectionStatusBroadcastReceiver.getInstance());
            mRegistered = false;
        }
        // Reschedule, so the network stays watched.
        return true;
    }
}
