/*
 * Shows one product of a campground: a list of its packages framed by summary and details text
 * rows, with an optional header holding a preview image and a booking button. onCreateView
 * inflates the list and a detached header and hides the button. onActivityCreated then reads the
 * product from the arguments or the host activity's intent extras, looks up the campground's
 * booking link and decides whether to attach the header. It then fills the row list from the
 * database and installs the adapter. Tapping the button hands the booking link to any app that can
 * view it.
 */
package nz.co.brivonix.freecampingnz.view;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.SmartListView;
import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;

public class CampgroundDetailsPackageView extends DialogFragment implements View.OnClickListener
{
	/**
	 * Argument keys read in onActivityCreated; CampgroundDetailsPricingView fills a Bundle with
	 * these same keys when one of its product rows is tapped.
	 */
	public static final String PRODUCT_ID = "product_id";
	public static final String SUMMARY = "summary";
	public static final String DESSCRIPTION = "description";
	public static final String NAME = "name";
	
	public static final String STR_URL_IMG = "str_url_img";
	
	public static final String CAMPGROUND_ID = "campground_id";
	
	
	/**
	 * One list row. The no-argument constructor makes a package row that queryPackage fills field
	 * by field, and the two-argument constructor makes a plain text section such as the summary or
	 * details, which getView draws with a different layout.
	 */
	static class ItemPackage
	{
		private boolean mIsPackage = true;
		
		public ItemPackage()
		{
			super();
		}
		
		public ItemPackage(String name, String description)
		{
			super();
			mIsPackage = false;
			this.name = name;
			this.description = description;
		}
		
		public String name = null;
		public String position = null;
		public String description = null;
		public String priceSymbol = null;
		public String priceAmmount = null;
		
		public boolean isPackage()
		{
			return mIsPackage;
		}
	}
	
	private long m_campgroundId;
	private SmartListView mListView;
	private Button m_checkAvailabilityButton;
	private String m_directBookingLink;
	
	private CampgroundDetailsPackageHeaderView mHeaderView;
	
	private PacageAdapter mAdapter;
	
	private ArrayList<ItemPackage> mArrItemPackage = new ArrayList<ItemPackage>();
	
	private View mView = null;
	
	private String mProductId = null;
	private String mSummary = null;
	private String mDescription = null;
	
	private ArrayList<String> mArrImagesUrls = new ArrayList<String>();
	
