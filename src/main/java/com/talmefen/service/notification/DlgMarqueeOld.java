/*
 * Shows a notice as a text line sliding across a toast-type window that is attached once in the
 * constructor and kept attached. popDialog sets colours and text, measures the text width, and
 * 3000 ms later startscroll runs a linear TranslateAnimation from the right edge to fully off the
 * left. When it ends, the text hides, the container slides out, and a background thread counts
 * seconds until the notice's interval passes, then calls the registered CallBack. OnFinished must
 * have been called by then, as finish is invoked on mCallBack directly.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

public class DlgMarqueeOld {

	private static final String TAG = "TalmefenNoticeService";
	private NoticeItemInfo mInfo;
	private Context appCon;
	private View popView;
	private Animation anima;
	private Animation anima2;
	private TextView mMarqueeText;
	LinearLayout mLinearLayout;
	TranslateAnimation animation;

	/**
	 * size is the measured text width in pixels; width and height are the screen size, with width
	 * used as the animation start.
	 */
	int size, width, height;
	CallBack mCallBack;
	private WindowManager wm;

	public DlgMarqueeOld(Context ctx) {
		this.appCon = ctx;
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		LayoutInflater inflater = LayoutInflater.from(appCon);
		popView = inflater.inflate(R.layout.pop_notice2, null);
		anima = AnimationUtils.loadAnimation(this.appCon, R.anim.slide_right_in);
		anima2 = AnimationUtils.loadAnimation(this.appCon,
				R.anim.slide_left_out);
		mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
		mMarqueeText = (TextView) popView.findViewById(R.id.mytview);
		mLinearLayout.setVisibility(View.INVISIBLE);
		mMarqueeText.setVisibility(View.INVISIBLE);
		paint = new Paint();
		// 布局参数

		wm = (WindowManager) this.appCon.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;

		wmParams.format = 1;
		// flag
		wmParams.flags = 56;
		// The view is attached here and this class never removes it, so each instance keeps one
		// window for its whole life.
		wm.addView(popView, wmParams);

	}

	public void OnFinished(CallBack callBack) {
		this.mCallBack = callBack;
	}

	/**
	 * 显示滚动消息内容
	 * 
	 * @param info
	 */

	public boolean popDialog(final NoticeItemInfo info, final long duration) {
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

	private void popDlgInner(final NoticeItemInfo info, long duration) {
		Log.d("TAG", "popDlgInner");
		this.mInfo = info;
		mLinearLayout.setBackgroundColor(mInfo.bj_color);
		// Alpha on the container also fades its child text, not only the background colour.
		mLinearLayout.setAlpha(mInfo.bj_alpha);
		mLinearLayout.setVisibility(View.VISIBLE);
		mLinearLayout.startAnimation(anima);

		mMarqueeText.setTextColor(mInfo.text_color);
		mMarqueeText.setText(mInfo.content);
		paint.setTextSize(mMarqueeText.getTextSize());
		size = (int) paint.measureText(mMarqueeText.getText().toString());
		// This delayed start is never cancelled, so each popDialog call leads to its own
		// startscroll.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startscroll();
				Log.d("TAG", "handler.runrun");
			}
		}, 3000);
	}

	public interface CallBack {
		void finish();
	}

	public boolean label = false;
	public int count = 0;
	public int interval = 0;
	private Handler handler = new Handler() {
		// 接收到消息后处理
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// 弹出窗口可见
				mMarqueeText.setAlpha(1);
				Log.d("TAG", "handleMessage");
				break;
			default:
				break;
			}
		}
	};

	Paint paint;
	
	/**
	 * 可以调整的布局参数
	 */
	private WindowManager.LayoutParams wmParams;

	public void startscroll() {
		Log.d("TAG", "width===" + width + "size==" + size);
		// Moves from x = width to x = -size: with a 1080 px screen and 400 px of text, it travels
		// 1480 px.
		animation = new TranslateAnimation(width, -size, 0, 0);
		animation.setInterpolator(new LinearInterpolator());
		// Duration is 1500 ms per character, so 20 characters take 30 s; it is read before the
		// padding below, so the spaces add no time.
		animation
				.setDuration(mMarqueeText.getText().toString().length() * 1500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("startscroll", "onAnimationStart");

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("startscroll", "onAnimationEnd");
				mMarqueeText.setVisibility(View.INVISIBLE);
				// Setting label starts the countdown loop below, and the loop clears it on
				// finishing.
				label = true;
				mLinearLayout.startAnimation(anima2);
				mLinearLayout.setVisibility(View.INVISIBLE);
				// The countdown sleeps one second per pass, so interval counts seconds; 0 becomes
				// 100, and interval 5 calls finish about 5 s after the slide-out, on this
				// background thread rather than the main one.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (mInfo.interval == 0) {
							interval = 100;
						} else {
							interval = mInfo.interval;
							Log.d("TAG", "else  mInfo.interval>>>>>"
									+ mInfo.interval);
						}
						while (label) {
							count += 1;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (count >= interval) {
								count = 0;
								label = false;
								mCallBack.finish();
								
							}
						}
					}
				}).start();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// 设置动画结束时保留结束状态
		animation.setFillAfter(true);
		mMarqueeText.setVisibility(View.VISIBLE); // 把滚动条显示出来
		// Text narrower than the screen gets a long run of spaces; size is not measured again, so
		// the travel distance stays the same.
		if (size < width) {
			String contentTemp = mMarqueeText.getText().toString()
					+"                                                                                                                       ";
			mMarqueeText.setText(contentTemp);
		}
		mMarqueeText.setBackgroundColor(mInfo.bj_color);
		mMarqueeText.startAnimation(animation);
	}

}
