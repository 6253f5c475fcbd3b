package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.Date;

import quatezo.android.connectivity.NetworkSchedulerService;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.ChatEngine;
import quatezo.android.im.ChatFragment;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.ChatService;
import quatezo.android.service.PalService;
import quatezo.android.service.ServiceManager;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;

public class MobileClientApp extends MultiDexApplication {

    private static final String LOG_TAG = "MobileClientApp";

    public static final int NETWORK_TYPE_EVDO_B = TelephonyManager.NETWORK_TYPE_EVDO_B;

    public static final int NETWORK_TYPE_LTE = TelephonyManager.NETWORK_TYPE_LTE;

    public static final int NETWORK_TYPE_EHRPD = TelephonyManager.NETWORK_TYPE_EHRPD;

    public static final int NETWORK_TYPE_HSPAP = TelephonyManager.NETWORK_TYPE_HSPAP;

    private static ChatService sChatService;

    public static MainActivity sMainActivity = null;

    // Global single instance of the Deskphone
    private static Deskphone sDeskphone;

    private static LocalContactContentObserver sLocalContactContentObserver;

    private static LocalCallLogContentObserver sLocalCallLogContentObserver;

    // A reference to the instance, used as the application singleton.
    private static MobileClientApp sMe;

    // A reference to our modules interfaces
    public ModuleManager moduleManager = null;

    public AppInterface appInterface = null;

    public DialerInterface dialerInterface = null;

    // The reference that points to device's PAl API
    private static PalApi sPbx;

    // Variable to hold mobile client service
    private static Intent sQuatezoServiceIntent;

    // Variables for mobile client service
    private static String sVersionNumber;

    private static String sVersionName;

    // Create VoIP Registration Status variables
    private static boolean bVoIPRegistrationStatus;

    public static boolean isVoIPRegistrationStatusTempSet;

    // Create CTI Registration Status variables
    private static boolean bCTIRegistrationStatus;

    public static boolean isCTIRegistrationStatusTempSet;

    private static ToneGenerator sToneGenerator;

    // The reference that points to a DB connection
    private SQLConnectionFactory mMControlDBHelper;

    private SQLiteDatabase mMControlDB;

    public static boolean bApplicationOnline;

    public static PalService sPalService;

    private static ServiceManager sServiceManager;
    
    private long startedFromPushTimestamp;

    private AppStateMachine mAppStateMachine;

    private Handler mHandler;

