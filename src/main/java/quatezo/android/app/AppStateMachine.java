/*
 * Tracks the app's life cycle as an observable state machine driven by events passed to sendEvent.
 * Each event goes to a handler that checks the current state, may start work such as loading data
 * or attaching, and then calls setAppState. setAppState records the state both as current and as
 * pending and notifies data-binding observers. A pending ATTACHED state set by doAttach, together
 * with the isAttached flag, lets network events tell an attach in progress apart from one that
 * still has to be started. Handlers may send further events themselves, so one event can pass
 * through several states in a single call.
 */
package quatezo.android.app;

import android.app.ActivityManager;
import android.content.Context;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import quatezo.android.contacts.ContactsUtility;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;

/**
 * This file implements a state machine for the application.
 */

public class AppStateMachine extends BaseObservable {
    private static final String LOG_TAG = AppStateMachine.class.getSimpleName();

    public enum Event {
        APP_STARTED,
        LOGIN_REQUIRED,
        ATTACH_REQUIRED,
        ATTACH_EARLY_DONE,
        ATTACH_DONE,
        ATTACH_FAILED,
        NETWORK_CONNECTED,
        NETWORK_DISCONNECTED,
        LOGOUT
    };

    public enum State {
        NONE,
        INITIALIZED,
        WAITING_FOR_LOGIN,
        OFFLINE_MODE,
        ATTACHED_EARLY,
        ATTACHED,
    };

    /**
     * state is the value observers see; mPendingState is the state being worked towards and may
     * run ahead of it while init or attach is in progress.
     */
    private State state = State.NONE;
    /**
     * attachResult holds the last result code from an attach attempt and is published to observers
     * through setAttachResult.
     */
    private int attachResult = 0;
    private State mPendingState = State.NONE;
    /**
     * isConnected starts true, so the first connectivity update after attach reports ONLINE unless
     * a disconnect event came first.
     */
    private boolean isConnected = true;
    /**
     * isAttached is kept apart from state, because OFFLINE_MODE can be reached while still
     * attached and does not clear this flag.
     */
    private boolean isAttached = false;

    protected AppStateMachine() {
    }

    /**
     * Events run at once on the calling thread, and handlers may call sendEvent again from inside
     * a handler.
     */
    public void sendEvent(Event event) {
        ClientLog.i(LOG_TAG, "sendEvent event=" + event
                        + ", state=" + state
                        + " pending=" + mPendingState);
        switch(event) {
            case APP_STARTED:
                handleAppStarted();
                break;
            case LOGIN_REQUIRED:
                handleLoginRequired();
                break;
            case ATTACH_REQUIRED:
                handleAttachRequired();
                break;
            case ATTACH_EARLY_DONE:
                handleAttachEarlyDone();
                break;
            case ATTACH_DONE:
                handleAttachDone();
                break;
            case ATTACH_FAILED:
                handleAttachFailed();
                break;
            case NETWORK_CONNECTED:
                handleNetworkConnected();
                break;
            case NETWORK_DISCONNECTED:
                handleNetworkDisconnected();
                break;
            case LOGOUT:
                handleLogout();
                break;
            default:
                ClientLog.e(LOG_TAG, "sendEvent: unknown event " + event);
                break;
        }
    }

    @Bindable
    public State getState() {
        return state;
    }

    @Bindable
    public int getAttachResult() {
        return attachResult;
    }

    public void setAttachResult(int result) {
        attachResult = result;
        // binding id of attachResult
        notifyPropertyChanged(1);
    }

    private void setState(State value) {
        state = value;
        // binding id of state
        notifyPropertyChanged(2);
    }

    private void handleAppStarted() {
        ClientLog.i(LOG_TAG, "handleAppStarted");
        // APP_STARTED is accepted only once, from NONE; any later start event is logged and
        // ignored.
        if (state != State.NONE) {
            ClientLog.e(LOG_TAG, "APP_STARTED not valid "
                + "in state " + state);
            return;
        }
        doInit();
    }

