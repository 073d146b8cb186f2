/*
 * Dialog fragment that loads the URL from its arguments into the WebView inside a ProgressWebView.
 * It shows the wrapper's progress when each page starts and hides it when that page finishes. The
 * arguments must hold a URL string under the URL key, and they must be set before the view is
 * created.
 */
package nz.co.brivonix.freecampingnz.view;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.brivonix.freecampingnz.R;

/**
 * The site's page for writing a review, at the "url" argument, in a web view with a spinner while
 * it loads.
 */
public class CampgroundDetailsNewReviewView extends DialogFragment
{
    /**
     * Argument key for the page address. NewReviewActivity passes its intent extras in unchanged,
     * so its intent extra must use this same name.
     */
    public static final String URL = "url";

    private ProgressWebView m_webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_webView = (ProgressWebView) inflater.inflate(R.layout.campground_details_new_review_view, container, false);
        WebView webView = m_webView.getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                m_webView.showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                m_webView.hideProgress();
            }
        });
        webView.loadUrl(getArguments().getString(URL));
        return m_webView;
    }
}
