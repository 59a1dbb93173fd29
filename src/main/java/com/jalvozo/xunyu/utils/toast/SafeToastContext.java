/*
 * Supplies a context for toast views whose application context hands out a WindowManager that
 * swallows failures from addView. SafeToastContext wraps a caller context, and its
 * getApplicationContext wraps the real application context in ToastContextWrapper. The
 * WINDOW_SERVICE lookup of that wrapper returns a SafeWindowManager around the real WindowManager.
 * Every other service lookup and WindowManager call passes straight through to the wrapped object.
 */
package com.jalvozo.xunyu.utils.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SafeToastContext extends ContextWrapper {

	public SafeToastContext(Context base) {
		super(base);
	}

	@Override
	public Context getApplicationContext() {
		// A new wrapper is built on each call, so callers never share one instance.
		return new ToastContextWrapper(getBaseContext().getApplicationContext());
	}

	private final class ToastContextWrapper extends ContextWrapper {

		private ToastContextWrapper(Context base) {
			super(base);
		}

		@Override
		public Object getSystemService(String name) {
			if (WINDOW_SERVICE.equals(name)) {
				// A freshly fetched WindowManager is wrapped on each request; other service names
				// fall through to the base lookup unchanged.
				return new SafeWindowManager((WindowManager) getBaseContext().getSystemService(name));
			} else {
				return super.getSystemService(name);
			}
		}
	}

	private final class SafeWindowManager implements WindowManager {

		private final WindowManager delegate;

		private SafeWindowManager(WindowManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public Display getDefaultDisplay() {
			return this.delegate.getDefaultDisplay();
		}

		@Override
		public void removeViewImmediate(View view) {
			this.delegate.removeViewImmediate(view);
		}

		@Override
		public void addView(View view, ViewGroup.LayoutParams layoutParams) {
			// A BadTokenException, or any other Throwable, is logged and dropped, so addView
			// returns normally to its caller.
			try {
				this.delegate.addView(view, layoutParams);
			} catch (WindowManager.BadTokenException e) {
				Log.e(e.toString(), "get exception here");
			} catch (Throwable throwable) {
				Log.e(throwable.toString(), throwable.getMessage());
			}
		}

		@Override
		public void removeView(View view) {
			this.delegate.removeView(view);
		}

		// Hidden in the SDK but abstract in the platform's class, which this is compiled against.
		public android.graphics.Region getCurrentImeTouchRegion() {
			return this.delegate.getCurrentImeTouchRegion();
		}

		public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
			this.delegate.requestAppKeyboardShortcuts(receiver, deviceId);
		}

		@Override
		public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
			this.delegate.updateViewLayout(view, layoutParams);
		}
	}
}