    private void handleLoginRequired() {
        ClientLog.i(LOG_TAG, "handleLoginRequired");
        // Every event except APP_STARTED is refused in NONE, so the app has to be started before
        // login or attach can happen.
        if (state == State.NONE) {
            ClientLog.e(LOG_TAG, "LOGIN_REQUIRED not valid "
                + "in state " + state);
            return;
        }
        setAppState(State.WAITING_FOR_LOGIN);
    }

    private void handleAttachRequired() {
        ClientLog.i(LOG_TAG, "handleAttachRequired");
        if (state == State.NONE) {
            ClientLog.e(LOG_TAG, "ATTACH_REQUIRED not valid"
                    + " in state " + state);
            return;
        }
        // An attach is started only when UserInfo reports that the credentials needed to attach
        // are present.
        if (!UserInfo.canAttach()) {
            ClientLog.e(LOG_TAG, "ATTACH_REQUIRED"
                    + " without credentuals");
            return;
        }
        doAttach();
    }

    private void handleAttachEarlyDone() {
        ClientLog.i(LOG_TAG, "handleAttachEarlyDone");
        isAttached = true;
        // This check only logs, so the switch to ATTACHED_EARLY and the VoIP start still happen
        // from any state.
        if (state != State.INITIALIZED && state != State.OFFLINE_MODE) {
            ClientLog.e(LOG_TAG, "ATTACH_EARLY_DONE not valid"
                + " in state " + state);
        }
        MobileClientApp.initVoipService();
        setAppState(State.ATTACHED_EARLY);
    }

    private void handleAttachDone() {
        ClientLog.i(LOG_TAG, "handleAttachDone");
        isAttached = true;
        if (state == State.NONE) {
            ClientLog.e(LOG_TAG, "ATTACH_DONE not valid "
                + "in state " + state);
            return;
        }

        MobileClientApp.initVoipService();
        setAppState(State.ATTACHED);
        // Connectivity is pushed after the state change, so the feature panel and presence see the
        // attached state.
        updateNetworkConnectivity();
    }

    private void handleAttachFailed() {
        ClientLog.i(LOG_TAG, "handleAttachFailed");
        isAttached = false;
        if (state == State.NONE) {
            ClientLog.e(LOG_TAG, "ATTACH_FAILED not valid "
                + "in state " + state);
            return;
        }
        // A failed attach falls back to INITIALIZED, which also resets the pending state, so
        // isAttachPending turns false and a later network event can try again.
        setAppState(State.INITIALIZED);
    }

    private void handleNetworkConnected() {
        ClientLog.i(LOG_TAG, "handleNetworkConnected");
        isConnected = true;
        // For example, after doAttach set the pending state to ATTACHED and before any result
        // arrives, a reconnect starts no second attach.
        if (isAttachPending()) {
            ClientLog.i(LOG_TAG, "handleNetworkConnected: attach pending");
            /* Attach will be done */
        } else if ((state == State.OFFLINE_MODE || state == State.INITIALIZED)
                && !isAttached()) {
            sendEvent(Event.ATTACH_REQUIRED);
        } else {
            updateNetworkConnectivity();
            // Example: attached, the network drops and the state goes to OFFLINE_MODE while
            // isAttached stays true; on reconnect this branch resends ATTACH_DONE, which moves the
            // state back to ATTACHED.
            if (isAttached()) {
                sendEvent(Event.ATTACH_DONE);
            }
        }
    }

    private void handleNetworkDisconnected() {
        ClientLog.i(LOG_TAG, "handleNetworkDisconnected");
        isConnected = false;
        updateNetworkConnectivity();

        // The state moves to OFFLINE_MODE only when attached; before attach, a disconnect only
        // updates connectivity.
        if (isAttached()) {
            setAppState(State.OFFLINE_MODE);
        }
    }

    private void handleLogout() {
        ClientLog.i(LOG_TAG, "handleLogout");

        // The detach is requested first, then the flag is cleared, and LOGIN_REQUIRED moves the
        // state to WAITING_FOR_LOGIN.
        MobileClientApp.sPalService.palDetach(new PalServiceListener());
        isAttached = false;
        sendEvent(Event.LOGIN_REQUIRED);
    }

