package quatezo.android.app;

import quatezo.android.dialer.DialerUtility;
import quatezo.android.features.FeatureUtility;
import quatezo.android.voip.VoipUtility;

/**
 * Hands out the one implementation of each module interface. MobileClientApp creates the manager
 * at start-up; each module is created on its first request and kept for the life of the process.
 */
public class ModuleManager {
    private static final String LOG_TAG = "ModuleManager";

    private static ModuleManager sModuleManager = null;

    private AppInterface mAppInterface = null;
    private DialerInterface mDialerInterface = null;
    private VoipInterface mVoipInterface = null;
    private FeatureInterface mFeatureInterface = null;

    private ModuleManager() {
    }

    public static synchronized ModuleManager getModuleManager() {
        if (sModuleManager == null) {
            ClientLog.i(LOG_TAG, "creating the module manager");
            sModuleManager = new ModuleManager();
        }
        return sModuleManager;
    }

    /** The app module: an AppUtility. */
    public synchronized AppInterface getAppInterface() {
        if (mAppInterface == null) {
            mAppInterface = new AppUtility();
        }
        return mAppInterface;
    }

    /** The dialer module: a DialerUtility. */
    public synchronized DialerInterface getDialerInterface() {
        if (mDialerInterface == null) {
            mDialerInterface = new DialerUtility();
        }
        return mDialerInterface;
    }

    /** The VoIP module: a VoipUtility. */
    public synchronized VoipInterface getVoipInterface() {
        if (mVoipInterface == null) {
            mVoipInterface = new VoipUtility();
        }
        return mVoipInterface;
    }

    /** The features module: a FeatureUtility. */
    public synchronized FeatureInterface getFeatureInterface() {
        if (mFeatureInterface == null) {
            mFeatureInterface = new FeatureUtility();
        }
        return mFeatureInterface;
    }
}
