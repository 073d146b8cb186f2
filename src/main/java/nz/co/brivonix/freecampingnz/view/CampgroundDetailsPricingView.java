/*
 * Lists the products of a campground with a thumbnail, summary and starting price, unless the
 * campground is flagged to hide pricing. updateContent reads that flag and the booking link, then
 * loads each product with its images and package prices through further queries, and rebuilds the
 * adapter. Tapping a row packs the product into a Bundle under CampgroundDetailsPackageView's keys
 * and passes it to onPacageItemClickAction. The check-availability button opens the booking link
 * in any app that can view it.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.support.SmartListView;
import nz.co.brivonix.freecampingnz.util.AnalyticsUtilities;

public class CampgroundDetailsPricingView extends CampgroundDetailsBaseView implements View.OnClickListener {
	private static final String LOG_TAG = CampgroundDetailsPricingView.class.getSimpleName();
	
    /**
     * Image URLs of one product; rows show only the thumb, and a tap passes only the first thumb
     * on.
     */
    class ObjImg {
        public String thumb = null;
        public String full = null;
    }

    /**
     * One row of the list. arrObjPackage reuses the package view's item type, but only its price
     * symbol and amount are filled here.
     */
    class ObjProduct {
        public String name = null;
        public String description = null;
        public String summary = null;
        public String position = null;
        public String productId = null;

        public ArrayList<CampgroundDetailsPackageView.ItemPackage> arrObjPackage = new ArrayList<CampgroundDetailsPackageView.ItemPackage>();
        public ArrayList<ObjImg> arrObjImg = new ArrayList<ObjImg>();
    }

    /**
     * Reuses convertView, so each optional view below gets its visibility set explicitly in every
     * branch.
     */
    class PricingAdapter extends BaseAdapter {
        private ArrayList<ObjProduct> m_arrObjProduct;

        public PricingAdapter(ArrayList<ObjProduct> arr) {
            if (arr == null)
                m_arrObjProduct = new ArrayList<ObjProduct>();
            else
                m_arrObjProduct = arr;
        }

        @Override
        public int getCount() {
            return m_arrObjProduct.size();
        }

        @Override
        public Object getItem(int position) {
            return m_arrObjProduct.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ObjProduct objProduct = m_arrObjProduct.get(position);

            View cell = convertView;

            if (cell == null) {
                LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.campground_details_pricing_cell, parent, false);
            }

            TextView txtName = (TextView) cell.findViewById(R.id.compgroundDetailsPricingCell_TextView_name);
            TextView txtSummary = (TextView) cell.findViewById(R.id.compgroundDetailsPricingCell_TextView_summary);
            ImageView imgThumb = (ImageView) cell.findViewById(R.id.compgroundDetailsPricingCell_ImageView_thumb);
            TextView txtPrice = (TextView) cell.findViewById(R.id.compgroundDetailsPricingCell_TextView_price);

            txtName.setText(objProduct.name);
            txtSummary.setText(objProduct.summary);
            // Only the first package's price is shown, in query order: amount 20 with symbol night
            // gives From $20/night. A product with no packages hides the price.
            if (objProduct.arrObjPackage.size() > 0) {
                txtPrice.setText("From " + "$" + objProduct.arrObjPackage.get(0).priceAmmount + "/" + objProduct.arrObjPackage.get(0).priceSymbol + ".");
                // Shown again, since a recycled cell may come from a row that hid its price or
                // thumbnail.
                txtPrice.setVisibility(View.VISIBLE);
            } else {
                txtPrice.setVisibility(View.GONE);
            }

            // The thumbnail comes from the first image row; it is hidden when the product has no
            // image or that image has no thumb.
            if (objProduct.arrObjImg.size() > 0) {
                ObjImg objImg = objProduct.arrObjImg.get(0);
                if (objImg.thumb != null) {
                    imgThumb.setVisibility(View.VISIBLE);
                    mImageLoader.displayImage(objImg.thumb, imgThumb, mImageLoaderOptions);
                } else {
                    imgThumb.setVisibility(View.GONE);
                }
            } else {
                imgThumb.setVisibility(View.GONE);
            }

            return cell;
        }
    }

    /**
     * Cleared before each load, so updateContent lists only the current campground's products.
     */
    private ArrayList<ObjProduct> arrObjProduct = new ArrayList<ObjProduct>();

    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private Map<String, Bitmap> m_imgs = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Images are cached in memory and on disk and decoded as RGB_565, 16 bits per pixel without
     * alpha, which takes half the memory of ARGB_8888.
     */
    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    private PricingAdapter m_adapter;

    
    private SmartListView m_listView;
    private TextView m_pricingHiddenView;
    private Button m_checkAvailabilityButton;
    
    /**
     * Set on each load from the campground row, even when pricing turns out to be hidden and the
     * button stays hidden.
     */
    private String m_directBookingLink;
    
    public CampgroundDetailsPricingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewType(CampgroundDetailsBaseView.CAMPGROUND_DETAILS_ViEW_TYPE_PRODUCT);
        this.m_shouldSaveListener = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        m_listView = (SmartListView) this.findViewById(R.id.pricingListView);
        m_pricingHiddenView = (TextView)this.findViewById(R.id.pricingInfoHiddenHint);
        m_checkAvailabilityButton =  (Button)this.findViewById(R.id.buttonCheckAvailability);
        m_checkAvailabilityButton.setOnClickListener(this); 
    }

    @Override
    protected void updateContent() {
    	long campgroundId = getCampgroundId();
        App.AbsMediaResolver mr = App.getMediaResolver();
        // The button is hidden at the start of every load, so a link from an earlier campground
        // does not stay visible.
        resetCheckAvailabilityButton();

        /* check for showing the pricing information */
        String campgroundQuery = "SELECT t_objects.hide_pricing_details,t_objects.direct_booking_affiliate_link FROM t_objects WHERE _id=" + campgroundId;
        Cursor campgroundCursor = mr.rawQuery(campgroundQuery, null);
		// Flag and link are read only when exactly one campground row matches; otherwise products
		// load as if pricing were visible, and the button stays hidden.
		if (campgroundCursor != null && campgroundCursor.getCount() == 1) {
			if (campgroundCursor.moveToFirst()) {
				double hidePricingDetails = campgroundCursor.getDouble(0);
				m_directBookingLink = campgroundCursor.getString(1);
				// A flag of 1 shows the hint and returns before any product query, so the product
				// list and adapter are left untouched; any other value, such as 0, carries on.
				if (hidePricingDetails == 1) {
					Log.d(LOG_TAG, "Hiding pricing information! hidePricingDetails = " + hidePricingDetails);
					m_pricingHiddenView.setVisibility(View.VISIBLE);
					return;
				} else {
					// The button appears only when pricing is visible and a link exists.
					if (m_directBookingLink != null) 
						m_checkAvailabilityButton.setVisibility(View.VISIBLE);
				}
			}
		}

        // Each product then costs two more queries, one for images and one for prices, so n
        // products mean 2n extra queries.
        String query = "SELECT t_product.name,t_product.description,t_product.summary,t_product.position,t_product.product_id FROM t_product WHERE object_id=" + campgroundId;
        Cursor c = mr.rawQuery(query, null);
        arrObjProduct.clear();
        if (c != null) {
            while (c.moveToNext()) {
                ObjProduct objProduct = new ObjProduct();

                objProduct.name = c.getString(0);
                objProduct.description = c.getString(1);
                objProduct.summary = c.getString(2);
                objProduct.position = c.getString(3);
                objProduct.productId = c.getString(4);

                // Images and prices are attached before the product joins the list, so the adapter
                // sees complete objects.
                addProductImageToObjProduct(objProduct);
                addProductPricingToObjProduct(objProduct);

                arrObjProduct.add(objProduct);
            }
        }
        if (c != null && !c.isClosed())
            c.close();

        // A new adapter is built on every load, over the same arrObjProduct list.
        updateListView();
    }
    
    private void resetCheckAvailabilityButton()
	{
		m_checkAvailabilityButton.setVisibility(View.GONE);
		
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
     * Analytics is tracked before the intent starts, so the tap is counted even when no app can
     * open the link; that case is only logged.
     */
    private void openDirectBookingLinkInBrowser(){
    	Log.d(LOG_TAG, "OPEN LINK in browser: " + m_directBookingLink);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_directBookingLink));
		AnalyticsUtilities.trackEventForExperience(getCampgroundId(), getCampgroundName(), "Other Button Tap", "Booking Affiliate");
		try {
			MainActivity.getInstance().startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No app can open the link: " + m_directBookingLink);
		}
	} 

    /**
     * Collects every image row of the product in query order, while getView uses only the first.
     */
    private void addProductImageToObjProduct(ObjProduct objProduct) {
        App.AbsMediaResolver mr = App.getMediaResolver();
        String queryImg = "SELECT t_product_image.thumb,t_product_image.full FROM t_product_image WHERE product_id=" + objProduct.productId;
        Cursor cImg = mr.rawQuery(queryImg, null);
        if (cImg != null) {
            while (cImg.moveToNext()) {
                ObjImg objImg = new ObjImg();

                objImg.thumb = cImg.getString(0);
                objImg.full = cImg.getString(1);

                objProduct.arrObjImg.add(objImg);
            }
        }
        if (cImg != null && !cImg.isClosed())
            cImg.close();
    }

    /**
     * Collects each package's symbol and amount, leaving the other package fields null. The
     * no-argument ItemPackage constructor marks these items as packages.
     */
    private void addProductPricingToObjProduct(ObjProduct objProduct) {
        App.AbsMediaResolver mr = App.getMediaResolver();
        String query = "SELECT t_package.price_symbol,t_package.price_amount FROM t_package WHERE product_id=" + objProduct.productId;
        Cursor c = mr.rawQuery(query, null);
        if (c != null) {
            while (c.moveToNext()) {
                CampgroundDetailsPackageView.ItemPackage item = new CampgroundDetailsPackageView.ItemPackage();

                item.priceSymbol = c.getString(0);
                item.priceAmmount = c.getString(1);

                objProduct.arrObjPackage.add(item);
            }
        }
        if (c != null && !c.isClosed())
            c.close();
    }

    private void updateListView() {
        m_adapter = new PricingAdapter(arrObjProduct);
        m_listView.setAdapter(m_adapter);

        // The listener is replaced on each load and reads from m_adapter, so a tap maps to the
        // product list of the latest load.
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ObjProduct objProduct = (ObjProduct) m_adapter.getItem(position);

                // These keys match those CampgroundDetailsPackageView reads in onActivityCreated,
                // and the campground id lets it look up the booking link again.
                Bundle extras = new Bundle();
                extras.putString(CampgroundDetailsPackageView.DESSCRIPTION, objProduct.description);
                extras.putString(CampgroundDetailsPackageView.PRODUCT_ID, objProduct.productId);
                extras.putString(CampgroundDetailsPackageView.SUMMARY, objProduct.summary);
                extras.putString(CampgroundDetailsPackageView.NAME, objProduct.name);
				extras.putLong(CampgroundDetailsPackageView.CAMPGROUND_ID, getCampgroundId());

                // Only the first image's thumbnail is passed as the header image. With no image
                // the key is left out, and the package view then hides its preview.
                if (objProduct.arrObjImg.size() > 0)
                    extras.putString(CampgroundDetailsPackageView.STR_URL_IMG, objProduct.arrObjImg.get(0).thumb);

                onPacageItemClickAction(extras);
            }
        });

    }
}
