/*
 * Runs the main in-call screen: contact name and picture, call time, the answer/reject/end panel
 * in a ViewFlipper, the reject-to-voicemail and reject-by-message options, and optional video
 * views. onCreateView picks the call to show, which is the VoipEngine's active call in engine mode
 * or else a locally built CallConnection for a callback in dialing state. It then inflates and
 * binds the views, registers listeners and starts the video setup. updateViews is the central
 * refresh: it writes name and time, then picks the panel by call state through stateDialing,
 * stateRinging or stateConnected, and it runs from onResume, updateIncallUI and the video change
 * listener. The call's timer messages reach mHandler, which rewrites the call time on each tick.
 * Full-screen video is toggled by showVideoFull and hideVideoFull, whose animations resize the
 * remote view while keeping the height/width ratio in mRatioRemote.
 */
package quatezo.android.voip;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.Typefaces;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.util.Utilities;

public class CallScreenMainFragment extends Fragment implements OnClickListener {

	/**
	 * Besides logging, this string is the key under which listeners are registered with
	 * VideoControl and Data, and onDestroy removes them by the same key.
	 */
	public static final String LOG_TAG = "CallScreenMainFragment";

	/**
	 * Taken from CallScreenActivity.getCallScreenInstance(). Its mRequiresVoipEngine flag selects
	 * engine mode or callback mode in nearly every method below.
	 */
	private CallScreenActivity mCallScreenActivity;

	/**
	 * Set only in callback mode (mRequiresVoipEngine false). It is used wherever engine mode would
	 * use the engine's active call.
	 */
	private CallConnection mCallbackCall;

	/**
	 * Set only when the server offers the VIDEO feature and stays null otherwise, so the video
	 * code paths check it first. onDestroy releases it and sets it back to null.
	 */
	private VideoControl mVideoControl;

	/**
	 * Set only in engine mode. Callback-mode paths do not read it.
	 */
	private VoipEngine mVoipEngine;

	/**
	 * Stays null when onCreateView returns early, and onResume and updateCallScreenOnHangup use
	 * that to skip their work.
	 */
	private View mRootView;

	// members of fragment
	private TextView mCallModeText;

	private TextView ContactNameOrNumber;
	
	private TextView ContactNameOrNumber2;

  	private TextView VoicemailText;
	
	private TextView MessageText;

	private View messageRejectLayout;

	private ImageButton messageRejectButton;

	private View voicemailRejectLayout;

	private ImageButton voicemailRejectButton;

	private CallConnection.CallType mCallType;

	private TextView contactDisplay;

	private ImageView contactPictureView;

	private ImageView contactPictureViewVideo;

	private View contactPicturePlaceholder;

	private View contactPicturePlaceholderSmall;

	private View contactPicturePlaceholderBig;

	/**
	 * CIDs of calls whose setup animation of the contact picture has already run, so repeated
	 * refreshes of the same call do not restart it.
	 */
	private HashSet<String> mAlreadyAnimated;

	private ImageButton answer;
	private ImageButton answerVideoButton;

	private ImageButton reject;

	private ImageButton endCall;

	private TextView CallTime;

	private TextView CallTypeView;

	private View mVideoFullLayout;
	
	/**
	 * True while the full-screen video layout is shown. showVideoFull and hideVideoFull return at
	 * once when it already has the requested value.
	 */
	private boolean mVideoViewIsFull;
	
	private View mPreviewLayout = null; // preview video layout
	
	private Handler mHandlerVideo = null;
	
	private View mRemoteLayout;

	private TextureView mRemoteTexture;

	private TextureView mPreviewTexture;
	
	private ImageButton mCameraSwitchButton;
	
	/**
	 * Height divided by width of the remote video. With 0.75 a width of 1080 px gives a height of
	 * 810 px. stateConnected replaces it once the call reports a received frame size.
	 */
	float mRatioRemote = (float) (3.0/4.0); // assume initial 4:3 ratio for the remote video (will be set early with the first image if possible)
	
	private TextView mVideoPayloadText;

	private TextView contactNameOrNumberVideo;
	
	private ImageButton mKeypadHideButton;

	private ImageButton mKeypadEndButton;

	private TextView mDtmfDigits;

	private TextView mText1_3rdParty;

	private TextView mText2_3rdParty;

 	/**
 	 * Created at most once by showCallActionFragment, reset to null in onCreateView and
 	 * hideCallActionFragment, and told about Bluetooth and call state changes.
 	 */
 	private CallScreenActionFragment mCallScreenActionFragment;

	/**
	 * Used for both the full-screen video enter and exit animations.
	 */
	private static final int VIDEO_ANIMATION_DURATION = 250; // milliseconds
	
	/**
	 * Indexes of the children of the inCallPanel ViewFlipper: answer/reject buttons, end button,
	 * and end button with the keypad open.
	 */
	private static final int FLIPPER_ANSWER_REJECT = 0;

	private static final int FLIPPER_END = 1;
	
	private static final int FLIPPER_KEYPAD_END = 2;
	
	/**
	 * Hides the camera switch button 3 s after the view is created, then clears itself.
	 */
	private Runnable mHideButtonsRunnable;
	
	private Runnable mPeriodicRunnable;
	
