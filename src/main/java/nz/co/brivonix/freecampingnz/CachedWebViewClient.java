package nz.co.brivonix.freecampingnz;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.offlineapi.UrlCache;

public class CachedWebViewClient extends WebViewClient {
	private final String LOG_TAG = getClass().getSimpleName();
	protected UrlCache urlCache = null;
	protected NavigationFragment callingFragment;
	
	public CachedWebViewClient(NavigationFragment callingFragment) {
		this.callingFragment = callingFragment;
		// This needs the fragment to be attached, since the cache is built from its activity.
		urlCache = new UrlCache(callingFragment.getActivity(), CommonDefs.USER_AGENT);	
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
			Log.d(LOG_TAG, "LOADING URL: " + url);
			Log.d(LOG_TAG, "ACTIVITY: " + callingFragment.getActivity());
			Uri parsedUrl = Uri.parse(url);
			// The map fragment is looked up by its "map" tag. Both filter branches call into it.
			MapFragment mapFragment = 
					(MapFragment) callingFragment.getActivity().getFragmentManager().findFragmentByTag("map");

			if (parsedUrl.getScheme().equals("mailto")) {
	        	   // ACTION_SENDTO with the mailto URI hands the address to an email app.
	        	   Intent intent = new Intent(Intent.ACTION_SENDTO, parsedUrl); 
	        	   callingFragment.getActivity().startActivity(intent);
	           	   
	           } else if (parsedUrl.getHost() != null && parsedUrl.getHost().contains("campsites.example")
	        		   && !parsedUrl.toString().equals("https://www.campsites.example/") && parsedUrl.getLastPathSegment() != null) {
	        	   // If it's the site's domain but ISN'T the base URL in any form (so it's a page on the site)
	        	  
	        	   // Handle app-specific aspects, like opening the side menu
	        	   Log.d(LOG_TAG, "Last segment: " + parsedUrl.getLastPathSegment());
	        	   String lastSegment = parsedUrl.getLastPathSegment();
	        	   
	        	   if (lastSegment.equals("search") || lastSegment.equals("offline_maps") ||
	        			   lastSegment.equals("check_for_updates") || lastSegment.equals("about")) {
	        		   
	        		   // Open the matching page in the drawer
	        		   FragmentTransaction ft = callingFragment.getActivity().getFragmentManager().beginTransaction();
		        	   ActionBar actionBar = callingFragment.getActivity().getActionBar();
		        	   
		        	   // These checks are separate ifs, but lastSegment equals at most one of
		        	   // them, so exactly one fragment is added.
		        	   if (lastSegment.equals("search")) {
		        		   // Handle search
		        		   Fragment fragmentToOpen = new SearchFragment();
		        			ft.add(R.id.left_drawer, fragmentToOpen);
		        			ft.addToBackStack("search");
	        		   
		        			((MainActivity)callingFragment.getActivity()).setPreviousTitle(actionBar.getTitle());
		        			actionBar.setTitle("Search");
				        	   
		        	   } 
		        	   if (lastSegment.equals("offline_maps")) {
		        		   // Handle load maps
		        		   Fragment fragmentToOpen = new LoadFragment();
		        			ft.add(R.id.left_drawer, fragmentToOpen);
		        			ft.addToBackStack("offline_maps");
	        		   
		        			((MainActivity)callingFragment.getActivity()).setPreviousTitle(actionBar.getTitle());
		        			actionBar.setTitle("Offline Maps");
		        	   } 
		        	   if (lastSegment.equals("check_for_updates")) {
		        		// Handle update
		        		Fragment fragmentToOpen = new UpdateFragment();
		        		ft.add(R.id.left_drawer, fragmentToOpen);
		        		ft.addToBackStack("check_for_updates");

		        		((MainActivity)callingFragment.getActivity()).setPreviousTitle(actionBar.getTitle());
		        		actionBar.setTitle("Check for Updates");
		        	   }
		        	   if (lastSegment.equals("about")) {
		        		   // Handle about
		        		   Fragment fragmentToOpen = new AboutFragment();
		        			ft.add(R.id.left_drawer, fragmentToOpen);
		        			ft.addToBackStack("about");
	        		   
		        			((MainActivity)callingFragment.getActivity()).setPreviousTitle(actionBar.getTitle());
		        			actionBar.setTitle("About this app");
		        	   }
		        	   
		        	   ((MainActivity) callingFragment.getActivity()).getmDrawerToggle().setDrawerIndicatorEnabled(false);
		        	   ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		        	   // Commit runs once, after the add, back stack entry and transition are all
		        	   // set.
		        	   ft.commit();
	        		   
	        	   } else if (lastSegment.equals("my_favourites")) {
	        		   // Handle the view favourites filter selector
	        		   // Set the current filter to my favourites, update the map and close the drawer
	        		   PrefsManager.getInstance().setCurrentFilter(PrefsManager.OBJECT_TYPE_FAVORITES);
	        		   mapFragment.updateMarkers();
	        			  	        		   
		        	   // Update the action bar title with the title
		        	   setActionBarTitleFromLinkTextForUrl(parsedUrl);
	        		   
		        	   // Close the drawer
		        	   ((DrawerLayout) callingFragment.getActivity().findViewById(R.id.drawer_layout))
	        		   				.closeDrawer(Gravity.START);  
		        	   // Any open info windows are hidden, so the map shows the new filter without
		        	   // stale popups.
		        	   mapFragment.hideInfoWindows();
		        	   
	        	   } else {
	        		   // Handle as filter
		        	   
	        		   // Set the current filter to the custom filter, update the markers using the filter in the URL and close the drawer. 
	        		   PrefsManager.getInstance().setCurrentFilter(6);
		        	   // The filter URL travels in the activity's intent. setIntent must come
		        	   // before updateMarkersFromUrl, which reads it from there.
		        	   Intent intent = new Intent(callingFragment.getActivity(), MainActivity.class);
		        	   intent.putExtra("url", url);
		        	   callingFragment.getActivity().setIntent(intent);
		        	   mapFragment.updateMarkersFromUrl();
		        	   
		        	   // Update the action bar title with the title
		        	   setActionBarTitleFromLinkTextForUrl(parsedUrl);
		        	   // The analytics label is the visible link text, not the URL.
		        	   AnalyticsUtilities.trackEvent("Navigation Menu",
                			   						"Filter selected", 
                			   							parseTextFromLinkForUrl(parsedUrl));
		        	   // Close the drawer
		        	   ((DrawerLayout) callingFragment.getActivity().findViewById(R.id.drawer_layout))
	        		   				.closeDrawer(Gravity.START);  
		        	   mapFragment.hideInfoWindows();
	        	   }
               } else {
            	   // Otherwise, it's an external link
            	   Intent intent = new Intent(Intent.ACTION_VIEW, parsedUrl);  
	        	   callingFragment.getActivity().startActivity(intent);
	        	   
               }
             
            
              // Returning true for every URL means the WebView never navigates by itself. Each
              // link is handled here, either inside the app or through another activity.
              return true;
    }
	
	private void setActionBarTitleFromLinkTextForUrl(Uri parsedUrl) {
  	   // Parse the text from the link with this URL and then set the action bar text
       String linkText = parseTextFromLinkForUrl(parsedUrl);
       Log.d(LOG_TAG, "LINK WITH URL PARSED: " + linkText);
       ActionBar actionBar = callingFragment.getActivity().getActionBar();
       actionBar.setTitle(linkText);
	} 
	
	private String parseTextFromLinkForUrl(Uri url) {
		
		// Get the text of the link with this path from the parsed page
		return callingFragment.customJavascriptInterface.doc.select("a[href=\"" + url.getPath() + "\"]").text();
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {				
		Log.d(LOG_TAG, "Intercepting Request: " + url);
		
		// Every resource the WebView requests, including subresources, is served through the
		// UrlCache. Whatever it returns goes straight back to the WebView.
		return urlCache.load(url);
	}
	
	@Override
	public void onPageFinished(WebView view, String url){
	    Log.d(LOG_TAG, "onPageFinished");
	    // Pass the page's HTML to the JavaScript interface for parsing
	    view.loadUrl("javascript:window.CustomJSInterface.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
	}
}
