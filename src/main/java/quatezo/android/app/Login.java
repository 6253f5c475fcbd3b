/*
 * Shows a sign-in form for username, password and, unless a preset server address hides it, the
 * server; it is pre-filled from the stored user and server settings. Submitting checks the network
 * and the fields, saves the values, shows a progress dialog that cannot be cancelled and sends
 * ATTACH_REQUIRED to the app state machine. The result comes back through MyAttachListener, which
 * is registered in onResume and removed in onPause, so only a resumed instance reacts. Success
 * opens the phone or tablet main screen, no sooner than 500 ms after creation; failure shows a
 * toast or alert and re-arms the form. Static fields carry visibility and gesture progress across
 * instances.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.Observable;

import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

public class Login extends Activity {

	private static final String LOG_TAG = "LOGIN";
	/**
	 * Set while a login attempt is waiting for its attach result; dismissed when the result
	 * arrives, when the form is re-armed and in onDestroy.
	 */
	private ProgressDialog 			progressDialog			= null;
	private AlertDialog 			timeoutAlert 			= null;
    /**
     * Preset server address read from resources; when non-empty, the screen starts without a
     * server field and doLogin uses this value instead.
     */
    private String 					oemServerUri 			= "";
    private String 					oemPasswordResetUri 	= "";
	private AppInterface 			mIApp 					= null;
	/**
	 * Cleared in onPause and set in onResume; on a successful attach it decides between going to
	 * the main screen and just finishing.
	 */
	private boolean 				mIsVisible 				= true;
	/** True while a login screen is in front; it then handles attach results itself. */
	public static boolean 			sIsVisible 				= false;
	/**
	 * Non-null only while a delayed home-screen start is pending; startHomeActivityDelayed uses
	 * that to avoid scheduling twice, and onStop cancels it.
	 */
	private Handler 				mDelayedHandler 		= null;
	private Runnable 				mStartHomeActivityRunnable = null;
	/**
	 * Recreated on every resume and dropped on every pause, so each resumed period has its own
	 * registration with the state machine.
	 */
	private Observable.OnPropertyChangedCallback mAttachListener;
	/**
	 * Creation time in milliseconds, used to keep the main screen from opening less than 500 ms
	 * after this screen appeared.
	 */
	private Long 					mCreatedTimestamp;
	Bundle bundle = null;
	Toast loginToast = null;
	/**
	 * Taps on the version label counted inside one second; three or more open the helper screen.
	 */
	int tapCount = 0;

	// variables for gestures
	private GestureDetector gestureDetector;
	/**
	 * Most time in milliseconds allowed between two counted swipes before the sequence starts
	 * again from zero.
	 */
	private static final int SWIPE_THRESHOLD_TIME = 1500; // milliseconds
	/**
	 * Least horizontal travel in pixels for a fling to count as a left or right swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE 	= 120;
	/**
	 * A fling that drifts more than this many pixels vertically is not a horizontal swipe and
	 * resets the sequence.
	 */
	private static final int SWIPE_MAX_OFF_PATH 	= 250;
	/**
	 * Least horizontal fling speed in pixels per second for a swipe to count.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Static, so swipe progress is shared by every Login instance; the initial zero makes the
	 * first fling look stale and start a fresh sequence.
	 */
	private static Long lastGestureTimestamp 		= (long) 0;
	/**
	 * Count of swipes in the hidden sequence: three to the right take it to 3, then three to the
	 * left take it to 6.
	 */
	private static int gestureStep 					= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	ClientLog.v(LOG_TAG, "Login onCreate");
        super.onCreate(savedInstanceState);
		setTheme(AppUtility.getTheme());
		mCreatedTimestamp = System.currentTimeMillis();
		loginToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        oemServerUri = getString(R.string.oem_server_uri);
        oemPasswordResetUri = getString(R.string.oem_password_reset_uri);

		initializeModules();

        // Don't show server edit control when oem value for server uri is set
        bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}

		boolean noServerOnLoginScreen = false;

		// Example: with a preset address set and no showServer extra, the layout without a server
		// field is used; a showServer extra of true brings the field back.
		if (oemServerUri != null && oemServerUri.length() > 0) {
			noServerOnLoginScreen = true;
		}

		if (bundle.getBoolean("showServer")) {
			noServerOnLoginScreen = false;
		}

		Utilities.setRequestedOrientation(this);

		RelativeLayout dialogLayout = null;

		if (noServerOnLoginScreen) {
			// Only this layout gets the swipe listener, so the hidden sequence works only while
			// the server field is hidden.
			setContentView(R.layout.loginnoserverdialog);
			/* swipes on the login dialog reveal the manual server url input */
			// Gesture detection
			gestureDetector = new GestureDetector(this, new MyGestureDetector());
			View.OnTouchListener gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// let gestureDetector use the motion event before further
					// processing
					return gestureDetector.onTouchEvent(event);
				}

			};
			dialogLayout = (RelativeLayout) findViewById(R.id.loginDialogRelativeLayout);
			dialogLayout.setOnTouchListener(gestureListener);
		} else {
			setContentView(R.layout.logindialog);
			dialogLayout = (RelativeLayout) findViewById(R.id.loginDialogRelativeLayout);
		}

        // Add password reset link
        if (oemPasswordResetUri.length() > 0)
        {
            TextView passwordResetLink = (TextView) findViewById(R.id.password_reset_link);
            if (passwordResetLink != null) {
                passwordResetLink.setMovementMethod(LinkMovementMethod.getInstance());
                // Builds an HTML anchor around the translated "forgot password" text;
                // LinkMovementMethod makes the link open on tap.
                passwordResetLink.setText(Html.fromHtml("<a href=\"" + oemPasswordResetUri + "\">"
                        + getString(R.string.login_forgot_password) + "</a>"));
                passwordResetLink.setVisibility(View.VISIBLE);
            }
        }
        ClientLog.v(LOG_TAG, " Login onCreate 1");
        EditText userNameEditText = (EditText) findViewById(R.id.login_username);
        EditText passwordEditText = (EditText) findViewById(R.id.login_password);
        // Null in the layout without a server field, hence the null checks on this field here and
        // in doLogin.
        EditText serverEditText = (EditText) findViewById(R.id.login_server);
        // Set default values;

        userNameEditText.setText(UserInfo.getUsername());
        passwordEditText.setText(UserInfo.getPassword());
        if (serverEditText != null) {
           serverEditText.setText(ServerInfo.getServerUri());
        }
        
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				ClientLog.v(LOG_TAG, " Login onCreate onEditorAction()");
				boolean enterPressed = false;

				// event is null for pure IME actions, so Enter is only detected when a key event
				// comes with the action.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					enterPressed = true;
				}

	        	boolean enterPressedUp = enterPressed && (event.getAction() == KeyEvent.ACTION_UP);
	        	boolean enterPressedDown = enterPressed && (event.getAction() == KeyEvent.ACTION_DOWN);

	        	// A login starts on the keyboard's Done action or on the release of Enter; the
	        	// soft keyboard is hidden first.
	        	if (actionId == EditorInfo.IME_ACTION_DONE || enterPressedUp)
				{
					ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 1");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 2");
					doLogin();
					return true;
				}

				// The press of Enter is consumed without a login so that only its release starts
				// one.
				if (enterPressedDown)
				{
					return true;
				}

				return false;
			}
        };
        
      // Add event handler for return key for softkeyboard.
  
       if (serverEditText != null) {
    	   // The listener goes on the last field of the form: the server field when shown,
    	   // otherwise the password field.
    	   serverEditText.setOnEditorActionListener(editorActionListener);
       } else {
    	   passwordEditText.setOnEditorActionListener(editorActionListener);
       }
       
		String fullVersionName = MobileClientApp.getMobileClientVersionName();
		// Keeps the text before the first space, for example "2.4 build 17" becomes "2.4"; with no
		// space, or a space at the start, the full name is kept.
		int first = fullVersionName.indexOf(" ");
		String shortVersionName;
		if (first > 0) {
			shortVersionName = fullVersionName.substring(0, first);
		} else {
			shortVersionName = fullVersionName;
		}

		String versionName = getString(R.string.version) + " " + shortVersionName;

		TextView versionTextView = (TextView) findViewById(R.id.homeVersionNumerText);
		versionTextView.setText(versionName);

		Login loginActivity = this;
		/* Listener for showing the helper screen through version number */
		versionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (tapCount == 0) {
					// Started only on the first tap; the tick interval is longer than the
					// one-second run, so only onFinish matters and it sees every tap made in that
					// second.
					new CountDownTimer(1000, 2000) {
						@Override
						public void onTick(final long l) {
						}

						@Override
						public void onFinish() {
							// Three or more taps within one second open the helper screen; the
							// count is reset either way so the next tap starts a new timer.
							if (tapCount >= 3) {
								final Intent intent = new Intent(loginActivity,  HelperActivity.class);
								intent.putExtra("fragment", 13);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
							tapCount = 0;
						}
					}.start();
				}
					tapCount++;
			}
		});



       String state = bundle.getString("state");
       ClientLog.v(LOG_TAG, " Login onCreate state : " + state);
       // The button becomes unclickable during a login and is made clickable again here and
       // whenever the form is re-armed.
       enableSubmitButton(true);
        
        if (AppUtility.isTablet()) {
			// Layout parameters take pixels, so on tablets the dialog becomes 750 by 1000 pixels
			// and the logo area is shown.
			dialogLayout.getLayoutParams().height = 1000;
			dialogLayout.getLayoutParams().width = 750;

			ImageView LogoImageView = (ImageView) findViewById(R.id.login_logo);
			RelativeLayout logoRelativeLayout = (RelativeLayout) findViewById(R.id.company_logo_RelativeLayout);

			LogoImageView.setVisibility(RelativeLayout.VISIBLE);
			logoRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
        }

		dialogLayout.setVisibility(RelativeLayout.VISIBLE);

        String title = bundle.getString("errorMessage");
        if (title != null && title.length() > 0) {
            // Maps the error code passed by the starter to a toast; any other non-empty code gets
            // the authentication-failed text.
            if (title.equals("USER_AUTHENTICATION_ERROR")) {
            	loginToast.setText(getString(R.string.login_authentication_failed));
            	loginToast.show();
            } else {
            	if(title.equals("WEB_ACCOUNT_LOCKED")){
            		loginToast.setText(getString(R.string.login_web_account_locked));
            		loginToast.show();
            	} else {
            		if(title.equals("PLEASE_LOGIN_AGAIN")){
            			loginToast.setText(getString(R.string.login_please_login_again));
                		loginToast.show();
            		} else {
                		loginToast.setText(getString(R.string.login_authentication_failed));
                		loginToast.show();
            		}
            	}
            }
        }

        final Button loginSubmitButton = (Button) findViewById(R.id.login_submit_bn);
        loginSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               // Only the button path marks this as a first login on the app interface; the
               // keyboard path calls doLogin directly.
               mIApp.setFirstLogin(true);
               doLogin();
            }
        });

        Button loginCancelButton = (Button) findViewById(R.id.login_cancel_bn);
        loginCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        
        Utilities.addNavigationBarPaddingIfRequired(findViewById(R.id.loginMainLayout));
		// Pans the window rather than resizing it when the soft keyboard opens, so the centered
		// dialog is not squeezed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		ClientLog.v(LOG_TAG, "onCreate end");
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	ClientLog.v(LOG_TAG, "Login onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onPause() {
    	ClientLog.v(LOG_TAG, "Login onPause");
    	super.onPause();
    	// With the listener removed here, an attach result that arrives while paused reaches this
    	// instance only if it is passed back in as an attachResult extra.
    	mIsVisible = false;
		sIsVisible = false;
		MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAttachListener);
		mAttachListener = null;
    }

	@Override
	public void onStop() {
    	ClientLog.v(LOG_TAG, "Login onStop");
		super.onStop();
		if (mDelayedHandler != null) {
			// Cancels a home-screen start still waiting for its 500 ms, and clears the handler so
			// a later success can schedule it again.
			mDelayedHandler.removeCallbacks(mStartHomeActivityRunnable);
			mDelayedHandler = null;
		}
	}

	@Override
    protected void onResume() {
    	ClientLog.v(LOG_TAG, "Login onResume");
        super.onResume();
        mIsVisible = true;
		sIsVisible = true;

		mAttachListener = new MyAttachListener();
		MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mAttachListener);
		// The result of an attach that this screen did not start, handled as its own
		if (bundle.getBoolean("attachResult")) {
			// Removed before use so a later resume of this instance does not handle the same
			// result again.
			bundle.remove("attachResult");
			// Calls the new listener directly with id 1 to handle the result the state machine
			// already holds, as if the change had just been reported.
			mAttachListener.onPropertyChanged(MobileClientApp.getAppStateMachine(), 1);
		}
    }
	@Override
	protected void onStart() {
    	ClientLog.v(LOG_TAG, "Login onStart");
		super.onStart();
	}
    
    @Override
    protected void onDestroy() {
    	ClientLog.v(LOG_TAG, "Login onDestroy");
        super.onDestroy();
        // Open dialogs are closed so they do not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (timeoutAlert != null && timeoutAlert.isShowing()) {
        	timeoutAlert.cancel();
        	timeoutAlert = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	ClientLog.v(LOG_TAG, " KEYCODE_SEARCH Presses");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && bundle != null) {
        	ClientLog.i(LOG_TAG, "Clicked on BACK Key");
        	
        	// Without run-in-background the whole process is killed here, so the steps after this
        	// only run when background mode is on.
        	if (UserInfo.getRunInBackground()){
        		ClientLog.v(LOG_TAG, "Run in back is active");
        	} else {
        		ClientLog.i(LOG_TAG, "Run in background  is disabled killing the process!!");
        		android.os.Process.killProcess(android.os.Process.myPid());
        		
        	}
        	// Any pending automatic dial number on the home screen is cleared when leaving by
        	// Back.
        	if (!Home.autoDialNumber.equals("")) {
                Home.autoDialNumber = "";
        	}
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	private void initializeModules() {
		mIApp = ModuleManager.getModuleManager().getAppInterface();
	}

	private void doLogin() {
		ClientLog.v(LOG_TAG, "Login doLogin start");
        hideKeyboard();

    	// Returns before touching the form, so the submit button stays clickable when the network
    	// is down.
    	boolean bIsNetworkAvailable = UserInfo.isNetworkAvailable(this);
    	
    	if (!bIsNetworkAvailable)
    	{
    		loginToast.setText(getString(R.string.network_unavailable));
    		loginToast.show();
    		return;
    	}
    	
		try {
	        EditText editTextUserName = (EditText) findViewById(R.id.login_username);
	        EditText editTextPassword = (EditText) findViewById(R.id.login_password);
	        EditText editTextServer = (EditText) findViewById(R.id.login_server);
			enableSubmitButton(false);
			
	        String userName = editTextUserName.getText().toString();
	        String password = editTextPassword.getText().toString();
	        String server = null;

	        if (editTextServer != null) {
	            server = editTextServer.getText().toString();
	        }
	        else {
	            server = oemServerUri;
	        }
	        // Every space is removed, not only leading and trailing ones: "jo hn" becomes "john",
	        // and the same holds for the password.
	        userName = userName.replace(" ", "");
	        password = password.replace(" ", "");
			
			// An empty field, also one left empty after spaces were removed, re-arms the button
			// and stops before anything is saved.
			if (userName.length() <= 0 || password.length() <= 0 || server.length() <= 0) {
				loginToast.setText(getString(R.string.login_required_field_empty));
				loginToast.show();
			    enableSubmitButton(true);
				return;
			}
				
	        // The values are stored and persisted before the attach is requested, so the attach
	        // works from the stored settings.
	        UserInfo.setUsername(userName);
	        UserInfo.setPassword(password);
			UserInfo.setIsFirstLogin(true);
			
						
			UserInfo.makePersistant();
					
			ServerInfo.setServerUri(server);
			// Certificate checking follows the preset app setting, not anything entered on this
			// screen.
			ServerInfo.setCertCheck(AppUtility.getOemCertCheck());
	
			ServerInfo.makePersistant();
			
	        // The dialog is not cancelable, so its cancel listener does not run on Back; the key
	        // listener below closes the activity on Back instead.
	        progressDialog = ProgressDialog.show(Login.this, null,  getString(R.string.login_signing),
							                false /* indeterminate*/, false /* cancelable */,
								             new DialogInterface.OnCancelListener() {
		
										public void onCancel(DialogInterface dialog) {
											finish();
										}
						   });
			
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								ClientLog.v(LOG_TAG, "Progress dialog Cancelled");
								finish();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								ClientLog.v(LOG_TAG, "Pressed search key");
									// The search key is consumed while signing in so it cannot
									// interrupt the dialog.
									return true;
								}
				        		return false;
							}
						});
			
					// Only asks the state machine to attach; the outcome comes back later through
					// the registered MyAttachListener.
					MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);

		} catch(Exception e) {
			// Any exception is only logged; the button was already made unclickable at this point.
			ClientLog.e(LOG_TAG, "doLogin Exception:" + e.getMessage());
		}
		ClientLog.v(LOG_TAG, "Login doLogin end");
	}

	private void enableSubmitButton(boolean enable) {
		Button submitButton = (Button) findViewById(R.id.login_submit_bn);
		if (submitButton != null) {
			// Only clickability changes; the button's look stays the same.
			submitButton.setClickable(enable);
		}
	}

	/**
	 * Re-arms the form on this same screen: the progress dialog closes, the password is optionally
	 * cleared on screen and in storage, a ready service is uninitialized and the button is made
	 * clickable.
	 */
	private void startLoginActivityAgain(boolean bClearPassword) {
		ClientLog.v(LOG_TAG, "Login startLoginActivityAgain(" + bClearPassword + ")");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
        if (bClearPassword) {
        	EditText editText = (EditText) findViewById(R.id.login_password);
        	editText.setText("");
        	editText.requestFocus();
		// Remove the stored password
		UserInfo.setPassword("");
		UserInfo.makePersistant();
	}

		// Calls unInitialize on the service only when it reports ready and an instance exists.
		if (MobileClientService.isReady() && MobileClientService.getInstance() != null) {
			MobileClientService.getInstance().unInitialize();
		}

		enableSubmitButton(true);
	}

