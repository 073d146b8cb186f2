package nz.co.brivonix.freecampingnz;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The drawer: the site's menu page in a WebView. CachedWebViewClient serves its requests through
 * the offline cache and routes its links.
 */
public class NavigationFragment extends Fragment {
	private static final String MENU_URL = "https://www.campsites.example/";

	/**
	 * One instance for the fragment's life. Its doc holds the last page parsed and is null until
	 * the first.
	 */
	public CustomJSInterface customJavascriptInterface = new CustomJSInterface();
	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("NavigationFragment", "onCreateView()");
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// CachedWebViewClient.onPageFinished hands the page to window.CustomJSInterface.
		mWebView.addJavascriptInterface(customJavascriptInterface, "CustomJSInterface");
		// The client builds its cache from the activity, so it is set once the fragment is attached.
		mWebView.setWebViewClient(new CachedWebViewClient(this));
		mWebView.loadUrl(MENU_URL);
		return mWebView;
	}

	/**
	 * Receives the loaded page's HTML; the client reads link texts from doc.
	 */
	public class CustomJSInterface {
		public Document doc;

		/**
		 * Without the annotation, JavaScript cannot call the method on API 17 and later.
		 */
		@JavascriptInterface
		public void processHTML(String html) {
			// Called on a WebView background thread, not the main thread.
			doc = Jsoup.parse(html);
		}
	}
}