    private void doInit() {
        // The pending state is set before the long loading sequence, so isAttachPending reads
        // false while init runs.
        mPendingState = State.INITIALIZED;

        ClientLog.i(LOG_TAG, "doInit start");

        MobileClientApp.getInstance().appInterface.copyAssets();

        ClientLog.i(LOG_TAG,"doInit 2");
        Permissions.logPermissions();

        ClientLog.i(LOG_TAG,"doInit 3");
        Data.getAddressBook().read();

        ClientLog.i(LOG_TAG,"doInit 6");
        // Local device contacts are read only when the contacts permission has been granted; the
        // app's own address book is read above either way.
        if (Permissions.canReadContacts()) {
            Data.getAddressBook().readLocal();
        }

        ClientLog.i(LOG_TAG,"doInit 7");
        Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());
        Data.getUmsMessages().read();
        Data.readContactImages();
        Data.readRichPresenceStates();
        Data.readContactGroups();
        Data.getCallQueues().read();

        ClientLog.i(LOG_TAG,"doInit 8");
        /* add my presence vector also */
        PresenceInfo pa=new PresenceInfo();
        pa.setUserId(UserInfo.getUserId());
        pa.setActivity(UserInfo.getPresenceState());
        pa.setNote(UserInfo.getPresenceNote());
        Data.getPresence().addPresenceUser(pa);

        ClientLog.i(LOG_TAG,"doInit 9");
        Data.readAnnouncements();
        Data.readMyNumberList();
        Data.readCodecs();
        Data.readSpeeddialList();
        Data.readDashboardList();
        Data.readFeatures();
        ClientLog.i(LOG_TAG,"doInit 10");

        MobileClientApp.registerLocalContentObservers();
        ClientLog.i(LOG_TAG,"doInit 13");

        // PalService is started before the state becomes INITIALIZED, and handleLogout later
        // detaches through it.
        MobileClientApp.getServiceManager().startService(PalService.class);

        ClientLog.i(LOG_TAG,"doInit 14");
        MobileClientApp.getInstance().startNetworkSchedulerService();
        MobileClientApp.getInstance().dialerInterface.setPreviousCallStateToDefault();

        ClientLog.i(LOG_TAG,"doInit 15");
        // INITIALIZED is published only after all reads and service starts above have been issued.
        setAppState(State.INITIALIZED);