    public static MobileClientApp getInstance() {
        return sMe;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Constructor
     */
    public MobileClientApp() {
        // The Application object is built before onCreate, so the statics set here are available
        // to anything that runs first.
        Log.v(LOG_TAG, "MOBILECLIENTAPP: CONSTRUCTOR CREATED");

        // Create the reference for the singleton
        sMe = this;

        // Reset the PAL API
        sPbx = null;

        // Initialize service intent to null
        sQuatezoServiceIntent = null;

        // Initialize variables for mobile client service
        sVersionNumber = "";
        sVersionName = "";

        // Set VoIP and CTI Registration Status
        bVoIPRegistrationStatus = false;
        isVoIPRegistrationStatusTempSet = false;

        bCTIRegistrationStatus = false;
        isCTIRegistrationStatusTempSet = false;

        // Info related to the DB
        mMControlDBHelper = null;
        mMControlDB = null;
        bApplicationOnline = false;
        startedFromPushTimestamp = 0L;

        // The no-argument Handler binds to the looper of the constructing thread.
        mHandler = new Handler();

        // Built once at volume 60 on the music stream. If creation fails the generator stays null,
        // so getToneGenerator callers must handle null.
        try {
            // Instantiate the tone generator in order to have it available
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        } catch (Exception e) {
            ClientLog.w(LOG_TAG, "Exception caught while creating local tone generator: " + e);
            sToneGenerator = null;
        }

        mAppStateMachine = new AppStateMachine();
        Log.v(LOG_TAG, "MOBILECLIENTAPP: INIT DONE");
    }

    /**
     * This method is called when the application is created, before any activity, service, or receiver objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(LOG_TAG, "onCreate");

        AppUtility.strictMode();

        // Request module and interface references
        moduleManager = ModuleManager.getModuleManager();

        dialerInterface = moduleManager.getDialerInterface();
        appInterface = moduleManager.getAppInterface();

        // Logging is set up first so that the configuration and all later ClientLog calls in
        // onCreate use it.
        ClientLog.init();
        appInterface.applyLogConfiguration();
        // getMobileClientVersionName triggers the lazy package version lookup here.
        ClientLog.i(LOG_TAG, "MobileClientApp onCreate (" + getString(R.string.app_name) + " " + getMobileClientVersionName() + ")");

        // read serialized values from shared preferences
        UserInfo.read();
        ServerInfo.read();

        // make sure data model is initialized
        new Data(getInstance().getApplicationContext());
        Data.addListener(LOG_TAG, getInstance().getDataListener());
        UserInfo.addListener(getInstance().getUserInfoListener());

        // migrate data models from old versions
        ClientLog.i(LOG_TAG, "doInit 4");
        // Old data is migrated before devices are read, so readDevices sees the migrated form.
        Data.migrateFromOld();

        // read devices and call modes
        ClientLog.i(LOG_TAG, "doInit 5");
        Data.readDevices();

        // fallback if no call mode or devices are set
        if (Data.getDevices().getAll().isEmpty()) {
            UserInfo.setNeedsThisDevice(true);
        }

        ClientLog.i(LOG_TAG, "MobileClientApp onCreate 11");

        // migrate data models from old versions
        Data.migrateFromNew();

        ClientLog.i(LOG_TAG, "MobileClientApp onCreate 12");

        // EmojiCompat.
        EmojiCompat.init(new BundledEmojiCompatConfig(getInstance()));

        // init state machine
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.APP_STARTED);

        // done
        ClientLog.d(LOG_TAG, "onCreate done");
    }

    @Override
    public void onTerminate() {
        // onTerminate is only invoked in emulated process environments. Cleanup that must happen
        // on devices is done in quit() and closeDataBase().
        ClientLog.v(LOG_TAG, "MobileClientApp onTerminate");

        // Call the super
        super.onTerminate();

        // Close the DB connection if opened
        if (mMControlDB != null && mMControlDB.isOpen()) {
            mMControlDB.close();

            ClientLog.v(LOG_TAG, "onTerminate: bd closed");
        }

        // Release the notification ToneGenerator
        if (sToneGenerator != null) {
            sToneGenerator.release();
            sToneGenerator = null;
        }

        // unregister local listeners for contact/calllog changes
        unregisterLocalContentObservers();

        // Stop the network scheduler service
        stopNetworkSchedulerService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ClientLog.v(LOG_TAG, "MobileClientApp onConfigurationChanged");

        // Call the super
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        ClientLog.e(LOG_TAG, "MobileClientApp onLowMemory");

        // Call the super
        super.onLowMemory();

        // clear contact picture cache
        Data.getContactImageStore().clearCache();
    }

    @Override
    public void onTrimMemory(int level) {
        ClientLog.e(LOG_TAG, "MobileClientApp onTrimMemory: level=" + level);

        // Call the super
        super.onTrimMemory(level);

        // clear contact picture cache
        if (Data.getContactImageStore() != null) {
            Data.getContactImageStore().clearCache();
        }
    }

    /**
     * Get the current PalApi instance
     *
     * @return palApi Instance
     */
    public static PalApi getPalApi() {
        return sPbx;
    }

    public static AppStateMachine getAppStateMachine() {
        return getInstance().mAppStateMachine;
    }

    /**
     * Set the Pal Api with specific instance
     *
     * @param pbx PalApi Instance
     */
    public static void setPalApi(PalApi pbx) {
        sPbx = pbx;
    }

    /**
     * Get device service intent
     *
     * @return device service intent
     */
    public static Intent getQuatezoServiceIntent() {
        return sQuatezoServiceIntent;
    }

    /**
     * Set mobile client service intent
     *
     * @param intent Service instance Intent
     */
    public static void setQuatezoServiceIntent(Intent intent) {
        if (intent == null) {
            ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to NULL");
        } else {
            ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to intent");
        }
        sQuatezoServiceIntent = intent;
    }

    public static void setPalService(PalService service) {
        sPalService = service;
    }

    public static void setChatService(ChatService chatService) {
        sChatService = chatService;
    }

    public static ChatService getChatService() {
        return sChatService;
    }

    public static ChatEngine getChatEngine() {
        // Returns null while no chat service is set.
        if (sChatService == null) {
            return null;
        }
        return sChatService.getChatEngine();
    }

    /**
     * Access to the Deskphone instance.
     */
    public static Deskphone getDeskphone() {
        // Created on first access and reused afterwards.
        if (sDeskphone == null) {
            sDeskphone = new Deskphone();
        }
        return sDeskphone;
    }

    /**
     * The version number is the part of versionName before the first space. For example, "4.2.1
     * build 7" gives "4.2.1". On NameNotFoundException both values stay empty.
     */
    private static void setApplicationVersionName() {
        try {
            sVersionName = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
            sVersionNumber = sVersionName.substring(0, sVersionName.indexOf(" "));
        } catch (PackageManager.NameNotFoundException e) {
            ClientLog.e(LOG_TAG, "Error in setApplicationVersionName");
        }
    }

    /**
     * This method is called from the application context
     */
    public void startService() {
        // Does nothing if the service is already initialized. The intent is created once and
        // reused for later starts.
        if (!MobileClientService.isInitialized()) {

            if (sQuatezoServiceIntent == null) {
                sQuatezoServiceIntent = new Intent(this, MobileClientService.class);
            }
            // Start the Mobile Controller Service
            ClientLog.v(LOG_TAG, "starting mc service");
            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(sQuatezoServiceIntent);
            } else {
                startService(sQuatezoServiceIntent);
            }
        }

        ClientLog.v(LOG_TAG, "startService() END");
    }