	/**
	 * Receives messages from the active call's timer (registered through setTimerHandler). It runs
	 * on the thread that created the fragment instance.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 10 is only logged; it no longer triggers a refresh of the call log.
			if (msg.what == 10) { // call history event
				if (ModuleManager.getModuleManager().getDialerInterface() != null) {
					ClientLog.i(LOG_TAG , "Not triggering callLog refresh anymore");
				}
			}else if (msg.what == 11) { // bluetooth status
				// Code 11 forwards the engine's current Bluetooth state to the action fragment,
				// once that fragment exists.
				if (mCallScreenActionFragment != null && mVoipEngine != null) {
					mCallScreenActionFragment.onBluetoothStateChanged(mVoipEngine.isbtOn());
				}
			}else {
				// Any other code is treated as a timer tick and rewrites the call time text from
				// the current active call.
				CallConnection displayCall = null;
				if (mVoipEngine != null) {
					displayCall = mVoipEngine.getActiveCall();
				}
				
				if (displayCall == null) {
					ClientLog.v(LOG_TAG, "handleMessage: Call is null...");
					return;
				}
				// The time is written only for connected or held calls, and only while the screen
				// is on, so dialing and ringing texts set by setCallTime stay in place.
				if (displayCall.mcallState == CallConnection.State.CONNECTED || displayCall.mcallState == CallConnection.State.HOLDING) {
					if (MobileClientService.isScreenOn() == true) {
						if (CallTime != null) {
							if (displayCall.isInConference == false)
							{
								// A recording call shows the recording label plus the recording
								// time. A conference shows the conference time instead of the call
								// time.
								if (displayCall.isRecording() == true) {
									CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
								} else {
									CallTime.setText(displayCall.getTime());
								}
								
							} else {
								CallTime.setText(displayCall.getConfTime());
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Chooses the call to display, inflates and binds the layout, and wires the contact, video and
	 * LDAP listeners. In engine mode without an active call it returns null, and no view field is
	 * set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView");
		// A fresh view needs a fresh action fragment; showCallActionFragment only creates one
		// while this reference is null.
		mCallScreenActionFragment = null;
		mAlreadyAnimated = new HashSet<String>();
		// VideoControl is used only when the server offers video, and its change listener
		// refreshes the views through updateViews.
		if ( ServerInfo.isServerFeatureAvailable("VIDEO")) {
			mVideoControl = VideoControl.getInstance();
			mVideoControl.addChangeListener(LOG_TAG, new LocalVideoControlChangeListener());
		}
		
		CallConnection displayCall;
		
		mCallScreenActivity = CallScreenActivity.getCallScreenInstance();
    	// In engine mode an active call is required. Without one nothing is inflated, the
    	// fragment has no view, and all view fields stay unset.
    	if (mCallScreenActivity.mRequiresVoipEngine == true) {
			// Get the VoipEngine
			mVoipEngine = VoipEngine.getInstance();
			mVoipEngine.setBtStatus(true);
			displayCall = mVoipEngine.getActiveCall();
			if (displayCall != null) {
				// Routes the call's timer messages to mHandler so the call time keeps updating.
				displayCall.setTimerHandler(mHandler);
			} else {
				ClientLog.e(LOG_TAG, "onCreate(): displayCall reference = NULL");
				return null;
			}
			
		} else {
			// Create a virtual CallConnection for callback status display
			mCallbackCall = new CallConnection();
			// Builds a call object that looks like an outgoing callback still dialing. The dialing
			// panel and callback texts in stateDialing then apply to it.
			mCallbackCall.mCallType = CallConnection.CallType.CALLBACK;
			mCallbackCall.setCallDir(CallConnection.CallDir.OUTGOING);
			mCallbackCall.setCallState(CallConnection.State.DIALING);
			// A non-empty CID lets displayContactPicture run its once-per-call animation and
			// record the call in mAlreadyAnimated.
			mCallbackCall.CID = "callback";
			mCallbackCall.mContactNumber = mCallScreenActivity.mContactNumber;
			// use the contact as name, we do not have one anyway
			mCallbackCall.mContactName = mCallScreenActivity.mContactNumber;
    	
			displayCall = mCallbackCall;
		}

		// Inflation must come before initInCallScreen and changeTheme, because both look up views
		// through mRootView.
		mRootView = inflater.inflate(R.layout.callscreen_mainfragment, container, false);
		ClientLog.v(LOG_TAG, "onCreate: 9....");
		initInCallScreen(displayCall);
		changeTheme();
		// set listeners and update views
		Contact contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);
		if (contact != null) {
			if (contact.isLocal() == false && contact.hasPicture() && contact.isPictureUpToDate() == false) {
				if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
					Data.getContactImageStore().queueImageRequest(contact.bookId);
				}
			}
		} else {
			Data.getAddressBook().getAddressBookLdap().queryNumber(displayCall.mContactNumber);
		}
		// May store null when the number is not in the address book. displayContactPicture then
		// falls back to the generic profile image.
		displayCall.mContact = contact;
		
		if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
			mVideoPayloadText = (TextView) mRootView.findViewById(R.id.videoPayload);
			mPreviewLayout = mRootView.findViewById(R.id.previewVideoLayout);

			// The preview frame keeps the layout size unless the configured quality names 720 or
			// 1080. In that case the height becomes width × 1.77, so a width of 90 gives a height
			// of 159.
			ViewGroup.LayoutParams params = mPreviewLayout.getLayoutParams();
			ClientLog.e(LOG_TAG, "MAWI: height=" + params.height + " width=" + params.width);
			String mfvq = UserInfo.getVideoQuality();
			if (mfvq.contains("720") || mfvq.contains("1080")) {
				// use about 9:16 (16:9 for landscape)
				params.height = Math.round(params.width * 1.77f) ; 
			}
			mPreviewLayout.setLayoutParams(params);
			
			mPreviewTexture = (TextureView) mRootView.findViewById(R.id.previewVideo);
			// Both texture views are handed to VideoControl, which draws the local preview and the
			// remote video into them.
			mVideoControl.setPreviewTexture(mPreviewTexture);
			mRemoteTexture = (TextureView) mRootView.findViewById(R.id.remoteVideo);
			mVideoControl.setRemoteTexture(mRemoteTexture);

			// click onto remote video view: toggle full screen
			mRemoteTexture.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mVideoViewIsFull) { // switch off
						hideVideoFull();
					} else { // switch on
						showVideoFull();
					}
				}
			});
			mRemoteLayout = mRootView.findViewById(R.id.remoteVideoLayout);

			// toggle on click on full screen view
			mRootView.findViewById(R.id.videoFullLayout).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mVideoViewIsFull) { // switch off
						hideVideoFull();
					} else { // switch on
						showVideoFull();
					}
				}
			});
			
			// The camera switch button's parent starts hidden. showCameraButton and
			// hideCameraButton later fade that parent in and out rather than the button itself.
			mCameraSwitchButton = (ImageButton) mRootView.findViewById(R.id.switchCamera);
			((View) mCameraSwitchButton.getParent()).setVisibility(View.GONE); 
			if (!AppUtility.isDeskphone()) { // switch camera on preview click, not on deskphones
				// On devices other than deskphones, tapping the preview flips between the front
				// and back camera, shows the switch button, and hides it again one second later.
				mPreviewTexture.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						showCameraButton();
						ClientLog.i(LOG_TAG, "camera button clicked");
						if (mVideoControl.isFrontCameraUsed()) {
							mVideoControl.useBackCamera();
						} else {
							mVideoControl.useFrontCamera();
						}
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								hideCameraButton();
							}
						}, 1000);
					}
				});
			}
			// The switch button is shown once at start and hidden after 3 s by
			// mHideButtonsRunnable.
			mHandlerVideo = new Handler();
			showCameraButton();
			mHideButtonsRunnable = new Runnable() {
				
				@Override
				public void run() {
					hideCameraButton();
					mHideButtonsRunnable = null;
				}
			};
			mHandlerVideo.postDelayed(mHideButtonsRunnable, 3000);
		}
		
		// check if it is a VoIP call and if we should start propagating the status
		if (DialerUtility.isVoIPCallModeActive()) {
	        NetworkAvailability.startPropagate();
			ClientLog.v(LOG_TAG, "onCreate startPropagate()");
        }
		
		// Pads the root layout below the status bar (when required) and above the navigation bar.
		Utilities.addStatusBarPaddingIfRequired(mRootView.findViewById(R.id.incallscreenlayout));
		Utilities.addNavigationBarPadding(mRootView.findViewById(R.id.incallscreenlayout));

		// The listener fires when cached LDAP contacts change. In engine mode and while attached,
		// it copies a matching contact and its full name onto the active call. The view update is
		// posted to the UI thread, while the call fields are written on the calling thread.
		Data.addListener(LOG_TAG, new GenericDataListener() {
			
			@Override
			public void onAddressBookLdapChange(AddressBookLdap ldap) {
				ClientLog.d(LOG_TAG, "onAddressBoolLdapChange: size=" + ldap.getContactList().size());
				if (ldap.getContactList().size() > 0 && getActivity() != null && mCallScreenActivity.mRequiresVoipEngine) {
					// treat cached contacts from the LDAP as address book entries
					final CallConnection call = mVoipEngine.getActiveCall();
					ClientLog.i(LOG_TAG, "found active call " + call);
					if (call != null ) {
						ClientLog.i(LOG_TAG, "call from " + call.mContactNumber);
						final Contact contact = ldap.getContactByNumber(call.mContactNumber);
						if (contact != null) {
							ClientLog.i(LOG_TAG, "found LDAP contact " + contact.getFullName());
							call.mContact = contact;
							call.mContactName = contact.getFullName();
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ClientLog.d(LOG_TAG, "onAddressBookLdapChange: updateViews");
									setContactNameOrNumber(call);
								}
							});
						}
					}
				}
			}
		});
		return mRootView;
	}

	/**
	 * Refreshes everything when the user returns to the screen, because state may have changed
	 * while it was hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");
		// onCreateView made no view (engine mode without an active call): nothing to refresh.
		if (mRootView == null) {
			return;
		}
		// refresh the view i.e, call timer and other info when user navigates away from incall screen
		updateViews();
		// Runs the same shrink-and-shift animation used when answering, with a fade-in. It also
		// switches to the small picture placeholder.
		scaleContactPicture(contactPictureView, 250, true); // restore scaled image immediately
		// Reapplies the current display rotation to the video setup after a resume.
		setDisplayRotation();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");
	}
	
	/**
	 * Drops the video listener and video resources and unregisters the LDAP data listener. Both
	 * were registered under LOG_TAG in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.d(LOG_TAG, "onDestroy");
		if (mVideoControl != null) {
			mVideoControl.removeChangeListener(LOG_TAG);
			mVideoControl.release(); // release video view resources
			mVideoControl = null;
		}
		Data.removeListener(LOG_TAG);
	}
	
	/**
	 * Saves the full-screen video layout's old size and installs a layout listener. On each layout
	 * pass where both width and height differ from the saved values, the listener calls
	 * setDisplayRotation, because sizes read right here may still be the pre-rotation ones.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final int oldHeight = mVideoFullLayout.getHeight();
		final int oldWidth = mVideoFullLayout.getWidth();
		ClientLog.i(LOG_TAG, "setDisplayRotation: onConfigurationChange " + oldWidth + "x" + oldHeight 
				);
		// the sizes may still be the old ones at this point
		//=> add a global listener to check the proper size and handle
		mRootView.getViewTreeObserver(). addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			private int count = 3; // cancel listener after 3 events...
					
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout");

				if (mVideoFullLayout.getHeight() != oldHeight && mVideoFullLayout.getWidth() != oldWidth) {
					// count starts at 3 and is checked before each decrement, so it reads 0 on the
					// fourth qualifying pass. That pass asks for the listener's removal and still
					// calls setDisplayRotation. Passes with an unchanged size do not count.
					if (count-- == 0) {
						ClientLog.i(LOG_TAG, "setDisplayRotation: onGlobalLayout canceling listener");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mVideoFullLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							mVideoFullLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					} 
					setDisplayRotation();
				}
			}
		});
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * tell the rotation info to the video control and adjust layouts
	 */
	private void setDisplayRotation() {
		if (getActivity() == null || mVideoControl == null) {
			return; // pointless without an activity
		}
		WindowManager winman = getActivity().getWindowManager();
		// The Display rotation constant goes to VideoControl. When the full view is shown, the
		// preview's orientation is realigned and the remote view is resized at once with duration
		// 0.
		int rotation = winman.getDefaultDisplay().getRotation();
		mVideoControl.updateDisplayRotation(rotation);
		if (mVideoViewIsFull) {
			setPreviewRotation(mRootView.getWidth() > mRootView.getHeight());
			videoOnAnimation(0);
		}
	}

