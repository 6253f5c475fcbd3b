package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The privacy policy of the app's provider, loaded from its web address
 * (AppUtility.getPrivacyPolicyLink) into the screen; links inside it stay in the screen.
 */
public class PrivacyPolicy extends Fragment {
    private static final String LOG_TAG = "PrivacyPolicy";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_policy, container, false);
        WebView webView = view.findViewById(R.id.privacyPolicyWebView);
        webView.setWebViewClient(new WebViewClient());
        String link = AppUtility.getPrivacyPolicyLink();
        ClientLog.i(LOG_TAG, "loading " + link);
        webView.loadUrl(link);
        return view;
    }
}