    /**
     * check if application process was started by push notification
     * 
     * @return true if app was started by push notification
     */
    public boolean wasStartedFromPushNotification() {
        long now = new Date().getTime();
        // True only within 20 seconds of the last accepted push start. A timestamp of 0 (never
        // started by push) is always outside the window. For example, set at t, this is true at
        // t+15000 and false at t+25000.
        return (now - startedFromPushTimestamp) < 20000L; /* msecs */
    }
    
    public void startFromPushNotifcation() {
        // rule out that we have no network
        if(!UserInfo.isNetworkAvailable(getInstance())) {
            ClientLog.i(LOG_TAG, "startFromPushNotification: no network");
            return;
        }

        // rule out that we do not support voip
        if (!(Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP)) {
            ClientLog.i(LOG_TAG, "startFromPushNotification: call mode is not VoIP");
            return;
        }

        // otherwise, remember timstamp as we were started by push
        startedFromPushTimestamp =  new Date().getTime();
        
        // trigger actions to keep our application alive
        ClientLog.i(LOG_TAG, "startFromPushNotifications: attached? " + MobileClientApp.getAppStateMachine().isAttachedOrPending());
        // If no attach is running or pending, attach first. Otherwise the attach is already under
        // way and only the VoIP service needs starting.
        if(!MobileClientApp.getAppStateMachine().isAttachedOrPending()) {
            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
        } else {
            MobileClientApp.initVoipService();
        }
    }
    
    /**
     * Get VoIP Registration Status
     *
     * @return VoIP Registration status
     */
    public static boolean getVoIPRegistrationStatus() {
        return MobileClientApp.bVoIPRegistrationStatus;
    }

    /**
     * Get CTI Registration Status
     *
     * @return CTI Registration status
     */
    public static boolean getCTIRegistrationStatus() {
        return MobileClientApp.bCTIRegistrationStatus;
    }

    /**
     * Set VoIP Registration Status
     *
     * @param bStatus VoIP Registration status
     */
    public static void setVoIPRegistrationStatus(boolean bStatus) {
        MobileClientApp.bVoIPRegistrationStatus = bStatus;
    }

    /**
     * Set CTI Registration Status
     *
     * @param bStatus CTI Registration status
     */
    public static void setCTIRegistrationStatus(boolean bStatus) {
        ClientLog.v(LOG_TAG, "setCTIRegistrationStatus:" + bStatus);
        MobileClientApp.bCTIRegistrationStatus = bStatus;
    }

    /**
     * An empty name means it has not been read yet. The package lookup is retried on every call
     * while it stays empty.
     */
    public static String getMobileClientVersionName() {
        if (sVersionName.isEmpty()) {
            setApplicationVersionName();
        }

        return sVersionName;
    }

    /**
     * Shares the lazy lookup with getMobileClientVersionName. The empty string is the "not read
     * yet" marker.
     */
    public static String getMobileClientVersionNumber() {
        if (sVersionNumber.isEmpty()) {
            setApplicationVersionName();
        }

        return sVersionNumber;
    }

    public static ToneGenerator getToneGenerator() {
        return sToneGenerator;
    }

