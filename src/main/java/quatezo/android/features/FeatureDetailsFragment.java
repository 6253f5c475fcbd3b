/*
 * Shows the settings of one telephony feature as a list and sends the user's changes to the
 * server. The arguments carry a FeatureInfo. Edits go to the static featureInfoLatest, while the
 * bundle keeps the last accepted copy. updateFeatureOptionList encodes the rows as "label.value"
 * strings that the adapter draws. Row clicks open dialogs that edit featureInfoLatest and call
 * changeFeatureSettings, which registers a transaction id and sends an enable or disable command.
 * palResultCallback parses each XML reply, keeps or restores the settings and posts a code to
 * handler, which updates the rows, FeatureGroup and FeaturePanel.
 */
package quatezo.android.features;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Passed as the PalResult callback of every command it sends, so replies arrive in
 * palResultCallback. As the refresh listener it refetches the feature on a swipe-down. Much of its
 * state is static, so a recreated fragment sees the rows, selections and pending flags of the one
 * before it.
 */
public class FeatureDetailsFragment extends ListFragment implements PalResult, SwipeRefreshLayout.OnRefreshListener {

	public static final String LOG_TAG = "FeatureDetailsFragment";

	/**
	 * Set in onActivityCreated and onResume, and cleared in onDestroy only when the activity
	 * finishes. refreshFeatureFromServer passes this static reference, not this, as the reply
	 * target, and the handler re-enables its list.
	 */
	public static FeatureDetailsFragment featureDetailsFragmentInstance;

	/**
	 * Pending flags per feature. In this class only bCFUPending is written: it is set when a CFU
	 * change is sent and cleared by any enableCFU or disableCFU reply. The others are only read in
	 * onActivityCreated.
	 */
	public static boolean bCFUPending;
	public static boolean bCFBPending;
	public static boolean bCFNRPending;
	public static boolean bCFSPending;
	public static boolean bPNRGPending;
	public static boolean bCallbackNumberPending;
	public static boolean bServiceNumberPending;
	public static boolean bCLIRPending;
	public static boolean bCDNDPending;
	public static boolean bCCBSPending;
	public static boolean bCCNRPending;

	/**
	 * Codes posted to handler by palResultCallback and the change paths, and handleMessage picks
	 * its UI reaction from msg.what. 0 means success. The others select failure handling, such as
	 * restoring the rows, closing the activity or logging out.
	 */
	private static final int RESPONSE_SUCCESS = 0;
	private static final int RESPONSE_FEATURE_CHANGED_FAILED = 11;
	private static final int RESPONSE_UNKNOWN_UPDATE_UI = 13;
	private static final int RESPONSE_FAILED_UPDATE_UI = 14;
	private static final int RESPONSE_EXPIRED = 15;
	private static final int RESPONSE_USER_AUTHENTICATION_ERROR = 16;
	private static final int RESPONSE_WEB_ACCOUNT_LOCKED = 17;

	public static String mFeatureUpdateResultCode = "";

	/**
	 * Fetched again from MobileClientApp.getPalApi before each query or change. While it is null
	 * nothing is sent and no reply will come.
	 */
	private PalApi sPbx = null;
	public ModuleManager mModuleManager = null;
	public AppInterface mIApp = null;

	/**
	 * Module interface that records pending transaction ids, so palResultCallback can drop replies
	 * it did not ask for. It also converts between a FeatureInfo and its list of destination
	 * numbers.
	 */
	private FeatureInterface mIFeatures = null;

	AlertDialog alertForPR;		// also used for CQ and CDND
	AlertDialog alertForMyNumberAddType;
	AlertDialog alertForAllFeatures;

	/**
	 * Draws featureDetailsList. That list is static and is cleared and refilled in place, so the
	 * code redraws the rows by calling setListAdapter again after updateFeatureOptionList.
	 */
	ArrayAdapter<String> arrayAdapter;
	/**
	 * The fragment arguments. Its "featureInfo" entry is the last accepted state: a copy is stored
	 * after every successful change or query and read back when a change fails.
	 */
	Bundle bundle;
	/**
	 * Counts change replies, successful or not, and notes whether any failed; palResultCallback
	 * updates both.
	 */
	int myNumberChangedFeatureCount = 0;
	int myNumberTotalChangeFeatureCount = 0;
	boolean myNumberChangedFeatureStatus = true;
	/**
	 * Result value of the last reply. It is empty after a successful change; otherwise it holds
	 * the server's result text, such as "SUCCESS" for a query or the error text for a failed
	 * change.
	 */
	String globalError = "";
	/**
	 * Kind of target last shown or chosen in the Select Number row, for example "Voicemail" or
	 * "TimePlanner". The number dialog compares the old value with "TimePlanner", so choosing the
	 * current destination again still sends a change when it leaves the time planner.
	 */
	String targetType = "";

	/**
	 * featureInfoOld is set to the same object as featureInfoLatest, not a copy, just before a
	 * CFBN or CFU change. featureInfoLatest is the working FeatureInfo that every row, dialog and
	 * reply reads and edits.
	 */
	static FeatureInfo featureInfoOld;
	static FeatureInfo featureInfoLatest;

	/**
	 * Row clicked to open the target dialog, kept so the dialog can change its setting text.
	 */
	static View featureValueRow;

	/**
	 * Rows as "label.value" strings. Whenever the status is known, "statusView." comes first and
	 * "helptextView." last; the adapter splits each row at its first dot.
	 */
	static ArrayList<String> featureDetailsList = new ArrayList<String>();
	/**
	 * Parallel ringing selection being edited in the dialog: numbers or the tokens "mobile",
	 * "mobile_2" and "voicemail". It is final and static, so it is cleared and refilled, never
	 * replaced.
	 */
	final static ArrayList<String> featureNumbersTemp = new ArrayList<>();
	/**
	 * Parallel ringing destinations as they were before a change was sent. palResultCallback puts
	 * them back into featureInfoLatest when that change fails, then clears the list.
	 */
	static ArrayList<String> featureNumbersFromServerSaved = new ArrayList<>();

	/**
	 * Set when a successful change reply belongs to a feature other than the shown one. When the
	 * activity finishes, onPause turns it into FeaturePanel.bForceStartRefresh so the panel
	 * reloads.
	 */
	static boolean bOldResponseArrived = false;

	/**
	 * Bounds of the no-answer timer in seconds, parsed with Integer.parseInt wherever they are
	 * used: for the picker range and for clamping server values in updateFeatureOptionList.
	 */
	private static final String CF_TIMER_MIN = "1";
	private static final String CF_TIMER_MAX = "60";

	/**
	 * When true, onResume refetches the feature once and clears the flag.
	 */
	boolean bForceRefreshFeatureDetails = false;

	private SwipeRefreshLayout mSwipeContainer;


	/**
	 * The bundle must carry a Serializable FeatureInfo under "featureInfo". "hasTitleBar" is
	 * optional and makes onCreateView show the title bar.
	 */
	public static FeatureDetailsFragment newInstance(Bundle b) {
		FeatureDetailsFragment featureDetailsFragment = new FeatureDetailsFragment();
		featureDetailsFragment.setArguments(b);
		return featureDetailsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView()");

		// Inflates the panel layout and connects swipe-to-refresh to onRefresh, with the app's
		// blue spinner colour.
		View view = inflater.inflate(R.layout.featurepanel, container, false);
		mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		mSwipeContainer.setOnRefreshListener(this);
		mSwipeContainer.setColorSchemeResources(R.color.app_blue);
		 Bundle argument = getArguments();

		// Without hasTitleBar the title bar keeps its layout visibility. With it, the title is
		// chosen by prefix: any feature name starting with "CALL_FORWARD" gets the call forwarding
		// heading, all others the miscellaneous one. Here featureInfoLatest is set from the
		// arguments without copying; onActivityCreated replaces it with a copy.
		if ((argument != null) && argument.getBoolean("hasTitleBar", false)) {
			view.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
			
			featureInfoLatest = (FeatureInfo) argument.getSerializable("featureInfo");
			String parameterFeatureName = featureInfoLatest.getParameter("featureName");
			
			TextView titleText = (TextView)view.findViewById(R.id.titleText);
			if (parameterFeatureName.startsWith("CALL_FORWARD")){
				titleText.setText(getString(R.string.feature_section_call_forwarding));
			}
			else {
				titleText.setText(getString(R.string.feature_section_miscellaneous));
			}
		}
		
		return view;
	}