	/**
	 * swap the preview sizes if its orientation does not match the device orientation
	 * @param deviceIsLandscape the current landscape flag
	 */
	private void setPreviewRotation(boolean deviceIsLandscape) {
		// Without video the preview layout was never looked up, so there is nothing to rotate.
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "setPreviewRotation called without preview layout");
			return;
		}
		ViewGroup.LayoutParams layoutParams = mPreviewLayout.getLayoutParams();
		int tmp = layoutParams.width;
		// Width and height are swapped when the preview's landscape shape does not match the
		// device: a 90×159 preview on a landscape device becomes 159×90. A square preview counts
		// as portrait.
		if ((layoutParams.width > layoutParams.height) != deviceIsLandscape) {
			ClientLog.i(LOG_TAG, "setDisplayRotation: portrait/landscape change for preview. landscape=" + deviceIsLandscape);
			layoutParams.width = layoutParams.height;
			layoutParams.height = tmp;
			mPreviewLayout.setLayoutParams(layoutParams);
			mPreviewLayout.requestLayout();
		}
	}

	private void initInCallScreen(CallConnection displayCall) {
		ClientLog.v(LOG_TAG, "initInCallScreen()...");

		// Acquires the service's CPU wake lock each time the screen is initialised.
		MobileClientService.getCpuWakeLock().acquire();

		// Views must be bound before setButtonClickListner and the code below touch them, or these
		// fields are still null.
		setViewsById();

		setButtonClickListner();

		// The call type is fixed here, when the view is created. stateConnected,
		// displayContactPicture and updateCallScreenOnHangup later read this stored value, not the
		// call's current one.
		mCallType =  displayCall.mCallType;

        mKeypadEndButton.setOnClickListener(this);
        mKeypadHideButton.setOnClickListener(this);

		// Picks the voicemail and message icons by theme. changeTheme runs later in onCreateView
		// and sets these icons again, so its choice is the one that remains.
		if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
			voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
			messageRejectButton.setImageResource(R.drawable.im_inactive);
		}else {
			voicemailRejectButton.setImageResource(R.drawable.vm_record);
			messageRejectButton.setImageResource(R.drawable.im);
		}
		
		// Reject-to-voicemail is offered only for VoIP calls and only when the server supports a
		// voicemail call-forward target.
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") == true && mCallType == CallConnection.CallType.VOIP) {
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		} else {
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		// Reject-by-message needs an available SIM slot, a VoIP call and a device that is not a
		// deskphone.
		if ((ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() == true)
				&& mCallType == CallConnection.CallType.VOIP && !AppUtility.isDeskphone()) {
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);
		}else {
			messageRejectLayout.setVisibility(View.GONE);
		}

		setROBOTOfont();
		ClientLog.v(LOG_TAG, "initInCallScreen: done");
	}

	/**
	 * Every lookup goes through mRootView, so this must run after inflation. Fields stay null for
	 * IDs missing from the layout.
	 */
	private void setViewsById() {
		ContactNameOrNumber = (TextView) mRootView.findViewById(R.id.ContactNameOrNumber);
		ContactNameOrNumber2 = (TextView) mRootView.findViewById(R.id.ContactNameOrNumber2);
		contactNameOrNumberVideo = (TextView) mRootView.findViewById(R.id.ContactNameOrNumberVideo);
		contactDisplay = (TextView) mRootView.findViewById(R.id.contactDisplay);
		contactPictureView = (ImageView) mRootView.findViewById(R.id.contactPictureView);
		contactPictureViewVideo = (ImageView) mRootView.findViewById(R.id.contactPictureViewVideo);
		contactPicturePlaceholder = mRootView.findViewById(R.id.contactPicturePlaceholder);
		contactPicturePlaceholderSmall = mRootView.findViewById(R.id.contactPicturePlaceholderSmall);
		contactPicturePlaceholderBig = mRootView.findViewById(R.id.contactPicturePlaceholderBig);

		answer = (ImageButton) mRootView.findViewById(R.id.answerButton);
		answerVideoButton = (ImageButton) mRootView.findViewById(R.id.answerVideoButton);
		reject = (ImageButton) mRootView.findViewById(R.id.rejectButton);
		endCall = (ImageButton) mRootView.findViewById(R.id.endButton);

		VoicemailText = (TextView) mRootView.findViewById(R.id.VoicemailText);	
		MessageText = (TextView) mRootView.findViewById(R.id.MessageText);
		voicemailRejectLayout = mRootView.findViewById(R.id.VoicemailFrame);
		messageRejectLayout = mRootView.findViewById(R.id.MessageFrame);
		messageRejectButton = (ImageButton)mRootView.findViewById(R.id.Message);
		voicemailRejectButton = (ImageButton)mRootView.findViewById(R.id.Voicemial);
		mVideoFullLayout = mRootView.findViewById(R.id.videoFullLayout);
		CallTime = (TextView) mRootView.findViewById(R.id.callTime);

		mCallModeText = (TextView) mRootView.findViewById(R.id.callModeText);
		CallTypeView = (TextView) mRootView.findViewById(R.id.callType);
		mText1_3rdParty = (TextView) mRootView.findViewById(R.id.text1_3rdparty);
		mText2_3rdParty = (TextView) mRootView.findViewById(R.id.text2_3rdparty);
		mDtmfDigits =  (TextView) mRootView.findViewById(R.id.dtmfReceived);
        mKeypadEndButton = (ImageButton) mRootView.findViewById(R.id.keypadEnd);
        mKeypadHideButton = (ImageButton) mRootView.findViewById(R.id.keypadHide);
	}

	private void setROBOTOfont() {
		// Only below API 17 are the two reject labels set to Roboto Light.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Typeface robotoFlip = Typefaces.get("fonts/Roboto-Light.ttf");
			VoicemailText.setTypeface(robotoFlip);
			MessageText.setTypeface(robotoFlip);
		}
	}

	private void setButtonClickListner() {
		endCall.setOnClickListener(this);
		answer.setOnClickListener(this);
		answerVideoButton.setOnClickListener(this);
		reject.setOnClickListener(this);

		contactPictureView.setClickable(true);
		contactPictureView.setFocusable(true);
		// Any touch on the contact picture opens the full-screen video. showVideoFull returns
		// early after the first event, and returning false lets the touch continue to normal click
		// handling.
		contactPictureView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClientLog.e(LOG_TAG, "MAWI contact click");
				showVideoFull();
				return false;
			}
		});
	}

	/**
	 * Outside German locales the first letter is lowercased so the label reads inside a sentence:
	 * "Mobile" becomes "mobile". The caller passes only non-empty strings, because substring(0, 1)
	 * needs at least one character.
	 */
	private String getEmbeddedNumberTypeString(String typeString) {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if(language != null && language.length() >= 2) {
			if (!language.substring(0, 2).equals("de")) {
				return typeString.substring(0, 1).toLowerCase() + typeString.substring(1);
			} else
				return typeString;
		} else 
			return typeString;
	}

	/**
	 * Method which is called internally for hang the call attempt or an ongoing call.
	 * This is called from onClick() for the click event on Endbutton.
	 * @param displayCall the active call
	 */
	void internalHangup(CallConnection displayCall) {
		ClientLog.v(LOG_TAG, "internalHangup()...");

		// In callback mode there is no engine call: the dialer cancels the attempt and the
		// activity closes without the code below running.
		if (mCallScreenActivity != null && !mCallScreenActivity.mRequiresVoipEngine) {
			mCallModeText.setText(R.string.dialer_call_cancelled);
			ModuleManager.getModuleManager().getDialerInterface().cancelCall();

			// close UI
			CallScreenActivity callScreenActivity = CallScreenActivity.getCallScreenInstance();
			if (callScreenActivity != null) {
				callScreenActivity.closeActivity();
			}

			return;
		}
		if (displayCall == null) {
			ClientLog.e(LOG_TAG, "internalHangup: no displayCall");
			return;
		}

		// A muted call is unmuted before it is hung up.
		if (displayCall.isMute()) {
			displayCall.setMuteUnMute();
		}

		ClientLog.i(LOG_TAG,"displayCall.getTime():" + displayCall.getTime());
		ClientLog.i(LOG_TAG,"displayCall.mcallState:" + displayCall.mcallState);

		// Counts the call as missed when it is still ringing or has just moved from ringing to
		// disconnecting or disconnected. Calls answered on another device are left out.
		if (displayCall.mcallState == CallConnection.State.RINGING 
				|| 
				(displayCall.prevState == CallConnection.State.RINGING && (displayCall.mcallState == CallConnection.State.DISCONNECTED
								  								|| 
												     displayCall.mcallState == CallConnection.State.DISCONNECTING))
		) {
			ClientLog.v(LOG_TAG, "Missed call");
			if ((displayCall != null) && (displayCall.isAnsElsewhere == false)) {
				Data.getCallLogs().incrementLocalMissedCalls();
			}
		}

		// stop sending video and close everything
		if (mVideoControl != null && mVideoControl.isSendingVideo()) {
			mVideoControl.stopSendingVideo();
			mVideoControl.stopPreview();
		}

		if (mVoipEngine != null) {
			// Schedules a call log query, then hangs up the call by its CID.
			mVoipEngine.delayedQueryCallLogs();
			mVoipEngine.hungupCall(displayCall.CID);
		} else {
			ClientLog.e(LOG_TAG, "internalHangup: no voip engine");
		}

		// if no Call is present any longer, close the activity
		if (VoipEngine.isCallPresent == false) {
			ClientLog.v(LOG_TAG, "Closing the Incall Screen...");
			CallScreenActivity.getCallScreenInstance().closeActivity();
		}
	}
	
	/**
	 * video start button clicked
	 */
	public void videoButtonClicked() {
		ClientLog.i(LOG_TAG, "videoButtonClicked");
		// Starting video opens the full-screen layout and sets the remote texture's size from the
		// root width. With width 1080 and ratio 0.75 the height becomes 810. Stopping only ends
		// sending and preview and leaves the full view as it is.
		if (!mVideoControl.isSendingVideo()) {
			mVideoFullLayout.setVisibility(View.VISIBLE);
			int width = mRootView.getMeasuredWidth();
			int height = Math.round(width * mRatioRemote);
			ViewGroup.LayoutParams p = mRemoteTexture.getLayoutParams();
			ClientLog.i(LOG_TAG, "videoButtonClicked: set remote " + width + "," + height + " - was " + p.width + "x" + p.height);
			p.width = width;
			p.height = height;
			mVideoControl.startPreview(); // start preview should be first
			mVideoControl.startSendingVideo();
			showVideoFull();
		} else {
			mVideoControl.stopSendingVideo();
			mVideoControl.stopPreview();
		}
	}

	public void prepareVideoLayout() {
		ClientLog.d(LOG_TAG, "prepareVideoLayout");
		mVideoFullLayout.setVisibility(View.VISIBLE);
		// The remote layout is collapsed to zero scale. videoOnAnimation sets its scale back to 1
		// when the full view opens.
		mRemoteLayout.setScaleX(0);
		mRemoteLayout.setScaleY(0);
	}

	/**
	 * show video full layout
	 */
	public void showVideoFull() {
		ClientLog.i(LOG_TAG, "showVideoFull " + mVideoViewIsFull);
		if (mVideoViewIsFull) {
			return; // already full
		}
		// In full-screen video the proximity sensor is disabled and the activity follows the
		// orientation sensor. hideVideoFull and the end of videoOffAnimation restore these.
		Ringer.mRinger.getAudioControl().setProximity(false); // disable proximity sensor
		CallScreenActivity.getCallScreenInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mVideoViewIsFull = true;
		if (mVideoControl != null) {
			ClientLog.i(LOG_TAG, "isPreview=" + mVideoControl.isPreview());
			// The preview shows only while a preview runs. The remote view shows only while video
			// is received, and otherwise the contact name and picture stand in its place.
			mPreviewLayout.setVisibility(mVideoControl.isPreview() ? View.VISIBLE : View.INVISIBLE);
			mRemoteLayout.setVisibility(mVideoControl.isReceivingVideo() ? View.VISIBLE : View.GONE);
			contactNameOrNumberVideo.setVisibility(mVideoControl.isReceivingVideo() ? View.GONE : View.VISIBLE);
			contactPictureViewVideo.setVisibility(mVideoControl.isReceivingVideo() ? View.GONE : View.VISIBLE);
		}
		// The preview orientation is aligned before the animation, using the root view's current
		// shape.
		setPreviewRotation(mRootView.getWidth() > mRootView.getHeight());
		
		videoOnAnimation(VIDEO_ANIMATION_DURATION);
	}

	/**
	 * hide video full layout
	 */
	public void hideVideoFull() {
		ClientLog.i(LOG_TAG, "hideVideoFull");
		if (!mVideoViewIsFull) {
			return; // already hidden
		}

		mVideoViewIsFull = false;
		// Proximity is enabled again at once, while the orientation lock waits until the exit
		// animation has finished.
		Ringer.mRinger.getAudioControl().setProximity(true);
		videoOffAnimation(VIDEO_ANIMATION_DURATION);
	}

	/**
	 * inform system about the keypad is opened: show the keypad end buttons and hide the reject options.
	 */
	public void onKeypadOpened() {
		ClientLog.v(LOG_TAG, "onKeypadOpened");
		ViewFlipper flipper = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		// Shows the end button together with the keypad and hides both reject options, which
		// belong to the ringing state only.
		flipper.setDisplayedChild(FLIPPER_KEYPAD_END);
		messageRejectLayout.setVisibility(View.GONE);
		voicemailRejectLayout.setVisibility(View.GONE);
	}

	private void setContactNameOrNumber(CallConnection displayCall) {
		ClientLog.v(LOG_TAG, " setContactNameOrNumber...");
		// The name is written first, so the anonymous check below can replace it.
		ContactNameOrNumber.setText(displayCall.mContactName);
		contactNameOrNumberVideo.setText(displayCall.mContactName);

		if (displayCall.isInConference) {
	        
	        // For a conference, the call-type icon is hidden, the time is aligned right, the first
	        // name moves to the left, and a second line shows the other conference participant's
	        // name taken from getConfCall.
	        ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
	        callTypeImage.setVisibility(View.GONE);
	        
	        RelativeLayout.LayoutParams callTimeParams = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
			callTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			CallTime.setLayoutParams(callTimeParams);
			
			RelativeLayout.LayoutParams name1Params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
			ContactNameOrNumber.setGravity(Gravity.LEFT); 
			name1Params.setMargins(15, 19, 0, 0); // top
			ContactNameOrNumber.setLayoutParams(name1Params);
			contactDisplay.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams name2Params = (RelativeLayout.LayoutParams) ContactNameOrNumber2.getLayoutParams();
			ContactNameOrNumber2.setText(mVoipEngine.getConfCall(displayCall.CID).mContactName);
			ContactNameOrNumber2.setVisibility(View.VISIBLE);
			CallTypeView.setVisibility(View.VISIBLE); // display conference as call type
			name2Params.setMargins(15, 8, 0, 0); // top
			ContactNameOrNumber2.setLayoutParams(name2Params);
	        
		} else {
	        RelativeLayout.LayoutParams callTimeParams = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
			callTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			CallTime.setLayoutParams(callTimeParams);
			ContactNameOrNumber2.setVisibility(View.GONE);
			CallTypeView.setVisibility(View.GONE);

			// inform where the call is forwarded from or via which call queue it had been received
			if (displayCall.getForwardInfo().length() > 0) {
				contactDisplay.setText("forwarded from " + displayCall.getForwardInfo());
				contactDisplay.setVisibility(View.VISIBLE);
			} else if (displayCall.getCallQueueInfo().length() > 0) {
				contactDisplay.setText("via call queue " + displayCall.getCallQueueInfo());
				contactDisplay.setVisibility(View.VISIBLE);
			} else {
				contactDisplay.setVisibility(View.GONE);
			}
			ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL); 
			
			// Init: set contact image anyway, either generic or personalized
			displayContactPicture(displayCall);
			
			// Compared without regard to case, so "Anonymous" and "ANONYMOUS" also get the
			// localised text and an unknown time.
			if (displayCall.mContactName.equalsIgnoreCase("anonymous")) {
				ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
				contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
				CallTime.setText(getString(R.string.calllog_unknown));
			}
		}
		// 3rd party info
		displayCallInfo3rdParty(mText1_3rdParty, displayCall.callInfo1);
		displayCallInfo3rdParty(mText2_3rdParty, displayCall.callInfo2);
		// display Digits received
		mDtmfDigits.setText(displayCall.dtmfDigitsReceived);

		ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
        ClientLog.v(LOG_TAG, " callTypeImage.getVisibility() =  " + callTypeImage.getVisibility());
		
		// When the call-type icon is visible, the name and time are placed to its right and
		// aligned left.
		if (callTypeImage.getVisibility() == View.VISIBLE) {
			RelativeLayout.LayoutParams name1Params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
			name1Params.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			name1Params.setMargins(15, 19, 0, 0);
			ContactNameOrNumber.setGravity(Gravity.LEFT); 
			ContactNameOrNumber.setLayoutParams(name1Params);
			
			RelativeLayout.LayoutParams callTimeParams = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
			callTimeParams.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
			callTimeParams.setMargins(15, 10, 6, 12);
			CallTime.setGravity(Gravity.LEFT);
			CallTime.setLayoutParams(callTimeParams);
		}
	}

	private void displayCallInfo3rdParty(TextView textview, VoipPalEng.CallInfo3rdParty info) {
		
		// A null info or an empty text hides the line. Bold, italic and underline spans each cover
		// the whole text and can all be set at once.
		if (info != null && info.text.length() > 0) {
			SpannableString ss1 =  new SpannableString(info.text);
			if (info.text_bold) {
				ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
			}
			if (info.text_italic) {
				ss1.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss1.length(), 0);
			}
			if (info.text_underline) {
				ss1.setSpan(new UnderlineSpan(), 0, ss1.length(), 0);
			}
						
			textview.setText(ss1);
			textview.setGravity(info.text_gravity);
			// A color value of -1 leaves the view's current text or background color unchanged.
			if (info.text_color != -1) {
				textview.setTextColor(info.text_color);
			}
			if (info.text_bgcolor != -1) {
				textview.setBackgroundColor(info.text_bgcolor);
			}
			textview.setVisibility(View.VISIBLE);
		} else {
			textview.setVisibility(View.GONE);
		}
	}
	
	private void setCallTime(CallConnection displayCall) {
		ClientLog.v(LOG_TAG, " setCallTime...");
		// Recording shows the recording label and time in red. Otherwise the plain time is shown
		// in grey, light grey with the dark theme, set only while attached to an activity.
		if (displayCall.isInConference == false)
		{
			if (displayCall.isRecording() == true) {
				ClientLog.v(LOG_TAG, " recording.. color: RED");
				CallTime.setText(getString(R.string.call_recording) + " " + displayCall.getRecordingTime());
				CallTime.setTextColor(Color.RED);
			} else {
				CallTime.setText(displayCall.getTime());
				
				FragmentActivity activity = getActivity();
				
				if(activity != null) {
					if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
						CallTime.setTextColor(ContextCompat.getColor(activity, R.color.light_grey));  			
					} else {
						CallTime.setTextColor(ContextCompat.getColor(activity, R.color.grey));
					}
				}
				
				ClientLog.v(LOG_TAG, "NOT recording.. color: WHITE");
			}
		} else {
			// A conference shows the conference time, and the call-type icon is hidden.
			CallTime.setText(displayCall.getConfTime());
			// no call type display for conferences

	        ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
	        callTypeImage.setVisibility(View.GONE);
	        
		}
		if (displayCall.isInConference == false)
		{
			// While dialing or ringing, the number's label from the address book (such as home or
			// mobile) is looked up and the contact is stored on the call.
			if (displayCall.mcallState == CallConnection.State.DIALING || displayCall.mcallState == CallConnection.State.RINGING) {
				String displayText = "";
				Contact contact = Data.getAddressBook().getContactByNumber(displayCall.mContactNumber);

				if( contact != null ){
					PhoneNumber phoneNum = contact.getPhoneNumber(displayCall.mContactNumber);
					if (phoneNum != null) {
						displayText = phoneNum.getLanguageString();
					}
					displayCall.mContact = contact; // if we have it for the call log, we have it for the UI
				}
				// Dialing appends the lowercased label and the ellipsis string to the current
				// text, for example the time text plus " mobile" plus the ellipsis. With no label
				// only the ellipsis is added.
				if(displayCall.mcallState == CallConnection.State.DIALING){        
					if(displayText.length() >  0) {
						CallTime.setText(CallTime.getText().toString() + " " + getEmbeddedNumberTypeString(displayText) + getString(R.string.call_state_ellipsis));
					}else {
						CallTime.setText(CallTime.getText().toString() + getString(R.string.call_state_ellipsis));
					}
				}else if(displayCall.mcallState == CallConnection.State.RINGING){             
					// Ringing replaces the text with the label, and leaves it unchanged when there
					// is no label.
					if(displayText.length() > 0){       
						CallTime.setText(displayText);
					} 
				} 
			} 
			if (displayCall.mContactName.equalsIgnoreCase("anonymous")) {
				ContactNameOrNumber.setText(getString(R.string.calllog_anonymous));
				contactNameOrNumberVideo.setText(getString(R.string.calllog_anonymous));
				CallTime.setText(getString(R.string.calllog_unknown));
			}
		}

	}

	public void updateViews() {
		ClientLog.v(LOG_TAG, "MAWI updateViews: Enter....");
		CallConnection displayCall;
		// Engine mode needs an active call, or nothing is refreshed. Callback mode always
		// refreshes from the local callback call.
		if (mCallScreenActivity.mRequiresVoipEngine) {
			displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.v(LOG_TAG, "Call does not exit or null...");
				return;
			} 
		} else {
			displayCall = mCallbackCall;
		}

		setContactNameOrNumber(displayCall);
		setCallTime(displayCall);

		// Dialing shows the action fragment after 800 ms, and only in engine mode. Connected and
		// held calls show it at once, and ringing shows none.
		if (displayCall.mcallState == CallConnection.State.DIALING) {
			stateDialing();
			if (mCallScreenActivity.mRequiresVoipEngine) {
				showCallActionFragment(800);
			}
		} else if (displayCall.mcallState == CallConnection.State.RINGING) {
			stateRinging();
		} else if (displayCall.mcallState == CallConnection.State.CONNECTED
				|| displayCall.mcallState == CallConnection.State.HOLDING) {
			showCallActionFragment(0);
			stateConnected(displayCall);
		}
		// The video payload and quality text is written only on UC1000 devices and tablets.
		if (displayCall != null && mVideoControl != null && (AppUtility.isUC1000() || AppUtility.isUC1000_Tablet())) {
			mVideoPayloadText.setText(displayCall.getVideoPayloadString() + " " + UserInfo.getVideoQuality());
		}
		if (mVideoControl != null) { 
			ClientLog.e(LOG_TAG, "MAWI: updateView video rx=" + mVideoControl.isReceivingVideo());
			mRemoteLayout.setVisibility(mVideoControl.isReceivingVideo() ? View.VISIBLE : View.GONE);
			if (mVideoViewIsFull) {
				contactNameOrNumberVideo.setVisibility(mVideoControl.isReceivingVideo() ? View.GONE : View.VISIBLE);
				contactPictureViewVideo.setVisibility(mVideoControl.isReceivingVideo() ? View.GONE : View.VISIBLE);
			}
		}
		// The action fragment is told about the new state after this screen has been updated.
		if (mCallScreenActionFragment != null) {
			mCallScreenActionFragment.onCallStateChanged();
		}
	}
	
	void onVideoFragmentRemoved() {
		ClientLog.i(LOG_TAG, "onVideoFragmentRemoved");
	}

	private void stateDialing() {
		ClientLog.v(LOG_TAG, "stateDialing: Enter....");
		// While dialing, neither reject option applies, and the end button is enabled.
		voicemailRejectLayout.setVisibility(View.GONE);
		messageRejectLayout.setVisibility(View.GONE);

		ViewFlipper flipper = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		flipper.setDisplayedChild(FLIPPER_END);
		endCall.setEnabled(true);

		// In callback mode the mode text says whether a callback or a callthrough was started.
		// With neither, an error text is set and the activity is closed straight away.
		if (mCallScreenActivity.mRequiresVoipEngine == false) {
			mCallModeText.setVisibility(View.VISIBLE);
			int resId;
			if (mCallScreenActivity.mIsCallback) {
				resId = R.string.callback_initiated;
			} else if (mCallScreenActivity.mIsCallthrough) {
				resId = R.string.callthrough_initiated;
			} else {
				resId = R.string.voip_module_not_registered_err_text;

				CallTime.setText(R.string.call_end_status_ok);

				mCallScreenActivity.closeActivity();
			}

			mCallModeText.setText(resId);
		}
	}

	private void stateRinging() {
		ClientLog.v(LOG_TAG, "stateRinging: Enter....");

		CallConnection displayCall = mVoipEngine.getActiveCall();

		ViewFlipper flipper = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		// Ringing shows the answer/reject panel. The reject options made visible here for VoIP are
		// checked again below and may be hidden.
		flipper.setDisplayedChild(FLIPPER_ANSWER_REJECT);
		if (displayCall.mCallType == CallConnection.CallType.VOIP) {
			messageRejectLayout.setVisibility(View.VISIBLE);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		}

		answer.setEnabled(true);
		// The answer-with-video button is shown only for calls offering video when the server
		// supports video.
		boolean hasVideo = displayCall.hasVideo() && ServerInfo.isServerFeatureAvailable("VIDEO");
		((View) answerVideoButton.getParent()).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
		reject.setEnabled(true);

		// Voicemail and message rejects follow the same rules as in initInCallScreen, but use the
		// current call's type.
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET") == true && displayCall.mCallType == CallConnection.CallType.VOIP) {
			voicemailRejectLayout.setOnClickListener(this);
			voicemailRejectLayout.setVisibility(View.VISIBLE);
		} else {
			voicemailRejectLayout.setVisibility(View.GONE);
		}

		if ((ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() == true)
				&& displayCall.mCallType == CallConnection.CallType.VOIP && !AppUtility.isDeskphone()) {
			messageRejectLayout.setOnClickListener(this);
			messageRejectLayout.setVisibility(View.VISIBLE);
			messageRejectLayout.setEnabled(true);
		}else {
			messageRejectLayout.setVisibility(View.GONE);
		}
	}

	private void stateConnected(CallConnection call) {
		ClientLog.v(LOG_TAG, "stateConnected: Enter....");

		voicemailRejectLayout.setVisibility(View.GONE);

		messageRejectLayout.setVisibility(View.GONE);

		ViewFlipper flipper = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
		// An open keypad panel is kept; otherwise the end panel is shown.
		if (flipper.getDisplayedChild() != FLIPPER_KEYPAD_END) {
			flipper.setDisplayedChild(FLIPPER_END);
		}

		if (mCallType == CallConnection.CallType.VOIP) {
			// with multiple calls the contact picture is hidden to save space
			if (VoipEngine.hasMultipleCalls) {
				contactPictureView.setVisibility(View.GONE); 
				contactPicturePlaceholderBig.setVisibility(View.GONE); 
				contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
			}  else {
				contactPicturePlaceholderBig.setVisibility(View.GONE); 
				contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
				if (call.hasVideo()) {
					ClientLog.i(LOG_TAG, "MAWI stateConnected: call has video");
					// The ratio comes from the received frame size: 640×480 gives 0.75 and
					// 1280×720 gives 0.5625. A zero size means no frame yet, and the current ratio
					// is kept.
					int w = call.mVideoRxSize[0];
					int h = call.mVideoRxSize[1];
					if (w != 0 && h != 0) {
						float ratio = (float)h / (float)w;
						ClientLog.e(LOG_TAG, "MAWI: video " + w + "x" + h + " ratio=" + ratio);
						// A changed ratio while in full view resizes the remote view at once.
						if (ratio != mRatioRemote) {
							mRatioRemote = ratio;
							if (mVideoViewIsFull) {
								// correct size for Video
								videoOnAnimation(0);
							}
						}
						// Once frames arrive and this device is not sending video, the full-screen
						// video opens by itself.
						if (!mVideoViewIsFull && !VideoControl.getInstance().isSendingVideo()) {
							showVideoFull();
							mVideoFullLayout.setVisibility(View.VISIBLE);
							videoOnAnimation(VIDEO_ANIMATION_DURATION);
						}
					}
				}
			}
		}
	}

	// make sure the active call reports its timer to our handler, then refresh the views
	protected void updateIncallUI() {
		ClientLog.v(LOG_TAG, "updateIncallUI");
		if (mCallScreenActivity.mRequiresVoipEngine) {
			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.v(LOG_TAG, "Call does not exit or null...");
				return;
			}else {
				// The handler is registered again only when the call has none, for example when
				// the active call changed after onCreateView.
				if (displayCall.isCallHandlerAvaialable() == false) {
					displayCall.setTimerHandler(mHandler);
				}
			}
		}
		updateViews();
	}

	/**
	 * Returns false when there is no active call. Otherwise it shrinks the contact picture over
	 * 600 ms, records whether video was requested, and answers by CID.
	 */
	boolean internalAnswerCall(boolean withVideo) {
		ClientLog.v(LOG_TAG, "internalAnswerCall withVideo=" + withVideo);
		CallConnection displayCall = mVoipEngine.getActiveCall();

		if (displayCall == null) {
			ClientLog.v(LOG_TAG, "Call does not exit or null...");
			return false;
		}

		scaleContactPicture(contactPictureView, 600, false);
		displayCall.answeredWithVideo = withVideo;
		mVoipEngine.answerCall(displayCall.CID);
		ClientLog.v(LOG_TAG, "internalAnswerCall: Exit");
		return true;
	}
	
	private void showCallActionFragment(int delay) {
		ClientLog.d(LOG_TAG, "showCallActionFragment delay=" + delay);
		// At most one action fragment exists. A later call does nothing while the reference is
		// set, which includes the window of a pending delayed commit.
		if (mCallScreenActionFragment != null) {
			ClientLog.e(LOG_TAG, "showCallActionFragment: already shown");
			return;
		}
		mCallScreenActionFragment = new CallScreenActionFragment();
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		if (delay == 0) {
			// With no delay the replace is committed at once. commitAllowingStateLoss lets it go
			// through even after the activity state was saved.
			fm.beginTransaction().replace(R.id.inCallActionFragment, mCallScreenActionFragment).commitAllowingStateLoss();
		} else {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					ClientLog.d(LOG_TAG, "delayed fragment commit");
					// The delayed commit is skipped when the fragment has been detached in the
					// meantime.
					if (getActivity() != null) {
					fm.beginTransaction().replace(R.id.inCallActionFragment, mCallScreenActionFragment).commitAllowingStateLoss();
					}
				}
			};
			new Handler().postDelayed(r, delay);
		}
	}

	private void hideCallActionFragment() {
		ClientLog.d(LOG_TAG, "hideCallActionFragment");
		// Removing the fragment and clearing the reference lets showCallActionFragment create a
		// new one later.
		if (mCallScreenActionFragment != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().remove(mCallScreenActionFragment).commit();
			mCallScreenActionFragment = null;
		}
	}
	private void onClickVoiceMail() {
		ClientLog.v(LOG_TAG, "onClickVoiceMail");
		if (mVoipEngine != null) {
			CallConnection displayCall =  mVoipEngine.getActiveCall();
			// Sends the active call to voicemail. The option is then disabled so it cannot be sent
			// a second time.
			mVoipEngine.sendToVoiceMail(displayCall.CID);
			voicemailRejectLayout.setEnabled(false);
		}
	}
	private void onClickMessage() {
		ClientLog.v(LOG_TAG, "onClickMessage");
		try {

			// Collects the call's phone numbers. With none, a toast appears and no dialog opens.
			HashMap<String, String> numberMap = new HashMap<String, String>();
			final CallConnection displayCall =  mVoipEngine.getActiveCall();
			if (displayCall != null) {
				numberMap.putAll(displayCall.getPhoneNumbers());
			}

			if (numberMap.size() == 0) {
				Utilities.showToast(R.string.target_number_not_available);
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());

			// The array has one slot per map key and is filled in the map's iteration order, with
			// null values replaced by empty strings.
			final CharSequence[] items = new String[numberMap.keySet().size()];

			int i = 0;
			for (Iterator<String> iterator  = numberMap.keySet().iterator(); iterator.hasNext();) {
	            String key = iterator.next();
	            String name = numberMap.get(key);
	            if (name != null) {
	                items[i] = name;
	            } else {
	            	items[i] = "";
	            }
	            ClientLog.v(LOG_TAG, "items[" + i + "]=" + items[i]);
				i++;
			}
			String title = getString(R.string.deflect_call_to_message_title);
			builder.setTitle(title);

			// Choosing an entry opens the SMS composer with that entry as its address extra, shows
			// the ending status and hangs up the call. No item is preselected (-1).
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setType("vnd.android-dir/mms-sms");
					smsIntent.putExtra("address", items[item]);
					startActivity(smsIntent);
					updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));
					internalHangup(displayCall);
				}
			});
			ClientLog.v(LOG_TAG, "onClickMessage 4");
			AlertDialog alert = builder.create();
			ClientLog.v(LOG_TAG, "onClickMessage 5");
			alert.show();
			ClientLog.v(LOG_TAG, "onClickMessage 6");
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "onClickMessage() Exception : " + e.getMessage());
		}
	}

	/**
	 * Dispatches all buttons registered with this fragment as their click listener.
	 */
	@Override
	public void onClick(View v) {
		ClientLog.v(LOG_TAG, "onClick()...");
		CallConnection displayCall;
		switch (v.getId()) {
		case R.id.MessageFrame: {
			onClickMessage();
			break;
		}
		case R.id.VoicemailFrame: {
			onClickVoiceMail();
			break;
		} 
		case R.id.answerButton: {
			internalAnswerCall(false);
			break;
		}
		case R.id.answerVideoButton: {
			internalAnswerCall(true);
            // Answering with video also asks the activity to show its video fragment, with 0 as
            // argument.
            CallScreenActivity.getCallScreenInstance().showVideoFragment(0);
			break;
		}
		// Reject intentionally falls through to the end and keypad-end handling, and differs only
		// in its log line.
		case R.id.rejectButton:
            ClientLog.d(LOG_TAG, "reject End pressed");
            // Drop Through Intentional
		case R.id.endButton:
		case R.id.keypadEnd: {
		    if (v.getId() != R.id.rejectButton) {
		        ClientLog.d(LOG_TAG, "End pressed");
		    }		    
			// The ending status is shown before the hangup, so the user sees it while the engine
			// works.
			updateCallScreenOnHangup(MobileClientApp.getInstance().getString(R.string.call_state_ending));

			if (mCallScreenActivity.mRequiresVoipEngine) {
				displayCall = mVoipEngine.getActiveCall();
				if (displayCall == null) {
					ClientLog.e(LOG_TAG, "No Call exist. Close InCall Screen");
				} 
				else {
					// The video flag is cleared on the call being ended.
					if (displayCall.hasVideo()) { // update state of video, switch if off for this disconnected call
						displayCall.setHasVideo(false);
					}
				}
			} else {
				displayCall = mCallbackCall;
			}
			internalHangup(displayCall);
			break;
		}
        case R.id.keypadHide: {
            // Hiding the keypad closes it in the action fragment and flips back to the plain end
            // panel.
            if (mCallScreenActionFragment != null) {
                mCallScreenActionFragment.closeKeypad();
            }
            ViewFlipper flipper = (ViewFlipper) mRootView.findViewById(R.id.inCallPanel);
            flipper.setDisplayedChild(FLIPPER_END);
            break;            
        }
		}
	}

	protected void updateCallScreenOnHangup(String statusText) {
		// Also without a view: onCreateView made none (engine mode without an active call).
		if (getActivity() == null || mRootView == null) {
			ClientLog.w(LOG_TAG, "updateCallScreenOnHangup without activity or view");
			return;
		}
		FragmentActivity activity = null;
		ClientLog.d(LOG_TAG, "updateCallScreenOnHangup....");
		// Only engine mode updates the views here. The ending status gets the ellipsis appended;
		// other texts are shown as given.
		if (mCallScreenActivity.mRequiresVoipEngine) {
			if (statusText.equals(getString(R.string.call_state_ending))) {
				statusText = statusText + getString(R.string.call_state_ellipsis);
			}
			CallTime.setText(statusText);

			activity = getActivity();
			if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
				CallTime.setTextColor(ContextCompat.getColor(activity, R.color.light_grey));
				ContextCompat.getColor(activity, R.color.incall_menubuttontext_disabled_dark);
			} else {
				CallTime.setTextColor(ContextCompat.getColor(activity, R.color.grey));
				ContextCompat.getColor(activity, R.color.incall_menubuttontext_disabled_light);
			}
			CallConnection displayCall =  mVoipEngine.getActiveCall();
			// A conference gets the same two-line left-aligned layout as in
			// setContactNameOrNumber. Otherwise the single-name centred layout is restored.
			if (displayCall != null && displayCall.isInConference) {
				ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
				callTypeImage.setVisibility(View.GONE);
				
				RelativeLayout.LayoutParams callTimeParams = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
				callTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				CallTime.setLayoutParams(callTimeParams);

				RelativeLayout.LayoutParams name2Params = (RelativeLayout.LayoutParams) ContactNameOrNumber2.getLayoutParams();
				ContactNameOrNumber2.setText(mVoipEngine.getConfCall(displayCall.CID).mContactName);
				ContactNameOrNumber2.setVisibility(View.VISIBLE);
				name2Params.setMargins(15, 8, 0, 0); // top
				ContactNameOrNumber2.setLayoutParams(name2Params);

				RelativeLayout.LayoutParams name1Params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
				ContactNameOrNumber.setGravity(Gravity.LEFT); 
				name1Params.setMargins(15, 19, 0, 0); // top
				ContactNameOrNumber.setLayoutParams(name1Params);

				CallTypeView.setVisibility(View.VISIBLE); // display conference as call type
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				CallTime.setLayoutParams(params);
				ContactNameOrNumber2.setVisibility(View.GONE);
				CallTypeView.setVisibility(View.GONE);
				ContactNameOrNumber.setGravity(Gravity.CENTER_HORIZONTAL); 
			}

			ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
			
			// CSTA calls, or any call whose type icon is visible, get name and time placed to the
			// right of the icon.
			if (mCallType == CallConnection.CallType.CSTA || 
					callTypeImage.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams name1Params = (RelativeLayout.LayoutParams) ContactNameOrNumber.getLayoutParams();
				name1Params.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
				name1Params.setMargins(15, 19, 0, 0);
				ContactNameOrNumber.setGravity(Gravity.LEFT); 
				ContactNameOrNumber.setLayoutParams(name1Params);
				
				RelativeLayout.LayoutParams callTimeParams = (RelativeLayout.LayoutParams) CallTime.getLayoutParams();
				callTimeParams.addRule(RelativeLayout.RIGHT_OF, R.id.callTypeImage);
				callTimeParams.setMargins(15, 10, 6, 12);
				CallTime.setGravity(Gravity.LEFT);
				CallTime.setLayoutParams(callTimeParams);
			}
		}
	}
	
	private void displayContactPicture(CallConnection cc) {
		ClientLog.d(LOG_TAG, "displayContactPicture callstate=" + cc.mcallState);

		ImageView callTypeImage = (ImageView) mRootView.findViewById(R.id.callTypeImage);
        // The call-type icon is visible only for CSTA calls, judged by the type stored at
        // creation.
        callTypeImage.setVisibility(mCallType == CallConnection.CallType.CSTA ? View.VISIBLE : View.GONE);
        
		// The big picture is shown only while dialing, ringing or connected: the contact's bitmap
		// if one exists, else the generic profile image in both the normal and the video view.
		if (cc.mcallState == CallConnection.State.RINGING 
				|| cc.mcallState == CallConnection.State.DIALING 
				|| cc.mcallState == CallConnection.State.CONNECTED) {
			contactPictureView.setVisibility(View.VISIBLE); 
			contactPicturePlaceholderBig.setVisibility(View.VISIBLE); 
			contactPicturePlaceholderSmall.setVisibility(View.GONE);
			if (cc.mContact != null) {
				Bitmap bitmap = cc.mContact.getImageBitmap();
				if (bitmap != null) {
					contactPictureView.setImageBitmap(bitmap);
					contactPictureViewVideo.setImageBitmap(bitmap);
				} else {
					contactPictureView.setImageResource(R.drawable.user_profile_image);
					contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
				}
			} else {
				contactPictureView.setImageResource(R.drawable.user_profile_image);
				contactPictureViewVideo.setImageResource(R.drawable.user_profile_image);
			}
			// The shrink animation runs once per CID, and only for outgoing calls not yet
			// connected. Later refreshes of the same call find the CID in mAlreadyAnimated and
			// skip it.
			if (cc.CID.length() > 0) {
				// animate only once per call during call setup
				if (cc.mcallState != CallConnection.State.CONNECTED && cc.mcallDir == CallConnection.CallDir.OUTGOING
						&& !mAlreadyAnimated.contains(cc.CID)) {
					mAlreadyAnimated.add(cc.CID);

					scaleContactPicture(contactPictureView, 1000, true);
				}
			}
		}
	}

	private void scaleContactPicture(View view, int duration, boolean isInitialState) {
		// The picture shrinks to half size around its centre while moving from 30% of its own
		// height below its place to 30% above. A 200 px picture ends 100 px wide, travelling from
		// 60 px below to 60 px above.
		ScaleAnimation scaleAnimation = new ScaleAnimation(	1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f,
															Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(duration);

		TranslateAnimation translateAnimation = new TranslateAnimation(	Animation.RELATIVE_TO_PARENT, 0.0f,
																		Animation.RELATIVE_TO_PARENT, 0.0f,
																		Animation.RELATIVE_TO_SELF, 0.3f,
																		Animation.RELATIVE_TO_SELF, -0.3f);

		translateAnimation.setDuration(duration);
		translateAnimation.setFillAfter(true);

		// The set shares one interpolator among its animations. Fill-after keeps the end state on
		// screen after the animation ends.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setFillEnabled(true);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);


		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// When isInitialState is true, a fade from 20% to full opacity is added over the same
		// duration.
		if (isInitialState) {
			AlphaAnimation alpha = new AlphaAnimation(.2f, 1.0f);
			alpha.setDuration(duration);
			alpha.setFillAfter(true);
			animationSet.addAnimation(alpha);
		}

		
		view.startAnimation(animationSet);
		// The placeholders switch to the small variant as soon as the animation starts.
		contactPicturePlaceholderBig.setVisibility(View.GONE); 
		contactPicturePlaceholderSmall.setVisibility(View.VISIBLE);
	}
	
	private void videoOnAnimation(int duration) {
		// Without video the layouts were never looked up, so there is nothing to animate.
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "videoOnAnimation without preview layout");
			return;
		}
		// Scale is reset because prepareVideoLayout or a previous exit may have left the remote
		// layout shrunk.
		mRemoteLayout.setScaleX(1f);
		mRemoteLayout.setScaleY(1f);
		mPreviewLayout.animate().scaleX(1f).scaleY(1f).setDuration(duration); 
		
		ObjectAnimator oa = ObjectAnimator.ofFloat(mRemoteLayout, "radius", 12f, 4f);
		oa.setDuration(duration).start(); // animate the card corner radius

		// The size fills the root width unless that makes it too tall. In portrait 1080×1920 with
		// ratio 0.75, 810 fits, so the width stays 1080. In landscape 1920×1080 the 1440 height
		// does not fit, so the width becomes round(1080 / 0.75) = 1440.
		int width = mRootView.getMeasuredWidth(); // full width
		int testHeight = Math.round(width * mRatioRemote); // height for that width
		if (testHeight > mRootView.getMeasuredHeight()) { // does not fit in, then scale by width to full height
			width = Math.round(mRootView.getMeasuredHeight() / mRatioRemote); 
		}
		float newX = 0;
		float newY = 0;
		// A reduced width is centred horizontally: (1920 − 1440) / 2 = 240. A full width is
		// centred vertically: 1920 / 2 − 1080 × 0.75 / 2 = 555.
		if (width < mRootView.getMeasuredWidth()) { // width used		
			newX = (mRootView.getMeasuredWidth() - width) / 2;
		} else { // height used
			newY = mRootView.getMeasuredHeight() / 2 - mRootView.getMeasuredWidth() * mRatioRemote / 2;
		}

		// resize and center the remote video view
		mRemoteLayout.animate().x(newX).y(newY).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator());

		ClientLog.i(LOG_TAG, "videoOnAnimation: screen=" + mRootView.getMeasuredWidth() + "x" + mRootView.getMeasuredHeight()
				+ " video=" + width + "x" + (width * mRatioRemote) + " new_pos=" + newX + "," + newY);
		// The layout and the texture are resized together so they keep the same size. Each resize
		// keeps height = width × mRatioRemote.
		ResizeWidthAnimation a = new ResizeWidthAnimation(mRemoteLayout, width, mRatioRemote);
		a.setDuration(duration);
		// After an animated run the method runs once more with duration 0, snapping to values
		// measured after the layout has settled.
		if (duration > 0) {
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					videoOnAnimation(0);
				}
			});
		}
		mRemoteLayout.startAnimation(a);
		ResizeWidthAnimation a2 = new ResizeWidthAnimation(mRemoteTexture, width, mRatioRemote);
		a2.setDuration(duration);
		mRemoteTexture.startAnimation(a2);

		// The full-screen layer fades from transparent to black and the activity background from
		// white to black. The layer becomes clickable so a tap can leave the full view.
		ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor", new ArgbEvaluator(), 0x00000000, 0xFF000000).setDuration(duration).start();
		ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor", 
				new ArgbEvaluator(), 0xFFFFFFFF, 0xFF000000).setDuration(duration).start(); // set non-transparent black
		mVideoFullLayout.setClickable(true);
		mVideoFullLayout.setFocusable(true);
	}

	private void videoOffAnimation(int duration) {
		if (mPreviewLayout == null) {
			ClientLog.w(LOG_TAG, "videoOffAnimation without preview layout");
			return;
		}
		// The preview shrinks to nothing, and the remote view shrinks toward the contact picture's
		// spot.
		mPreviewLayout.animate().scaleX(0).scaleY(0).setDuration(duration); 

		ClientLog.i(LOG_TAG, "videoOffAnim current remote=" + mRemoteTexture.getMeasuredWidth() + "x" + mRemoteTexture.getMeasuredHeight() 
				+ "@" + mRemoteTexture.getX() + "," + mRemoteTexture.getY() + " " + mRemoteTexture.getScaleX());

		// final position independent of last video state
		float x = Utilities.convertDpToPixel(86); // height of desired contact view
		float y = x / mRatioRemote;
		float newX = contactPictureView.getX();
		float newY = contactPictureView.getY(); // remote view should end where the contact picture is
		ClientLog.i(LOG_TAG, "videoOffAnimation: measured width_root=" + mRootView.getMeasuredWidth() 
				+ " width_pic=" + contactPictureView.getMeasuredWidth());
		ClientLog.i(LOG_TAG, "videoOffAnimation: animate to " + y + "x" + x + " @ " 
				+ ((mRootView.getMeasuredWidth() - x) / 2) + "," + newY);
		// use 100 millis shorter than scale for face move to the center
		mRemoteLayout.animate().x(((mRootView.getMeasuredWidth() - x) / 2)).y(newY).setDuration(duration > 100 ? duration - 100 : duration)
			.setInterpolator(new AccelerateDecelerateInterpolator());

		ObjectAnimator.ofObject(mVideoFullLayout, "backgroundColor", new ArgbEvaluator(), 0xFF000000, 0x00000000).setDuration(duration).start();
		ObjectAnimator.ofObject(CallScreenActivity.getCallScreenInstance().getBackgroundView(), "backgroundColor", 
				new ArgbEvaluator(), 0xFF000000, 0xFFFFFFFF).setDuration(duration).start(); // fade back to white

		ObjectAnimator oa = ObjectAnimator.ofFloat(mRemoteLayout, "radius", 4f, 12f);
		oa.setDuration(duration).start(); // set corner radius back

		ResizeWidthAnimation a = new ResizeWidthAnimation(mRemoteLayout, Math.round(x), mRatioRemote);
		a.setDuration(duration);
		if (duration != 0) {
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// When the animated exit ends, devices other than UC1000s and tablets stop
					// following the orientation sensor. The method then reruns with duration 0 to
					// settle the final size.
					if (!AppUtility.isUC1000() && !AppUtility.isTablet()) {
						// stop following the sensor orientation again
						CallScreenActivity.getCallScreenInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					videoOffAnimation(0); // second part, back in!
				}
			});
		}
		mRemoteLayout.startAnimation(a);
		ResizeWidthAnimation a2 = new ResizeWidthAnimation(mRemoteTexture, Math.round(x), mRatioRemote);
		a2.setDuration(duration);
		mRemoteTexture.startAnimation(a2);
		mVideoFullLayout.setClickable(false);
		mVideoFullLayout.setFocusable(false);
		contactNameOrNumberVideo.setVisibility(View.GONE);
		contactPictureViewVideo.setVisibility(View.GONE);
	}

	private void changeTheme() {
		ClientLog.v(LOG_TAG, "changeTheme: Enter....");
		FragmentActivity activity = getActivity();

		// Starts from the light theme's colors and overrides them for the dark theme. Only the
		// light text color is applied to the views below.
		int dialogBlack = ContextCompat.getColor(activity,R.color.text_black);
  	  	int incallTextLight = ContextCompat.getColor(activity, R.color.grey);
  	  	int incallbutttontextlight = ContextCompat.getColor(activity, R.color.incall_buttontext_light);
  	  	int incallTextDark = dialogBlack;

  	  	if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
  	  		incallTextDark = ContextCompat.getColor(activity, R.color.incall_contactname_dark);
  	  		incallTextLight = ContextCompat.getColor(activity, R.color.light_grey);
  	  		incallbutttontextlight = ContextCompat.getColor(activity, R.color.incall_buttontext_dark);
  	  	}

  	  	CallTime.setTextColor(incallTextLight);
  	  	VoicemailText.setTextColor(incallTextLight);
  	  	MessageText.setTextColor(incallTextLight);

  	  	// Runs after initInCallScreen, so these icon choices replace the ones set there.
  	  	if (UserInfo.getTheme() == UserInfo.THEME_LIGHT) {
  	  		voicemailRejectButton.setImageResource(R.drawable.vm_record_inactive);
  	  		messageRejectButton.setImageResource(R.drawable.im_inactive);
  	  	}else {
  	  		voicemailRejectButton.setImageResource(R.drawable.vm_record);
  	  		messageRejectButton.setImageResource(R.drawable.im);
  	  	}
	}

	// an animator for our resizing Animation.
	public class ResizeWidthAnimation extends Animation {
		/**
		 * Width at the end of the animation, in pixels.
		 */
		private int mWidth;
		/**
		 * Captured at construction, so the animation starts from the width the view has when it is
		 * created.
		 */
		private int mStartWidth;
		private View mView;
		float mRatio;
		public ResizeWidthAnimation(View view, int width, float ratio) {
			mView = view;
			mWidth = width;
			mStartWidth = view.getWidth();
			mRatio = ratio;
		}
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Width moves linearly from start to target, and height follows the ratio. With start
			// 258, target 1080 and ratio 0.75, at time 0.5 the width is 669 and the height is
			// round(501.75) = 502.
			int width = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
			mView.getLayoutParams().width = width;
			// keep ratio
			mView.getLayoutParams().height = Math.round(width * mRatio);
			// A new layout is requested on every frame, because this changes real layout params
			// rather than drawing a transform.
			mView.requestLayout();
		}
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
		@Override
		public boolean willChangeBounds() {
			// Tells the framework the view's bounds change during the animation.
			return true;
		}
	}

	/**
	 * listen for video state changes and update the views
	 *
	 */
	private class LocalVideoControlChangeListener extends VideoControl.ChangeListener {
		@Override
		void onChange() {
			// Change events are dropped while detached. Otherwise updateViews is posted to the UI
			// thread, because onChange runs elsewhere.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateViews(); // method executed onChange is not on the UI thread
					}
				});
			}
		}
	}
	
	/**
	 * animations for the camera buttons
	 */
	private void showCameraButton() {
		// Deskphones never show the camera switch button.
		if (!AppUtility.isDeskphone()) {
			fadeInView((View) mCameraSwitchButton.getParent(), 400);
		}
	}

	/**
	 * animation for the camera buttons
	 */
	private void hideCameraButton() {
		// Fades the switch button's parent out over 1.2 s; fadeOutView then sets it to GONE.
		fadeOutView((View) mCameraSwitchButton.getParent(), 1200);
	}

	/**
	 * fade out the view and set it to GONE at the end
	 * @param view the view to hide
	 * @param duration the animation duration
	 */
	private void fadeOutView(final View view, int duration) {
		// Fades from fully opaque to invisible with no repeat.
		AlphaAnimation a = new AlphaAnimation(1f, 0f);
		a.setDuration(duration);
		a.setRepeatCount(0);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE at the end takes the view out of layout and touch handling once it is
				// invisible.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(a);
	}

	/**
	 * opposite of fade out, will also bring the view to the front
	 * @param view the view to show
	 * @param duration the animation duration
	 */
	private void fadeInView(View view, int duration) {
		// The view is made visible and raised above its siblings before it fades in from
		// transparent.
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		AlphaAnimation a = new AlphaAnimation(0f, 1f);
		a.setDuration(duration);
		a.setRepeatCount(0);
		view.startAnimation(a);
	}
}
