/*
 * Holds a share image as a bitmap or as a path or URL string; each constructor sets one and leaves
 * the other null.
 */
package com.jalvozo.xunyu.share.share;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ShareImageObject  implements Serializable {

	private Bitmap mBitmap;
	private String mPathOrUrl;
	
	public ShareImageObject(Bitmap bitmap){
		mBitmap = bitmap;
	}

	public ShareImageObject(String pathOrUrl){
		mPathOrUrl = pathOrUrl;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	public String getPathOrUrl() {
		return mPathOrUrl;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setPathOrUrl(String pathOrUrl) {
		mPathOrUrl = pathOrUrl;
	}
}
