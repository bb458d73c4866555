/*
 * Displays a notice as a scrolling text banner, inside a WaeActivity's root view or in an attached
 * window. show and popDialog run showInner, which attaches the view, sets the padded text and
 * colours, measures its width into totalTextWidth and picks one of two containers by the notice
 * position; 3000 ms later startScrollTask calls startscroll, which colours the text and starts
 * textAnima. textAnima reposts itself every scrollDelay ms, moving the horizontal text along x or,
 * for positions 0 and 2, the second text along y, wrapping at a width-based limit. stopscroll
 * cancels both tasks and detaches the view 500 ms later.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.prisavo.wae.WaeActivity;

public class DlgMarqueeNew {

	private static final String TAG = "TalmefenNotice";
	private NoticeItemInfo mInfo;
	private Context appCon;
	private View popView;
	private Animation anima;
	private Animation anima2;
	private Animation anima3;
	private Animation anima4;
	private TextView mMarqueeText;
	private TextView mMarqueeText2;
	LinearLayout mLinearLayout;
	LinearLayout mLinearLayout2;
	/**
	 * Pixel width of the padded marquee string, measured in showInner; start copies it into
	 * textAnima.textWidth, where it sets the wrap limit.
	 */
	int totalTextWidth; // The width of showing text
	/**
	 * 可以调整的布局参数
	 */
	private WindowManager.LayoutParams wmParams;
	private WindowManager wm;
	TranslateAnimation animation;
	/**
	 * Screen size read once in the constructor; it gives the off-screen starting offset and the
	 * wrap limit of the scroll.
	 */
	int displayWidth, displayHeight;

	CallBack mCallBack;

	public DlgMarqueeNew(Context ctx) {
		this.appCon = ctx;
		wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();
		LayoutInflater inflater = LayoutInflater.from(appCon);
		popView = inflater.inflate(R.layout.pop_notice2, null);
		anima = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_in);
		anima2 = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_out);
		anima3 = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_out);
		anima4 = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_in);
		mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
		mLinearLayout2 = (LinearLayout) popView.findViewById(R.id.lint2);
		mMarqueeText = (TextView) popView.findViewById(R.id.mytview);
		mMarqueeText2 = (TextView) popView.findViewById(R.id.mytview2);
		// Both containers and both texts start hidden; showInner reveals one container per notice,
		// and the text stays invisible until the scroll starts.
		mLinearLayout.setVisibility(View.GONE);
		mLinearLayout2.setVisibility(View.GONE);
		mMarqueeText.setVisibility(View.INVISIBLE);
		mMarqueeText2.setVisibility(View.INVISIBLE);
		// 布局参数
		wmParams = new WindowManager.LayoutParams();
		// The shared typeface is applied only when the service has loaded one; otherwise the
		// layout's font stays.
		if (NotificationService.fontFace != null) {
			mMarqueeText.setTypeface(NotificationService.fontFace);
			mMarqueeText2.setTypeface(NotificationService.fontFace);
		}
		wmParams.format = 1;
		// showInner sets the type again on every call before attaching, so this value matters only
		// until the first show.
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		Log.d("Notify", "type use TYPE_APPLICATION_OVERLAY");
		// The window neither takes focus nor receives touches, so input passes through to what
		// lies beneath it.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |

				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

	}

	public void OnFinished(CallBack callBack) {
		this.mCallBack = callBack;
	}

	/**
	 * 显示滚动消息内容
	 * 
	 * @param info
	 */

	public boolean show(final NoticeItemInfo info) {
		// Unlike popDialog, nothing here schedules removal; the banner scrolls until hide or
		// stopscroll is called.
		Log.v(TAG, "Showing >>>>>>>>" + info.toString());
		if (Thread.currentThread().equals(Looper.getMainLooper())) {
			showInner(info);
		} else {
			handler.post(new Runnable() {
				public void run() {
					showInner(info);
				}
			});
		}
		// Returns true in every case, even when attaching later fails inside showInner.
		return true;
	}

	/**
	 * Always posts, so hiding runs after any show already queued on the handler.
	 */
	public void hide() {
		handler.post(new Runnable() {
			public void run() {
				hideInner();
			}
		});
	}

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

	/**
	 * The duration timer starts when the view is attached, so it includes the 3000 ms wait before
	 * scrolling; with a duration of 2000 ms, stopscroll removes startScrollTask and no text ever
	 * moves.
	 */
	private void popDlgInner(final NoticeItemInfo info, long duration) {
		showInner(info);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopscroll();
			}
		}, duration);
	}

	void hideInner() {
		stopscroll();

	}

	public interface CallBack {
		void finish();
	}

	public boolean label = false;
	public int count = 0;
	public int interval = 0;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object; every view change and scroll step goes through it.
	 */
	private Handler handler = new Handler() {
		// 接收到消息后处理
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message code 100 resets the horizontal text to full opacity; any other code is
			// ignored.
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

	private void showInner(NoticeItemInfo info) {
		// Inside a WaeActivity the view becomes an ordinary child of the activity's root view, and
		// wmParams is not passed on this path.
		if (appCon instanceof WaeActivity) {
			Log.d(TAG, "showInner with activity: " + appCon);
			wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			WaeActivity activity = (WaeActivity) appCon;
			activity.getRootView().addView(popView);
		} else {
			Log.d(TAG, "showInner with services: " + appCon);

			// 不得已 先试用system alert，失败的话，再试用OVERLAY
			wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			boolean found = true;
			try {
				wm.addView(popView, wmParams);
			} catch (Exception ex) {
				ex.printStackTrace();
				found = false;
				Log.w(TAG,
						"found addView Error when TYPE_SYSTEM_ALERT , skip show dialog this time. error msg: "
								+ ex.getLocalizedMessage());

			}
			// If both window types fail, the errors are only logged and the method goes on to
			// configure a view that is attached to no window.
			if (found == false) {
				wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				try {
					wm.addView(popView, wmParams);
				} catch (Exception ex2) {
					ex2.printStackTrace();
					Log.w(TAG,
							"found addView Error when TYPE_APPLICATION_OVERLAY, skip show dialog this time. error msg: "
									+ ex2.getLocalizedMessage());
				}

			}

		}
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.requestFocus();
		popView.requestFocusFromTouch();
		this.mInfo = info;
		// Alpha byte 00 makes both containers transparent; the visible backdrop comes later from
		// bj_color on the text views in startscroll.
		mLinearLayout.setBackgroundColor(0x00FFFFFF);
		mLinearLayout.startAnimation(anima);
		mLinearLayout2.setBackgroundColor(0x00FFFFFF);
		// Position 0 plays anima4 and 2 plays anima on the second container; any other value just
		// reveals the first container, which already started anima above.
		if (mInfo.position == 0) {
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(anima4);
		} else if (mInfo.position == 2) {
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(anima);
		} else {
			mLinearLayout.setVisibility(View.VISIBLE);
		}

		String content1 = "";
		// A non-empty title is joined to the content with no separator; a null or empty title
		// yields the content alone.
		if (mInfo.title != null && mInfo.title.length() != 0)
			content1 = mInfo.title + mInfo.content;
		else
			content1 = mInfo.content;

		String contentTemp;

		// Text shorter than spaceString gets two copies of it and longer text gets one; the
		// padding counts toward totalTextWidth below, so it lengthens the scroll before the offset
		// wraps.
		if (content1.length() < spaceString.length())
			contentTemp = content1 + spaceString + spaceString;
		else
			contentTemp = content1 + spaceString;

		Log.d(TAG, "setTextColor mInfo.text_color: " + mInfo.text_color);
		mMarqueeText.setText("");
		// A negative scroll offset shifts the content right: on a 1080-pixel display, 50 - 1080 =
		// -1030 puts the text start 50 px from the right edge.
		mMarqueeText.scrollTo(50 - displayWidth, 0);// init pos
		mMarqueeText.setTextColor(mInfo.text_color);
		mMarqueeText.setText(contentTemp);

		mMarqueeText2.setText("");
		mMarqueeText2.scrollTo(50 - displayHeight, 0);// init pos
		mMarqueeText2.setTextColor(mInfo.text_color);
		mMarqueeText2.setText(contentTemp);

		// A new Paint with the view's text size measures the padded string to give totalTextWidth.
		Paint paint = new Paint();

		paint.setTextSize(mMarqueeText.getTextSize());

		totalTextWidth = (int) paint
				.measureText(mMarqueeText.getText().toString());
		LinearLayout parent = (LinearLayout) mMarqueeText.getParent();
		LinearLayout parent1 = (LinearLayout) mLinearLayout.getParent();
		// The outer container's gravity places the banner: 0 left-centre, 1 top, 2 right-centre,
		// anything else bottom; visibility is set again here so only the matching container shows.
		if (mInfo.position == 0) {
			parent1.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else if (mInfo.position == 1) {
			parent1.setGravity(Gravity.TOP);
			mLinearLayout2.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);
		} else if (mInfo.position == 2) {
			parent1.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.RIGHT);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else {
			parent1.setGravity(Gravity.BOTTOM);
			mLinearLayout.setVisibility(View.VISIBLE);
			mLinearLayout2.setVisibility(View.GONE);
		}

		// Scrolling begins 3000 ms later through startScrollTask, which stopscroll cancels if it
		// runs first.
		handler.postDelayed(startScrollTask, 3000);

	}

	/**
	 * True from the first scroll step until stopscroll clears it.
	 */
	public boolean isPlaying() {
		return textAnima.isPlaying;
	}

	public void startscroll() {
		// When the measured text is narrower than the screen, more spaces are appended to the
		// active view; totalTextWidth is not measured again, so the wrap limit still uses the
		// earlier width.
		if (totalTextWidth < displayWidth) {
			if (mInfo.position == 0
					|| mInfo.position == 2) {
				String contentTemp = mMarqueeText2.getText().toString()
						+ "                                                                                                                       ";
				mMarqueeText2.setText(contentTemp);
			} else {
				String contentTemp = mMarqueeText.getText().toString()
						+ "                                                                                                                       ";
				mMarqueeText.setText(contentTemp);
			}

		}
		// bj_alpha is a fraction scaled to 0-255: 0.5 gives 127 after the int cast.
		mMarqueeText.setBackgroundColor(mInfo.bj_color);
		mMarqueeText.getBackground().setAlpha((int) (mInfo.bj_alpha * 255));
		mMarqueeText2.setBackgroundColor(mInfo.bj_color);
		mMarqueeText2.getBackground().setAlpha((int) (mInfo.bj_alpha * 255));

		textAnima.start();
	}

	/**
	 * Cancels the pending start and any scroll steps, hides the horizontal text at once, then
	 * after 500 ms hides both containers and detaches the view from the activity root or the
	 * window manager.
	 */
	public void stopscroll() {
		handler.removeCallbacks(textAnima);
		handler.removeCallbacks(startScrollTask);
		textAnima.isPlaying = false;
		mMarqueeText.setVisibility(View.INVISIBLE);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				NotificationService.log("stopscroll .... ");
				// If both layouts are already GONE, the view has already been removed.
				if(mLinearLayout.getVisibility()==View.GONE && mLinearLayout2.getVisibility()==View.GONE)
				{
					
					return;
				}
				mLinearLayout.setVisibility(View.GONE);
				mLinearLayout2.setVisibility(View.GONE);
				popView.setVisibility(View.GONE);
				
				// Detach errors, such as for a view that was never attached, are swallowed.
				try {
					if (appCon instanceof WaeActivity) {
						WaeActivity activity = (WaeActivity) appCon;
						activity.getRootView().removeView(popView);
					} else {
						if (wm != null)
							wm.removeView(popView);
					}

				} catch (Exception ex) {
					// ignore
				}
			}
		}, 500);

	}

	/**
	 * Blank run appended in showInner to extend the measured scroll width.
	 */
	String spaceString = "                                                                                    ";

	// 自定义的滚动动画
	SimpleTextAnima textAnima = new SimpleTextAnima();

	/**
	 * Kept in a field so stopscroll can remove the exact runnable that showInner posted.
	 */
	private final Runnable startScrollTask = new Runnable() {
		@Override
		public void run() {
			startscroll();
		}
	};

	// 自定义滚动类
	class SimpleTextAnima implements Runnable {
		/**
		 * Defaults give 3 px per 25 ms tick; textWidth is overwritten by start before the first
		 * step.
		 */
		public int scrollStep = 3;// 滚动步长
		public int currentScrollPos = 0;// 当前位置
		public int scrollDelay = 25;// 刷新频率
		public int textWidth = 600;

		/**
		 * Time of the previous horizontal step; it starts at 0, so the first step's gap is clamped
		 * to two ticks.
		 */
		long lastTime = 0;
		public boolean isPlaying = false;

		@Override
		public void run() {
			isPlaying = true;
			// Vertical mode moves by a fixed step per tick and wraps past textWidth -
			// displayHeight + 500; with 2000 px of text and a 1920 px height it wraps past 580 and
			// restarts at -1870.
			if (mInfo.position == 0
					|| mInfo.position == 2) {
				mMarqueeText2.scrollTo(0, currentScrollPos);
				currentScrollPos += scrollStep;
				if (currentScrollPos > textWidth - displayHeight + 500) {
					currentScrollPos = 50 - displayHeight;
				}
			} else {
				mMarqueeText.scrollTo(currentScrollPos, 0);
				long now = System.currentTimeMillis();
				
				// The step follows real elapsed time, clamped between one and two ticks, so a late
				// tick catches up by at most double.
				long changeLong = now-lastTime;
				
				//fix sroll fast
				if(changeLong>scrollDelay*2){
					changeLong = scrollDelay*2;//如果超时2倍，就以一次2倍的时间计算
				}else if (changeLong<scrollDelay){
					changeLong = scrollDelay;
				}
				
				lastTime = now;

				// For example, 40 ms gives 3*40/25 = 4 px after integer division; 100 ms is
				// clamped to 50 and gives 6 px; 10 ms is raised to 25 and gives 3 px.
				int sstep = (int) ((scrollStep * changeLong) / scrollDelay);

				currentScrollPos += sstep;

				// With 3000 px of text on a 1080 px screen, the offset wraps past 2420 and
				// restarts at -1030, the same right-edge start that showInner uses.
				if (currentScrollPos > textWidth - displayWidth + 500) {
					currentScrollPos = 50 - displayWidth;
				}
			}
			
			

			// Each step reposts itself, and the loop ends only through removeCallbacks in
			// stopscroll.
			handler.postDelayed(this, scrollDelay);
		}

		public void start() {
			if (mInfo.position == 0
					|| mInfo.position == 2) {
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayHeight;// 起始位置
				mMarqueeText2.scrollTo(currentScrollPos, 0);
				mMarqueeText2.setVisibility(View.VISIBLE); // 把滚动条显示出来
				handler.post(this);
			} else {
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayWidth;// 起始位置
				mMarqueeText.scrollTo(currentScrollPos, 0);
				mMarqueeText.setVisibility(View.VISIBLE); // 把滚动条显示出来
				handler.post(this);
			}
		}
	}

}
