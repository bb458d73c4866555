/*
 * Draws a rectangular focus outline and slides it from one rectangle to another. focus() runs a
 * ValueAnimator whose evaluator interpolates RectF corners. On each frame onAnimationUpdate stores
 * the result in focusRect and redraws, and onDraw paints that rectangle. When bgcolor is non-zero
 * and focusRect lies strictly inside the x/y/width/height region, onDraw also fills the four bands
 * around it with bgcolor. setUpAnimation only builds a separate uiAnimation helper, which focus()
 * does not use.
 */
package com.prisavo.wae.Animation;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class FocusBoxView extends View implements ValueAnimator.AnimatorUpdateListener
{
	/**
	 * 画笔默认为白色
	 */
	public int boxColor = 0xFFFFFFFF;

	/**
	 * 动画
	 */
	public ValueAnimator animator;

	/**
	 * 持续时间
	 */
	public int duration = 500;

	/**
	 * 背景颜色
	 */
	public int bgcolor;

	/**
	 * 矩形描边宽度
	 */
	public int stroke_width = 4;

	public FocusBoxView( Context context )
	{
		super( context );

		setUpAnimation();

	}

	public FocusBoxView( Context context , AttributeSet attrs , int defStyleAttr )
	{
		super( context , attrs , defStyleAttr );

		setUpAnimation();

	}

	/**
	 * 当前焦点框
	 */
	RectF focusRect;

	/**
	 * Outer region in view coordinates that onDraw fills with bgcolor around focusRect. The fill
	 * is done only when focusRect lies strictly inside this region.
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Read here only by the debug log in focus().
	 */
	View mV;

	/**
	 * 
	 * @param from
	 *            开始的焦点
	 * @param to
	 *            最后焦点在哪
	 * @param v
	 *            未使用
	 * @param img
	 *            未使用
	 */
	public void focus( RectF from , final RectF to , final View v , final ImageView img , long duration )
	{
		Log.d( "FocusBoxView" , "mV===" + mV );
		// Per ValueAnimator, cancelling a started animator calls onAnimationCancel and then
		// onAnimationEnd. So the old listener snaps focusRect to its own target before the new
		// animation's updates take over.
		if ( this.animator != null )
		{
			animator.cancel();
			this.animator = null;
		}

		// Raises this view above its siblings so the box is drawn over them.
		this.bringToFront();
		this.clearAnimation();

		// Linear interpolation of each edge. For example, left going from 0 to 100 at fraction
		// 0.25 gives 25. A new RectF is returned on every frame, so focusRect never aliases from
		// or to while the animation runs.
		this.animator = ValueAnimator.ofObject( new TypeEvaluator<RectF>( ) {
			@Override
			public RectF evaluate( float fraction , RectF startValue , RectF endValue )
			{
				float left = startValue.left + ( endValue.left - startValue.left ) * fraction;
				float top = startValue.top + ( endValue.top - startValue.top ) * fraction;
				float right = startValue.right + ( endValue.right - startValue.right ) * fraction;
				float bottom = startValue.bottom + ( endValue.bottom - startValue.bottom ) * fraction;
				return new RectF( left , top , right , bottom );
			}
		} , from , to );

		// Uses the duration argument, which shadows the duration field.
		this.animator.setDuration( duration );

		this.animator.addUpdateListener( this );
		this.animator.addListener( new Animator.AnimatorListener( ) {
			public void onAnimationStart( Animator animation )
			{

				Log.v( "FocusBoxView" , "animation start at :" + System.currentTimeMillis( ) );
			}

			public void onAnimationRepeat( Animator animation )
			{}

			public void onAnimationEnd( Animator animation )
			{
				// Stores the caller's own RectF object, so any later change to it shows on the
				// next redraw.
				focusRect = to;
				invalidate( );
				FocusBoxView.this.setVisibility( View.VISIBLE );
			}

			public void onAnimationCancel( Animator animation )
			{}
		} );
		this.animator.start( );

	}

	/**
	 * onDraw reads boxColor, not this field.
	 */
	public int box_color;

	public uiAnimation mUiAnimation;

	@Override
	protected void onDraw( Canvas canvas )
	{
		// Nothing is drawn until the first animation update or end sets focusRect.
		if ( focusRect == null )
			return;

		// Example: with x=0, y=0, width=100, height=100 and focusRect (10,10,90,90), the bands are
		// top 0..10 full width, left 0..10 and right 90..100 across rows 10..90, and bottom
		// 90..100.
		if ( bgcolor != 0 && ( x < focusRect.left && y < focusRect.top && x + width > focusRect.right && y + height > focusRect.bottom ) )
		{
			Paint mClearPaint = new Paint( );
			mClearPaint.setColor( bgcolor );

			canvas.drawRect( new RectF( x , y , x + width , focusRect.top ) , mClearPaint );
			canvas.drawRect( new RectF( x , focusRect.top , focusRect.left , focusRect.bottom ) , mClearPaint );
			canvas.drawRect( new RectF( focusRect.right , focusRect.top , x + width , focusRect.bottom ) , mClearPaint );

			canvas.drawRect( new RectF( x , focusRect.bottom , x + width , y + height ) , mClearPaint );
		}

		if ( focusRect != null )
		{
			Paint mPaint = new Paint( );

			mPaint.setStrokeWidth( this.stroke_width );
			mPaint.setColor( this.boxColor );

			mPaint.setFlags( Paint.ANTI_ALIAS_FLAG );
			mPaint.setAntiAlias( true );
			mPaint.setStyle( Paint.Style.STROKE );

			// A stroke width of 0 or 1 is drawn as four separate lines. Wider strokes clip out the
			// interior, inset by stroke_width, before drawing the rectangle.
			if ( this.stroke_width < 2 )
			{
				canvas.drawLine( focusRect.left , focusRect.top , focusRect.left , focusRect.bottom , mPaint );
				canvas.drawLine( focusRect.right , focusRect.top , focusRect.right , focusRect.bottom , mPaint );
				canvas.drawLine( focusRect.left , focusRect.top , focusRect.right , focusRect.top , mPaint );
				canvas.drawLine( focusRect.left , focusRect.bottom , focusRect.right , focusRect.bottom , mPaint );
			}
			else
			{
				canvas.clipRect( new RectF( focusRect.left + this.stroke_width , focusRect.top + this.stroke_width , focusRect.right
						- this.stroke_width , focusRect.bottom - this.stroke_width ) , Region.Op.DIFFERENCE );

				canvas.drawRect( focusRect , mPaint );
			}

		}
	}

	/**
	 * 初始化动画
	 */
	void setUpAnimation( )
	{

		// The finish listener does nothing, so this helper has no effect on drawing.
		mUiAnimation = new uiAnimation( );
		mUiAnimation.setOnFinishLisener( new uiAnimation.SetOnfinish( ) {

			@Override
			public void onfinish( )
			{

			}

		} );

	}

	@Override
	public void onAnimationUpdate( ValueAnimator animation )
	{
		// This is the fresh RectF produced by the evaluator for the current fraction.
		this.focusRect = (RectF) animation.getAnimatedValue( );
		this.invalidate( );
	}

}
