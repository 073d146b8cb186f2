/*
 * Holds extra facts for an image load: whether the media is an image or a video, its local media
 * id, an optional target size, and a thumbnail kind that starts at -1.
 */
package com.nostra13.universalimageloader.extra;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageLoadingExtraInfo {
	public int mThumbKind = -1;
	public boolean mIsImage;
	public boolean mIsVideo;
	public Long mLocalMediaId;
	public ImageSize mImageSize;
	
	public ImageLoadingExtraInfo(boolean isImage, boolean isVid, Long localMediaId) {
		mIsImage = isImage;
		mIsVideo = isVid;
		mLocalMediaId = localMediaId;
		mImageSize = null;
	}
	
	public ImageLoadingExtraInfo(boolean isImage, boolean isVid, Long localMediaId, ImageSize imageSize) {
		this(isImage, isVid, localMediaId);
		mImageSize = imageSize;
	}
}
