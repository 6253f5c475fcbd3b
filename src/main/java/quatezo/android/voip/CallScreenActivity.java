/*
 * Shows the in-call screen and ties its lifetime to the active call held by VoipEngine. onCreate
 * reads the call mode and number from the launching intent. Only modes that are not callback,
 * callthrough or invalid need the engine, and for those the activity finishes at once when the
 * engine or its active call is missing. The visible work is handed to a CallScreenMainFragment,
 * while the activity holds a full wake lock from onResume to onPause, posts an ongoing
 * notification when paused mid-call and cancels it once the call ends. closeActivity shows the
 * call-ended status, waits two seconds on a worker thread, then finishes if no live call remains.
 */
package quatezo.android.voip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallMode;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

// This activity should be finished if there is no call on the Handset
public class CallScreenActivity extends AppCompatActivity {

  public static final String LOG_TAG = CallScreenActivity.class.getSimpleName();

  /**
   * Set to this in onCreate once the engine checks pass; read by getCallScreenInstance and by the
   * closeActivity worker thread when it runs.
   */
  public static CallScreenActivity mCallScreen = null;

  /**
   * Intent extra keys read in onCreate: the call mode as a string for CallMode.Type.fromString,
   * and the dialled number.
   */
  public static final String ARG_CALLMODE = "callmode";
  public static final String ARG_NUMBER = "number";

  private CallScreenMainFragment mMainFragment;
  private VoipEngine mVoipEngine;

  /**
   * Static, so it outlives a single screen; onResume turns a pending handover into a GSM-failed
   * event and onDestroy into a GSM-done event, and each clears it.
   */
  private static boolean isManualHandoverPending = false;
  /**
   * When true, onPause posts no notification and onDestroy cancels it whether or not a call is
   * still active.
   */
  boolean bEndCall = false;
  boolean mIsCallback = false;
  boolean mIsCallthrough = false;
  boolean mIsInvalid = false;
  /**
   * True whenever none of the three flags is set, including when the intent carries no call mode
   * extra at all.
   */
  boolean mRequiresVoipEngine = false;
  String mContactNumber = "";
  private View mBackgroundView;

  static boolean bNotificationOn = false;
  /**
   * A new lock is created and acquired in every onResume and released in onPause.
   */
  private PowerManager.WakeLock screenLock = null;

  /**
   * Read from the app in onCreate; closeActivity uses it to decide whether call monitoring is
   * stopped after the call.
   */
  private boolean wasStartedFromPush = false;

  public CallScreenActivity() {
  }

  public static CallScreenActivity getCallScreenInstance() {
    return mCallScreen;
  }

  /**
   * Deskphone hook listener, registered in onResume and removed in onPause; lifting the handset
   * answers without video, putting it down hangs up and always reports the event as handled.
   */
  private GenericListener onHookEvent = new GenericListener() {
    @Override
    public boolean invoke(boolean offHook) {
      if (offHook) {
        return mMainFragment.internalAnswerCall(false);
      }
      else {
        internalHangup();
        return true;
      }
    }
  };

  @Override
  protected void onCreate(Bundle icicle) {
    ClientLog.d(LOG_TAG, "onCreate");
    super.onCreate(icicle);
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      String value = bundle.getString(ARG_CALLMODE);
      if(value != null) {
        ClientLog.i(LOG_TAG, "onCreate callmode=" + value);
        CallMode.Type callModeType = CallMode.Type.fromString(value);
        // Callback and callthrough each include their DTMF variant; e.g. a callthrough DTMF mode
        // gives mIsCallthrough true, so mRequiresVoipEngine becomes false.
        mIsCallback = callModeType.isCallback() || callModeType.isCallbackDtmf();
        mIsCallthrough = callModeType.isCallthrough() || callModeType.isCallthroughDtmf();
        mIsInvalid = !callModeType.isValid();
        mContactNumber = bundle.getString(ARG_NUMBER, "");
      }
    }
    mRequiresVoipEngine = !(mIsCallback || mIsCallthrough || mIsInvalid);
    if(mRequiresVoipEngine)
    {
      mVoipEngine = VoipEngine.getInstance();
      if (mVoipEngine == null) {
        ClientLog.e(LOG_TAG, "onCreate: VoipEngine not available");
        finish();
        return;
      }
      mVoipEngine.setBtStatus(true);

      if (mVoipEngine.getActiveCall() == null) {
        ClientLog.v(LOG_TAG, "onCreate(): displayCall reference = NULL");
        finish();
        return;
      }
      Permissions.requestMicrophone(this, new Permissions.ResultListener());
      // Registers this screen with the engine; onDestroy unregisters it only when no call is left.
      mVoipEngine.setIncallScreenInstance(this);

      //Start Propagate if VoIP mode is active
      if (DialerUtility.isVoIPCallModeActive()) {
        NetworkAvailability.startPropagate();
        ClientLog.v(LOG_TAG, "onCreate startPropagate()");
      }
    }

