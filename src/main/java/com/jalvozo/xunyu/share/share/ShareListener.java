/*
 * Callbacks for a share's outcome; onStart is optional and does nothing unless overridden.
 */
package com.jalvozo.xunyu.share.share;

public abstract class ShareListener {

	public void onStart(){
	}

	public abstract void onSuccess();

	public abstract void onCancel();

	public abstract void onError(Exception e);


}
