/*
 * Draws a highlight rectangle over a region of the screen and moves it in response to named
 * actions. parse reads position, size, colors, stroke width, animation duration and a JSON table
 * of named rectangles. getView creates the FocusBoxView that onAction then drives, so getView must
 * run before any action. A "focus" action takes its rectangle from that table or from four literal
 * numbers and hands it to the view. The view jumps there on first use and otherwise animates each
 * edge linearly from the current rectangle. onDraw can shade everything outside the rectangle with
 * bgcolor and outlines it in the box color.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.View;

import com.prisavo.wae.uiAcceleration.ActionDef;
import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusBox extends Node {
	public int duration;
	public int box_color;
	public int bgcolor;
	public int stroke_width;
	/**
	 * Named target rectangles filled by parse, keyed by the entry's "index" value or, without one,
	 * by its position in the JSON array as a decimal string.
	 */
	HashMap<String, RectF> grids;
	public FocusBox() {
		grids = new HashMap<String, RectF>();
	}

	@Override
	public void parse(UiNodeDef tree) {
		// Definitions with any other name are ignored, leaving every field at its default.
		if(tree!=null && tree.getName().equals("FocusBox")) {
			Map<String, String> propertys = tree.getPropertys();
			this.x = safeInt(propertys.get("x"),0);
			this.y = safeInt(propertys.get("y"),0);
			this.width = safeInt(propertys.get("width"),0);
			this.height = safeInt(propertys.get("height"),0);
			this.duration = safeInt(propertys.get("duration"), 100);
			this.box_color = safeColor(propertys.get("box_color"),0xff000000);
			this.bgcolor = safeColor(propertys.get("bgcolor"),0x0);
			this.stroke_width = safeInt(propertys.get("stroke_width"),1);
			// The grid property is a JSON array of objects such as
			// {"location":"10,20,100,50","index":"a"}, which becomes the key "a" mapped to
			// RectF(10,20,110,70).
			String grid = propertys.get("grid");
			if(grid!=null) {
				try {
					JSONArray array = new JSONArray(grid);
					int len = array.length();
					for(int i=0; i<len; i++) {
						JSONObject json = array.getJSONObject(i);
						String loc = json.optString("location","");
						String lstr[] = loc.split(",");
						// Entries with fewer than four comma-separated numbers are skipped without
						// a key, so later positional keys keep their original array positions.
						if(lstr.length >= 4) {
							float x = Float.parseFloat(lstr[0]);
							float y = Float.parseFloat(lstr[1]);
							float w = Float.parseFloat(lstr[2]);
							float h = Float.parseFloat(lstr[3]);
							RectF rc = new RectF(x, y, x+w, y+h);
							if(json.has("index")) {
								this.grids.put(json.optString("index",""+i), rc);
							} else {
								this.grids.put("" + i, rc);
							}
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	FocusBoxView myView;
	@Override
	public View getView(Context ctx) {
		// Replaces the view on every call; onAction always talks to the most recently created
		// view.
		myView = new FocusBoxView(ctx);
		return myView;
	}

	@Override
	public boolean onAction(ActionDef act, final Runnable onAnimEnd) {
		String name = act.getName();
		if(name.equals("focus")) {
			// Fewer than four arguments means a grid key in args[0]; four or more means literal
			// x,y,w,h. An empty argument string splits to one empty key, which matches only a grid
			// entry stored under "".
			String [] args = act.getArgs().split(",");
			RectF rect=null;
			if(args.length<4 && args.length>0) {
				if(grids.containsKey(args[0])) {
					rect = grids.get(args[0]);
				}
			} else if(args.length>=4) {
				float x = Float.parseFloat(args[0]);
				float y = Float.parseFloat(args[1]);
				float w = Float.parseFloat(args[2]);
				float h = Float.parseFloat(args[3]);
				rect = new RectF(x, y, x+w, y+h);
			}
			// With no resolved rectangle the action still returns true, but nothing moves and
			// onAnimEnd is not run.
			if(rect!=null) {
				// The view's current rectangle is the animation start; it is null until the first
				// focus, which makes the view jump instead of animate.
				RectF from = myView.focusRect;
				myView.boxColor = box_color;
				myView.focus(from, rect, duration, onAnimEnd);
			}
			return true;
		}
		if(name.equals("hide")) {
			myView.setVisibility(View.INVISIBLE);
			return true;
		}
		if(name.equals("show")) {
			myView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "FocusBox [grids=" + grids + ", width=" + width + ", height="
				+ height + "]";
	}


	public class FocusBoxView extends View implements ValueAnimator.AnimatorUpdateListener {

		RectF focusRect ;
        int boxColor = Color.YELLOW;
        ValueAnimator animator;
		public FocusBoxView(Context ctx) {
			super(ctx);
		}

		void focus(final RectF from, final RectF to, long duration, final Runnable onAnimEnd) {
			// On the first focus there is nothing to animate from, so the view snaps to the target
			// and runs the callback synchronously.
			if(from == null) {
				focusRect = to;
				invalidate();
				if(onAnimEnd!=null) {
					Log.v("FocusBoxView", "onAnimEnd.run()");
					onAnimEnd.run();
				}
				return;
			}
			// Stops any running move so two animators never write focusRect at once.
			if(this.animator!=null) {
                this.animator.cancel();
            }
            this.animator = ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
								@Override
								public RectF evaluate(float fraction, RectF startValue,
										RectF endValue) {
									// Each edge moves linearly: from (0,0,10,10) to (20,20,40,40)
									// at fraction 0.5 gives (10,10,25,25).
									float l1 = startValue.left + (endValue.left - startValue.left)*fraction;
									float t1 = startValue.top + (endValue.top - startValue.top)*fraction;
									float r1 = startValue.right + (endValue.right - startValue.right)*fraction;
									float b1 = startValue.bottom + (endValue.bottom - startValue.bottom)*fraction;
									return new RectF(l1, t1, r1, b1);
								}
            },
			from, to);
            this.animator.setDuration(duration);
            this.animator.addUpdateListener(this);
            this.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                	Log.v("FocusBoxView", "animation start at :" + System.currentTimeMillis());
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets the exact target object, not the last interpolated copy, so later focus
                    // calls start from it.
                    focusRect = to;
                    invalidate();
                    if(onAnimEnd!=null) {
                    	Log.v("FocusBoxView", "onAnimEnd.run()");
                        onAnimEnd.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });
            animator.start();

		}

		
		@Override
		protected void onDraw(Canvas canvas) {
			if(focusRect == null) {
				return;
			}
			if(bgcolor!=0) {
				// Shading happens only when the focus rectangle lies strictly inside the node's
				// bounds; touching or crossing an edge skips it.
				if(
					x < focusRect.left
					&&
					y < focusRect.top
					&&
					x+width > focusRect.right
					&&
					y+height > focusRect.bottom
				) {
					Paint p = new Paint();
					p.setColor(bgcolor);
					// Four bands cover the area around the hole: for bounds 0,0,100,100 and focus
					// 10,10,30,30 they are (0,0,100,10), (0,10,10,30), (30,10,100,30) and
					// (0,30,100,100).
					canvas.drawRect(new RectF(x, y, x+width, focusRect.top), p);
					canvas.drawRect(new RectF(x, focusRect.top, focusRect.left, focusRect.bottom), p);
					canvas.drawRect(new RectF(focusRect.right, focusRect.top, x+width, focusRect.bottom), p);
					canvas.drawRect(new RectF(x, focusRect.bottom, x+width, y+height), p);
				}
				}
			//draw stroke
			if(focusRect!=null ) {
				Paint strokPaint = new Paint();
				strokPaint.setColor(boxColor);
				int strokeW = stroke_width;
                // Widths below 2 draw four lines with a fresh Paint, whose default stroke width is
                // the hairline.
                if(strokeW<2) {
                	canvas.drawLine(focusRect.left, focusRect.top, focusRect.left, focusRect.bottom, strokPaint);
					canvas.drawLine(focusRect.right, focusRect.top, focusRect.right, focusRect.bottom, strokPaint);
					canvas.drawLine(focusRect.left, focusRect.top, focusRect.right, focusRect.top, strokPaint);
					canvas.drawLine(focusRect.left, focusRect.bottom, focusRect.right, focusRect.bottom, strokPaint);
                } else {
                	// Excluding the inner rectangle inset by strokeW and then filling the whole
                	// rectangle leaves a border strokeW wide inside its edges, e.g. 3 pixels for
                	// rect 10,10,50,50 with inner 13,13,47,47.
                	canvas.clipRect(new RectF(focusRect.left+strokeW, focusRect.top+strokeW, focusRect.right-strokeW, focusRect.bottom-strokeW), Region.Op.DIFFERENCE);
					canvas.drawRect(focusRect, strokPaint);
				}
			}
		}
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Each frame stores the evaluator's newly built RectF and requests a redraw.
			focusRect = (RectF) animation.getAnimatedValue();
			invalidate();
		}

	}
    
	
}
