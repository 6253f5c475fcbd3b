package quatezo.android.vnc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.realvnc.vncsdk.DataStore;
import com.realvnc.vncsdk.Library;
import com.realvnc.vncsdk.Logger;

import quatezo.android.app.R;

/**
 * Singleton that runs the VNC SDK on its own thread with a looper; all SDK work is posted to that
 * thread through post().
 */
public class SdkThread {
    public interface Callback {
        public void displayMessage(final int titleId, String message);
    }
    
    private static final String TAG = "SdkThread";

    private Thread mThread;
    private Handler mHandler;
    private boolean initFailed = false;
    
    private static final SdkThread instance = new SdkThread();
    
    private SdkThread() {
        
    }
    
    /**
     * Blocks the caller until the worker thread has either initialised the SDK or failed; returns
     * at once if initialisation already completed.
     */
    public void init(final String configFile, final Callback callback) {
        synchronized (this) {
            if (initComplete()) {
                // Nothing to do
                return;
            }
            try {
                // A new attempt after a failed one starts without the old failure.
                initFailed = false;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initSdk(configFile, callback);
                    }                    
                });
                mThread.start();
    
                // Wait for the SDK to be initialised
                synchronized (mThread) {
                    // The condition is checked under the same monitor the worker notifies on, so a
                    // notification sent before wait() is not lost: the condition is then already
                    // true.
                    while (!initComplete() && !initFailed) {
                        mThread.wait();
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Connection error", e);
            }
        }
    }
    
    private void initSdk(final String configFile, final Callback callback) {
        try {
            // Initialise the looper of this thread. 
            Looper.prepare();
            // Must follow Looper.prepare() so the handler is bound to this thread. It is published
            // as mHandler, which is what initComplete() reports, only once Library.init() succeeded.
            Handler handler = new Handler();
            
            Logger.createAndroidLogger();

            // Loads the license configuration from the given file.  
            try {
                // A license file error is only reported; initialisation still goes on.
                DataStore.createFileStore(configFile);
            }
            catch (Library.VncException e) {
                callback.displayMessage(R.string.license_error_title, e.getMessage());
            }
            
            // Initialise the SDK. 
            Library.init(Library.EventLoopType.ANDROID);
        
            // Notify only after Library.init() succeeded, and before Looper.loop(), which does not
            // return while the loop runs.
            synchronized (mThread) {
                mHandler = handler;
                mThread.notifyAll();
            }
            
            // Run the event loop.
            Looper.loop();
        }
        catch (Library.VncException e) {
            // Set before notifying so the waiting caller leaves its loop.
            initFailed = true;
            Log.e(TAG, "Initialisation error: ", e);

            // The SDK could not be initialised, report it as a license error.
            callback.displayMessage(R.string.license_error_tablet, e.getMessage());         
            mHandler = null;
            synchronized (mThread) {
                mThread.notifyAll();
            }
        }
    }
    
    /**
     * Runnables run on the SDK thread in posting order; calling before init() throws.
     */
    public void post(Runnable runnable) {
        if (!initComplete()) {
            throw new RuntimeException("init() must be called first");
        }
        mHandler.post(runnable);        
    }
    
    public boolean initComplete() {
        return !initFailed && mHandler != null;
    }
    
    public static SdkThread getInstance() {
        return instance;
    }
}
