/*
 * Shows a notice in a system-alert window with a title, content, an animated icon and a cancel
 * button. The window goes away when the button is pressed or after the given duration. isAttached
 * guards both adding and removing, so a second popDialog while the notice is shown returns false,
 * and the view is removed at most once per showing. Pressing the button also reports the notice id
 * to the OnReadOneListener, if one is set; the timed removal does not.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

public class DlgSimple {

	private static final String TAG = "TalmefenNoticeService";
	private Context appContext;
	private View popView;
	private ViewHolder1 hh;
	/** 可以调整的布局参数 */
	private WindowManager.LayoutParams wmParams;
	private WindowManager wm;

	/**
	 * True between addView and removeView; changed on the handler's thread and also read by
	 * popDialog on the caller's thread.
	 */
	private boolean isAttached = false;

	public DlgSimple(Context ctx) {
		this.appContext = ctx;
		this.wm = (WindowManager) this.appContext.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(appContext);
		popView = inflater.inflate(R.layout.pop_notice1, null);
		hh = new ViewHolder1();
		hh.txtTitle = (TextView) popView.findViewById(R.id.txt_title);
		hh.txtContent = (TextView) popView.findViewById(R.id.txt_content);
		hh.btCancel = (Button) popView.findViewById(R.id.bt_cancel);
		hh.icon = (ImageView) popView.findViewById(R.id.imageView1);
		// 布局参数

		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		wmParams.format = 1;
		// flag
		wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

	}

	public interface OnReadOneListener {
		void hasRead(int id);
	}

	OnReadOneListener onReadOneListener;

	public void setOnReadOneListener(OnReadOneListener l) {
		this.onReadOneListener = l;
	}

	
	public boolean popDialog(final NoticeItemInfo info, final long duration) {
		// Checked here and again in popDlgInner, because a posted call can run after another show
		// has already attached the view.
		if (isAttached) {
			// 如果已经显示了，则不显示
			return false;
		}
		Log.v(TAG, "Showing>>>>" + info.toString());

		if (Thread.currentThread().equals(Looper.getMainLooper())) {
			popDlgInner(info, duration);

		} else {
			handler.post(new Runnable() {
				public void run() {
					popDlgInner(info, duration);
				}
			});
		}
		return true;
	}

	/**
	 * Returns false when the view is already attached; popDialog discards this result.
	 */
	private boolean popDlgInner(final NoticeItemInfo info, long duration) {
		if (isAttached) {
			// 如果已经显示了，则不显示
			return false;
		}
		// If addView throws, the exception propagates and isAttached stays false.
		wm.addView(popView, wmParams);
		isAttached = true;
		if (hh != null) {
			hh.txtTitle.setText(info.title);
			hh.txtContent.setText(info.content);
			// A new listener is set on each showing, so hasRead receives the id of the notice now
			// on screen.
			hh.btCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 如果存在
					if (isAttached && wm != null && popView != null) {
						wm.removeView(popView);
						isAttached = false;
					}

					if (onReadOneListener != null) {
						onReadOneListener.hasRead(info.id);
					}
				}

			});

			hh.btCancel.requestFocus();
			// The icon background is cast to AnimationDrawable; a missing background skips the
			// start, and any other drawable type makes the cast throw.
			AnimationDrawable animDrawable = (AnimationDrawable) hh.icon
					.getBackground();
			if (animDrawable != null) {
				animDrawable.start();
			}
		}

		NotificationService.log("Showing the scorlling text , and delay : "
				+ duration);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				NotificationService.log("hide the scorlling text , and delay : "
						+ wm);
				// If the button has already removed the view, the isAttached check makes this
				// timed removal a no-op.
				if (isAttached && wm != null && popView != null) {
					wm.removeView(popView);
					isAttached = false;
				}
			}
		}, duration);
		return true;
	}

	class ViewHolder1 {
		public TextView txtTitle;
		public TextView txtContent;
		public Button btCancel;
		public ImageView icon;
	}

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * this object, and that thread must have one.
	 */
	private Handler handler = new Handler();

}