	/**
	 * Wires the fragment once its view exists: it fetches the modules, takes a working copy of the
	 * feature, builds the rows and the adapter, and installs the click handling. The rows are
	 * built before the adapter so the list has data when it is first drawn.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ClientLog.v(LOG_TAG, "onActivityCreated() ");

		// Registers this fragment as the static instance that replies and other classes reach.
		FeatureDetailsFragment.featureDetailsFragmentInstance = this;

		
		bundle = getArguments();
		mModuleManager = ModuleManager.getModuleManager();
		mIFeatures = mModuleManager.getFeatureInterface();
		mIApp = mModuleManager.getAppInterface();
		sPbx = MobileClientApp.getPalApi();

		ListView listView = getListView();

		// The arguments must carry "featureInfo". Edits go to a copy; the bundle keeps the last
		// accepted settings for the restore after a failed change.
		featureInfoLatest = ((FeatureInfo) bundle.getSerializable("featureInfo")).copy();

		// Fills featureDetailsList from the working copy; a null status leaves the list empty.
		updateFeatureOptionList(featureInfoLatest);

		arrayAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.featurepanelsettingrowlayoutchild, featureDetailsList) {
			// Binds one row. The label before the first dot picks the row type: statusView,
			// helptextView or a value row. Views are shown or hidden to match, so a recycled row
			// of another type looks right.
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view=null;
				try {
					final String item = featureDetailsList.get(position);
					// The split is at the first dot only, so the value may contain dots: "Select
					// Number.0123.45" gives the label "Select Number" and the value "0123.45", and
					// "statusView." gives an empty value. An item without a dot makes substring
					// throw, which the catch below logs.
					String rowLabel = item.substring(0, item.indexOf("."));
					final String rowValue = item.substring(item.indexOf(".") + 1);
					if (convertView == null) {
						LayoutInflater	inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.featurepanelsettingrowlayoutchild, parent, false);
					} else {
						view = convertView;
					}

					// Read on every bind, so a redraw always shows the current working copy.
					FeatureInfo finfo = featureInfoLatest;
					String featureName = finfo.getParameter("featureName");
					String status = finfo.getParameter("status");

					if (rowLabel.equals("statusView")) {
						view.setClickable(true);
						view.setFocusable(false);

						// The switch shows ACTIVE as on; client-mode DND below overrides this with
						// the device list.
						boolean state = status.equals("ACTIVE");

						TextView titleText = (TextView) view
								.findViewById(R.id.featureNameTextView);
						titleText.setVisibility(View.VISIBLE);
						TextView featureSettingTextView = (TextView) view
								.findViewById(R.id.featureSettingTextView);
						TextView helptextTextView = (TextView) view
								.findViewById(R.id.helptextTextView);
						
						featureSettingTextView.setVisibility(View.GONE);
						helptextTextView.setVisibility(View.GONE);
						
						if (featureName.equals("CALL_FORWARD_BUSY")) {
							titleText.setText(R.string.feature_call_forward_busy);

						} else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
							titleText.setText(R.string.feature_call_forward_not_reachable);

						} else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
							titleText.setText(R.string.feature_call_forward_selective);

						} else if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
							titleText.setText(R.string.feature_call_forward_business_number);

						} else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
							titleText.setText(R.string.feature_call_forward_unconditional);

						} else if (featureName.equals("CALL_BACK_NUMBER")) {
							titleText.setText(R.string.feature_callback_number);

						} else if (featureName.equals("SERVICE_NUMBER")) {
							titleText.setText(R.string.feature_service_number);

						} else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
							titleText.setText(R.string.feature_calling_line_identification_restriction);

						} else if (featureName.equals("CENTRALDND")) {
							// In client DND mode the switch shows whether the active device is in
							// the DND device list, not the status parameter. With no active device
							// the status decides.
							if (UserInfo.isDndModeClient()) {
								Device device = Data.getDevices().getActive();
								if (device != null) {
									state = UserInfo.getDndDevices().contains(device.getDeviceId());
								}
								titleText.setText(R.string.feature_client_dnd);
							}
							else {
								titleText.setText(R.string.feature_centraldnd);
							}

						} else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
							titleText.setText(R.string.feature_call_completion_not_reachable);

						} else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
							titleText.setText(R.string.feature_call_completion_busy_subscriber);

						} else if (featureName.equals("PARALLEL_RINGING")) {
							titleText.setText(R.string.feature_parallel_ringing);

						} else if (featureName.equals("CALL_QUEUE")) {
							titleText.setText(R.string.feature_call_queuing);

						} else if (featureName.equals("NIGHT_MODE")) {
							titleText.setText(R.string.feature_night_mode);

						}

						SwitchCompat button = (SwitchCompat) view.findViewById(R.id.statusSwitchButton);
						button.setVisibility(View.VISIBLE);
						// A recycled row still holds the listener of its last bind, which must not
						// take this setChecked for a user's toggle.
						button.setOnCheckedChangeListener(null);
						button.setChecked(state);
						// A user toggle goes to onStatusViewCLicked. When that refuses the change
						// (a missing caller, target or queue, or no network), the status is
						// unchanged, so rebuilding the rows and resetting the adapter turns the
						// switch back.
						button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!onStatusViewCLicked()) {
									// the state change failed -> restore old state
									if (arrayAdapter!= null && featureInfoLatest != null) {
										updateFeatureOptionList(featureInfoLatest);
										setListAdapter(arrayAdapter);
									}
								}
							}
						});

					} else if (rowLabel.equals("helptextView")) {
						// Help text row: only the text view shows, with a text chosen per feature
						// and, for DND, per mode.
						TextView helptextTextView = (TextView) view.findViewById(R.id.helptextTextView);
						helptextTextView.setVisibility(View.VISIBLE);

						TextView titleTextView = (TextView) view.findViewById(R.id.featureNameTextView);
						SwitchCompat switchButton = (SwitchCompat) view.findViewById(R.id.statusSwitchButton);
						TextView featureSettingTextView = (TextView) view.findViewById(R.id.featureSettingTextView);

						titleTextView.setVisibility(View.GONE);
						featureSettingTextView.setVisibility(View.GONE);
						switchButton.setVisibility(View.GONE);

						if (featureName.equals("CALL_FORWARD_BUSY")) {
							helptextTextView.setText(R.string.feature_call_forward_busy_helptext);
						}
						else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
							helptextTextView.setText(R.string.feature_call_forward_not_reachable_helptext);
						}
						else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
							helptextTextView.setText(R.string.feature_call_forward_selective_helptext);
						}
						else if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
							helptextTextView.setText(R.string.feature_call_forward_business_number_helptext);
						}
						else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
							helptextTextView.setText(R.string.feature_call_forward_unconditional_helptext);
						}
						else if (featureName.equals("CALL_BACK_NUMBER")) {
							helptextTextView.setText(R.string.feature_callback_number_helptext);
						}
						else if (featureName.equals("SERVICE_NUMBER")) {
							helptextTextView.setText(R.string.feature_service_number_helptext);
						}
						else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
							helptextTextView.setText(R.string.feature_calling_line_identification_restriction_helptext);
						}
						else if (featureName.equals("CENTRALDND")) {
							if (UserInfo.isDndModeClient()) {
								helptextTextView.setText(R.string.feature_client_dnd_helptext);
							}
							else {
								helptextTextView.setText(R.string.feature_centraldnd_helptext);
							}
						}
						else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
							helptextTextView.setText(R.string.feature_call_completion_not_reachable_helptext);
						}
						else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
							helptextTextView.setText(R.string.feature_call_completion_busy_subscriber_helptext);
						}
						else if (featureName.equals("PARALLEL_RINGING")) {
							helptextTextView.setText(R.string.feature_parallel_ringing_helptext);
						}
						else if (featureName.equals("CALL_QUEUE")) {
							helptextTextView.setText(R.string.feature_call_queue_helptext);
						}
						else if (featureName.equals("NIGHT_MODE")) {
							helptextTextView.setText(R.string.feature_night_mode_helptext);
						}

						view.setClickable(true);
						view.setFocusable(false);
					} else {
						// Value row: the title comes from the row label and the setting text from
						// the value.
						TextView helptextTextView = (TextView) view.findViewById(R.id.helptextTextView);
						helptextTextView.setVisibility(View.GONE);
						SwitchCompat switchButton = (SwitchCompat) view
								.findViewById(R.id.statusSwitchButton);
						switchButton.setVisibility(View.GONE);

						if (item != null) {
							TextView titleTextView = (TextView) view
									.findViewById(R.id.featureNameTextView);
							titleTextView.setVisibility(View.VISIBLE);

							if (rowLabel.equals("Select Number")) {
								if (featureName.equals("CALL_QUEUE")) {
									titleTextView.setText(R.string.feature_select_queue);
								}
								else if (featureName.equals("CENTRALDND")) {
									titleTextView.setText(R.string.feature_device);
								}
								else {
									titleTextView.setText(R.string.feature_select_number);
								}
							} else if (rowLabel.equals("Status")) {
								titleTextView.setText(R.string.feature_status);
							} else if (rowLabel.equals("Caller")) {
								titleTextView.setText(R.string.feature_caller);
							} else if (rowLabel.equals("Timer")) {
								titleTextView.setText(R.string.feature_cf_timer);
							} else if (rowLabel.equals("WhiteList")) {
								titleTextView
										.setText(R.string.feature_feature_call_forward_business_number_white_list);
							} else if (rowLabel.equals("Number")) {
								titleTextView.setText(R.string.feature_number);
							}

							TextView featureSettingTextView = (TextView) view
									.findViewById(R.id.featureSettingTextView);
							featureSettingTextView.setVisibility(View.VISIBLE);

							// An empty value reads as "no logged in queues" for call queues and
							// "no number" otherwise. A value matching a saved number shows that
							// number's description. The text goes through Html.fromHtml, which
							// renders the bold device list that updateFeatureOptionList adds for
							// client DND.
							if (rowLabel.equals("Select Number")) {
								if (rowValue.trim().equals("") && featureName.equals("CALL_QUEUE")) {
									featureSettingTextView.setText(R.string.feature_no_logged_in_queues);
								}
								else if (rowValue.trim().equals("")) {
									featureSettingTextView.setText(R.string.feature_no_number);
								}
								else {
									MyNumber myNumber = Data.getMyNumberFromNumber(rowValue);
									featureSettingTextView.setText(Html.fromHtml((myNumber != null) ? myNumber.getDescription() : rowValue));
								}

								// targetType follows the shown value by comparing it with the
								// localized target labels. Any other value, such as a plain number
								// or an announcement, becomes "Number". For example, a value equal
								// to the voicemail label gives "Voicemail".
								if (item.substring(item.indexOf(".") + 1).equals(getString(R.string.feature_mobile_phone))) {
									targetType = "Mobile Phone";
								} else if (item.substring(item.indexOf(".") + 1).equals(getString(R.string.feature_mobile_phone2))) {
									targetType = "Mobile Phone2";
								} else if (item.substring(item.indexOf(".") + 1).equals(getString(R.string.feature_voicemail))) {
									targetType = "Voicemail";
								} else if (item.substring(item.indexOf(".") + 1).equals(getString(R.string.feature_fallback))) {
									targetType = "Fallback";
								} else if (item.substring(item.indexOf(".") + 1).equals(getString(R.string.feature_time_planner))) {
									targetType = "TimePlanner";
								} else {
									targetType = "Number";
								}
							}

							if (rowLabel.equals("Timer")) {
								featureSettingTextView.setText(rowValue);
							}

							// Caller and Number rows show their value as is. The loop walks the
							// visible sibling rows and finds those whose setting text equals the
							// localized caller label. When this value is empty they are greyed and
							// made clickable; otherwise they turn black and unclickable.
							if (rowLabel.equals("Caller") || rowLabel.equals("Number")) {
								featureSettingTextView.setText(rowValue);
								if (rowValue.equals("")) {
									for (int i = 0; i < parent.getChildCount(); i++) {
										TextView callerNumberTextView = ((TextView) parent.getChildAt(i).findViewById(R.id.featureSettingTextView));
										if (callerNumberTextView != null) {
											if (callerNumberTextView.getText().toString().equals(getString(R.string.feature_caller))) {
												((TextView) parent.getChildAt(i).findViewById(R.id.featureSettingTextView)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey));
												parent.getChildAt(i).setClickable(true);
											}
										}
									}
								} else {
									for (int i = 0; i < parent.getChildCount(); i++) {
										TextView callerNumberTextView = ((TextView) parent.getChildAt(i).findViewById(R.id.featureSettingTextView));
										if (callerNumberTextView != null) {
											if (callerNumberTextView.getText().toString().equals(getString(R.string.feature_caller))) {
												((TextView) parent.getChildAt(i).findViewById(R.id.featureSettingTextView)).setTextColor(Color.BLACK);
												parent.getChildAt(i).setClickable(false);
											}
										}
									}
								}
								// The row itself is made clickable and its value greyed.
								view.setClickable(true);
								((TextView) view.findViewById(R.id.featureSettingTextView)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey));
							}

							// An empty whitelist reads as "no number"; otherwise the comma-joined
							// numbers are shown.
							if (rowLabel.equals("WhiteList")) {
								if (rowValue.trim().equals("")) {
									featureSettingTextView.setText(R.string.feature_no_number);
								} else {
									featureSettingTextView.setText(rowValue);
								}

								view.setClickable(true);
								((TextView) view.findViewById(R.id.featureSettingTextView)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey));
							}
						}
					}
				} catch (Exception e) {
					if (e != null && e.getMessage() != null) {
						ClientLog.e(LOG_TAG, "mArrayAdapter getView() Exception : " + e.getMessage());
					}
					else {
						ClientLog.e(LOG_TAG, "mArrayAdapter getView() Exception : NULL");
					}
				}
				return view;
			}
		};

		// The empty-state text and the separator are hidden and the list is shown, since the rows
		// are always built here.
		TextView empty = (TextView) getView().findViewById(R.id.emptyTextView);
		View seperatorLine = getView().findViewById(R.id.seperatorLine);

		empty.setVisibility(View.GONE);
		seperatorLine.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// Row positions follow updateFeatureOptionList: 0 is the status row, 1 the target row and
		// 2 the next value row. Position 2 opens the timer picker.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> arg0, View view, final int pos, long id) {
				ClientLog.v(LOG_TAG, "onItemClick() pos :" + pos);

				if (pos == 0) {
					// The same toggle as the switch; its result is not used here.
					onStatusViewCLicked();

				} else if (pos == 1) {
						String parameterFeatureName = featureInfoLatest.getParameter("featureName");

						// The current destinations are copied into featureNumbersTemp, which the
						// multi-choice dialog then edits.
						if (parameterFeatureName.equals("PARALLEL_RINGING")) {
							featureNumbersTemp.clear();
							featureNumbersTemp.addAll(mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));
							displaySelectNumbersPR();
						}
						else if (parameterFeatureName.equals("CALL_QUEUE")) {

							// With no known queues the dialog would be empty, so only a toast is
							// shown.
							if (Data.getCallQueues().size() <= 0) {
								Utilities.showToast(R.string.feature_no_queues_available);
							}
							else {
								displaySelectQueuesCQ();
							}
						}
						else if (parameterFeatureName.equals("CENTRALDND")) {
							displaySelectDevices();
						}
						else {
							// The clicked row is kept so the target dialog can write the chosen
							// label into its setting text.
							featureValueRow = view;
							displaySelectNumberAllFeature(featureValueRow);
						}
				} else if (pos == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
					final String number;

					final TextView featureValueTextView = ((TextView) view.findViewById(R.id.featureSettingTextView));

					// The shown timer text must start with the seconds followed by a space, as in
					// "25 s" giving "25", for the Integer.parseInt below.
					if (featureValueTextView.getText().toString().indexOf(" ") > 0) {
						number = featureValueTextView.getText().toString().substring(0, featureValueTextView.getText().toString().indexOf(" ")).trim();
					} else {
						number = "";
					}
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.feature_timeout_dialog, arg0, false);
					final NumberPicker numberPicker = (NumberPicker) layout.findViewById(R.id.number_picker);
					// The picker runs from 1 to 60 seconds and does not wrap at its ends.
					numberPicker.setMinValue(Integer.parseInt(CF_TIMER_MIN));
					numberPicker.setMaxValue(Integer.parseInt(CF_TIMER_MAX));
					numberPicker.setValue(Integer.parseInt(number));
					numberPicker.setWrapSelectorWheel(false);

					builder.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									// Without network nothing changes and a toast is shown.
									// Otherwise the row shows the new value at once, before the
									// server confirms it.
									if (UserInfo.isNetworkAvailable(getActivity())) {
										int value = numberPicker.getValue();
										featureValueTextView.setText(value + " " + getString(R.string.feature_cf_timer_unit));

										// The working copy itself is edited, and a failed reply
										// restores it from the bundle. Appending "000" turns
										// seconds into milliseconds: 25 becomes "25000".
										FeatureInfo featureInfo = featureInfoLatest;
										featureInfo.putParameter("timeout", value+"000");	// timeout in milliseconds

										changeFeatureSettings(featureInfo);
									} else {
										Utilities.showToast(R.string.network_unavailable);
									}
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
								}
							});

					builder.setTitle(R.string.feature_cf_timer_title);
					builder.setView(layout);

					AlertDialog alertDlg = builder.create();
					alertDlg.show();
				}
			}
		});

		listView.setAdapter(arrayAdapter);

		String featureName = featureInfoLatest.getParameter("featureName");

		if (featureName == null) {
			ClientLog.e(LOG_TAG, "no featurename");
		} else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL") && bCFUPending) {

		} else if (featureName.equals("CALL_FORWARD_BUSY") && bCFBPending) {

		} else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE") && bCFNRPending) {

		} else if (featureName.equals("CALL_FORWARD_SELECTIVE") && bCFSPending) {

		} else if (featureName.equals("PARALLEL_RINGING") && bPNRGPending) {

		} else if (featureName.equals("CALL_BACK_NUMBER") && bCallbackNumberPending) {

		} else if (featureName.equals("SERVICE_NUMBER") && bServiceNumberPending) {

		} else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION") && bCLIRPending) {

		} else if (featureName.equals("CENTRALDND") && bCDNDPending) {

		} else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER") && bCCBSPending) {

		} else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE") && bCCNRPending) {

		}
	}

	/**
	 * When the activity finishes, a reply that arrived for another feature makes FeaturePanel
	 * refresh, and FeaturePanel.bForceStopRefresh is set in every such case.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		ClientLog.v(LOG_TAG, "onPause() ");

		if (getActivity().isFinishing()) {

			if (bOldResponseArrived) {
				FeaturePanel.bForceStartRefresh = true;
				bOldResponseArrived = false;
			}

			FeaturePanel.bForceStopRefresh = true;
		}
	}

	// returns the current instance of this fragment
	public static FeatureDetailsFragment getInstance() {
		return featureDetailsFragmentInstance;
	}

	/**
	 * Re-registers this fragment as the static instance, which another instance may have replaced,
	 * and refetches once if bForceRefreshFeatureDetails was set.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume() ");

		FeatureDetailsFragment.featureDetailsFragmentInstance = this;

		if (bForceRefreshFeatureDetails) {

			bForceRefreshFeatureDetails = false;
			fetchFeatureDetails();
		}
	}

	/**
	 * Only when the activity finishes is the progress drawable dropped and the static instance
	 * released. On a configuration change the new fragment registers itself in onActivityCreated.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy() ");
		if (getActivity().isFinishing()) {
			if (getView() != null) {
				ProgressBar p = (ProgressBar)getView().findViewById(R.id.FeatureTitleBarProgressBar);
				p.setIndeterminateDrawable(null);
			}
			featureDetailsFragmentInstance = null;
		} else {
			ClientLog.v(LOG_TAG, "onDestroy(); orientation change ");
		}
	}

	/**
	 * Handler to call back for updating settings from server. If the Activity
	 * is destroyed and then, if the callback comes again, it gets stuck,
	 * Logic have been implemented to finish the thread without updating the UI
	 */
	private Handler handler = new Handler() {
		// Runs the UI reaction to a reply code on the handler's thread. When both Home and the
		// main activity are gone, it only re-enables the list and returns. Otherwise it stops the
		// refresh spinner and asks FeatureGroup to update its UI before handling the code itself.
		@Override
		public void handleMessage(final Message msg) {
			Home home = Home.getInstance();
			try {
				if (home == null && MobileClientApp.sMainActivity == null) {
					// Activity is finished so no need to handle message
					ClientLog.v(LOG_TAG, " Thread ended safely : client is closed");
					if (FeatureDetailsFragment.this.isAdded() && FeatureDetailsFragment.this.getListView() != null) {
						ListView listview = featureDetailsFragmentInstance.getListView();
						listview.setEnabled(true);
						if (listview.getSelectedView() != null) {
							listview.getSelectedView().setEnabled(true);
						}
					}
					return;
				}
				
				mSwipeContainer.setRefreshing(false);

				if (FeatureGroup.featureGroup != null) {
					FeatureGroup.featureGroup.updateFeatureDetailsUI();
				}
				
				// Success: FeatureGroup reloads its list from the updated data.
				if (msg.what == RESPONSE_SUCCESS) {
					ClientLog.v(LOG_TAG, "update msg.what==" + msg.what);

					// update the feature group with latest data
					if (FeatureGroup.featureGroup != null) {
						FeatureGroup.featureGroup.updateFeatureDetailsList();
					}
					ClientLog.v(LOG_TAG,
							"update msg.what==" + msg.what + " : 1");

				} else if (msg.what == RESPONSE_FEATURE_CHANGED_FAILED) {

					// Failed change: palResultCallback has already restored featureInfoLatest from
					// the bundle, so after the toast the group shows the last accepted state.
					ClientLog.v(LOG_TAG, "update msg.what==" + msg.what);

					if (featureInfoLatest != null) {
						Utilities.showToast(R.string.feature_change_feature_failed);
						
						// update the feature group with latest data
						if (FeatureGroup.featureGroup != null) {
							FeatureGroup.featureGroup.updateFeatureDetailsList();
						}
					}
				} else if (msg.what == RESPONSE_UNKNOWN_UPDATE_UI) {
					// Unknown or failed reply: the rows are rebuilt from the working copy, so no
					// unconfirmed change stays on screen.
					ClientLog.v(LOG_TAG, "update msg.what==" + msg.what);
				
					Utilities.showToast(R.string.feature_please_try_again);
					if (arrayAdapter != null && featureInfoLatest != null) {
						updateFeatureOptionList(featureInfoLatest);
						setListAdapter(arrayAdapter);
					}
				} else if (msg.what == RESPONSE_FAILED_UPDATE_UI) {
					// A query reply that could not be applied: the panel refreshes unless
					// FeatureGroup is busy, and the details activity closes.
					if (FeaturePanel.featurePanelInstance != null) {
						if (FeatureGroup.featureGroup != null && !FeatureGroup.featureGroup.bUpdateInProgress) {
							FeaturePanel.featurePanelInstance.onRefreshFeaturePanel();
						}
					}
					FeatureDetailsFragment.this.getActivity().finish();
				} else if (msg.what == RESPONSE_EXPIRED) {
					// A reply for a feature that is no longer shown is only logged;
					// bOldResponseArrived already records it.
					ClientLog.v(LOG_TAG, "update msg.what==" + msg.what);

				} else if (msg.what == RESPONSE_USER_AUTHENTICATION_ERROR) {
					// Authentication errors and locked accounts log the user out through Home.
					// Without Home nothing more happens.
					ClientLog.v(LOG_TAG, "Calling logout from FeatureDetails : USER_AUTHENTICATION_ERROR ");

					if (home != null) {
						home.logout("USER_AUTHENTICATION_ERROR");
						return;
					}

				} else if (msg.what == RESPONSE_WEB_ACCOUNT_LOCKED) {
					ClientLog.v(LOG_TAG, "Calling logout from FeatureDetails : WEB_ACCOUNT_LOCKED ");

					if (home != null) {
						home.logout("WEB_ACCOUNT_LOCKED");
						return;
					}
				}
			} catch (Exception e) {
				// Any exception is logged. If the fragment is still attached, its list is
				// re-enabled and the user is asked to retry.
				if (e != null && e.getMessage() != null) {
					ClientLog.e(LOG_TAG, "Handler exception : " + e.getMessage());
				}
				else {
					ClientLog.e(LOG_TAG, "Handler exception");
				}
				if (FeatureDetailsFragment.this.isAdded() && FeatureDetailsFragment.this.getListView() != null) {
					featureDetailsFragmentInstance.getListView().setEnabled(true);
					Utilities.showToast(R.string.feature_please_try_again);
				}
			}
		}
	};