private void startHomeActivityDelayed() {
	/* Start home no earlier than 500ms after creation */
		if (mDelayedHandler != null) {
			ClientLog.d(LOG_TAG, "startHomeActivityDelayed: runnable already started");
			return;
		}
		// Example: a result 200 ms after creation posts the start with a 300 ms delay; at 500 ms
		// or later the main screen opens at once. The logged delay is negative in that case.
		Long diff = System.currentTimeMillis() - mCreatedTimestamp;
		ClientLog.d(LOG_TAG, "Starting Home with delay=" + (500 - diff));
		if (diff < 500) {
			mDelayedHandler = new Handler();
			mStartHomeActivityRunnable = new Runnable() {
				@Override
				public void run() {
					startHomeActivity();
					// Login finishes together with the main screen start, so Back from the main
					// screen does not return to the form.
					finish();
					// Cleared once the runnable has run so a later success can schedule a new
					// start.
					mDelayedHandler = null;
				}
			};

			mDelayedHandler.postDelayed(mStartHomeActivityRunnable, 500 - diff);
		} else {
			startHomeActivity();
			finish();
		}
	}

	/**
	 * Brings the login screen up over the app's other screens, which close, to handle the result
	 * of an attach that it did not start (the launcher's, a re-attach) as the result of its own.
	 */
	static void showAttachResult(final Context context) {
		// Posted to the main looper because the caller may be on another thread and the activity
		// must be started from the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, Login.class);
				intent.putExtra("attachResult", true);
				// NEW_TASK is needed when context is not an activity; CLEAR_TASK removes every
				// screen in the task, so the new Login is the only one left.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
				// The home screen is also finished explicitly when an instance exists.
				if (Home.getInstance() != null) {
					Home.getInstance().finish();
				}
			}
		});
	}

	private void startHomeActivity() {
		ClientLog.v(LOG_TAG, "Login startHomeActivity");
    	Class activityClass;

		// Tablets get the tablet main screen and other devices the phone one; CLEAR_TOP drops any
		// screens above an existing instance of it.
		if (AppUtility.isTablet()) {
			activityClass = MainTabletActivity.class;
		} else {
			activityClass = MainPhoneActivity.class;
		}

		Intent intent = new Intent(this, activityClass);
		intent.putExtra("parent", "Login");
		intent.putExtra("action", "default");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/* Listener for the attach result of the app state machine */
	private class MyAttachListener extends Observable.OnPropertyChangedCallback {
		@Override
		public void onPropertyChanged(Observable sender, int propertyId) {
			ClientLog.d(LOG_TAG, "onPropertyChanged id=" + propertyId);
			if (propertyId != 1) {
				return;
			}
			// The result comes on the attach or PAL thread; the screen is changed on its own.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// Runs itself again on the UI thread with the same arguments, so the code below
				// always runs on the main thread.
				runOnUiThread(() -> onPropertyChanged(sender, propertyId));
				return;
			}

			// The sender is cast to AppStateMachine, so this listener must only be registered with
			// the state machine.
			AppStateMachine appStateMachine = (AppStateMachine) sender;
			int result = appStateMachine.getAttachResult();

            ClientLog.d(LOG_TAG, "Login onAttachResult result="+result);

    		// Dismissed but not cleared here; startLoginActivityAgain is what sets the field to
    		// null.
    		if (progressDialog != null && progressDialog.isShowing()) {
    	        progressDialog.dismiss();
    		}

            // 0 means the attach succeeded. Codes 5, 7 and 8 show an alert whose OK clears the
            // stored password. Codes 4, 6, 2, 9 and any unknown code show a toast and keep the
            // password. Code 3 offers the timeout dialog. Every listed code except 2 and 9 detaches the
            // PAL service first, as does no unknown code.
            if (result != 0) {
            	switch (result) {
            		case 4: {
            			// Each branch that detaches passes a new PalServiceListener, and no branch
            			// here waits for it.
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			loginToast.setText(getString(R.string.login_web_account_locked));
            			loginToast.show();
            			startLoginActivityAgain(false);
            			break;
            		}
            		case 5: {
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			// Alert branches do not re-arm the form right away; that happens when OK
            			// is pressed, which also clears the password.
            			showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);
            			break;
            		}
            		case 6: {
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			loginToast.setText(getString(R.string.login_connection_error));
            			loginToast.show();
            			startLoginActivityAgain(false);
            			break;
            		}
					case 2: {
						loginToast.setText(getString(R.string.login_malformed_server_url));
						loginToast.show();
						startLoginActivityAgain(false);
						break;
					}
            		case 8: {
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			showAlert(R.string.license_error_title, R.string.license_error_tablet);
            			break;
            		}
            		case 7: {
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			showAlert(R.string.license_error_title, R.string.feature_warning_text);
            			break;
            		}
            		case 3: {
            			MobileClientApp.sPalService.palDetach(new PalServiceListener());
            			// The timeout dialog is shown and the form is re-armed at once, without
            			// waiting for the user's choice.
            			handleAttachTimeout();
            			startLoginActivityAgain(false);
            			break;
            		}
            		case 9: {
            			loginToast.setText(getString(R.string.login_too_many_devices));
            			loginToast.show();
            			startLoginActivityAgain(false);
            			break;
            		}
            		default: {
            			loginToast.setText(getString(R.string.login_please_login_again));
            			loginToast.show();
            			startLoginActivityAgain(false);
            			break;
            		}
            	}
            } else {
	            // Default app values are set on success whether or not the screen is visible.
	            MobileClientApp.getInstance().setAppDefaultValues();
	
	            if (mIsVisible) {
	            	ClientLog.i(LOG_TAG, "Starting Home in online mode");
					// Only a tablet in lab mode without a tablet license gets the cancelable
					// warning; the main screen still starts after it.
					if (AppUtility.isTablet() && AppUtility.isLab() && !ServerInfo.getTabletLicenseAvailability()) {
						showWarning(R.string.license_error_title, R.string.license_error_tablet_beta);
					}
	            	startHomeActivityDelayed();
	            } else {
		            // If this screen is not in front, a success only finishes it and no main
		            // screen is started from here.
		            finish();
				}
	        }
		}
	}

	/**
	 * Shows a non-cancelable dialog whose two buttons have empty handlers, so either one only
	 * closes it; returns without a dialog when there is no app instance.
	 */
	public void handleAttachTimeout() {
		ClientLog.v(LOG_TAG, "Login handleAttachTimeout");
		if (MobileClientApp.getInstance() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AppUtility.getDialogTheme());
		builder.setMessage(getString(R.string.login_attach_timeout_expiry_text)).setCancelable(false)
				.setPositiveButton(getString(R.string.login_attach_timeout_action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Means user wants to  cancel
							}
						}).setNegativeButton(getString(R.string.login_attach_timeout_action_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Means user wants to  Continue
                            }
                        });
		// Kept in a field so onDestroy can cancel it while it is still showing.
		timeoutAlert = builder.create();
		timeoutAlert.show();
	}

	/**
	 * Shows a non-cancelable alert whose OK re-arms the form with the password cleared; posted
	 * through runOnUiThread so it can be called from any thread.
	 */
	private void showAlert(final int titleId, final int msgId) {
		ClientLog.v(LOG_TAG, "Login showAlert");
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Login.this, AppUtility.getDialogTheme())
						.setMessage(getString(msgId)).setTitle(getString(titleId))
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startLoginActivityAgain(true);
							}
						}).setCancelable(false).show();
			} // public void run()
		});
	}

	/**
	 * A cancelable message with a title and no buttons; it closes on Back or a tap outside.
	 */
	private void showWarning(final int titleId, final int msgId) {
		ClientLog.v(LOG_TAG, "Login showWarning");
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Login.this, AppUtility.getDialogTheme())
						.setMessage(getString(msgId)).setTitle(getString(titleId))
						.setCancelable(true).show();
			} // public void run()
		});
	}

	private void hideKeyboard() {
		// Does nothing when no view has focus, since the window token comes from the focused view.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	private void showKeyboard() {
		// Shows the keyboard for the focused view only, and does nothing when nothing has focus.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(getCurrentFocus(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	/* class for detecting gesture */

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event is needed so the touch listener keeps receiving
			// the rest of the gesture and flings can be detected.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Long now = System.currentTimeMillis();
			Long diff = now - lastGestureTimestamp;
			// A pause longer than SWIPE_THRESHOLD_TIME since the last counted swipe starts the
			// sequence again; the counted swipe below may then be its first.
			if (diff > SWIPE_THRESHOLD_TIME) {
				gestureStep = 0;
			}

			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				gestureStep = 0;
				return false;
			}
			// A right swipe counts only while fewer than three steps are done; a fourth right
			// swipe resets the count.
			if (((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (gestureStep >= 3) {
					gestureStep = 0;
					return false; // restart if another swipe started
				}
			} else {
				if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A left swipe counts only after the three right swipes; an early left swipe
					// resets the count.
					if (gestureStep < 3) {
						gestureStep = 0;
						return false; // restart if another swipe started
					}
				} else {
					// A fling that is neither swipe, too short or too slow, resets the sequence.
					gestureStep = 0;
					return false;
				}
			}

			// Fling detected so increment counter and reset timestamp
			gestureStep++;
			// Adding diff moves the timestamp to now, so the next timing check measures from this
			// swipe.
			lastGestureTimestamp += diff;
			// Example: right, right, right gives steps 1 to 3; left, left, left gives 4 to 6, and
			// the sixth swipe opens the server field.
			if (gestureStep == 6) {
				// Show server edit control
				ClientLog.v(LOG_TAG, "unveil server edit control");

				Intent intent = new Intent(Login.this, Login.class);

				String server = getString(R.string.oem_server_uri);

				// Reads the same preset address that hid the field; only when it is non-empty is
				// it stored as the server and a new login screen with showServer and empty
				// credentials started.
				if (server.length() > 0) {
					intent.putExtra("state", "login");
					intent.putExtra("showServer", true);
					intent.putExtra("serverUri", server);
					intent.putExtra("userName", "");
					intent.putExtra("password", "");

					ServerInfo.setServerUri(server);
					startActivity(intent);
					// This instance finishes so only the new screen with the server field stays.
					finish();
				}
			}
			return false;
		}
	}
}