        ActivityManager am = (ActivityManager)
                MobileClientApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        // The memory-class values are only logged and affect no state.
        if (am != null) {
            ClientLog.i(LOG_TAG,"memory limits: " +
                    "large=" + am.getLargeMemoryClass() + " MB, " +
                    "normal=" + am.getMemoryClass() + " MB");
        }
    }

    private void updateNetworkConnectivity() {
        ClientLog.i(LOG_TAG, "updateNetworkConnectivity");
        // The VoIP module always gets the current flag; the feature panel is updated only once a
        // main activity exists.
        ModuleManager.getModuleManager().getVoipInterface().setNetworkStatus(isConnected);

        /*
         * If the MainActivity has been created already...
         */
        if(MobileClientApp.sMainActivity != null) {
            ModuleManager.getModuleManager().getFeatureInterface().
                FeaturePanelchandeModeTo(isConnected() ? "ONLINE" : "OFFLINE");
        }

        // When offline and presence is available, the user's rich presence is set to offline.
        if (!isConnected() && SettingsView.isPresenceAvailable()) {
            ContactsUtility.setUserRichPresenceToOffline();
        }
    }

    private void doAttach() {
        ClientLog.i(LOG_TAG, "doAttach"
                + " state=" + state);
        // Setting the pending state to ATTACHED before the async request is what makes
        // isAttachPending true until the result comes back.
        mPendingState = State.ATTACHED;
        AttachHelper.getInstance().doAttach(new AttachHelperListener () {

                @Override
                public void onAttachComplete(int result) {
                    // 0 leads to ATTACHED; 1, 2, 3, 6, 7 and 8 lead to INITIALIZED. The server's
                    // refusals (4, 5, 9) have sent ATTACH_FAILED already.
                    switch (result) {
                        case 0:
                            AppStateMachine.this.sendEvent(Event.ATTACH_DONE);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                            AppStateMachine.this.sendEvent(Event.ATTACH_FAILED);
                            break;
                        // Any other result code changes no state here, so the pending state stays
                        // ATTACHED.
                        default:
                            // No state change
                            break;
                    }

                    if (MobileClientApp.sMainActivity != null) {
                        // The panel update runs on the UI thread and reads state when it runs,
                        // after the event above has been handled.
                        MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ModuleManager.getModuleManager().getFeatureInterface().
                                    FeaturePanelchandeModeTo((state == State.INITIALIZED ?
                                                "OFFLINE" : "ONLINE"));
                            }
                        });
                    }

                    // A licence refusal that neither the login screen nor the launcher waits for
                    // (a re-attach on network return or after a push) is shown by Login as its own.
                    boolean unattended = (result == 7 || result == 8)
                            && !Login.sIsVisible && WelcomeScreen.getInstance() == null;
                    // The result is published to observers before Login.showAttachResult is called
                    // for the unattended case.
                    AppStateMachine.this.setAttachResult(result);
                    if (unattended) {
                        Login.showAttachResult(MobileClientApp.getInstance());
                    }
                }
        });
    }

    /**
     * Both current and pending state are set together, so no change is left pending after this
     * call.
     */
    private void setAppState (State newState) {
        ClientLog.i(LOG_TAG, "setAppState: " + newState);
        mPendingState = newState;
        setState(newState);
    }

    private void changeAppStateTo(State newState) {
        ClientLog.i(LOG_TAG, "changeAppStateTo " + newState
                        + ", current=" + state
                        + " pending=" + mPendingState);
        // A request for the state already pending is ignored, so repeated requests do not start
        // the same work twice.
        if (newState == mPendingState) {
            ClientLog.i(LOG_TAG, "state change pending");
            return;
        }

        switch(newState) {
            case NONE:
                ClientLog.e(LOG_TAG, "can't change to state NONE");
                break;
            case INITIALIZED:
                if (state != State.NONE) {
                    ClientLog.e(LOG_TAG, "can't change from " + state
                                    + " to " + newState);
                } else {
                    doInit();
                }
                break;
            case ATTACHED: {
                if (state != State.INITIALIZED
                    && mPendingState != State.INITIALIZED) {
                    ClientLog.e(LOG_TAG, "can't change from " + state
                                    + " to " + newState);
                    break;
                }

                /* Start own thread for attach */
                Thread attachThread = new Thread("doAttach") {
                    public void run() {
                        ClientLog.i(LOG_TAG, "doAttach thread");
                        while (state != AppStateMachine.State.INITIALIZED) {
                            ClientLog.i(LOG_TAG, "doAttach initialize pending");
                            try {
                                sleep(50);
                            } catch(InterruptedException ie) {
                                ClientLog.e(LOG_TAG, "doAttach thread sleep interrupted");
                            }
                        }
                        if (state == AppStateMachine.State.INITIALIZED) {
                            ClientLog.i(LOG_TAG, "doAttach thread: do it");
                            doAttach();
                        } else {
                            ClientLog.e(LOG_TAG, "waited for initialize -> failure");
                        }
                        ClientLog.i(LOG_TAG, "doAttach thread: finish");
                    }
                };
                attachThread.start();

                break;
            }
            default:
               ClientLog.e(LOG_TAG, "changeAppStateTo: unknown state " + newState);
               break;
       }
    }

    /**
     * True while attached or while an attach has been started and not yet answered.
     */
    public boolean isAttachedOrPending() {
        return (isAttached() || isAttachPending());
    }

    public boolean isAttachPending() {
        // Example: with isAttached false and pending ATTACHED, this is true; once a failure resets
        // the pending state to INITIALIZED, it is false.
        return !isAttached() &&
        ( mPendingState == State.ATTACHED_EARLY ||
          mPendingState == State.ATTACHED );
    }

    public boolean isAttached() {
        return isAttached;
    }

    private boolean isConnected() {
        return isConnected;
    }
}
