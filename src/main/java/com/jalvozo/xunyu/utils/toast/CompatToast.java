/*
 * Builds toasts through the platform's Toast.makeText and, on API 25 only, rewrites the toast
 * view's context to a SafeToastContext by reflection before the toast is used. The returned
 * CompatToast forwards each overridden call, covering text, view, duration, gravity, margin, show
 * and cancel, to the wrapped toast. As a result, the toast the wrapper builds through its own
 * super constructor is never configured or shown.
 */
package com.jalvozo.xunyu.utils.toast;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * A {@link Toast} that delegates to a wrapped toast whose view uses a {@link SafeToastContext}.
 */
public class CompatToast extends Toast {

	/**
	 * The toast that is actually configured and shown; it is set once at construction.
	 */
	private final Toast toast;

	private CompatToast(Context context, Toast toast) {
		super(context);
		this.toast = toast;
	}

	/**
	 * Same with {@link Toast#makeText(Context, CharSequence, int)}
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		// This runs before the wrapper is built, so the view already holds the replacement context
		// when show is first called.
		injectContext(toast.getView(), new SafeToastContext(context));
		return new CompatToast(context, toast);
	}

	/**
	 * On API 25, replaces the view's context via reflection.
	 */
	public static void injectContext(View view, Context context) {
		// Other API levels return without touching the view. If the mContext lookup or write
		// throws, the error is logged and the view keeps its original context.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
			try {
				Field contextField = View.class.getDeclaredField("mContext");
				contextField.setAccessible(true);
				contextField.set(view, context);
			} catch (Throwable throwable) {
				Log.e(throwable.toString(), throwable.getMessage());
			}
		}
	}

	@Override
	public View getView() {
		return toast.getView();
	}

	@Override
	public void setText(CharSequence s) {
		toast.setText(s);
	}

	@Override
	public void setView(View view) {
		toast.setView(view);
	}

	@Override
	public void setDuration(int duration) {
		toast.setDuration(duration);
	}

	@Override
	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	@Override
	public void setMargin(float horizontalMargin, float verticalMargin) {
		toast.setMargin(horizontalMargin, verticalMargin);
	}

	@Override
	public void show() {
		toast.show();
	}

	@Override
	public void cancel() {
		toast.cancel();
	}
}
