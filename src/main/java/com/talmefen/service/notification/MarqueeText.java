/*
 * Scrolls its text sideways by posting itself as a Runnable: startScroll queues run, which moves
 * the offset 2 pixels per tick and reposts every 5 ms. Once the text has scrolled out, a set
 * listener is notified and stopScroll ends the loop on the next tick; without a listener the view
 * stays at the end, still reposting.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeText extends TextView implements Runnable{

	private int currentScrollX;
	private int textWidth;
	private boolean isStop = false;
	private boolean isMeasure = false;
	public boolean flag = false;

	public interface OnScrollOnceOver {
		void onScrollOver();
	}

	private OnScrollOnceOver mOSrollOver;

	public MarqueeText(Context context) {
		super(context);
	}

	public MarqueeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isMeasure) {
			// 文字宽度只需要获取一次就可以了
			getTextWidth();
			isMeasure = true;
		}
	}

	public int getTextWidth() {
		Paint paint = this.getPaint();
		String str = this.getText().toString();
		textWidth = (int) paint.measureText(str);
		return textWidth;
	}

	public void run() {
		currentScrollX += 2;
		scrollTo(currentScrollX, 0);
		if (isStop) {
			return;
		}
		if (getScrollX() >= getTextWidth()) {
			// 文字已完全滚出，停在末尾
			scrollTo(textWidth,0);
			currentScrollX = textWidth;
			// 如果设置了滚动事件
			if (mOSrollOver != null) {
				mOSrollOver.onScrollOver();
				stopScroll();
			}
		}
		postDelayed(this, 5);
	}
	
	//设置文字滚动结束事件
	public void setOnScr0llerOver(OnScrollOnceOver onScrollerOver) {
		mOSrollOver = onScrollerOver;
	}

	public void startScroll() {
		// Starting at minus the view width makes the text enter from the right edge; with a
		// 400-pixel view and 1000-pixel text, run needs 700 ticks to reach 1000.
		currentScrollX = -this.getWidth();
		isStop = false;
		// Dropping any queued run keeps a second call from running two loops at double speed.
		this.removeCallbacks(this);
		post(this);
	}

	// 停止滚动
	public void stopScroll() {
		currentScrollX = 0;
		isStop = true;
	}

}
