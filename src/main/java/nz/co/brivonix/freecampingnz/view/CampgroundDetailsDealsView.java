/*
 * Shows a campground's deals web page in an embedded WebView and routes the links tapped inside
 * it. loadDealsPage builds the page URL from the campground id and optional deal query parameters,
 * and runs whenever the view gains focus or its content is updated. The WebViewClient sends
 * experience links on the site's own host to the main map, opens links to any other host in an
 * external app, and lets remaining same-host links load in place. The progress bar is shown from
 * page start to page finish. m_receivedError is shared by the error handler, its Retry button,
 * loadDealsPage and onPageFinished, and decides whether the fallback logo stays visible.
 * onFinishInflate must run before any load because it assigns m_webView and m_progressBar.
 */
package nz.co.brivonix.freecampingnz.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;
import java.text.ParseException;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.CommonDefs;
import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;

public class CampgroundDetailsDealsView extends CampgroundDetailsBaseView implements View.OnClickListener
{
    private WebView m_webView;
    private ProgressBar m_progressBar;

    /**
     * Set when a load fails and cleared by the Retry button or the next page load, so the fallback
     * logo stays visible after a failed page.
     */
    private Boolean m_receivedError = false;

    public CampgroundDetailsDealsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setViewType(CAMPGROUND_DETAILS_ViEW_TYPE_DEALS);
        m_shouldSaveListener = true;
    }

    /**
     * Clicks are only logged here; no navigation or state change follows.
     */
    @Override
    public void onClick(View view)
    {
        Log.i("[DetailsDealsView]", "onClick");
    }

    @Override
    public void viewFocused()
    {
        super.viewFocused();

        // Reloads on every focus so the page matches the current campground id and query
        // parameters.
        loadDealsPage();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        m_webView = (WebView) findViewById(R.id.dealWebView);
        m_progressBar = (ProgressBar) findViewById(R.id.dealWebViewProgressBar);

        m_webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the WebView's default agent and appends the app marker after a space, so the
        // server receives "<default agent> <CommonDefs.USER_AGENT>".
        String userAgent = m_webView.getSettings().getUserAgentString();
        userAgent = userAgent + " " + CommonDefs.USER_AGENT;
        Log.d("CampgroundDetailsDeals", userAgent);
        m_webView.getSettings().setUserAgentString(userAgent);

        m_webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself. An experiences link on
            // the site's host with a parsable id goes to the map and returns true. Other paths on
            // that host return false and load inside the WebView. Any other host, including a null
            // host such as a mailto link, is handed to an external app and returns true.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                Log.d("WEBVIEWCLIENT", "LOADING URL: " + url);

                Uri uri = Uri.parse(url);

                boolean consume = false;
                if ("www.campguide.example".equals(uri.getHost()))
                {
                    if (uri.getPathSegments().contains("experiences"))
                    {
                        try
                        {
                            String expId = uri.getLastPathSegment();
                            // NumberFormat reads the leading number of the last segment, so "42"
                            // gives 42 and "42abc" also gives 42. A segment with no leading digits
                            // throws ParseException, consume stays false, and the WebView loads
                            // the link itself.
                            int expIdNum = NumberFormat.getInstance().parse(expId).intValue();
                            LatLng markerPosition = null;
                            App.AbsMediaResolver mr = App.getMediaResolver();
                            String query = "SELECT t_objects.latitude,t_objects.longitude FROM t_objects WHERE _id=" + expIdNum;
                            Cursor c = mr.rawQuery(query, null);
                            // A position is only built when exactly one row matches. Zero or
                            // several rows leave markerPosition null, and the id is still passed
                            // to showOnMapObject.
                            if ((c != null) && (c.getCount() == 1))
                            {
                                if (c.moveToFirst())
                                {
                                    double lat = c.getDouble(0);
                                    double lon = c.getDouble(1);
                                    markerPosition = new LatLng(lat, lon);
                                }
                            }
                            // Closes the cursor whether or not a row was read, before control
                            // leaves for the map.
                            if ((c != null) && (!c.isClosed()))
                            {
                                c.close();
                            }

                            MainActivity.getInstance().showOnMapObject(expIdNum, markerPosition);
                            consume = true;
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    try
                    {
                        getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    // Consumed even when no app can handle the intent, so the WebView never
                    // navigates to the external site itself.
                    consume = true;
                }

                return consume;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                m_progressBar.setVisibility(VISIBLE);
            }

            public void onPageFinished(WebView view, String url)
            {
                Log.d("[DetailsDealsView]", "onPageFinished");
                super.onPageFinished(view, url);
                m_progressBar.setVisibility(GONE);

                // The logo is only hidden after a successful load. The blank page loaded by
                // onReceivedError fires this callback later; by then the flag is true, so the logo
                // stays visible.
                if (!m_receivedError)
                {
                    ImageView dealsLogo = (ImageView) findViewById(R.id.dealsLogo);
                    dealsLogo.setVisibility(GONE);
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
            {
                Log.e("[DetailsDealsView]", "Received Error " + errorCode + ": " + description);

                // Replaces the WebView's own error page with an empty document.
                view.loadData("", "text/html", "utf-8"); // clear everything

                m_receivedError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                alertDialogBuilder.setTitle("I’m trying, but I can’t get an internet connection at the moment.");
                alertDialogBuilder.setMessage("The connection appears to be offline.");
                // Not cancelable, so the user must choose Retry or Dismiss.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("[DetailsDealsView]", "RETRYING");
                        // Clears the flag first so that, if the retried load succeeds,
                        // onPageFinished hides the logo.
                        m_receivedError = false;
                        view.loadUrl(failingUrl);
                    }
                });

                alertDialogBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing leaves the blank page and the logo visible until the next
                        // load.
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    protected void updateContent()
    {
        super.updateContent();

        // Reloads so the page follows the newly set campground.
        loadDealsPage();
    }

    private void loadDealsPage()
    {
        // For example, campground id 42 with query parameters "a=1" gives
        // ".../experiences/42/deals?a=1". With null parameters, no query string is added.
        String url = "https://www.campguide.example/experiences/" + String.valueOf(getCampgroundId()) + "/deals";
        Log.d("[DealsView]", "Loading URL QUERY PARAMS: " + m_dealsQueryParams);
        if(m_dealsQueryParams != null)
        {
            url += "?" + m_dealsQueryParams;
        }
        Log.d("[DealsView]", "Loading URL: " + url);
        // Resets the flag so an earlier failure does not keep the logo visible over a new page.
        m_receivedError = false;
        m_webView.loadUrl(url);
    }
}
