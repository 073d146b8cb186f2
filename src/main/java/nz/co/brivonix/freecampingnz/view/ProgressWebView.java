/*
 * Wraps a WebView and an indeterminate, spinning ProgressBar in one RelativeLayout, with the
 * WebView filling the layout and the bar centered over it. The layout-XML constructor builds both
 * children at once. Callers load content through getWebView and toggle the spinner with
 * showProgress and hideProgress. The bar starts invisible.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import nz.co.brivonix.freecampingnz.R;

public class ProgressWebView extends RelativeLayout
{
    private WebView webView;
    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        webView= new WebView(context);
        // The WebView is added before the bar so that the bar is the later child and is drawn on
        // top of the page.
        addWebView(webView);

        progressBar=createProgressBar(context);
        addCenteredProgressBar(progressBar, context);
    }

    private void addWebView(WebView webView) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView,params);
    }

    private ProgressBar createProgressBar(Context context) {
        ProgressBar progressBar = new ProgressBar(context);

        progressBar.setIndeterminate(true);
        // INVISIBLE, not GONE, keeps the bar's measured space, and hideProgress returns it to this
        // same state.
        progressBar.setVisibility(View.INVISIBLE);

        return progressBar;
    }

    private void addCenteredProgressBar(ProgressBar progressBar, Context context) {
        int progressBarSize = context
                .getResources()
                .getDimensionPixelSize(R.dimen.progress_bar_size);

        // The one pixel size from the dimension resource is used for both width and height, so the
        // bar is square.
        LayoutParams params = new LayoutParams(progressBarSize, progressBarSize);
        params.addRule(CENTER_IN_PARENT);

        addView(progressBar, params);
    }
    public WebView getWebView() {
        return webView;
    }
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }
}
