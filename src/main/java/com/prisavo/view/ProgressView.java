/*
 * Builds a full-screen overlay: a centered large spinner on a semi-transparent black background
 * (alpha 0x88, about 53% opaque). The overlays are cached per requesting class by class name. A
 * static field remembers the overlay built or returned last, for getCreatedProgressView. release
 * drops every cached overlay tied to a given Context.
 */
package com.prisavo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Iterator;

public final class ProgressView {
	/**
	 * Last overlay handed out by either getProgressView, shared by all callers; null before the
	 * first call or after release for its context.
	 */
	private static LinearLayout linearLayout;

	/**
	 * One overlay per requesting class, keyed by fully qualified class name.
	 */
	private static HashMap<String, LinearLayout> progressViews = new HashMap<String, LinearLayout>(5);

	/**
	 * 返回一个全屏半透明的 progress 遮罩，每个类只创建一次并缓存。
	 * 
	 * @param context
	 * @param cls
	 * @return
	 */

	public static View getProgressView(Context context, Class cls) {
		linearLayout = progressViews.get(cls.getName());

		// A cached overlay is reused if it is detached or belongs to the same context; an overlay
		// of activity A still attached elsewhere makes a call from activity B build and cache a
		// new one.
		if (linearLayout != null && (linearLayout.getParent() == null || linearLayout.getContext() == context)) {
			return linearLayout;
		} else {

			linearLayout = new LinearLayout(context);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setBackgroundColor(0x88000000);

			ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			progress.setLayoutParams(progressParams);
			progress.setScrollBarStyle(android.R.attr.progressBarStyleLarge);

			// Every overlay built by this method gets id 1; the deprecated variant sets no id.
			linearLayout.setId(1);
			linearLayout.addView(progress);
			progressViews.put(cls.getName(), linearLayout);
			return linearLayout;
		}

	}

	@Deprecated
	public static View getProgressView(Context context) {
		linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundColor(0x88000000);

		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progress.setLayoutParams(progressParams);
		progress.setScrollBarStyle(android.R.attr.progressBarStyleLarge);

		linearLayout.addView(progress);
		return linearLayout;
	}

	public static View getCreatedProgressView() {
		return linearLayout;
	}

	/**
	 * Forgets the overlays made for context, so the cache does not keep a destroyed screen.
	 */
	public static void release(Context context) {
		// Removing through the iterator avoids ConcurrentModificationException while scanning the
		// map's values.
		Iterator<LinearLayout> it = progressViews.values().iterator();
		while (it.hasNext()) {
			if (it.next().getContext() == context) {
				it.remove();
			}
		}
		// Also clears the last-overlay reference, so getCreatedProgressView stops returning the
		// released screen's view.
		if (linearLayout != null && linearLayout.getContext() == context) {
			linearLayout = null;
		}
	}
}
