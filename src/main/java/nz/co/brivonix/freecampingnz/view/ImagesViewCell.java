/*
 * Shows one remote image, read from a cache file under App.getImageCacheDir() named by
 * Utils.fileNameForURL. Construction builds a black loading layer with a placeholder image, then
 * either a zoomable ImageViewTouch (resize mode, the default) or a centre-cropped ImageView.
 * setRemoteImageUrl starts an ImageLoadCommand through CommandManager when the file is absent,
 * then shows either the image or the placeholder. The command callback shows the result when the
 * command for the current URL finishes. m_usedDefaultImage records the placeholder state so
 * checkShowingImage can retry later, and destroyCell recycles the shown bitmap.
 */
package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenrera.common.tools.Log;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.util.CloudFile;
import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.work.commands.CommandBase;
import nz.co.brivonix.freecampingnz.work.commands.CommandCallback;
import nz.co.brivonix.freecampingnz.work.commands.CommandManager;
import nz.co.brivonix.freecampingnz.work.commands.ImageLoadCommand;

public class ImagesViewCell extends RelativeLayout {

	private ImageView m_imageView;
	private ImageViewTouch m_resizableImageView;
	/**
	 * Set only when a download is needed; it pairs the remote URL with the cache file the download
	 * should fill.
	 */
	private CloudFile m_cloudFile;
	/**
	 * Held while a download is in flight; the callbacks clear it once the command for the current
	 * URL ends.
	 */
	private ImageLoadCommand m_loadImageCommand;
	private String m_imageRemoteUrl;
	/**
	 * Decides which of the two image views init creates; the other stays null, so code touching
	 * them must check the mode or null.
	 */
	private boolean m_usingResizeMode = true;
	/**
	 * True while the placeholder is showing, meaning a later look at the cache may still find the
	 * image.
	 */
	private boolean m_usedDefaultImage = false;
	
	private RelativeLayout m_loadingLayer;
	private ImageView m_loadingLayerImage;
	
	//Callbacks
	private CommandCallback m_loadImageCommandListener;
	
	//Init
	
	public ImagesViewCell(Context context) {
		super(context);
		init();
	}
	
	public ImagesViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * The assignment runs after the field initialiser sets true but before init(), which reads it
	 * to choose the view type.
	 */
	public ImagesViewCell(Context context, boolean usingResizeMode) {
		super(context);
		m_usingResizeMode = usingResizeMode;
		init();
	}
	
	/**
	 * For example, on a first visit the cache file is missing, so a download starts and
	 * updateContent shows the placeholder. When the file is already cached, no command is sent and
	 * the image appears at once.
	 */
	public void setRemoteImageUrl(String url) {
		m_imageRemoteUrl = url;
		
		// This name derivation is repeated in updateContent, getBitmap and checkShowingImage; all
		// must agree, or the downloaded file is never found.
		File localFile = new File(App.getImageCacheDir(), Utils.fileNameForURL(m_imageRemoteUrl));
		if(!localFile.exists())
		{
			m_cloudFile = new CloudFile(m_imageRemoteUrl, localFile);
			downloadImage();
		}
		updateContent();
	}
	
	public ImageView getImageView() {
		return m_imageView;
	}
	
	public ImageViewTouch getResizableImageView() {
		return m_resizableImageView;
	}
	
	public String getRemoteUrl() {
		return m_imageRemoteUrl;
	}
	
	/**
	 * Each view is checked for null because only one of them exists. The view's image is cleared
	 * before recycling, so it never draws a recycled bitmap.
	 */
	public void destroyCell() {
		
		if(m_imageView != null)
		{
			BitmapDrawable d = (BitmapDrawable)m_imageView.getDrawable();
			if(d != null)
			{
				Bitmap bmp = d.getBitmap();
				if (bmp != null && !bmp.isRecycled())
				{
					m_imageView.setImageBitmap(null);
					bmp.recycle();
					Log.d("ImagesViewCell", "recycle bitmap");
				}
			}
		}
		if(m_resizableImageView != null)
		{
			Drawable drawable = m_resizableImageView.getDrawable();
			if(drawable != null)
			{
				Bitmap bmp = null;
				// ImageViewTouch may hold a BitmapDrawable or the library's FastBitmapDrawable;
				// any other drawable type is left alone.
				if(drawable instanceof BitmapDrawable)
				{
					BitmapDrawable bd = (BitmapDrawable)drawable;
					bmp = bd.getBitmap();
				} else if (drawable instanceof FastBitmapDrawable) {
					FastBitmapDrawable fbd = (FastBitmapDrawable)drawable;
					bmp = fbd.getBitmap();
				}
				
				if (bmp != null && !bmp.isRecycled())
				{
					m_resizableImageView.setImageBitmap(null);
					bmp.recycle();
					Log.d("ImagesViewCell", "recycle bitmap");
				}
			}
		}
	}
	