    // Theme and the no-title feature must be set before setContentView, as Android rejects window
    // features requested after content is added.
    this.setTheme(AppUtility.getTheme());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Utilities.setRequestedOrientation(this);
    mCallScreen = this;

    wasStartedFromPush = MobileClientApp.getInstance().wasStartedFromPushNotification();

    setContentView(R.layout.callscreen);

    mBackgroundView = findViewById(R.id.parentLayout);

    // Every delegating method below uses mMainFragment, so they assume onCreate got this far.
    mMainFragment = new CallScreenMainFragment();
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.fragment, mMainFragment).commit();

    Utilities.showActivityWhenLocked(this, true);
    ClientLog.v(LOG_TAG, "onCreate: Leave....");
  }

  @Override
  protected void onResume() {
    ClientLog.v(LOG_TAG, "onResume");
    super.onResume();

    // The call may have ended while the screen was in the background, so the engine and call are
    // checked again and the screen closes if either is gone.
    if(mRequiresVoipEngine) {
      if (mVoipEngine == null) {
        ClientLog.v(LOG_TAG, "onResume(): VoipEgine reference = NULL");
        stopNotification();
        finish();
        return;
      }
      else {
        CallConnection displayCall = mVoipEngine.getActiveCall();

        if (displayCall == null) {
          ClientLog.v(LOG_TAG, "onResume(): displayCall reference = NULL");
          stopNotification();
          finish();
          return;
        }
        //Check for DISCONNECTED call
        if (displayCall.mcallState == CallConnection.State.DISCONNECTED || displayCall.mcallState == CallConnection.State.DISCONNECTING) {
          ClientLog.v(LOG_TAG, "onResume(): displayCall state: " + displayCall.mcallState);
          stopNotification();
          finish();
          return;
        }

        // From here on the hardware volume keys control the music stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ClientLog.e(LOG_TAG, "MAWI: AudioControl: volumeControlStream now VOICE");

        mMainFragment.updateViews();

        ClientLog.v(LOG_TAG, "onResume: Notification CLeared");
        if(isManualHandoverPending) {
          ModuleManager.getModuleManager().getVoipInterface().putHocisEvent(VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED);
          isManualHandoverPending = false;
        }
        if (AppUtility.isDeskphone() )
          MobileClientApp.getDeskphone().setIncallListener(onHookEvent);
      }
    }

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Wakes the screen, keeps it fully bright and lets it stay on briefly after release; onPause
    // releases it.
    screenLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.FULL_WAKE_LOCK
        | PowerManager.ON_AFTER_RELEASE
        , LOG_TAG);
    screenLock.acquire();

    Utilities.showActivityWhenLocked(this, true);
    // Routes key events to this activity so onKeyDown sees back and volume presses.
    takeKeyEvents(true);
  }

  void onKeypadOpened(){
    mMainFragment.onKeypadOpened();
  }

  /*package*/ void UpdateIncallUI(){
    mMainFragment.updateIncallUI();
  }

  /*package*/ boolean internalAnswerCall(boolean video) {
    return mMainFragment.internalAnswerCall(video);
  }

  /*package*/ void updateCallScreenOnHangup(String detail) {
    hideVideoFragment();
    mMainFragment.updateCallScreenOnHangup(detail);
  }

  /*package*/ void internalHangup() {
    ClientLog.v(LOG_TAG, "internalHangup()...");
    CallConnection displayCall;
    if (mVoipEngine == null) {
      ClientLog.v(LOG_TAG, "internalHangup(): VoipEngine not available");
      finish();
      return;
    }

    displayCall = mVoipEngine.getActiveCall();
    if (displayCall == null) {
      ClientLog.v(LOG_TAG, "internalHangup: Call is null...");
      closeActivity();
      return;
    }

    hideVideoFragment();
    mMainFragment.internalHangup(displayCall);
  }

  public void closeActivity(){
    ClientLog.v(LOG_TAG, "Closing the Incall Screen...");

    // The notification is dropped here only when the engine reports no call at all.
    if(mRequiresVoipEngine && !VoipEngine.isCallPresent) {
      //Dismiss the Notification
      stopNotification();
    }
    if(Ringer.mRinger != null && Ringer.mRinger.getAudioControl() != null) {
      Ringer.mRinger.getAudioControl().setProximity(false);
    }
    // A worker thread lets the two-second wait run without blocking the UI; screen updates are
    // posted back with runOnUiThread.
    Thread finishCallTimeThread = new Thread() {
      public void run() {
        try{
          CallScreenActivity callScreen = mCallScreen;
          if(callScreen != null) {
            callScreen.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mMainFragment.updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_end_status_ok));
              }
            });

            //Timer delay
            Thread.sleep(2000);
            if(mRequiresVoipEngine) {
              CallConnection displayCall = mVoipEngine.getActiveCall();

              //Check for the displayCall reference once again
              if ((displayCall == null) ||
                      (displayCall != null) && (displayCall.mcallState == CallConnection.State.DISCONNECTED) ||
                      (displayCall != null) && (displayCall.mcallState == CallConnection.State.DISCONNECTING)) {
                callScreen.finish();
              }
              // When running in the background is off, the app was started from a push and no main
              // activity exists, call monitoring is stopped and main-activity teardown runs.
              if(!UserInfo.getRunInBackground() && wasStartedFromPush){
                ClientLog.i(LOG_TAG, "stop monitor since run in background is off");
                if(MobileClientApp.sMainActivity == null){
                  if(mVoipEngine != null && mVoipEngine.getVoipPalEng() != null){
                    mVoipEngine.getVoipPalEng().stopMonitorCalls();
                  }
                  VoipUtility.onDestroyMainActivity();
                }
              }
            } else {
              // Modes without the engine have no call to check and always finish after the delay.
              callScreen.finish();
            }
          }
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    finishCallTimeThread.start();
    // Released right away on the calling thread, not after the worker thread's delay.
    MobileClientService.getCpuWakeLock().release();
  }

  public void showVideoFragment(int callId) {
    // Opens video through the fragment's video button handler.
    mMainFragment.videoButtonClicked();
  }

  void hideVideoFragment() {
    mMainFragment.hideVideoFull();
  }

  @Override
  protected void onPause()  {
    super.onPause();
    ClientLog.v(LOG_TAG, "onPause()");
    if(AppUtility.isDeskphone())
      MobileClientApp.getDeskphone().setIncallListener(null);

    // A still-connected call gets an ongoing notification so the user can return to this screen.
    if((!bEndCall) && mRequiresVoipEngine) {
      CallConnection displayCall = mVoipEngine.getActiveCall();
      if ((displayCall != null) && (displayCall.mcallState!= CallConnection.State.DISCONNECTED)) {
        startNotification();
        ClientLog.d(LOG_TAG, "onPause() : INCALLSCREEN ");
      }
    }
    // Passing 0 for both animations turns off the transition animation.
    overridePendingTransition(0, 0);

    // Released only if held, because releasing a lock that is not held throws at runtime.
    if (screenLock != null && screenLock.isHeld())
      screenLock.release();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ClientLog.v(LOG_TAG, "onDestroy()");

    // The notification is dropped only when the call is over (the CPU wake lock goes in
    // closeActivity). The engine keeps its reference to this screen while a call is still active.
    if(mRequiresVoipEngine) {
      CallConnection displayCall = null;
      if (mVoipEngine != null)
        displayCall = mVoipEngine.getActiveCall();
      //If no call
      if (bEndCall || displayCall == null) {
        // Cancel the in-call UI notification:
        stopNotification();
        ClientLog.v(LOG_TAG, "onDestroy() Notification cleared");
      }
      if (mVoipEngine != null) {
        if (displayCall == null) {
          ClientLog.e(LOG_TAG,"no call: reset incallscreen object");
          mVoipEngine.setIncallScreenInstance(null);
        }
      }

      // The lock itself was already released in onPause; only the reference is dropped here.
      screenLock = null;
      if(isManualHandoverPending) {
        ModuleManager.getModuleManager().getVoipInterface().putHocisEvent(VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_DONE);
        isManualHandoverPending = false;
      }
    }
  }

  /**
   * Back during a connected or held call takes the default path; during ringing or dialing it
   * shows the ending status, hangs up, then takes the default path; in any other state or with no
   * call it is consumed. Volume keys while ringing silence the ringer and are consumed; otherwise
   * they adjust volume as usual.
   */
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    ClientLog.v(LOG_TAG, "onKeyDown() : Keycode : "+keyCode);
    if(mRequiresVoipEngine) {
      CallConnection displayCall = mVoipEngine.getActiveCall();
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        ClientLog.v(LOG_TAG, "onKeyDown() : BACK");
        if(displayCall != null) {
          if (displayCall.mcallState == CallConnection.State.CONNECTED || displayCall.mcallState == CallConnection.State.HOLDING) {
            return super.onKeyDown(keyCode, keyEvent);
          } else if (displayCall.mcallState == CallConnection.State.RINGING || displayCall.mcallState == CallConnection.State.DIALING) {
            mMainFragment.updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));
            internalHangup();
            return super.onKeyDown(keyCode, keyEvent);
          }
        }
        return true;
      }
      else {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
          ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_UP");

          if (displayCall != null
                  && displayCall.mcallState == CallConnection.State.RINGING) {
            ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_UP: RINGING STATE");
            displayCall.setRingerSilence();
            return true;
          }

        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
          ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_DOWN");
          if (displayCall != null
                  && displayCall.mcallState == CallConnection.State.RINGING) {
            ClientLog.v(LOG_TAG, "onKeyDown() : KEYCODE_VOLUME_DOWN: RINGING STATE");
            displayCall.setRingerSilence();
            return true;
          }
        }
      }
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  public void startNotification() {
    ClientLog.v(LOG_TAG, "startNotification");

    CallConnection displayCall = mVoipEngine.getActiveCall();
    if (displayCall != null){


      // The service context is used when it is ready, otherwise the application context, for the
      // intent that reopens this screen.
      Context appContext = MobileClientService.isReady() ? MobileClientService.getInstance() : getApplicationContext();
      Intent notificationIntent = new Intent(appContext,CallScreenActivity.class);

      // Title is the contact name, falling back to the number when the name is null; the text
      // shows the call time.
      String title = displayCall.mContactName;

      if (title == null)
        title = displayCall.mContactNumber;

      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(MobileClientApp.getInstance(), LocalNotificationManager.CALL_CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_dial_action_call)
              .setContentTitle(title)
              .setContentText(displayCall.mCalltime)
              .setPriority(NotificationCompat.PRIORITY_LOW)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              .setLocalOnly(true)
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setTicker(title);

      // Tapping the notification reopens this activity; FLAG_UPDATE_CURRENT updates an existing
      // pending intent with the same request code instead of adding another.
      builder.setContentIntent(PendingIntent.getActivity(MobileClientApp.getInstance(), LocalNotificationManager.getInstance().getRequestCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      NotificationManager noti = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // A fixed id means each call replaces the earlier notification rather than stacking new
      // ones.
      noti.notify(MobileClientService.INCALLSCREEN_NOTIFICATION_ID, builder.build());
      bNotificationOn = true;
    }
    else {
      ClientLog.e(LOG_TAG, "startNotification: Call does not exit or null...");
    }
  }

  public void stopNotification() {
    ClientLog.v(LOG_TAG, "stopNotification");
    NotificationManager noti = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels by the same fixed id used in startNotification; cancelling when nothing is posted
    // has no effect.
    noti.cancel(MobileClientService.INCALLSCREEN_NOTIFICATION_ID);
    bNotificationOn = false;
  }

  public View getBackgroundView(){
    return mBackgroundView;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code=" + requestCode + " length=" + permissions.length);
    // Android delivers grantResults with one entry per permission, so the same index is used for
    // both arrays.
    for(int i=0; i<permissions.length; ++i) {
      ClientLog.i(LOG_TAG, "onRequestPermissionsResult: permission=" +permissions[i]+" result="+grantResults[i]);
    }
    Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

}