    /**
     * This method gets the local device name
     *
     * @return string with the local device name
     */
    public static String getDeviceName() {
        String localManufacturerName = Build.MANUFACTURER;
        String localModelName = Build.MODEL;
        // The prefix check is case-sensitive and avoids repeating the manufacturer. Manufacturer
        // "X" with model "X 10" gives "X 10", while model "Y" gives "X Y".
        if (localModelName.startsWith(localManufacturerName)) {
            return localModelName;
        }

        return localManufacturerName + " " + localModelName;
    }

    /**
     * Safe handler which only inits if called from activity
     */
    public static void initVoipService() {
        // ignore is called from background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
 
            // do not init without voip call mode
            if (!DialerUtility.isVoIPCallModeActive()) {
                ClientLog.i(LOG_TAG, "initVoipService: not required without voip");
                return;
            }

            // do not init if called from background
            if (!MobileClientApp.getInstance().wasStartedFromPushNotification()
                && WelcomeScreen.getInstance() == null &&
                    (MobileClientApp.sMainActivity == null || 
                     (MobileClientApp.sMainActivity != null && MobileClientApp.sMainActivity.isInBackground()))) {
                ClientLog.i(LOG_TAG, "initVoipService: do nothing in background! " + MobileClientApp.sMainActivity);
                return;
            }
        }