	/**
	 * A cell already showing its image is skipped, so repeated calls do not decode the file again.
	 */
	public void checkShowingImage() {
		if(m_usedDefaultImage)
		{
			File imageFile = new File(App.getImageCacheDir(), Utils.fileNameForURL(m_imageRemoteUrl));
			if(imageFile.exists())
				updateContent();
		}
	}
	
	//Private
	
	private void downloadImage() {
		m_loadImageCommand = new ImageLoadCommand(m_cloudFile);
		// The callback is attached before sending, so this cell hears how the command ends.
		m_loadImageCommand.setCallback(m_loadImageCommandListener);
		CommandManager.sharedManager().sendCommand(m_loadImageCommand, true);
	}
	
	/**
	 * Decodes the cache file; on success it hides the placeholder image and shows the view for the
	 * current mode. The black loading layer stays behind the image, since it was added before the
	 * image view. A missing file or a failed decode falls through to the placeholder.
	 */
	private void updateContent() {
		
		File imageFile = new File(App.getImageCacheDir(), Utils.fileNameForURL(m_imageRemoteUrl));
		if(imageFile.exists())
		{
			Bitmap bmp = getBitmap();
			if(bmp != null)
			{
				m_usedDefaultImage = false;
				m_loadingLayerImage.setVisibility(View.INVISIBLE);
				if(m_usingResizeMode)
				{
					m_resizableImageView.setImageBitmap(bmp);
					m_resizableImageView.setVisibility(View.VISIBLE);
				}
				else
				{
					m_imageView.setImageBitmap(bmp);
					m_imageView.setVisibility(View.VISIBLE);
				}
				return;
			}
		}
		//No image available yet: show the loading placeholder
		m_loadingLayerImage.setVisibility(View.VISIBLE);
		m_usedDefaultImage = true;
		if(m_usingResizeMode)
			m_resizableImageView.setVisibility(View.INVISIBLE);
		else
			m_imageView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Decodes the whole file with no downsampling. An OutOfMemoryError is swallowed and other
	 * exceptions are printed; in those cases, or when BitmapFactory cannot decode the file, the
	 * result is null, and the caller then shows the placeholder.
	 */
	private Bitmap getBitmap() {
		Bitmap bmp = null;
		File imageFile = new File(App.getImageCacheDir(), Utils.fileNameForURL(m_imageRemoteUrl));
		if(imageFile.exists())
		{
			try {
				bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bmp;
	}
	
	/**
	 * Views are added in order, so the loading layer lies underneath whichever image view follows
	 * and shows only while that view is invisible.
	 */
	protected void init() {
		m_loadingLayer = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams loadingLayerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		m_loadingLayer.setLayoutParams(loadingLayerParams);
		m_loadingLayer.setBackgroundColor(Color.parseColor("#000000"));
		
		m_loadingLayerImage = new ImageView(getContext());
		m_loadingLayerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams loadingImageParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		m_loadingLayerImage.setLayoutParams(loadingImageParams);
		m_loadingLayerImage.setImageResource(R.drawable.photo_loading);
		
		m_loadingLayer.addView(m_loadingLayerImage);
		addView(m_loadingLayer);
		
		if(m_usingResizeMode)
		{
			m_resizableImageView = new ImageViewTouch(getContext(), null);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			m_resizableImageView.setLayoutParams(imageViewParams);
			addView(m_resizableImageView);
			m_resizableImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		}
		else
		{
			m_imageView = new ImageView(getContext());
			m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			m_imageView.setLayoutParams(imageViewParams);
			addView(m_imageView);
		}
		
		// Each callback acts only when the command's URL matches the current one, ignoring case,
		// so a result for a URL the cell no longer shows is ignored. Success and failure both
		// re-run updateContent: with the file present the image appears, otherwise the placeholder
		// stays. Cancellation only drops the reference.
		m_loadImageCommandListener = new CommandCallback() {
			
			@Override
			public void commandSucceded(CommandBase command) {
				ImageLoadCommand c = (ImageLoadCommand)command;
				if(c.loadedImageURL().equalsIgnoreCase(m_imageRemoteUrl))
				{
					m_loadImageCommand = null;
					
					updateContent();
				}
			}
			
			@Override
			public void commandFailed(CommandBase command) {
				ImageLoadCommand c = (ImageLoadCommand)command;
				if(c.loadedImageURL().equalsIgnoreCase(m_imageRemoteUrl))
				{
					m_loadImageCommand = null;
					
					updateContent();
				}
			}
			
			@Override
			public void commandCancelled(CommandBase command) {
				ImageLoadCommand c = (ImageLoadCommand)command;
				if(c.loadedImageURL().equalsIgnoreCase(m_imageRemoteUrl))
				{
					m_loadImageCommand = null;
				}
			}
		};
	}
	
	
}