	private String mName = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.campground_details_package_view, null, false);
		
		mListView = (SmartListView) mView.findViewById(R.id.packageListView);
		
		Log.d("CampgroundDetailsPackageView", "LIST VIEW: " + mListView);
		
		// The header is inflated here but attached to the list only in onActivityCreated, once it
		// is known whether it has anything to show.
		mHeaderView = (CampgroundDetailsPackageHeaderView) inflater.inflate(R.layout.campground_details_package_heacler, null, false);
		
		m_checkAvailabilityButton =  (Button)mHeaderView.findViewById(R.id.buttonCheckAvailability);
		m_checkAvailabilityButton.setOnClickListener(this); 
		// The button starts hidden and becomes visible later only when the campground has a
		// booking link.
		resetCheckAvailabilityButton();
		
		return mView;
	}
	
	private void resetCheckAvailabilityButton()
	{
		m_checkAvailabilityButton.setVisibility(View.GONE);
		
	}
	
	private void openDirectBookingLinkInBrowser(){
		// Reached only from the button, which is made visible only when m_directBookingLink is
		// non-null.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_directBookingLink));
		AnalyticsUtilities.trackEventForExperience(m_campgroundId, mName, "Other Button Tap", "Booking Affiliate");
		try
		{
			// Started through the main activity instance; if no installed app handles the URI, the
			// failure is only logged.
			MainActivity.getInstance().startActivity(browserIntent);
		}
		catch(ActivityNotFoundException e)
		{
			Log.e("CampgroundDetailsPackageView", "No app can open the link: " + m_directBookingLink);
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
			case R.id.buttonCheckAvailability: {
				openDirectBookingLinkInBrowser();
				break;
			}
		}
		
	}
	
	/**
	 * Appends one package row per t_package row of the current product, in the order the query
	 * returns them, and hands the collected image URLs to the header's images view. It relies on
	 * mProductId and mArrImagesUrls having been set in onActivityCreated first.
	 */
	private void queryPackage()
	{
		ImagesView previewImagesView =  mHeaderView.getImagesView();
		previewImagesView.setContentUrls(mArrImagesUrls);
		
		App.AbsMediaResolver mr = App.getMediaResolver();
		String query = "SELECT t_package.name,t_package.description,t_package.price_symbol,t_package.position,t_package.price_amount FROM t_package WHERE product_id=" + mProductId;
		Cursor c = mr.rawQuery(query, null);
		if(c != null)
		{
			while(c.moveToNext())
			{
				ItemPackage item = new ItemPackage();
				item.name = c.getString(0);
				item.description = c.getString(1);
				item.priceSymbol = c.getString(2);
				item.position = c.getString(3);
				item.priceAmmount = c.getString(4);
				
				mArrItemPackage.add(item);
			}
		}
		if(c != null && !c.isClosed())
			c.close();
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Arguments win; the hosting activity's intent extras are the fallback when the fragment
		// was created without arguments.
		Bundle bundle = getArguments();
		Log.d("CampgroundDetailsPackageView", "getArguments: " + bundle);
		if(bundle == null)
		{
			bundle = getActivity().getIntent().getExtras();
			Log.d("CampgroundDetailsPackageView", "getExtras: " + bundle);
		}
		
		mProductId = bundle.getString(PRODUCT_ID);
		mSummary = bundle.getString(SUMMARY);
		mDescription = bundle.getString(DESSCRIPTION);
		String strUrlImg = bundle.getString(STR_URL_IMG);
		
		mName = bundle.getString(NAME);
		
		// getLong gives 0 when the key is absent.
		m_campgroundId = bundle.getLong(CAMPGROUND_ID);
		
		/* check for direct booking link */
		App.AbsMediaResolver mr = App.getMediaResolver();
		String campgroundQuery = "SELECT t_objects.direct_booking_affiliate_link FROM t_objects WHERE _id=" + m_campgroundId;
		Cursor campgroundCursor = mr.rawQuery(campgroundQuery, null);
		// The link is taken only when exactly one campground row matches, and a null column value
		// leaves the button hidden.
		if(campgroundCursor != null && campgroundCursor.getCount() == 1)
		{
			if(campgroundCursor.moveToFirst())
			{
				m_directBookingLink = campgroundCursor.getString(0);
				if(m_directBookingLink != null)
				{
					m_checkAvailabilityButton.setVisibility(View.VISIBLE);
				}
			}
		}
		if(campgroundCursor != null && !campgroundCursor.isClosed())
			campgroundCursor.close();
		
		// Without an image the preview area inside the header is hidden, so an attached header
		// then shows only the button.
		if(strUrlImg != null)
			mArrImagesUrls.add(strUrlImg);
		else
			mHeaderView.findViewById(R.id.campgroundDetailsPackageHeader_previewPhotosView).setVisibility(View.GONE);
		
		// The header is attached only when it has content: an image, a booking link or both.
		if(strUrlImg != null || m_directBookingLink != null)
			mListView.addHeaderView(mHeaderView);
		
		
		// Without a product id no rows are added and the list is empty. The order of the steps
		// below fixes the row order: summary S, two packages and description D give Summary,
		// package 1, package 2, Details.
		if(mProductId != null)
		{
			if(mSummary != null)
				mArrItemPackage.add( new ItemPackage(getString(R.string.campground_details_contacts_view_summary), mSummary));
			
			// Runs after the image URL was added above, so the header's images view receives it.
			queryPackage();
			
			if(mDescription != null)
				mArrItemPackage.add( new ItemPackage(getString(R.string.campground_details_contacts_view_details), mDescription));
		}
			
		
		mAdapter = new PacageAdapter(mArrItemPackage);
		
		mListView.setAdapter(mAdapter);
		
		// On phones the action bar shows the product name with an up arrow; on tablets it is left
		// as it is.
		if(!App.isTabletDevice())
		{
			getActivity().getActionBar().setTitle(mName);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}			
	} 
	
	
	
	/**
	 * Backs the list directly with the list it is given (mArrItemPackage from onActivityCreated);
	 * a null argument becomes an empty list.
	 */
	class PacageAdapter extends BaseAdapter
	{
		private ArrayList<ItemPackage> mArrItem;
		
		public PacageAdapter(ArrayList<ItemPackage> arr)
		{
			if(arr == null)
				mArrItem = new ArrayList<ItemPackage>();
			else
				mArrItem = arr;
		}

		@Override
		public int getCount()
		{
			return mArrItem.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mArrItem.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemPackage item = mArrItem.get(position);
			
			// convertView is not reused: each call inflates a fresh row with the layout that
			// matches the item's kind, so package rows and text rows never share a view.
			LayoutInflater  inflater = (LayoutInflater)App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view;
			TextView txtName;
			if (item.isPackage())
			{
				view = inflater.inflate(R.layout.item_package, parent, false);
				txtName = (TextView) view.findViewById(R.id.itemPackage_TextView_name);
				TextView txtDescription = (TextView) view.findViewById(R.id.itemPackage_TextView_description);
				TextView txtAmount = (TextView) view.findViewById(R.id.itemPackage_TextView_amount);
				
				// A missing description hides its whole container instead of leaving a blank line.
				if (item.description != null)
				{
					txtDescription.setText(item.description);
				}
				else
				{
					view.findViewById(R.id.itemPackage_View_description).setVisibility(View.GONE);
				}
				
				// Price text: amount 25 with symbol night gives $25/night*, and without a symbol
				// it is $25*. Without an amount the price area is hidden.
				if (item.priceAmmount != null)
				{
					if(item.priceSymbol != null)
						txtAmount.setText("$" + item.priceAmmount + "/" + item.priceSymbol + "*");
					else
						txtAmount.setText("$" + item.priceAmmount + "*");
				}
				else
				{
					view.findViewById(R.id.itemPackage_View_amount).setVisibility(View.GONE);
				}
			}
			else
			{
				// Text section rows show a name heading and the description, and the description
				// is hidden when it is null.
				view = inflater.inflate(R.layout.item_package_pricing, parent, false);
				txtName = (TextView) view.findViewById(R.id.itemPackagePricing_TextView_name);
				TextView txtDescription = (TextView) view.findViewById(R.id.itemPackagePricing_TextView_description);
				
				if (item.description != null)
				{
					txtDescription.setText(item.description);
				}
				else
				{
					txtDescription.setVisibility(View.GONE);
				}
			}
			
			txtName.setText(item.name);

			return view;
		}
		
	}
}
