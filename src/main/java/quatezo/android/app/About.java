/*
 * Shows the app's About screen as a fragment. It picks a phone or tablet layout and can reveal a
 * title bar when asked through arguments. Once the activity exists, it fills in the client version
 * and, for one OEM build, the server version. In the white-label build it swaps the website link's
 * spans so the link has no underline.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class About extends Fragment {
	private static final String LOG_TAG = About.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView() ");
		View view;
		// Only the phone layout turns on the options menu, so the home-button handling in
		// onOptionsItemSelected applies only on phones.
		if (AppUtility.isTablet()) {
			setHasOptionsMenu(false);
			view = inflater.inflate(R.layout.about_tablet, container, false);
		} else {
			setHasOptionsMenu(true);
			view = inflater.inflate(R.layout.about, container, false);
		}

		boolean needsTitleBar = false;
		Bundle args = getArguments();
		if (null != args) {
			// The title bar is shown only when the caller passes true under "hasTitleBar"; with no
			// arguments or no key, the layout's default visibility stays.
			needsTitleBar = args.getBoolean("hasTitleBar", false);
		}

		if (needsTitleBar) {
			view.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
		}

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ClientLog.v(LOG_TAG, "onActivityCreated() ");
		try {
			String version = getString(R.string.version) + " ";
			version += MobileClientApp.getMobileClientVersionName();
			TextView versionNumber = (TextView) getView().findViewById(
					R.id.versionName);
			if (versionNumber != null) {
				versionNumber.setText(version);
			}

			if (getString(R.string.oem_name).equals(AppUtility.OEM_ITCTEC)) {
				String serverAboutVersionText = ServerInfo
						.getServerAboutVersion();
				// An empty server version string leaves the server version view as the layout
				// defines it.
				if (serverAboutVersionText.length() > 0) {
					TextView versionNameServer = (TextView) getView()
							.findViewById(R.id.versionNameServer);
					if (versionNameServer != null) {
						versionNameServer.setText("Server Version "
								+ serverAboutVersionText);
					}
				}
			}
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				ClientLog.e(LOG_TAG, "About oncreate :" + ex.getMessage());
			} else {
				ClientLog.e(LOG_TAG, "About oncreate");
			}
		}
		if (getString(R.string.oem_name).equals(AppUtility.OEM_WHITE_LABEL)) {
			TextView link_my_company_web = (TextView) getView()
					.findViewWithTag(getString(R.string.about_companywebsite));
			if (link_my_company_web != null) {
				// The cast needs the link's text to be stored as a Spannable; the spans are edited
				// in place.
				removeUnderlines((Spannable) link_my_company_web.getText());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy");

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			getActivity().overridePendingTransition(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		// The event is reported as handled for every item, not only for home.
		return true;
	}

	private void removeUnderlines(Spannable p_Text) {
		// Each URL span is removed and replaced by a URLSpanNoUnderline with the same URL over the
		// same start and end, so the link still opens but is drawn without an underline.
		URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = p_Text.getSpanStart(span);
			int end = p_Text.getSpanEnd(span);
			p_Text.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			p_Text.setSpan(span, start, end, 0);
		}
	}
}