	@Override
	public void onRefresh() {
		ClientLog.v(LOG_TAG, "onRefresh");
		// onRefresh is triggered, hence fetch details of Services once again
		fetchFeatureDetails();
	}

	/**
	 * Entry point for every reply to a command this fragment sent. Unregistered transaction ids
	 * are dropped, and a registered one is removed so each reply is handled once. Replies that
	 * arrive after detach are also dropped. The rest reads <result> and <method> from the XML and
	 * branches on them.
	 */
	@Override
	public void palResultCallback(final int userid, final long transid, final String result) {
		if (!mIFeatures.containsTransIds(transid)) {
			ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of Features Module.");
			return;
		}
		mIFeatures.removeTransIds(transid);

		if (!MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
			return;
		}

		try {
			ClientLog.i(LOG_TAG, "================================================================= ");
			ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transid + ", Result: " + result);
			ClientLog.i(LOG_TAG, "================================================================= ");

			// Entity references are left unexpanded while the reply string is parsed.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Document responseNode = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(result)));

			NodeList resultNodeList = responseNode.getElementsByTagName("result");
			String resultValue;
			// Takes the text of the first <result> element, or "" when there is none or it is
			// empty; the "" + turns a null node value into "null". Example:
			// <result>SUCCESS</result> gives "SUCCESS". <method> below is read the same way.
			if (resultNodeList != null && resultNodeList.getLength() > 0
					&& resultNodeList.item(0).hasChildNodes()) {
				resultValue = "" + resultNodeList.item(0).getFirstChild().getNodeValue();
			} else {
				resultValue = "";
			}

			NodeList methodNodeList = responseNode.getElementsByTagName("method");
			String command;
			if (methodNodeList != null && methodNodeList.getLength() > 0
					&& methodNodeList.item(0).hasChildNodes()) {
				command = "" + methodNodeList.item(0).getFirstChild().getNodeValue();
			} else {
				command = "";
			}

			// Three spellings of an authentication failure, the last compared ignoring case, all
			// lead to logout through the handler.
			if (resultValue.equals("USER_AUTHENTICATION_ERROR") || resultValue.equals("USER_AUTHENTICATION_FAILED")
					|| resultValue.equalsIgnoreCase("401 Unauthorized")) {
				handler.sendEmptyMessage(RESPONSE_USER_AUTHENTICATION_ERROR);
				return;
			}

			if (resultValue.equals("WEB_ACCOUNT_LOCKED")) {
				handler.sendEmptyMessage(RESPONSE_WEB_ACCOUNT_LOCKED);
				return;
			}

			// Change replies. The "enableCF" and "disableCF" prefixes cover every forwarding
			// command, including CFU, CFB, CFNR, CFS and CFBN. agentLogin and agentLogout are the
			// call queue changes.
			if (command.startsWith("enableCF") || command.startsWith("disableCF")
					|| command.equals("enableParallelRinging") || command.equals("disableParallelRinging")
					|| command.equals("enableCallbackNumber") || command.equals("disableCallbackNumber")
					|| command.equals("enableServiceNumber") || command.equals("disableServiceNumber")
					|| command.equals("enableCLIR") || command.equals("disableCLIR")
					|| command.equals("enableCDND") || command.equals("disableCDND")
					|| command.equals("enableCCNR") || command.equals("disableCCNR")
					|| command.equals("enableCCB") || command.equals("disableCCB")
					|| command.equals("agentLogin") || command.equals("agentLogout")
					|| command.equals("enableNightMode") || command.equals("disableNightMode")) {

				ClientLog.v(LOG_TAG, "palResultCallback() resultValue point 3");

				// On success, getFeatureNameFromQuery matches the reply to the shown feature. On a
				// match, the working copy becomes the new accepted state in the bundle,
				// updateFeatureList sets its status and posts success, and FeaturePanel refreshes.
				if (resultValue.equals("SUCCESS")) {
					ClientLog.v(LOG_TAG, "palResultCallback() 1");
					globalError = "";

					if (featureInfoLatest.getParameter("featureName").equals(getFeatureNameFromQuery(command))) {
						if (bCFUPending) {
							ClientLog.v(LOG_TAG, "palResultCallback() 1.2");
						} else {
							ClientLog.v(LOG_TAG, "palResultCallback() 1.21");
						}

						bundle.putSerializable("featureInfo", featureInfoLatest.copy());
						updateFeatureList(command);

						if (FeaturePanel.featurePanelInstance != null) {
							ClientLog.d(LOG_TAG, "update featurepanel");
							FeaturePanel.featurePanelInstance.updateUI();
							FeaturePanel.featurePanelInstance.updateList();
						}
					} else {
						// response belongs to a feature that is no longer shown
						bOldResponseArrived = true;
						ClientLog.v(LOG_TAG, "palResultCallback() 1.3");
						handler.sendEmptyMessage(RESPONSE_EXPIRED);
					}
				} else {
					// On failure the working copy is replaced by the last accepted copy from the
					// bundle. For parallel ringing, the destinations saved before the send are put
					// back. The handler then shows the failure.
					ClientLog.v(LOG_TAG, "palResultCallback() 2");
					myNumberChangedFeatureStatus = false;

					// restore the last known settings
					featureInfoLatest = ((FeatureInfo) bundle.getSerializable("featureInfo")).copy();
					if (featureInfoLatest.getParameter("featureName").equals("PARALLEL_RINGING")) {
						featureInfoLatest = mIFeatures.putDestinationNumbersByFeature(featureInfoLatest,
								featureNumbersFromServerSaved);
						featureNumbersFromServerSaved.clear();
					}
					globalError = resultValue;
					handler.sendEmptyMessage(RESPONSE_FEATURE_CHANGED_FAILED);
				}

				// Cleared on any CFU reply, successful or not, to match its setting in
				// changeFeatureSettings.
				if (command.startsWith("enableCFU") || command.startsWith("disableCFU")) {
					bCFUPending = false;
				}
				// Counted for every change reply.
				myNumberChangedFeatureCount++;

			} else if (command.contains("query")) {
				// Query replies are those whose command contains "query". A SUCCESS result is
				// parsed into the working copy. If parsing rejects it the activity closes; any
				// other result redraws the rows.
				ClientLog.v(LOG_TAG, "palResultCallback() resultValue point 4");

				if (resultValue.equals("SUCCESS")) {
					if (parseFeatureDocument(command, responseNode)) {
						globalError = resultValue;
						handler.sendEmptyMessage(RESPONSE_SUCCESS);
					} else {
						globalError = resultValue;
						handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
					}
				} else {
					globalError = resultValue;
					handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
				}
			} else {
				// A reply to any other method only redraws the rows.
				handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
			}
		} catch (Exception e) {
			// Parse errors and other exceptions also redraw the rows, so the screen falls back to
			// the working copy.
			handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
			if (e != null && e.getMessage() != null) {
				ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage());
			}
			else {
				ClientLog.e(LOG_TAG, "palResultCallback() Exception");
			}
		}
	}

	/**
	 * Attach results are not used by this fragment.
	 */
	@Override
	public void palAttachCallback(final int userid, final int result, final String answer) {
		// nothing..
	}

	/********************************************************************************************/

	/**
	 * Starting the feature details section by fetching details
	 */
	public void fetchFeatureDetails() {
		// fetching details only when network is available
		if (AppUtility.canSendPalRequests()) {
			// Queries only when PAL requests can be sent, the feature has a name and the list is
			// enabled. Otherwise a toast reports the missing network, or nothing happens.
			String featureName = featureInfoLatest.getParameter("featureName");
			if (featureName != null && getListView().isEnabled()) {
				refreshFeatureFromServer(featureName);
			}
		}
		else {
			Utilities.showToast(R.string.network_unavailable);
		}
	}

	/**
	 * Creates a Pal query to get configuration values from Application server
	 *
	 * @param featureName
	 */
	void refreshFeatureFromServer(String featureName) {
		// Sends the query command that matches the feature's name. The transaction id is
		// registered before the call so palResultCallback accepts the reply, which is addressed to
		// the static instance. A name that is not listed sends nothing, though it is still logged
		// below.
		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			if (featureInfoLatest != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				if (featureName.equals("CALL_FORWARD_BUSY")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCFB"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCFNR"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCFS"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCFU"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("PARALLEL_RINGING")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryParallelRinging"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_BACK_NUMBER")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCallbackNumber"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("SERVICE_NUMBER")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryServiceNumber"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCLIR"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CENTRALDND")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCDND"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryCFBN"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
				else if (featureName.equals("CALL_QUEUE")) {
					// Call queues are queried through the PAL service instead. When the answer
					// arrives, the status becomes ACTIVE if at least one changeable queue is
					// logged in and INACTIVE otherwise. Success is then posted without going
					// through palResultCallback.
					MobileClientApp.sPalService.palQueryCallQueues(new PalServiceListener() {
						@Override
						public void onQueryCallQueues(ResponseDataList response) {
							super.onQueryCallQueues(response);
							if (featureInfoLatest != null) {
								featureInfoLatest.putParameter("status", Data.getCallQueues().getChangeableLoggedInCount() > 0 ? "ACTIVE" : "INACTIVE");
							}
							handler.sendEmptyMessage(RESPONSE_SUCCESS);
							if (FeatureGroup.featureGroup != null) {
								FeatureGroup.featureGroup.updateFeatureDetailsList();
							}
						}
					});
				}
				else if (featureName.equals("NIGHT_MODE")) {
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryNightMode"), FeatureDetailsFragment.featureDetailsFragmentInstance);
				}
			}
		}

		ClientLog.v(LOG_TAG, "Query_Feature().. " + featureName);
	}
	
	/**
	 * sends the command to change settings of Server from client
	 *
	 * @param featureInfo
	 */
	void changeFeatureSettings(FeatureInfo featureInfo) {
		// Turns the feature's parameters into one enable or disable command, chosen by the status
		// "ACTIVE" or "INACTIVE", and sends it with this fragment as callback after registering a
		// transaction id. Any other status leaves the command empty, and nothing is sent while
		// sPbx is null. Forwarding targets get "@" and the server domain appended. For example,
		// CFU to "0123" sends
		// <destinationUri>0123@host</destinationUri><timeTableActive>false</timeTableActive>, with
		// the elements in HashMap order.
		String featureName = featureInfo.getParameter("featureName");
		
		String parameters = "";
		String cmd = "";
		// Read once for all forwarding branches; missing or empty counts as "false".
		String timeTableActive = featureInfo.getParameter("timeTableActive");

		sPbx = MobileClientApp.getPalApi();

		if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
			String status = featureInfo.getParameter("status");
			
			String targetNumber = featureInfo.getParameter("destinationUri");

			HashMap<String, String> params = new HashMap<String, String>();
			
			// An empty target is sent as an empty element without a domain.
			if (targetNumber.equals("")) {
				params.put("destinationUri", "");
			} else {
				params.put("destinationUri", targetNumber + "@"
						+ ServerInfo.getDomainName());
			}
			
			if (timeTableActive == null || timeTableActive.equals("")) {
				timeTableActive = "false";
			}
			params.put("timeTableActive", timeTableActive);
			
			parameters = getTransactionParams(params);

			ClientLog.d(LOG_TAG, "Sending PalCmd.CFBN: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableCFBN";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCFBN";
			}

			if (sPbx != null) {
				// The same object, not a copy, is recorded before sending.
				featureInfoOld = featureInfoLatest;
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
			String status = featureInfo.getParameter("status");
			String targetNumber = featureInfo.getParameter("destinationUri");
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			if (targetNumber.equals("")) {
				params.put("destinationUri", "");
			} else {
				params.put("destinationUri", targetNumber + "@"
						+ ServerInfo.getDomainName());
			}
			
			if (timeTableActive == null || timeTableActive.equals("")) {
				timeTableActive = "false";
			}
			params.put("timeTableActive", timeTableActive);

			parameters = getTransactionParams(params);
			ClientLog.d(LOG_TAG, "Sending PalCmd.CFU: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableCFU";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCFU";
			}

			if (sPbx != null) {
				// Marks the unconditional forward as in flight until its reply arrives.
				bCFUPending = true;
				featureInfoOld = featureInfoLatest;
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_FORWARD_BUSY")) {
			String status = featureInfo.getParameter("status");
			String targetNumber = featureInfo.getParameter("destinationUri");

			HashMap<String, String> params = new HashMap<String, String>();
			
			if (targetNumber.equals("")) {
				params.put("destinationUri", "");
			} else {
				params.put("destinationUri", targetNumber + "@"
						+ ServerInfo.getDomainName());
			}
			
			if (timeTableActive == null || timeTableActive.equals("")) {
				timeTableActive = "false";
			}
			params.put("timeTableActive", timeTableActive);

			parameters = getTransactionParams(params);

			ClientLog.d(LOG_TAG, "Sending PalCmd.CFB: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableCFB";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCFB";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
			
			String status = featureInfo.getParameter("status");
			String targetNumber = featureInfo.getParameter("destinationUri");

			String timer = featureInfo.getParameter("timeout");

			HashMap<String, String> params = new HashMap<String, String>();
			
			// Unlike the other forwards, a null destinationUri is allowed here and simply left
			// out. A missing or empty timeout is left out. It is in milliseconds, for example
			// "25000".
			if (targetNumber != null) {
				if (targetNumber.equals("")) {
					params.put("destinationUri", "");
				} else {
					params.put("destinationUri", targetNumber + "@" + ServerInfo.getDomainName());
				}
			}
			
			if (timer != null && !timer.equals("")) {
				params.put("timeout", timer);
			}
			
			if (timeTableActive == null || timeTableActive.equals("")) {
				timeTableActive = "false";
			}
			params.put("timeTableActive", timeTableActive);

			parameters = getTransactionParams(params);
			
			ClientLog.d(LOG_TAG, "Sending PalCmd.CFNR: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableCFNR";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCFNR";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
			String status = featureInfo.getParameter("status");
			String targetNumber = featureInfo.getParameter("destinationUri");
			String callerNumber = featureInfo.getParameter("originatingUri");
			
			HashMap<String, String> params = new HashMap<String, String>();
			
			// The caller pattern is sent as stored, without a domain.
			params.put("originatingUri", callerNumber);
			if (targetNumber.equals("")) {
				params.put("destinationUri", "");
			} else {
				params.put("destinationUri", targetNumber + "@"
						+ ServerInfo.getDomainName());
			}
			
			if (timeTableActive == null || timeTableActive.equals("")) {
				timeTableActive = "false";
			}
			params.put("timeTableActive", timeTableActive);

			parameters = getTransactionParams(params);
			
			ClientLog.d(LOG_TAG, "Sending PalCmd.CFS: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableCFS";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCFS";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("PARALLEL_RINGING")) {
			// Destinations come from featureInfoLatest, not the argument, and are numbered by list
			// position from 1. "mobile", "mobile_2", "voicemail" and other numbers all get "@" and
			// the domain. Empty entries are skipped but keep their number, so ["mobile", "",
			// "0123"] gives destinationUri1 and destinationUri3.
			String status = featureInfo.getParameter("status");
			HashMap<String, String> params = new HashMap<String, String>();
			ArrayList<String> targetList = mIFeatures
					.getDestinationNumbersByFeature(featureInfoLatest);
			for (int i = 0; i < targetList.size(); i++) {
				if (targetList.get(i).equals("mobile")) {
					params.put("destinationUri" + (i + 1), "mobile" + "@"
							+ ServerInfo.getDomainName());

				}
				else if(targetList.get(i).equals("mobile_2")){
					params.put("destinationUri" + (i + 1), "mobile_2" + "@"
							+ ServerInfo.getDomainName()
							);
				}
				else if(targetList.get(i).equals("voicemail")){
					params.put("destinationUri" + (i + 1), "voicemail" + "@"
							+ ServerInfo.getDomainName()
							);
				}
				else if (targetList.get(i).equals(""))
					;
				else {
					params.put("destinationUri" + (i + 1), targetList.get(i)
							+ "@" + ServerInfo.getDomainName()
							);
				}
			}

			parameters = getTransactionParams(params);
			ClientLog.v(LOG_TAG, "PARALLEL_RINGING sParameters: " + parameters);

			if (status.equals("ACTIVE")) {
				cmd = "enableParallelRinging";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableParallelRinging";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_BACK_NUMBER")) {
			// Callback number, service number, CLIR, CCNR, CCBS and night mode send the bare
			// command with no parameters.
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CallbackNumber: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableCallbackNumber";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCallbackNumber";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		} else if (featureName.equals("SERVICE_NUMBER")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.ServiceNumber: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableServiceNumber";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableServiceNumber";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		} else if (featureName
				.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CLIR: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableCLIR";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCLIR";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		} else if (featureName.equals("CENTRALDND")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CDND: " + status);

			// In server DND mode the command is sent with empty parameters.
			boolean activate = status.equals("ACTIVE");
			cmd = activate ? "enableCDND" : "disableCDND";

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				if (UserInfo.isDndModeClient()) {
					// in client mode the device list carries the change
					cmd = "enableCDND";

					// In client DND mode the command is always enableCDND, and the device list
					// carries the change. Only the device dialog sets "absolute"; removing it here
					// makes the next toggle send a single insert or delete again.
					String absolute = featureInfo.getParameter("absolute");
					boolean isAbsolute = (absolute != null) && absolute.equalsIgnoreCase("true");
					featureInfo.removeParameter("absolute");

					parameters = "<dndDevIds>";

					// Absolute: the whole list from UserInfo is sent, for example
					// <dndDevIds><devId>d1</devId><devId>d2</devId></dndDevIds>.
					if (isAbsolute) {
						for (String devId : UserInfo.getDndDevices()) {
							parameters += "<devId>"+devId+"</devId>";
						}
					}
					else {
						// Otherwise only the active device is added or removed, as in
						// <dndDevIds><insert>d1</insert></dndDevIds>. Without an active device the
						// method returns after registering the id, and nothing is sent.
						Device device = Data.getDevices().getActive();
						if (device == null) {
							ClientLog.e(LOG_TAG, "changeFeatureSettings: no active device");
							return;
						}
						String query = activate ? "insert" : "delete";
						parameters += "<" + query + ">" + device.getDeviceId() + "</" + query + ">";

						// update UserInfo DB
						if (activate) {
							// UserInfo changes before the server answers, and the switch reads it.
							UserInfo.addDndDevice(device.getDeviceId());
						}
						else {
							UserInfo.removeDndDevice(device.getDeviceId());
						}
					}

					parameters += "</dndDevIds>";
				}

				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd, parameters), this);
			}
		} else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CCNR: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableCCNR";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCCNR";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		} else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CCBS: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableCCB";
			} else if (status.equals("INACTIVE")) {
				cmd = "disableCCB";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		} else if (featureName.equals("CALL_QUEUE")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.CQ : " + status);

			// cacheLocalValues is "false" from the queue dialog and "true" from the status toggle.
			// A value of "false", or an ACTIVE status, writes the local queue states to the server
			// through updateServerCallQueueFromDB. Otherwise an INACTIVE status logs the agent
			// out.
			String cacheLocalValues = featureInfo.getParametersAll().get("cacheLocalValues");
			if (cacheLocalValues != null) {
				parameters = cacheLocalValues;
			}

			if (sPbx != null) {
				if (parameters.equals("false")) {
					mIFeatures.updateServerCallQueueFromDB(status.equals("ACTIVE"), this);
				}
				else if (status.equals("ACTIVE")) {
					mIFeatures.updateServerCallQueueFromDB(status.equals("ACTIVE"), this);
				}
				else if (status.equals("INACTIVE")) {

					long transId = Home.getTransactionId();
					mIFeatures.addTransIds(transId);
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("agentLogout"), this);
				}
			}
		} else if (featureName.equals("NIGHT_MODE")) {
			String status = featureInfo.getParameter("status");

			ClientLog.d(LOG_TAG, "Sending PalCmd.NIGHT_MODE: " + status);

			if (status.equals("ACTIVE")) {
				cmd = "enableNightMode";
			}
			else if (status.equals("INACTIVE")) {
				cmd = "disableNightMode";
			}

			if (sPbx != null) {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(cmd), this);
			}
		}
	}

	/**
	 * Joins each map entry as <key>value</key> in HashMap iteration order. Values are inserted as
	 * they are, and a null value becomes "null". An empty map gives "".
	 */
	public String getTransactionParams(HashMap<String, String> params) {
		String apiParams = "";
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
		    String apiTag = entry.getKey();
		    String apiTagValue = entry.getValue();
		    apiParams  += "<" + apiTag + ">" + apiTagValue + "</" + apiTag + ">";
		}
		
		return apiParams;
	}

	/**
	 * Applies a successful change to the working copy. The command decides the status only when it
	 * belongs to the shown feature and a status exists: "enable" in the name gives ACTIVE,
	 * anything else INACTIVE, so "disableCLIR" gives INACTIVE. Queue login and logout leave the
	 * status alone. Success is posted in every case.
	 */
	synchronized void updateFeatureList(String command) {

		String featureName = getFeatureNameFromQuery(command);
		if (featureInfoLatest.getParameter("featureName") != null
				&& featureInfoLatest.getParameter("featureName").equals(
				featureName)) {
			if (featureInfoLatest.getParameter("status") != null && !command.equals("agentLogin") && !command.equals("agentLogout")) {
				if (command.contains("enable")) {
					featureInfoLatest.putParameter("status", "ACTIVE");
				} else {
					featureInfoLatest.putParameter("status", "INACTIVE");
				}
			}

			ClientLog.v(LOG_TAG, "updateFeatureList() new feature status " +
					featureInfoLatest.getParameter("status"));

		}

		handler.sendEmptyMessage(RESPONSE_SUCCESS);
	}

	/**
	 * updates the featureOptionList which has all details of a particular
	 * feature
	 *
	 * @param featureInfo
	 */
	private void updateFeatureOptionList(FeatureInfo featureInfo) {
		// Rebuilds the shared row list for the given feature. A null status leaves it empty,
		// without even the status row. Otherwise the status row comes first, then the target row
		// and any extra value row, then the help row, so click positions 1 and 2 match these rows.
		featureDetailsList.clear();
		String featureStatus = featureInfo.getParameter("status");
		String featureName = featureInfo.getParameter("featureName");
		if (featureStatus == null) {
			ClientLog.v(LOG_TAG, "featureStatus : null");
			return;
		}

		featureDetailsList.add("statusView" + "."+"");
		
		// Parallel ringing targets are joined with ", ", with special tokens replaced by their
		// labels: ["mobile", "0123"] gives the mobile phone label, a comma, then 0123.
		if (featureName.equals("PARALLEL_RINGING")) {
			ArrayList<String> targetList = mIFeatures
					.getDestinationNumbersByFeature(featureInfoLatest);
			String targetNames = "";
			for (int j = 0; j < targetList.size(); j++) {
				if (targetList.get(j).equals("mobile")) {
					if (targetNames.equals(""))
						targetNames = getString(R.string.feature_mobile_phone);
					else
						targetNames = targetNames + ", "
								+ getString(R.string.feature_mobile_phone);
				} 
				else if(targetList.get(j).equals("mobile_2")){
					if (targetNames.equals(""))
						targetNames = getString(R.string.feature_mobile_phone2);
					else
						targetNames = targetNames + ", "
								+ getString(R.string.feature_mobile_phone2);
				}
				else if(targetList.get(j).equals("voicemail")){
					if (targetNames.equals(""))
						targetNames = getString(R.string.feature_voicemail);
					else
						targetNames = targetNames + ", "
								+ getString(R.string.feature_voicemail);
				}
				else {
					String contact = targetList.get(j);
					if (targetNames.equals("")) {
						targetNames = contact;
					}
					else {
						targetNames = targetNames + ", " + contact;
					}
				}
			}

			featureDetailsList.add("Select Number" + "." + targetNames);
		} 
		else if (featureName.equals("CALL_QUEUE")) {
			String queueNames = Data.getCallQueues().getNamesLoggedInSelected();
			featureDetailsList.add("Select Number" + "." + queueNames);
		}
		else {
			// Forwarding target: with the time planner active, the row reads "time planner" if a
			// destination is set and is empty otherwise. Otherwise the destination maps to a
			// label: mobile, mobile_2, voicemail or "vm", fallback, and the announcement variants
			// compared ignoring case. A .wav file maps to its announcement description; anything
			// else is shown raw.
			if (featureName.startsWith("CALL_FORWARD")) {

				if (featureInfo.getParameter("timeTableActive") != null && featureInfo.getParameter("timeTableActive").equals("true")) {
					if (featureInfo.getParameter("destinationUri") != null && !featureInfo.getParameter("destinationUri").equals("")) {
						featureDetailsList.add("Select Number" + "." + getString(R.string.feature_time_planner));
					} else {
						featureDetailsList.add("Select Number" + ".");
					}
				}
				else if (featureInfo.getParameter("destinationUri") != null && featureInfo.getParameter("destinationUri").equals("mobile")) {
					featureDetailsList.add("Select Number" + "." + getString(R.string.feature_mobile_phone));
				}
				else if (featureInfo.getParameter("destinationUri") != null && featureInfo.getParameter("destinationUri").equals("mobile_2")) {
					featureDetailsList.add("Select Number" + "." + getString(R.string.feature_mobile_phone2));
				}
				else if (featureInfo.getParameter("destinationUri") != null &&  (featureInfo.getParameter("destinationUri").equals("voicemail") || featureInfo.getParameter("destinationUri").equals("vm"))) {
					featureDetailsList.add("Select Number" + "." + getString(R.string.feature_voicemail));
				}
				else if (featureInfo.getParameter("destinationUri") != null && featureInfo.getParameter("destinationUri").equals("fallback")) {
					featureDetailsList.add("Select Number" + "." + getString(R.string.feature_fallback));
				}
				else if  (featureInfo.getParameter("destinationUri") != null && (featureInfo.getParameter("destinationUri").equalsIgnoreCase("announcement_voicemail") || featureInfo.getParameter("destinationUri").equalsIgnoreCase("im_vm"))) {
					// Announcement and voicemail
					featureDetailsList.add("Select Number" + "." + getString(R.string.contact_presence_announcement_voicemail));
				}
				else if  (featureInfo.getParameter("destinationUri") != null && (featureInfo.getParameter("destinationUri").equalsIgnoreCase("announcement") || featureInfo.getParameter("destinationUri").equalsIgnoreCase("im"))) {
					// Announcement only
					featureDetailsList.add("Select Number" + "." + getString(R.string.contact_presence_announcement));
				}
				else if (featureInfo.getParameter("destinationUri") != null && featureInfo.getParameter("destinationUri").endsWith(".wav")) {
					// re-mapping filename to description in the announcement list
					Announcement announcementInList = Data.getAnnouncementList().getByFilename(featureInfo.getParameter("destinationUri"));
					featureDetailsList.add("Select Number" + "." + ((announcementInList != null) ? announcementInList.getDescription() : featureInfo.getParameter("destinationUri")));
				}
				else if (featureInfo.getParameter("destinationUri") != null) {
					String destinationUri = ((featureInfo.getParameter("destinationUri") != null) && (!featureInfo.getParameter("destinationUri").equals("")))
							? featureInfo.getParameter("destinationUri") : "";
					featureDetailsList.add("Select Number" + "." + destinationUri);
				}
				else if (featureInfo.getParameter("destinationUri") == null) {
					featureDetailsList.add("Select Number" + "." + "");
				}

				if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
					String callers = "";
					if (featureInfo.getParameter("originatingUri") != null) {
						callers = featureInfo.getParameter("originatingUri");
					}
					
					// The caller pattern is cut before its last ".*@" when that is not at the
					// start: "0123.*@host" shows as "0123".
					int index = callers.lastIndexOf(".*@");
					if (index > 0) {
						callers = callers.substring(0, index);
					}
					featureDetailsList.add("Caller" + "." + callers);
				} else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {

					String timer = "";
					if (featureInfo.getParameter("timeout") != null) {
						timer = featureInfo.getParameter("timeout");
					}

					// Milliseconds become whole seconds clamped to 1..60: "25000" gives 25, "500"
					// gives 0 and so 1, and "90000" gives 90 and so 60. No timeout means no timer
					// row.
					if (!timer.equals("")) {
						int secs = (Integer.parseInt(timer) / 1000);
						if (secs >= Integer.parseInt(CF_TIMER_MIN) && secs <= Integer.parseInt(CF_TIMER_MAX)) {
							timer = "" + secs;
						} else if (secs < Integer.parseInt(CF_TIMER_MIN)) {
							timer = CF_TIMER_MIN;
						} else if (secs > Integer.parseInt(CF_TIMER_MAX)) {
							timer = CF_TIMER_MAX;
						}
						featureDetailsList.add("Timer" + "." + timer + " "
								+ getString(R.string.feature_cf_timer_unit));
					}
				} else if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
					// Whitelist numbers are read from number1, number2 and onward until the first
					// missing one, and are joined with ", ".
					int i = 1;
					String whiteList = "";
					String whiteListNumber = featureInfo.getParameter("number" + i);
					while (whiteListNumber != null) {
						if (!whiteList.equals("")) {
							whiteList = whiteList + ", " + whiteListNumber;
						} else {
							whiteList = whiteListNumber;
						}
						i++;
						whiteListNumber = featureInfo.getParameter("number" + i);
					}
					featureDetailsList.add("WhiteList" + "." + whiteList);
				}
			} else if (featureName.equals("CENTRALDND")) {
				// Client DND only: the row shows the active device's name, followed by an HTML
				// list of all DND devices when there are any. Without an active device, or in
				// server mode, no target row is added.
				if (UserInfo.isDndModeClient()) {
					Device device = Data.getDevices().getActive();
					if (device != null) {
						String list = "";
						String devices = UserInfo.getDndDevicesString();
						if (!devices.isEmpty()) {
							list = "<br><br><b>" + getString(R.string.feature_current_dnd_devices) + ": </b>" + devices;
						}
						featureDetailsList.add("Select Number" + "." + device.getName() + list);
					}
				}
			} else if (featureName.equals("CALL_BACK_NUMBER")) {
				String number = FeaturePanel.getCallbackNumberString(featureInfo.getParameter("destinationNumber"),
						featureInfo.getParameter("normalizedNumber"));
				// Callback and service numbers are formatted by FeaturePanel helpers from the
				// stored parameters.
				featureDetailsList.add("Number" + "." + number);
			} else if (featureName.equals("SERVICE_NUMBER")) {
				String number = FeaturePanel.getServiceNumberString(featureInfo.getParameter("normalizedNumber"));
				featureDetailsList.add("Number" + "." + number);
			}
		}
		featureDetailsList.add("helptextView" + "."+"");
	}
	
	/**
	 * Single-choice target dialog for forwarding features. Options come in this order: the two
	 * mobile numbers when set and not MobileUC; time planner, voicemail and fallback when
	 * available; announcement targets for CFU with rich presence; an announcement entry when any
	 * announcement is visible; and every saved number's description.
	 */
	public void displaySelectNumberAllFeature(final View view) {
		final TextView featureValueTextView = ((TextView) view.findViewById(R.id.featureSettingTextView));
		ClientLog.v(LOG_TAG, "announcementList.size() : "+ Data.getAnnouncementList().size());

		// Check if time planner is enable from server!
		boolean isTimePlanner = checkFeatureTimePlannerAvailibility();
		ArrayList<String> numberList = new ArrayList<String>();

		// Not adding if mobile number is empty or is MobileUC
		if (!UserInfo.getMobileNumber().equals("") && !ServerInfo.isMobileUC()) {
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_mobile_phone));
		}
		
		// Not adding if mobile number 2 is empty or is MobileUC
		if(!UserInfo.getMobileNumber2().equals("") && !ServerInfo.isMobileUC()){ 
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_mobile_phone2));
		}
		
		if(isTimePlanner)
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_time_planner));
		
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET")) {
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_voicemail));
		}

		if (ServerInfo.hasFallbackNumber()) {
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_fallback));
		}
		
		// Condition for Announcement Feature
		if (featureInfoLatest.getParameter("featureName").equals("CALL_FORWARD_UNCONDITIONAL")  && SettingsView.getRichPresenceStatus()){
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement));
			
			if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET")) {
				numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement_voicemail));
			}
		}
		
		// Checking for Announcements
		if(Data.getAnnouncementList().getAllVisible().size() > 0)
			numberList.add(MobileClientApp.getInstance().getString(R.string.feature_announcement));

		for (MyNumber myNumber : Data.getMyNumberList()) {
			numberList.add(myNumber.getDescription());
		}
		
		final String currentNumber = featureValueTextView.getText().toString();
		final String numberToEdit;
		// A current destination that is not a saved number, an existing option or an announcement
		// description is added as one more option so it can be selected again. It also becomes the
		// value passed to the enter-number dialog.
		if (featureInfoLatest.getParameter("destinationUri") != null
				&& !featureInfoLatest.getParameter("destinationUri").equals("")
				&& !mIApp.validateMyNumber(currentNumber)
				&& !numberList.contains(currentNumber)
				&& Data.getAnnouncementList().getByDescription(currentNumber) == null) {
			numberList.add(currentNumber);
			numberToEdit = currentNumber;
		} else {
			numberToEdit = "";
		}

		// Preselection is the option equal to the shown text. If there is none, "no number"
		// selects nothing, a shown announcement description selects the announcement entry, and
		// anything else selects the first option.
		int selectedIndex = numberList.indexOf(featureValueTextView.getText().toString());
		if (selectedIndex == -1) {
			if (featureValueTextView.getText().toString().equals(getString(R.string.feature_no_number))) {
				selectedIndex = -1;
			}
			else if (Data.getAnnouncementList().getAllVisible().size() > 0) {
				selectedIndex = numberList.indexOf(getString(R.string.feature_announcement));
			}
			else {
				selectedIndex = 0;	// first one
			}
		}

		final CharSequence[] items = new CharSequence[numberList.size()];

		for (int i = 0; i < numberList.size(); i++) {
			items[i] = numberList.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
			builder.setTitle(R.string.feature_select_target);
			builder.setSingleChoiceItems(items, selectedIndex,  new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogLocal,
					final int item) {

				// The old text is kept so it can be restored when the change is not sent.
				final String featureValueOld = featureValueTextView.getText()
						.toString();
				featureValueTextView.setText(items[item]);

				// Announcement entry: the first dialog closes after 300 ms, and a second list of
				// announcement descriptions opens with the old text preselected. Picking one sends
				// the announcement's file name as the destination, or the description itself when
				// no announcement matches.
				if (items[item].toString().equals(getString(R.string.feature_announcement))) {
					// User have to choose a Announcement

					new Handler().postDelayed(new Runnable() {	    // delayed dismiss
						@Override
						public void run() {
							dialogLocal.dismiss();
						}
					}, 300);

					AlertDialog.Builder announcementBuilder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
					announcementBuilder.setTitle(R.string.feature_select_announcement);

					ArrayList<String> announcementNames = Data.getAnnouncementList().getDescriptions();
					int preSelectedPosition = -1;
					final CharSequence[] itemsInner = new CharSequence[announcementNames.size()];
					for (int i = 0; i < announcementNames.size(); i++) {

						itemsInner[i] = announcementNames.get(i);

						if (featureValueOld.equals(announcementNames.get(i))) {
							preSelectedPosition = i;
						}
					}

					announcementBuilder.setSingleChoiceItems(itemsInner, preSelectedPosition, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int item) {

							String targetTypeOld = targetType;
							targetType = "Number";

							Announcement announcement = Data.getAnnouncementList().getByDescription(itemsInner[item].toString());
							final String targetNumber = (announcement != null) ? announcement.getFilename() : itemsInner[item].toString();

							// the text box must show the description and not the filename
							featureValueTextView.setText(itemsInner[item].toString());

							new Handler().postDelayed(new Runnable() {	    // delayed dismiss
								@Override
								public void run() {
									dialog.dismiss();
								}
							}, 300);

							// Picking the current destination only closes the dialog. The
							// exception is when the old target type was time planner, since
							// leaving the time planner for the same destination is still a change.
							if (featureInfoLatest.getParameter("destinationUri") != null && featureInfoLatest.getParameter("destinationUri").equals(targetNumber) && !targetTypeOld.equals("TimePlanner")) {
								// User selected the same number
								dialog.dismiss();
							} else {
								try {
									if (UserInfo.isNetworkAvailable(getActivity())) {
										FeatureInfo featureInfo = featureInfoLatest;

										featureInfo.putParameter("destinationUri", targetNumber);

										changeFeatureSettings(featureInfo);
									} else {
										// If Network not available then set the old
										// value otherwise it display latest
										// select value which is not updated on Server .
										featureValueTextView.setText(featureValueOld);
										Utilities.showToast(R.string.network_unavailable);
									}
								} catch (Exception e) {
									if (e != null && e.getMessage() != null) {
										ClientLog.e(LOG_TAG, "feature_select_announcement() Exception : " + e.getMessage());
									}
									else {
										ClientLog.e(LOG_TAG, "feature_select_announcement() Exception : NULL");
									}
								}
							}
						}
					});

					announcementBuilder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface arg0, final int arg1) {
						}
					});

					AlertDialog alert = announcementBuilder.create();

					// Right after the announcement list opens, the row text goes back to the old
					// value; picking an announcement sets it again.
					alert.show();

					// this restore value of featureValueTextView
					featureValueTextView.setText(featureValueOld);

				} else {

					String targetNumber;
					String targetTypeOld;

					// Other options map to server tokens: mobile, mobile_2, voicemail, fallback,
					// announcement and announcement_voicemail. A saved number's description maps
					// to its number, and other text is sent as is. Choosing the current
					// destination, including its "vm" and "im" forms, only closes the dialog
					// unless the time planner was active.
					if (items[item].toString().equals(getString(R.string.feature_mobile_phone))) {
						targetTypeOld = targetType;
						targetType = "Mobile Phone";

						targetNumber = "mobile";
						if (featureInfoLatest.getParameter("destinationUri") != null && featureInfoLatest.getParameter("destinationUri").equals(targetNumber) && !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.feature_mobile_phone2))) {
						targetTypeOld = targetType;
						targetType = "Mobile Phone2";

						targetNumber = "mobile_2";
						if (featureInfoLatest.getParameter("destinationUri") != null && featureInfoLatest.getParameter("destinationUri").equals(targetNumber) && !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.feature_voicemail))) {
						targetTypeOld = targetType;
						targetType = "Voicemail";

						targetNumber = "voicemail";
						if (featureInfoLatest.getParameter("destinationUri") != null
								&& (featureInfoLatest.getParameter("destinationUri").equals(targetNumber) || featureInfoLatest.getParameter("destinationUri").equals("vm"))
								&& !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.feature_fallback))) {
						targetTypeOld = targetType;
						targetType = "Fallback";

						targetNumber = "fallback";
						if (featureInfoLatest.getParameter("destinationUri") != null && featureInfoLatest.getParameter("destinationUri").equals(targetNumber) && !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.contact_presence_announcement))) {
						targetTypeOld = targetType;
						targetType = "Announcement";

						targetNumber = "announcement";
						if (featureInfoLatest.getParameter("destinationUri") != null
								&& (featureInfoLatest.getParameter("destinationUri").equals("announcement") || featureInfoLatest.getParameter("destinationUri").equals("im"))
								&& !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.contact_presence_announcement_voicemail))) {
						targetTypeOld = targetType;
						targetType = "Announcement_Voicemail";

						targetNumber = "announcement_voicemail";
						if (featureInfoLatest.getParameter("destinationUri") != null
								&& (featureInfoLatest.getParameter("destinationUri").equals("announcement_voicemail") || featureInfoLatest.getParameter("destinationUri").equals("im_vm"))
								&& !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					} else if (items[item].toString().equals(getString(R.string.feature_time_planner))) {
						// Time planner: if it is already active, the dialog just closes. Otherwise
						// targetType records the choice, and the destination stays as it is.
						targetType = "TimePlanner";

						if ((featureInfoLatest.getParameter("timeTableActive") != null) && (featureInfoLatest.getParameter("timeTableActive").equals("true"))) {
							// User selected Time Planner Only
							dialogLocal.dismiss();
							return;
						} else {
							targetNumber = "timePlanner";
						}

					} else {
						targetTypeOld = targetType;
						targetType = "Number";

						targetNumber = items[item].toString();
						MyNumber myNumber = Data.getMyNumberFromDescription(targetNumber);
						if (myNumber != null) {
							targetNumber = myNumber.getNumber();
						}

						if (featureInfoLatest.getParameter("destinationUri") != null && featureInfoLatest.getParameter("destinationUri").equals(targetNumber) && !targetTypeOld.equals("TimePlanner")) {
							// User selected the same number
							dialogLocal.dismiss();
							return;
						}
					}

					// An empty number, such as a saved number without digits, is refused: the rows
					// are rebuilt and the dialog closes.
					if (targetNumber.equals("")) {
						Utilities.showToast(R.string.feature_number_not_available);
						targetType = "";
						if (arrayAdapter != null && featureInfoLatest != null) {
							updateFeatureOptionList(featureInfoLatest);
							setListAdapter(arrayAdapter);
						}

						dialogLocal.dismiss();
						return;
					}

					new Handler().postDelayed(new Runnable() {	    // delayed dismiss
						@Override
						public void run() {
							dialogLocal.dismiss();
						}
					}, 300);

					try {
						if (UserInfo.isNetworkAvailable(getActivity())) {

							// For parallel ringing, entries of the destination list that are not
							// predefined are turned from descriptions into numbers.
							if (featureInfoLatest.getParameter("featureName").equals("PARALLEL_RINGING")) {

								ArrayList<String> targetNums = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
								for (int i = 0; i < targetNums.size(); i++) {
									if (!FeaturePanel.predefinedDestinationUris.contains(targetNums.get(i))) {
										String targetNum = targetNums.get(i);
										MyNumber myNumber = Data.getMyNumberFromDescription(targetNum);
										if (myNumber != null) {
											targetNum = myNumber.getNumber();
										}
										targetNums.set(i, targetNum);
									}
								}
							}

							ClientLog.v(LOG_TAG, "startProcessingUpdate() calling...");

							FeatureInfo featureInfo = featureInfoLatest;

							// Time planner sets timeTableActive to "true" only if the parameter
							// exists. Any other target replaces the destination and switches the
							// planner off in the same way.
							if (targetType.equals("TimePlanner")) {
								if(featureInfo.getParameter("timeTableActive") != null) {
									featureInfo.putParameter("timeTableActive", "true");
								}
							}
							else {
								featureInfo.putParameter("destinationUri", targetNumber);
								if(featureInfo.getParameter("timeTableActive") != null) {
									featureInfo.putParameter("timeTableActive", "false");
								}
							}

							changeFeatureSettings(featureInfo);

						} else {
							if (arrayAdapter != null && featureInfoLatest != null) {
								updateFeatureOptionList(featureInfoLatest);
								setListAdapter(arrayAdapter);
							}
							Utilities
									.showToast(R.string.network_unavailable);
							dialogLocal.dismiss();
						}
					} catch (Exception e) {
						if (e != null && e.getMessage() != null) {
							ClientLog.e(LOG_TAG, "setSingleChoiceItems() Exception : " + e.getMessage());
						}
						else {
							ClientLog.e(LOG_TAG, "setSingleChoiceItems() Exception : NULL");
						}
					}
				}
			}

		});

		builder.setNegativeButton(getString(R.string.feature_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface arg0, final int arg1) {
					}
				});
		
		builder.setNeutralButton(getString(R.string.feature_enter_number),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface arg0, final int arg1) {
						// Opens the number entry dialog, whose save path ends in
						// updateFeatureWithNewNumber.
						showEnterNumberDialog(numberToEdit);
					}
				});

		alertForAllFeatures = builder.create();

		alertForAllFeatures.setOnShowListener(new DialogInterface.OnShowListener() {	// delete MyNumbers
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The dialog's own list view exists only after show, so the long-click listener is
				// added here. Long-pressing an entry whose text finds a saved number through
				// getMyNumberFromNumber closes this dialog and offers to delete that number. The
				// press is always consumed.
				ListView listView = alertForAllFeatures.getListView();
				if (listView == null) {
					ClientLog.e(LOG_TAG, "cannot set longClick listener on alert dialog");
				}
				else {
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
							if (items.length >= (position + 1)) {
								final MyNumber number = Data.getMyNumberFromNumber(items[position].toString());
								if (number != null) {
									alertForAllFeatures.dismiss();
									showDeleteNumberDialog(number);
								}
							}
							return true;	// consume longClick
						}
					});
				}
			}
		});

		alertForAllFeatures.show();
	}

	/**
	 * Asks for a name and a number. Save sends the trimmed number to the server for normalizing,
	 * then hands the result and the name to the feature interface's updateFeatureWithNewNumber,
	 * which updates and sends the feature. Without network only a toast is shown.
	 */
	private void showEnterNumberDialog(String number) {
		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mynumber_add, null);

		final EditText nameEditText = (EditText)layout.findViewById(R.id.name);
		final EditText numberEditText = (EditText)layout.findViewById(R.id.number);

		builder.setTitle(getString(R.string.feature_enter_number));

		builder.setCancelable(true);
		builder.setView(layout);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final String destinationUri = numberEditText.getText().toString().trim();
				final String desc = nameEditText.getText().toString().trim();
				if (UserInfo.isNetworkAvailable(getActivity())) {

					// normalize the number on the server, then update the feature with it
					MobileClientApp.sPalService.palNormalizeNumber(destinationUri, new PalServiceListener() {
						@Override
						public void onNormalizeNumber(String number) {
							ClientLog.d(LOG_TAG, "onNormalizeNumber: number=" + number);
							ModuleManager.getModuleManager().getFeatureInterface().updateFeatureWithNewNumber(number, desc);
						}
					});
				}
				else {
					Utilities.showToast(R.string.network_unavailable);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Multi-choice dialog of all call queues, with the queues the agent is logged into checked.
	 * callQueueSelectedNamesTmp tracks the checks, and any toggle enables Done.
	 */
	void displaySelectQueuesCQ() {
		final ArrayList<String> callQueueNameList = Data.getCallQueues().getNamesList();
		final ArrayList<String> callQueueSelectedNamesTmp = Data.getCallQueues().getCallQueueLoggedInNames(true);		final CharSequence[] items = new CharSequence[callQueueNameList.size()];

		for (int i = 0; i < callQueueNameList.size(); i++) {
			items[i] = callQueueNameList.get(i);
		}

		final boolean[] checkedItems = new boolean[items.length];

		for (int i = 0; i < checkedItems.length; i++) {
			if (callQueueSelectedNamesTmp.contains(items[i].toString())) {
				checkedItems[i] = true;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
			builder.setTitle(R.string.feature_select_queue);
			builder
					.setMultiChoiceItems(items, checkedItems,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which,
													final boolean isChecked) {
									if (isChecked) {
										callQueueSelectedNamesTmp.add(items[which].toString());
									} else if (!isChecked) {
										callQueueSelectedNamesTmp.remove(
												callQueueSelectedNamesTmp.indexOf(items[which].toString()));
									}

									ArrayList<String> callQueueLoggedInNames = Data.getCallQueues().getCallQueueLoggedInNames(false);
									ClientLog.d(LOG_TAG, "callQueueLoggedInNames.size() : " + callQueueLoggedInNames.size());
									ClientLog.d(LOG_TAG, "callQueueSelectedNamesTmp.size() : " + callQueueSelectedNamesTmp.size());
									((AlertDialog) dialog).getButton(
											AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								}
							});
			builder.setPositiveButton(getString(R.string.feature_done),
					new DialogInterface.OnClickListener() {
						// Done applies the selection to each queue: a checked queue is logged in
						// if the feature was ACTIVE and logged out otherwise, and an unchecked
						// queue is logged out. newStatus is read before an empty selection sets
						// INACTIVE. So emptying an active feature still reaches the server, with
						// status INACTIVE, through updateServerCallQueueFromDB. An inactive
						// feature is only updated locally: in the panel, the bundle and the rows.
						public void onClick(final DialogInterface dialog, final int which) {
							try {
								if (UserInfo.isNetworkAvailable(getActivity())) {

									FeatureInfo featureInfoTemp = featureInfoLatest;
									String newStatus = featureInfoTemp.getParameter("status");

									if (callQueueSelectedNamesTmp.isEmpty()) {
										featureInfoTemp.putParameter("status", "INACTIVE");
									}

									// copy list
									for (String name : callQueueNameList) {
										CallQueue callQueue = Data.getCallQueues().getByName(name);

										if (callQueue == null) {
											ClientLog.e(LOG_TAG, "queue not found: " + name);
											continue;
										}

										if (callQueueSelectedNamesTmp.contains(callQueue.getName())) {
											callQueue.setSelected(true);
											if (newStatus.equals("ACTIVE")) {
												callQueue.setAgentState(CallQueue.AgentState.LOGGED_IN);
											}
											else {
												callQueue.setAgentState(CallQueue.AgentState.LOGGED_OUT);
											}
										} else {
											callQueue.setSelected(false);
											callQueue.setAgentState(CallQueue.AgentState.LOGGED_OUT);
										}

										featureInfoTemp = mIFeatures.changeCallQueuesAgentState(callQueue.getAgentState(), callQueue.isSelected(), featureInfoTemp, callQueue.getQueueId());
									}

									// important for changeFeatureSettings(), see above
									featureInfoTemp.getParametersAll().put("cacheLocalValues", "false");
									featureInfoLatest = featureInfoTemp;

									if (newStatus.equals("ACTIVE")) {
										changeFeatureSettings(featureInfoTemp);
									}
									else {
										if (arrayAdapter != null && featureInfoLatest != null) {
											// update featurePanel
											updateFeatureWithNewSettings();

											// update FeatureDetailsFragment
											bundle.putSerializable("featureInfo", featureInfoLatest.copy());
											updateFeatureOptionList(featureInfoLatest);
											setListAdapter(arrayAdapter);
										}
									}
								} else {
									if (arrayAdapter != null && featureInfoLatest != null) {
										updateFeatureOptionList(featureInfoLatest);
										setListAdapter(arrayAdapter);
									}
									Utilities.showToast(R.string.network_unavailable);
								}
							} catch (final Exception e) {
							}
						}
					});

			builder.setNegativeButton(getString(R.string.feature_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// Cancel drops the edited selection and redraws the rows.
							callQueueSelectedNamesTmp.clear();

							if (arrayAdapter != null && featureInfoLatest != null) {
								updateFeatureOptionList(featureInfoLatest);
								setListAdapter(arrayAdapter);
							}
						}
					});
		alertForPR = builder.create();
		// Returning false leaves every key, back included, to the dialog's default handling.
		alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				return false;
			}
		});

		// Rows are checked as the dialog's list adds them: a queue whose state cannot change is
		// shown disabled and loses its click listener.
		alertForPR.getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof AppCompatCheckedTextView) {
					CharSequence queueName = ((AppCompatCheckedTextView)child).getText();
					CallQueue callQueue = Data.getCallQueues().getByName(queueName.toString());
					if (callQueue != null) {
						child.setEnabled(callQueue.canChangeState());
						if (!callQueue.canChangeState()) {
							child.setOnClickListener(null);
						}
					}
				}
			}
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});

		alertForPR.show();
		// Done starts disabled when the checked queues equal the logged-in queues, with the same
		// members and the same count. Both come from the same call, so normally a toggle is needed
		// first.
		ArrayList<String> loggedInQueueNames = Data.getCallQueues().getCallQueueLoggedInNames(true);
		if (loggedInQueueNames.containsAll(callQueueSelectedNamesTmp)) {
			if (loggedInQueueNames.size() == callQueueSelectedNamesTmp.size()) {
				alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			} else {
				alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		} else {
			alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	/**
	 * Multi-choice dialog of the devices that can take DND, with checks taken from UserInfo.
	 */
	void displaySelectDevices() {
		ArrayList<Device> deviceList = Data.getDevices().getDnDDevices();

		final CharSequence[] items = new CharSequence[deviceList.size()];
		final boolean[] checkedItems = new boolean[deviceList.size()];

		for (int i = 0; i < deviceList.size(); i++) {
			Device device = deviceList.get(i);
			items[i] = device.getName();
			checkedItems[i] = UserInfo.isDndDevice(device.getDeviceId());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
		builder.setTitle(R.string.feature_select_devices);
		// The listener is empty because the dialog itself writes each toggle into checkedItems,
		// which Done reads.
		builder.setMultiChoiceItems(items, checkedItems,
			new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which,
									final boolean isChecked) {
				}
			});

		builder.setPositiveButton(getString(R.string.feature_done),
			new DialogInterface.OnClickListener() {
				// Done replaces the DND device set in UserInfo with the checked devices, persists
				// it and marks the change absolute, so changeFeatureSettings sends the whole list.
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						if (UserInfo.isNetworkAvailable(getActivity())) {
							UserInfo.clearDndDevices();
							for (int i = 0; i < items.length; i++) {
								if (checkedItems[i]) {
									UserInfo.addDndDevice(deviceList.get(i).getDeviceId());
								}
							}
							UserInfo.makePersistant();
							FeatureInfo featureInfo = featureInfoLatest;
							featureInfo.putParameter("absolute", "true");

							featureInfoLatest = featureInfo;
							changeFeatureSettings(featureInfo);
						} else {
							if (arrayAdapter != null && featureInfoLatest != null) {
								updateFeatureOptionList(featureInfoLatest);
								setListAdapter(arrayAdapter);
							}
							Utilities.showToast(R.string.network_unavailable);
						}
					} catch (final Exception e) {
						ClientLog.e(LOG_TAG, "displaySelectDevices: exception " + e.getMessage());
					}
				}
			});

		builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					if (arrayAdapter != null && featureInfoLatest != null) {
						updateFeatureOptionList(featureInfoLatest);
						setListAdapter(arrayAdapter);
					}
				}
		});

		alertForPR = builder.create();
		alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				return false;
			}
		});

		alertForPR.show();
		alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setHorizontallyScrolling(true);
		alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE).setHorizontallyScrolling(true);
		alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL).setHorizontallyScrolling(true);
		// Button texts are made smaller and kept on one line.
		alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(13);
		alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(13);
		alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(13);
	}

	/**
	 * Multi-choice dialog for parallel ringing targets. Options are the two mobile numbers when
	 * set and not MobileUC, every saved number's description, then any numbers in
	 * featureNumbersTemp that are neither tokens nor saved numbers.
	 */
	void displaySelectNumbersPR() {
		ArrayList<String> numberList = new ArrayList<String>();

		// Not adding if mobile number is empty or is MobileUC
		if(!UserInfo.getMobileNumber().equals("") && !ServerInfo.isMobileUC())
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_mobile_phone));

		// Not adding if mobile number 2 is empty or is MobileUC
		if(!UserInfo.getMobileNumber2().equals("") && !ServerInfo.isMobileUC())
			numberList.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_mobile_phone2));

		for (MyNumber myNumber : Data.getMyNumberList()) {
			numberList.add(myNumber.getDescription());
		}

		for (int i = 0; i < featureNumbersTemp.size(); i++) {
			if(!featureNumbersTemp.get(i).equals("mobile") && !featureNumbersTemp.get(i).equals("mobile_2") && !featureNumbersTemp.get(i).equals("voicemail") && !featureNumbersTemp.get(i).equals("fallback")) {
				if (!mIApp.validateMyNumber(featureNumbersTemp.get(i))) {
					numberList.add(featureNumbersTemp.get(i));
				}
			}
		}

		final CharSequence[] items = new CharSequence[numberList.size()];

		for (int i = 0; i < numberList.size(); i++) {
			items[i] = numberList.get(i);
		}

		final boolean[] checkedItems = new boolean[items.length];
		// An option is checked when its token (mobile, mobile_2 or voicemail), its own text or its
		// saved number's number is in featureNumbersTemp.
		for (int i = 0; i < checkedItems.length; i++) {
			if (items[i].equals(getString(R.string.feature_mobile_phone))
					&& featureNumbersTemp.contains("mobile")) {
				checkedItems[i] = true;
				continue;
			}

			if (items[i].equals(getString(R.string.feature_mobile_phone2))
					&& featureNumbersTemp.contains("mobile_2")) {
				checkedItems[i] = true;
				continue;
			}

			if (items[i].equals(getString(R.string.feature_voicemail))
					&& featureNumbersTemp.contains("voicemail")) {
				checkedItems[i] = true;
				continue;
			}

			if (featureNumbersTemp.contains(items[i])) {
				checkedItems[i] = true;
				continue;
			}
			MyNumber nr = Data.getMyNumberFromDescription(items[i].toString());
			if(nr != null) {
				if(featureNumbersTemp.contains(nr.getNumber())) {
					checkedItems[i] = true;
					continue;
				}
			}

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
			builder.setTitle(R.string.feature_select_target);
			builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
							// Toggles add or remove the token or the number. A saved number's
							// description is turned into its number first, so the list holds what
							// the server expects.
							if (isChecked) {
								if (items[which].toString().equals(getString(R.string.feature_mobile_phone))) {
									featureNumbersTemp.add("mobile");
								}
								else if (items[which].toString().equals(getString(R.string.feature_mobile_phone2))) {
									featureNumbersTemp.add("mobile_2");
								}
								else if (items[which].toString().equals(getString(R.string.feature_voicemail))) {
									featureNumbersTemp.add("voicemail");
								}
								else {
									String number = items[which].toString();
									MyNumber nr = Data.getMyNumberFromDescription(number);
									if(nr != null) {
										// contact name selected.. send the number instead to server (only)
										number = nr.getNumber();
									}
									featureNumbersTemp.add(number);
								}
							} else if (!isChecked) {
								if (items[which].toString().equals(getString(R.string.feature_mobile_phone))) {
									featureNumbersTemp.remove(featureNumbersTemp.indexOf("mobile"));
								}
								else if (items[which].toString().equals(getString(R.string.feature_mobile_phone2))) {
									featureNumbersTemp.remove(featureNumbersTemp.indexOf("mobile_2"));
								}
								else if (items[which].toString().equals(getString(R.string.feature_voicemail))) {
									featureNumbersTemp.remove(featureNumbersTemp.indexOf("voicemail"));
								}
								else {
									String number = items[which].toString();
									MyNumber nr = Data.getMyNumberFromDescription(number);
									if(nr != null) {
										// contact name selected.. send the number instead to server (only)
										number = nr.getNumber();
									}

									featureNumbersTemp.remove(featureNumbersTemp.indexOf(number));
								}
							}

							// Done is enabled only when the selection differs from the server
							// list. ["0123", "mobile"] against a server list of ["mobile", "0123"]
							// disables it, while ["mobile"] enables it.
							ArrayList<String> featureNumbersFromServer = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
							ClientLog.e(LOG_TAG, "featureNumbersFromServer.size() : " + featureNumbersFromServer.size());
							ClientLog.e(LOG_TAG, "featureNumbersTemp.size() : " + featureNumbersTemp.size());
							if (featureNumbersFromServer.containsAll(featureNumbersTemp)) {
								if (featureNumbersFromServer.size() == featureNumbersTemp.size()) {
									((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								} else {
									((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								}
							} else {
								((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
						}


					});
			builder.setPositiveButton(getString(R.string.feature_done),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							try {
								// Done saves the server's destinations for a revert and drops
								// blank entries, walking backwards so indexes stay valid. It then
								// stores the selection in the feature and sends it; an empty
								// selection is sent as INACTIVE.
								if (UserInfo.isNetworkAvailable(getActivity())) {
									ArrayList<String> featureNumbers = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
									featureNumbersFromServerSaved.clear();
									featureNumbersFromServerSaved.addAll(featureNumbers);	// save old for later revert operation
									featureNumbers.clear();
									for (int i = featureNumbersTemp.size() - 1; i >= 0; i--) {
										if(featureNumbersTemp.get(i).trim().equals("")){
											featureNumbersTemp.remove(i);
										}
									}
									featureNumbers.addAll(featureNumbersTemp);

									mIFeatures.putDestinationNumbersByFeature(featureInfoLatest, featureNumbers);

									FeatureInfo featureInfoTemp = featureInfoLatest;

									if (featureNumbers.isEmpty()) {
										featureInfoTemp.putParameter("status", "INACTIVE");
									}

									changeFeatureSettings(featureInfoTemp);

								} else {
									if (arrayAdapter != null && featureInfoLatest != null) {
										updateFeatureOptionList(featureInfoLatest);
										setListAdapter(arrayAdapter);
									}
									Utilities.showToast(R.string.network_unavailable);
								}
							} catch (final Exception e) {
							}
						}
					});

			builder.setNegativeButton(getString(R.string.feature_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel drops the edited selection and redraws the rows.
							featureNumbersTemp.clear();
							if (arrayAdapter != null && featureInfoLatest != null) {
								updateFeatureOptionList(featureInfoLatest);
								setListAdapter(arrayAdapter);
							}
						}
					});
			
			builder.setNeutralButton(getString(R.string.mynumber_contact_add_new),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Adds a number through the entry dialog; updateFeatureWithNewNumber
							// appends it to this selection.
							showEnterNumberDialog("");
						}
					});
			
		alertForPR = builder.create();
		alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				return false;
			}
		});
		
		alertForPR.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The same long-click deletion as in the forwarding target dialog.
				final ListView listview = alertForPR.getListView();
				if (listview == null) {
					ClientLog.e(LOG_TAG, "cannot set longClick listener on alert dialog");
				}
				else {
					listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
							if (items.length >= (position + 1)) {
								final MyNumber number = Data.getMyNumberFromNumber(items[position].toString());
								if (number != null) {
									alertForPR.dismiss();
									showDeleteNumberDialog(number);
								}
							}
							return true;	// consume longClick
						}
					});
				}
			}
		});

		alertForPR.show();

		// The initial Done state follows the same comparison as the toggle listener.
		ArrayList<String> featureNumbersFromServer = mIFeatures
				.getDestinationNumbersByFeature(featureInfoLatest);
		if (featureNumbersFromServer.containsAll(featureNumbersTemp)) {
			if (featureNumbersFromServer.size() == featureNumbersTemp.size()) {
				alertForPR.getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(false);
			} else {
				alertForPR.getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(true);
			}
		} else {
			alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
		alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setHorizontallyScrolling(true);
		alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE).setHorizontallyScrolling(true);
		alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL).setHorizontallyScrolling(true);
		alertForPR.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(13);
		alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(13);
		alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(13);
	}

	/**
	 * Asks before deleting a saved number; Delete removes it from Data and confirms with a toast.
	 * The target dialog that led here was already dismissed.
	 */
	private void showDeleteNumberDialog(final MyNumber myNumber) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
		alertBuilder.setTitle(getString(R.string.mynumber_deleting));
		alertBuilder.setMessage(getString(R.string.number_delete_alertmessage));
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Data.removeMyNumber(myNumber);
				Utilities.showToast(R.string.deleted);
			}
		});
		alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		alertBuilder.show();
	}

	/**
	 * True only when timeTableEntry is "true" and a non-empty destination is set: an entry of
	 * "true" with destination "" gives false.
	 */
	private boolean checkFeatureTimePlannerAvailibility() {
		boolean isTimePlanner = false;
		FeatureInfo featureInfo = featureInfoLatest;
		String timeTableEntry = featureInfo.getParameter("timeTableEntry");
		if(timeTableEntry != null)
			isTimePlanner = timeTableEntry.equals("true");
		String destinationUri = featureInfo.getParameter("destinationUri");
		if(destinationUri != null) {
			if(destinationUri.length() > 0)
				return isTimePlanner;	
		}
		return false;
	}

	/**
	 * Check the data received from PAL with DB. Change call forward settings
	 * according to that and update DB
	 *
	 * @param command		PAL call
	 * @param responseNode	PAL response
	 */
	private boolean parseFeatureDocument(String command, Document responseNode) {
		// Copies the <answer> children of a query reply into the working copy, then stores a copy
		// of it in the bundle as the accepted state. A reply without <answer> fails on item(0);
		// palResultCallback catches that and redraws the rows.
		NodeList answerNodeList = responseNode.getElementsByTagName("answer");
		boolean parseIsSuccessfull = false;
		if (command.equals("queryParallelRinging")) {
			NodeList answerChildList = answerNodeList.item(0).getChildNodes();

			// Old numbered destinations are removed first, so a shorter answer leaves none behind.
			for (int i = 1; i <= FeatureUtility.MAX_DESTINATIONS; i++) {
				if (featureInfoLatest.getParameter("destinationUri" + i) != null) {
					featureInfoLatest.removeParameter("destinationUri" + i);
				}
			}

			for (int k = 0; k < answerChildList.getLength(); k++) {

				if (answerChildList.item(k).hasChildNodes() == false)
					continue;

				if (answerChildList.item(k).getFirstChild() == null)
					continue;

				// Numbered destinations lose the part from the last "@" when that is not at the
				// start, so "0123@host" becomes "0123". Other children are copied as text.
				if (answerChildList.item(k).getNodeName().startsWith("destinationUri"))
				{
					String destination = answerChildList.item(k).hasChildNodes() ? answerChildList.item(k).getFirstChild().getNodeValue() : "";
					int index = destination.lastIndexOf("@");
					if (index > 0) {
						destination = destination.substring(0, index);
					}
					featureInfoLatest.putParameter(answerChildList.item(k).getNodeName(), destination);
				}
				else
				{
					featureInfoLatest.putParameter(answerChildList.item(k).getNodeName(), answerChildList.item(k).getFirstChild().getNodeValue());
				}
			}

			parseIsSuccessfull = true;
		} else if(command.equals("queryCallQueue")) {
			// This branch sets the working copy to null and returns false, so the handler closes
			// the activity and nothing is stored in the bundle.
			ClientLog.e(LOG_TAG, "MAWI: ignore queryCallQueue result");
			featureInfoLatest = null;
		} else {
			NodeList answerChildList = answerNodeList.item(0).getChildNodes();

			// Destination, caller and whitelist numbers are removed before copying, so values
			// absent from the answer do not linger.
			if (featureInfoLatest.getParameter("destinationUri") != null) {
				featureInfoLatest.removeParameter("destinationUri");
			}

			if (featureInfoLatest.getParameter("originatingUri") != null) {
				featureInfoLatest.removeParameter("originatingUri");
			}

			int i = 1;
			String whiteListNumber = featureInfoLatest.getParameter("number" + i);
			while (whiteListNumber != null) {
				featureInfoLatest.removeParameter("number" + i);
				i++;
				whiteListNumber = featureInfoLatest.getParameter("number" + i);
			}

			for (int k = 0; k < answerChildList.getLength(); k++) {

				if (answerChildList.item(k).getNodeName().equals("destinationUri"))
				{
					String destination = answerChildList.item(k).hasChildNodes() ? answerChildList.item(k).getFirstChild().getNodeValue() : "";
					int index = destination.lastIndexOf("@");	// remove the domain part from the destination number
					if (index > 0) {
						destination = destination.substring(0, index);
					}
					featureInfoLatest.putParameter(answerChildList.item(k).getNodeName(), destination);
				}
				else if (answerChildList.item(k).getNodeName().equals("whiteList"))
				{
					// Every <number> element in the whole reply becomes number1, number2 and so
					// on, in document order.
					NodeList whiteListNumberList = responseNode.getElementsByTagName("number");

					for (int c = 0; c < whiteListNumberList.getLength(); c++)
					{
						String whiteNumber = whiteListNumberList.item(c).getFirstChild().getNodeValue();
						ClientLog.v(LOG_TAG, "whiteListNumber() " + c + ":" + whiteNumber);

						featureInfoLatest.putParameter("number" + (c + 1), whiteNumber);
					}
				}
				else if (answerChildList.item(k).hasChildNodes() && answerChildList.item(k).getFirstChild() != null)
				{
					featureInfoLatest.putParameter(answerChildList.item(k).getNodeName(), answerChildList.item(k).getFirstChild().getNodeValue());
				}

				// For DND queries, the dndDevIds child replaces the DND device set in UserInfo;
				// empty ids are skipped.
				if (command.equals("queryCDND"))
				{
					if (answerChildList.item(k).getNodeName().equalsIgnoreCase("dndDevIds")) {
						// update UserInfo DB
						UserInfo.clearDndDevices();
						NodeList dndDevList = answerChildList.item(k).getChildNodes();
						for (int l = 0; l < dndDevList.getLength(); l++) {
							if (dndDevList.item(l).getNodeName().equalsIgnoreCase("devId")) {
								final String devId = dndDevList.item(l).hasChildNodes() ? dndDevList.item(l).getFirstChild().getNodeValue() : "";
								if (devId != null && !devId.isEmpty()) {
									UserInfo.addDndDevice(devId);
								}
							}
						}
					}
				}
			}

			if (command.equals("queryCDND"))
			{
				// Taken from the answer's "mode" element; kept as it is when that element is absent.
				if (featureInfoLatest.getParameter("mode") != null) {
					UserInfo.setDndMode(featureInfoLatest.getParameter("mode"));
				}
			}

			// A selective forward without a caller in the answer is rejected, which makes the
			// handler close the activity.
			if (featureInfoLatest.getParameter("featureName").equals("CALL_FORWARD_SELECTIVE")
					&& featureInfoLatest.getParameter("originatingUri") == null) {
				parseIsSuccessfull = false;
			} else {
				parseIsSuccessfull = true;
			}
		}

		if (featureInfoLatest != null) {
			bundle.putSerializable("featureInfo", featureInfoLatest.copy());
		}
		return parseIsSuccessfull ;
	}

	/**
	 * Called through the feature interface once a typed number is normalized. For parallel
	 * ringing, the number is appended to the dialog selection, and the numbered destinations are
	 * rewritten and stored in the feature DB. Other features take it as their destination. The
	 * number is then saved as a MyNumber with the given name, and the change is sent.
	 */
	public void updateFeatureWithNewNumber(String normalizedNumber, String desc) {

		if (UserInfo.isNetworkAvailable(getActivity())) {
			FeatureInfo finfo = featureInfoLatest;	// for change to server
			if (finfo.getParameter("featureName").equals("PARALLEL_RINGING")) {
				ArrayList<String> tempFeatureNums = new ArrayList<String>();
				tempFeatureNums.addAll(featureNumbersTemp);
				tempFeatureNums.add(normalizedNumber);

				for (int i = 1; i <= FeatureUtility.MAX_DESTINATIONS; i++) {
					if (finfo.getParameter("destinationUri" + i) != null) {
						finfo.removeParameter("destinationUri" + i);
					}
				}

				for(int i = 0; i < tempFeatureNums.size(); i++) {
					finfo.putParameter("destinationUri" + (i + 1), tempFeatureNums.get(i));
				}

				// write to DB
				mIFeatures.putDestinationNumbers("PARALLEL_RINGING", tempFeatureNums);

				featureInfoLatest = mIFeatures.putDestinationNumbersByFeature(finfo, tempFeatureNums);
			} else {
				finfo.putParameter("destinationUri", normalizedNumber);
			}

			mIApp.getDescFromNumberOrAdd(normalizedNumber, desc);		// create/update MyNumber object

			changeFeatureSettings(finfo);
		} else {
			Utilities.showToast(R.string.network_unavailable);
		}
	}

	/**
	 * To update the FeaturePanel with new settings.
	 */
	public void updateFeatureWithNewSettings() {
		// Pushes the working copy and its destinations to FeaturePanel, unless FeatureGroup is
		// updating.
		if (FeaturePanel.featurePanelInstance != null) {
			if (FeatureGroup.featureGroup != null && !FeatureGroup.featureGroup.bUpdateInProgress) {
				FeaturePanel.featurePanelInstance.updateFeatureWithNewSettings(featureInfoLatest, mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));
			}
		}
	}

	/**
	 * Stops the refresh indicator on the UI thread
	 */
	public void updateUI() {
		// Stops the spinner on the UI thread, so it can be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSwipeContainer.setRefreshing(false);
			}
		});
	}

	/**
	 * Update feature details view with current settings
	 */
	public void updateList() {
		// Refreshes the panel and redraws the rows on the UI thread. Nothing is redrawn while the
		// adapter or the working copy is null.
		FeatureDetailsFragment.this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateFeatureWithNewSettings();
				ClientLog.v(LOG_TAG, "updateList 1");
				if ((arrayAdapter != null) && (featureInfoLatest != null)) {
					updateFeatureOptionList(featureInfoLatest);
					setListAdapter(arrayAdapter);
					ClientLog.v(LOG_TAG, "updateList 2");
				} else {
					ClientLog.v(LOG_TAG, "updateList 3");
				}
			}
		});
	}

	/**
	 * Maps a change command back to its feature name; for example "disableCCB" gives
	 * CALL_COMPLETION_BUSY_SUBSCRIBER. Queries and unknown commands give "", which never matches a
	 * feature name.
	 */
	public String getFeatureNameFromQuery(String command) {
		String featureName = "";
		if (command.equals("enableCFU") || command.equals("disableCFU")) {
			featureName = "CALL_FORWARD_UNCONDITIONAL";
		} else if (command.equals("enableCFB")	|| command.equals("disableCFB")) {
			featureName = "CALL_FORWARD_BUSY";
		} else if (command.equals("enableCFNR")	|| command.equals("disableCFNR")) {
			featureName = "CALL_FORWARD_NOT_REACHABLE";
		} else if (command.equals("enableCFS")|| command.equals("disableCFS")) {
			featureName = "CALL_FORWARD_SELECTIVE";
		} else if (command.equals("enableParallelRinging")|| command.equals("disableParallelRinging")) {
			featureName = "PARALLEL_RINGING";
		} else if (command.equals("enableCallbackNumber")|| command.equals("disableCallbackNumber")) {
			featureName = "CALL_BACK_NUMBER";
		} else if (command.equals("enableServiceNumber")|| command.equals("disableServiceNumber")) {
			featureName = "SERVICE_NUMBER";
		} else if (command.equals("enableCLIR") || command.equals("disableCLIR")) {
			featureName = "CALLING_LINE_IDENTIFICATION_RESTRICTION";
		} else if (command.equals("enableCDND") || command.equals("disableCDND")) {
			featureName = "CENTRALDND";
		} else if (command.equals("enableCCNR") || command.equals("disableCCNR")) {
			featureName = "CALL_COMPLETION_NOT_REACHABLE";
		} else if (command.equals("enableCCB") || command.equals("disableCCB")) {
			featureName = "CALL_COMPLETION_BUSY_SUBSCRIBER";
		} else if (command.equals("enableCFBN") || command.equals("disableCFBN")) {
			featureName = "CALL_FORWARD_BUSINESS_NUMBER";
		} else if (command.equals("agentLogin") || command.equals("agentLogout")) {
			featureName = "CALL_QUEUE";
		} else if (command.equals("enableNightMode") || command.equals("disableNightMode")) {
			featureName = "NIGHT_MODE";
		}
		return featureName;
	}


	/**
	 * Called when {@link #featureDetailsList} first element is
	 * clicked
	 */
	private boolean onStatusViewCLicked() {
		// Validates and sends a status toggle, returning true once it is sent. Switching on needs
		// a caller for selective forwarding, at least one destination for parallel ringing and a
		// target for any forwarding. Call queues need a logged-in queue in either direction.
		// Without network or a working copy it returns false.
		FeatureInfo featureInfo = featureInfoLatest;
		if (featureInfo != null) {

			String featureStatusLocal = featureInfo.getParameter("status");
			ClientLog.e(LOG_TAG, "MAWI: onStatusViewClicked: featureStatusLocal=" + featureStatusLocal);

			String newFeatureStatus = (featureStatusLocal.equals("ACTIVE")) ? "INACTIVE" : "ACTIVE";

			String featureName = featureInfo.getParameter("featureName");
			String destinationUri = featureInfo.getParameter("destinationUri");
			String callerNumber = featureInfo.getParameter("originatingUri");

			if (featureName.equals("CALL_FORWARD_SELECTIVE") && newFeatureStatus.equals("ACTIVE") && (callerNumber == null || callerNumber.trim().equals(""))) {
				Utilities.showToast(R.string.feature_caller_number_required);
				return false;
			} else if (featureName.equals("PARALLEL_RINGING") && mIFeatures.getDestinationNumbersByFeature(featureInfoLatest).size() < 1 && newFeatureStatus.equals("ACTIVE")) {
				Utilities.showToast(R.string.feature_target_number_required);
				return false;
			} else if (featureName.contains("CALL_FORWARD") && newFeatureStatus.equals("ACTIVE") && (destinationUri == null || destinationUri.trim().equals(""))) {
				Utilities.showToast(R.string.feature_target_number_required);
				return false;
			} else if (featureName.equals("CALL_QUEUE") && (Data.getCallQueues().getCallQueueLoggedInQueueIds(true).size() == 0)) {
				Utilities.showToast(R.string.feature_queue_required);
				return false;
			} else {
				// Client Side
				if (UserInfo.isNetworkAvailable(getActivity())) {
					String featureStatus = featureInfo.getParameter("status");
					ClientLog.e(LOG_TAG, "MAWI: onStatusViewClicked: 2 featureStatusLocal=" + featureStatus);

					// For client DND, the current state is whether the active device is in the DND
					// list, which matches what the switch shows.
					boolean state = featureStatus.equals("ACTIVE");

					if (featureName.equals("CENTRALDND")) {
						if (UserInfo.isDndModeClient()) {
							Device device = Data.getDevices().getActive();
							if (device != null) {
								state = UserInfo.getDndDevices().contains(device.getDeviceId());
							}
						}
					}

					if (state) {
						featureInfo.putParameter("status", "INACTIVE");
					} else {
						featureInfo.putParameter("status", "ACTIVE");
					}

					// Parallel ringing keeps its destinations so they can be restored if the
					// change fails.
					if (featureName.equals("PARALLEL_RINGING")) {
						featureNumbersFromServerSaved.clear();
						featureNumbersFromServerSaved.addAll(mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));
					}
					else if (featureName.equals("CALL_QUEUE")) {
						// Call queues apply the new state to the selected queues locally and save
						// them. cacheLocalValues "true" makes changeFeatureSettings write them to
						// the server when ACTIVE and log the agent out when INACTIVE.
						boolean isChecked = featureInfo.getParameter("status").equals("ACTIVE");
						Data.getCallQueues().setSelectedState(isChecked ? CallQueue.AgentState.LOGGED_IN : CallQueue.AgentState.LOGGED_OUT);
						Data.getCallQueues().write();

						// to be used under changeFeatureSettings to abort changing server side (when needed)
						featureInfo.getParametersAll().put("cacheLocalValues", "true");
					}

					ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 3");

					featureInfoLatest = featureInfo;
					changeFeatureSettings(featureInfo);

					ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 4");
					return true;
				} else {
					Utilities.showToast(R.string.network_unavailable);
				}
			}
		}
		return false;
	}

}