        // call through
        initVoipService2();
    }
    
    /**
     * This method starts the Mobile Controller service in case it is not already started, otherwise it starts the VoIP monitor
     * when VoIP is usable.
     */
    public static void initVoipService2() {
        // Verify service from application context
        ClientLog.i(LOG_TAG, "initVoipService: do it");
        // A null service intent means the service was never started from here. It is started on
        // its own thread, and startService itself skips the start if the service is already
        // initialized.
        if (getQuatezoServiceIntent() == null) {

            ClientLog.i(LOG_TAG, "initVoipService Starting application service in online mode");

            // Start service in online mode : Start the Mobile Controller Service
            new Thread("service_online") {
                @Override
                public void run() {
                    // Starting service from android context
                    getInstance().startService();
                }
            }.start();

        } else {
            ClientLog.i(LOG_TAG, "initVoipService Did not start service == NULL");

            // The VoIP monitor starts only if the dialer module exists, the call mode is VoIP, the
            // network allows VoIP and the server offers the VOIP feature. A missing service
            // instance is skipped quietly.
            if (ModuleManager.getModuleManager().getDialerInterface() != null && DialerUtility.isVoIPCallModeActive() &&
                    isNetworkStateValidForVoIP() && ServerInfo.isServerFeatureAvailable("VOIP")) {

                ClientLog.i(LOG_TAG, "Start Monitor");
                if (MobileClientService.getInstance() != null) {
                    MobileClientService.getInstance().startVoipMonitor();
                }
            }
        }
    }

    /**
     * Returns true when offline and on any non-mobile network. On a mobile network it is true only
     * if the radio counts as 3G and the VoIP-over-3G setting is on.
     */
    static public boolean isNetworkStateValidForVoIP() {
        boolean isEnabled;
        // if not connected to network it is always valid.
        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            ClientLog.v(LOG_TAG, "ONLINE");

            ConnectivityManager mConnectivityManager =
                    (ConnectivityManager) MobileClientApp.getInstance().getSystemService(MobileClientApp.CONNECTIVITY_SERVICE);
            int networkType = mConnectivityManager.getActiveNetworkInfo().getType();
            isEnabled = true;
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                //on mobile network, check if voip for 3g is enabled
                isEnabled = MobileClientApp.is3Gnetwork() ? SettingsView.isVoipfor3gActive() : false;
                ClientLog.v(LOG_TAG, " isNetworkStateValidForVoIP returnVal=" + isEnabled);
            }
        } else {
            isEnabled = true;
        }

        ClientLog.v(LOG_TAG, "isNetworkStateValidForVoIP: returnVal=" + isEnabled);
        return isEnabled;
    }

    /**
     * True only when online over a mobile network whose radio type is not in the is3Gnetwork list.
     * It is false when offline or on any non-mobile network.
     */
    static public boolean is2Gnetwork() {
        boolean is2G;
        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            ClientLog.v(LOG_TAG, "ONLINE");

            ConnectivityManager mConnectivityManager =
                    (ConnectivityManager) MobileClientApp.getInstance().getSystemService(MobileClientApp.CONNECTIVITY_SERVICE);
            int networkType = mConnectivityManager.getActiveNetworkInfo().getType();
            is2G = false;
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                //on mobile network, anything that is not 3G counts as 2G
                is2G = !MobileClientApp.is3Gnetwork();
            }
        } else {
            is2G = false;
        }

        ClientLog.v(LOG_TAG, "isNetworkStateValidForVoIP: returnVal=" + is2G);
        return is2G;
    }

    /**
     * Reads the radio type directly, whether or not mobile data is the active network. LTE, eHRPD
     * and NETWORK_TYPE_UNKNOWN are all counted as 3G here, so an unknown type never makes the
     * connection count as 2G.
     */
    static public boolean is3Gnetwork() {
        boolean is3G;

        TelephonyManager teleManager = (TelephonyManager) MobileClientApp.getInstance().getSystemService(MobileClientApp.TELEPHONY_SERVICE);
        //For mobile
        int nType = teleManager.getNetworkType();
        ClientLog.v(LOG_TAG, "Mobile Network Type: " + nType);
        is3G = (nType == teleManager.NETWORK_TYPE_UMTS ||
                nType == teleManager.NETWORK_TYPE_HSDPA ||
                nType == teleManager.NETWORK_TYPE_HSPA ||
                nType == teleManager.NETWORK_TYPE_HSPAP ||
                nType == teleManager.NETWORK_TYPE_EVDO_B ||
                nType == teleManager.NETWORK_TYPE_HSUPA ||
                nType == teleManager.NETWORK_TYPE_LTE ||
                nType == teleManager.NETWORK_TYPE_EHRPD ||
                nType == teleManager.NETWORK_TYPE_EVDO_0 ||
                nType == teleManager.NETWORK_TYPE_EVDO_A ||
                nType == teleManager.NETWORK_TYPE_UNKNOWN);

        ClientLog.v(LOG_TAG, "returning from is3gnetwork:" + is3G);
        return is3G;
    }

    /**
     * Any active network that is not TYPE_MOBILE, such as ethernet, counts as WiFi. Offline or no
     * active network gives false.
     */
    static public boolean isWiFiNetwork() {
        ConnectivityManager connectivityManager;
        boolean isWiFi = false;
        NetworkInfo currentNetworkInfo;

        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            ClientLog.v(LOG_TAG, "ONLINE");

            connectivityManager = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(MobileClientApp.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (currentNetworkInfo != null) {
                    
                    // any non-mobile network counts as WiFi
                    if (currentNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
                    {
                        isWiFi = true;
                        ClientLog.v(LOG_TAG, "in TYPE_WIFI|TYPE_ETHERNET");
                    }
                }
            }
        }

        ClientLog.v(LOG_TAG, "returnVal: " + isWiFi);
        return isWiFi;
    }

    /**
     * Close the data base in case it was opened.
     */
    public void closeDataBase() {

        // The helper is dropped as well, so the next getMobileClientDB call builds a new helper
        // and connection.
        if (mMControlDB != null && mMControlDB.isOpen()) {
            mMControlDB.close();
            mMControlDBHelper = null;
            mMControlDB = null;
            ClientLog.v(LOG_TAG, "closeDataBase() : DB Closed");
        }

    }

    /**
     * Returns the database used by the application
     *
     * @return Handle to the database
     */
    public SQLiteDatabase getMobileClientDB() {
        // Opens lazily on first use and reopens if the connection was closed. The same handle is
        // returned to all callers until closeDataBase.
        if (mMControlDBHelper == null) {
            // There isn't any reference
            mMControlDBHelper = new SQLConnectionFactory(this);
            mMControlDB = mMControlDBHelper.getWritableDatabase();
        } else {
            if(mMControlDB!= null) {
                if(!mMControlDB.isOpen()) {
                    mMControlDB = mMControlDBHelper.getWritableDatabase();
                }
            }
        }
        return mMControlDB;
    }

    /**
     * Method which create application directories
     */
    public void createApplicationDirectories() {
        String directory = null;
        boolean exist = false;

        // The fmcc directory is created only while external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Create application directory (it will contains logs)

            directory = Environment.getExternalStorageDirectory() + File.separator + "fmcc";
            File directoryLogs = new File(directory);
            exist = directoryLogs.exists();

            if (exist == false) {
                ClientLog.d(LOG_TAG, "Creating application Fax directory");
                if (directoryLogs.mkdirs() == true) {
                    ClientLog.d(LOG_TAG, "Application directory for Fax created successfuly ");

                } else {
                    ClientLog.e(LOG_TAG, "Error creating application Fax directory");
                }
            } else {
                ClientLog.i(LOG_TAG, "Application directory Fax already exists");
            }
        } else {
            ClientLog.e(LOG_TAG, "SDCARD not ready!!");
        }

      //delete old sounds directory
        String oldpath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + "Sounds";
        File oldDir = new File(oldpath);
        if (oldDir.isDirectory()) {
            String[] children = oldDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(oldDir, children[i]).delete();
            }
        }
        oldDir.delete();
    }

    /**
     * Returns the FmCC directory in order to access mainly logs
     *
     * @return fmcc directory
     */
    public File getFmccDirectory() {
        String directory = null;
        boolean exist = false;

        File fmccDirectory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Create application directory (it will contains logs)
            directory = Environment.getExternalStorageDirectory() + File.separator + "fmcc" + File.separator;
            File directoryLogs = new File(directory);
            exist = directoryLogs.exists();

            if (exist == false) {
                ClientLog.d(LOG_TAG, "Creating application fmcc directory");
                if (directoryLogs.mkdirs() == true) {
                    ClientLog.d(LOG_TAG, "Application directory for fmcc created successfuly ");
                    fmccDirectory = directoryLogs;
                } else {
                    ClientLog.e(LOG_TAG, "Error creating application fmcc directory");
                }
            } else {
                fmccDirectory = directoryLogs;
            }
        } else {
            ClientLog.e(LOG_TAG, "SDCARD not ready!!");
        }

        return fmccDirectory;
    }

    public File getHOCISAudioDirectory() {
        // Get the private sounds directory of the application.
        File file = getDir("sounds", Context.MODE_PRIVATE);
        // make sure directory exists
        boolean exist = file.exists();
        if (exist == false) {
            file.mkdirs();
            ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
        }
        return file;
    }

    public String getHOCISAudioDirectoryPath() {
        // Get the private sounds directory of the application.
        File file = getDir("sounds", Context.MODE_PRIVATE);
        // make sure directory exists
        boolean exist = file.exists();
        if (exist == false) {
            file.mkdirs();
            ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
        }

        // Ends with a separator so a file name can be appended directly.
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * Delete stored user files. This list needs to be kept up to date with files stored by the app.
     */
    public void deleteUserFiles() {
        ClientLog.i(LOG_TAG, "deleteUserFiles");
        Data.getContactImageStore().deleteFiles();
        new InstantMessagingFileCache(getInstance()).deleteFiles();
        Data.getFaxStore().deleteFiles();
        Data.getVoicemailStore().deleteFiles();
        Data.getRecordingStore().deleteFiles();
    }

    /**
     * This method deletes all files in the application directory except the log property file.
     */
    public void deleteLogs() {
        ClientLog.d(LOG_TAG, "deleteLogs() Entry");

        String directoryLogs = Environment.getExternalStorageDirectory() + File.separator + "fmcc" + File.separator;
        File dirLogs = new File(directoryLogs);
        boolean exist = dirLogs.exists();
        if (exist) {
            File[] files = dirLogs.listFiles();

            if (files != null) {
                boolean isPropertyLog = false;
                // Delete all files in the directory.
                for (File file : files) {
                    // Any file whose name contains the log property file name is kept, wherever
                    // that name appears in the file name.
                    isPropertyLog = file.getName().contains(LoggingSettings.LOG_PROPERTY_FILENAME);
                    if (isPropertyLog == false) {
                        ClientLog.d(LOG_TAG, "deleteLogs() File deleted : " + file.getName());
                        file.delete();
                    }

                }
            }
        } else {
            ClientLog.d(LOG_TAG, "deleteLogs() directoryLogs does not exists");
        }

        ClientLog.d(LOG_TAG, "deleteLogs() Exit");
    }

    /**
     * Initializes application default settings, validates the call mode and creates the application directories.
     */
    public void setAppDefaultValues() {
        // Defaults are written only while no fallback modes are stored, so existing user settings
        // are not overwritten.
        if (UserInfo.getFallbackModes().size() == 0) {
            ClientLog.v(LOG_TAG, "Calling setDefaultSettingsValues");
            SettingsView.setDefaultSettingsValues();
        }
        // Runs after the defaults so the check sees the resulting call mode. Directories are
        // created last.
        validateCurrentCallMode();
        createApplicationDirectories();
    }

    /**
     * Check the current call mode against the server features and fall back to the default call mode if it is not available.
     */
    void validateCurrentCallMode() {
        boolean needsDefaultCallMode = false;
        // Each mode below requires the server feature named in its case. Any other mode is never
        // reset here.
        switch (UserInfo.getCallMode()) {
            case UserInfo.CALLMODE_VOIP:
                needsDefaultCallMode = !ServerInfo.isServerFeatureAvailable("VOIP");
                break;

            case UserInfo.CALLMODE_CALLBACK:
                needsDefaultCallMode = !ServerInfo.isServerFeatureAvailable("CALL_BACK");
                break;

            case UserInfo.CALLMODE_CALLTHROUGH:
                needsDefaultCallMode = !ServerInfo.isServerFeatureAvailable("CALL_THROUGH");
                break;

            case UserInfo.CALLMODE_CTI:
                needsDefaultCallMode = !ServerInfo.isServerFeatureAvailable("CTI");
                break;

            default:
                // nothing to check here
                break;
        }

        // Falls back to the dialer's default call mode only when the server lacks the feature for
        // the current one.
        if (needsDefaultCallMode == true) {
            dialerInterface.setDefaultCallMode();
        }
    }

    // Method which register observers of Contact and CallLog
    public static void registerLocalContentObservers() {
        Context context = getInstance();

        // Each observer is registered only if the matching read permission is granted. The static
        // fields hold only the latest observers, so unregister before registering again.
        if (Permissions.canReadContacts() == true) {
            // A null handler means onChange is delivered on a binder thread. The true flag below
            // also reports changes to descendant URIs.
            sLocalContactContentObserver = new LocalContactContentObserver(null);
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, sLocalContactContentObserver);
        }

        ClientLog.w(LOG_TAG, "call log content observer disabled due to Google Play Policy");
        
        if (Permissions.canReadCallLogs() == true) {
            sLocalCallLogContentObserver = new LocalCallLogContentObserver(null);
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, sLocalCallLogContentObserver);
        }
    }

    // Method which unregister observers of Contact and CallLog
    public static void unregisterLocalContentObservers() {
        Context context = getInstance();

        // Fields are nulled after unregistering, so a repeated call is a no-op.
        if (sLocalContactContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(sLocalContactContentObserver);
            sLocalContactContentObserver = null;
        }

        if (sLocalCallLogContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(sLocalCallLogContentObserver);
            sLocalCallLogContentObserver = null;
        }
    }

    public static void quit() {
        // unregister interception
        setAndroidOutgoingCallReceiver(false);

        // unInitialize mobile client service
        if (MobileClientService.getInstance() != null) {
            ClientLog.i(LOG_TAG, "here 8");
            MobileClientService.getInstance().unInitialize();
        }

        if (sServiceManager != null) {
            sServiceManager.stopService(PalService.class);
        }

        stopChatService();

        // quit
        MobileClientApp.getInstance().stopNetworkSchedulerService();
        // Ends the process. Nothing after this runs and onTerminate is not called.
        System.exit(0);
    }

    public static ServiceManager getServiceManager() {
        if (sServiceManager == null) {
            sServiceManager = new ServiceManager();
        }
        return sServiceManager;
    }

    /**
     * The chat is detached before the service is stopped. This does nothing when no chat service
     * is set.
     */
    public static void stopChatService() {
        if (sChatService != null) {
            sChatService.chatDetach();
            MobileClientApp.getServiceManager().stopService(ChatService.class);
        }
    }

    public static void startChatService() {
        getServiceManager().startService(ChatService.class);
    }

    private static void openChat(Contact contact, FragmentManager fragmentManager, boolean withInviteDialog) {
        if (sMainActivity == null) {
            ClientLog.e(LOG_TAG, "openChat without mainActivity");
            return;
        }

        // On tablets sMainActivity must be a MainTabletActivity, because the cast below otherwise
        // throws.
        if (AppUtility.isTablet()) {
            // tablets: open chat fragment
            Bundle arguments = new Bundle();
            arguments.putBoolean("hasTitleBar", false);
            arguments.putString("argContactId", contact.bookId);
            arguments.putString("argJabberId", contact.getJabberId());
            arguments.putBoolean("argWithInviteDialog", withInviteDialog);
            ChatFragment fragment = new ChatFragment();
            fragment.setArguments(arguments);
            MainTabletActivity activity = (MainTabletActivity) MobileClientApp.sMainActivity;
            activity.showDetailFragment(fragment);
            activity.openChat();
            PopupContainer.dismissPopup();
        } else {
            // handsets: start activity with fragment
            Intent intent = new Intent(sMainActivity, HelperActivity.class);
            intent.putExtra("fragment", 16);
            intent.putExtra("contact_id", contact.bookId);
            intent.putExtra("jabber_id", contact.getJabberId());
            intent.putExtra("withInviteDialog", withInviteDialog);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sMainActivity.startActivity(intent);
            sMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    public static void openChat(Contact contact, FragmentManager fragmentManager) {
        openChat(contact, fragmentManager, false);
    }

    public static void openChatWithInviteDialog(Contact contact, FragmentManager fragmentManager) {
        openChat(contact, fragmentManager, true);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob() {
        // Job id 0 is fixed, so scheduling again replaces the pending job. It runs 1 to 2 seconds
        // after scheduling, only while charging, with any network. The persisted job survives
        // reboots.
        JobInfo myJobInfo = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
                .setRequiresCharging(true)
                .setMinimumLatency(1 * 1000)
                .setOverrideDeadline(2 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(myJobInfo);
    }

    void startNetworkSchedulerService() {
        // Uses the single shared receiver instance for connectivity change broadcasts.
        registerReceiver(ConnectionStatusBroadcastReceiver.getInstance(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    protected void stopNetworkSchedulerService() {
    }

    /**
     * Each call returns a new listener with its own snapshot of the push and dialer-integration
     * flags.
     */
    MyUserInfoListener getUserInfoListener() {
        return new MyUserInfoListener();
    }
    
    MyDataListener getDataListener() {
        return new MyDataListener();
    }
    
    static public void setAndroidOutgoingCallReceiver(boolean isEnabled) {
    }

    /**
     * Class that defines a specific listener
     */
    private class MyUserInfoListener extends UserInfo.UserInfoListener {
        /**
         * Snapshots taken when the listener is created. onMakePersistant acts only when a stored
         * value differs from these.
         */
        boolean mIsIMPush = UserInfo.isIMPush();
        boolean mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();

        @Override
        public void onMakePersistant() {
            ClientLog.d(LOG_TAG, "onMakePersistant: check push token updates: " + UserInfo.isIMPush());
            
            // The push token is uploaded only when the flag changed and the PAL service is set.
            // The snapshot is updated either way.
            if(mIsIMPush != UserInfo.isIMPush()) {
                mIsIMPush = UserInfo.isIMPush();
                if(sPalService != null) {
                    ClientLog.i(LOG_TAG, "update tokens");
                    AppUtility.getAndUploadPushToken();
                }
            }
            
            // Call interception follows the new dialer-integration value only when that value
            // changed.
            if(mIsIntegratedWithAndroid != UserInfo.isIntegratedWithAndroidDialer()) {
                mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();
                MobileClientApp.setAndroidOutgoingCallReceiver(mIsIntegratedWithAndroid);
            }
        }        
    }

    private class MyDataListener extends GenericDataListener implements DataListener {

        @Override
        public void onAddressBookChange(AddressBook book){
            // An empty user id skips the lookup. The book id is updated only when the user's own
            // contact is found in the new address book.
            if (UserInfo.getUserId().length() > 0) {
                Contact mycontact = book.getContactByUserId(UserInfo.getUserId());
                if (mycontact != null) {
                    UserInfo.setBookId(mycontact.bookId);
                }
            }
        }
    }
    
    /**
     * Class that defines a specific listener
     */
    static class MyServiceManagerListener extends ServiceManager.ServiceManagerListener {

        @Override
        public void onServiceStarted(String clazz) {
            ClientLog.d(LOG_TAG, "onServiceStarted: name=" + clazz);
        }

        @Override
        public void onServiceStopped(String clazz) {
            ClientLog.d(LOG_TAG, "onServiceStopped: name=" + clazz);

            if (clazz.equals(ChatService.class.getName())) {
            }
        }
    }

    private static class StartupThread extends AsyncTask<Boolean, Long, Integer> {

        protected Integer doInBackground(Boolean... localVal) {
            return 0;
        }

        protected void onPostExecute(Integer result) {
            ClientLog.v(LOG_TAG, "readCallLogsAsync: onPostExecute");
        }
    }
}
