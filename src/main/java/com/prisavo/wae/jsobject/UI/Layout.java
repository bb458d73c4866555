/*
 * Moves and resizes the hosting activity's window on request. resize reads the window's current
 * attributes, overwrites position and size, and applies them again.
 */
package com.prisavo.wae.jsobject.UI;

import android.view.WindowManager;

import com.prisavo.wae.WaeAbstractJsObject;

public class Layout extends WaeAbstractJsObject {
	@Override
	protected void init() {
	}

	public void resize(final int x, final int y, final int width,
			final int height) {
		// The window attributes are changed inside a Runnable on the UI thread, so resize returns
		// before the new geometry takes effect.
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WindowManager.LayoutParams layoutParams = view.activity
						.getWindow().getAttributes();
				layoutParams.x = x;
				layoutParams.height = height;
				layoutParams.width = width;
				layoutParams.y = y;
				view.activity.getWindow().setAttributes(layoutParams);
			}
		});
	}
}
