/*
 * Highlights a screen region and then shows an enlarged snapshot of it, in two phases that each
 * last half of duration. parse reads the same layout and grid properties as the plain focus box,
 * plus zoom_scale and update_on_focused. getView creates the FocusZoomBoxView that every action
 * uses. A "focus" action animates the outline to the target in IN_FOCUS mode. Its completion
 * callback then switches the view to IN_ZOOM, crops the target area out of the web view's drawing
 * cache and animates a scale from 1 to zoom_scale. "update" redraws part or all of the bound view
 * and refreshes its drawing cache, while animMode decides both how animation values are read and
 * which branch onDraw paints.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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

public class FocusZoomBox extends Node {

	public int box_color;
	public int bgcolor;
	public int stroke_width;
	/**
	 * End scale of the zoom phase, default 1.2, applied about the target's center.
	 */
	public float zoom_scale;
	/**
	 * When true, the target region of the web view is invalidated before its drawing cache is read
	 * during zoom.
	 */
	public boolean update_on_focused = false;
	public int duration;
	HashMap<String, RectF> grids;
	public FocusZoomBox() {
		grids = new HashMap<String, RectF>();
		
	}

	@Override
	public void parse(UiNodeDef tree) {
		if(tree!=null && tree.getName().equals("FocusZoomBox")) {
			Map<String, String> propertys = tree.getPropertys();
			this.x = safeInt(propertys.get("x"),0);
			this.y = safeInt(propertys.get("y"),0);
			this.width = safeInt(propertys.get("width"),0);
			this.height = safeInt(propertys.get("height"),0);
			this.duration = safeInt(propertys.get("duration"), 100);
			this.box_color = safeColor(propertys.get("box_color"),0xff000000);
			this.bgcolor = safeColor(propertys.get("bgcolor"),0x0);
			this.stroke_width = safeInt(propertys.get("stroke_width"),1);
			// The grid parsing below matches the plain focus box: same JSON shape, same keys, and
			// an error keeps the entries already stored.
			this.zoom_scale = safeFloat(propertys.get("zoom_scale"),1.2f);
			this.update_on_focused = safeBool(propertys.get("update_on_focused"),false);
			String grid = propertys.get("grid");
			if(grid!=null) {
				try {
					JSONArray array = new JSONArray(grid);
					int len = array.length();
					for(int i=0; i<len; i++) {
						JSONObject json = array.getJSONObject(i);
						String loc = json.optString("location","");
						String lstr[] = loc.split(",");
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
	FocusZoomBoxView myView;
	@Override
	public void setBindView(View v) {
		// Holds the view that "update" refreshes; a focus action later replaces it with the
		// service's web view.
		this.bmpView = v;
	}
	@Override
	public View getView(Context ctx) {
		myView = new FocusZoomBoxView(ctx);
		return myView;
	}

	View bmpView;
	@Override
	public boolean onAction(ActionDef act, final Runnable onAnimEnd) {
		String name = act.getName();
		if(name.equals("focus")) {
			// Same target resolution as the plain focus box: fewer than four args is a grid key,
			// four or more is literal x,y,w,h.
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
			if(rect!=null) {
				RectF from = myView.focusRect;
				myView.boxColor = box_color;
				// When the rectangle came from grids, this is the stored grid object itself, so
				// the clamping below edits that grid entry, and zoomRc shares the same object.
				final RectF targetRect =rect;
				// the rect animator needs focus mode, or the update listener casts a RectF to Float
				myView.animMode = myView.IN_FOCUS;
				// Integer halves split the time, e.g. duration 100 gives 50 ms to move and 50 ms
				// to zoom; 101 gives 50 each.
				myView.focus(from, rect, this.duration/2, new Runnable() {
					@Override
					public void run() {
						// Switches mode before showZoom starts so onAnimationUpdate reads the
						// float scale; scale starts at 1 so the first zoom frame matches the
						// outline size.
						myView.animMode = myView.IN_ZOOM;
						myView.zoomRc = targetRect;
						myView.scale = 1f;
						myView.boxColor = box_color;
						try {
							// The bitmap source is fetched fresh from the service each time,
							// overriding whatever setBindView stored.
							bmpView = service.getWebview();
							bmpView.setDrawingCacheEnabled(true);
							Log.v("WebView=", bmpView.toString());
							long ts = System.currentTimeMillis();

							if(update_on_focused) {
								bmpView.invalidate(new Rect((int)targetRect.left, (int)targetRect.top, (int)targetRect.right, (int)targetRect.bottom));
							}

							// If no cache bitmap is returned, srcBmp keeps its previous content,
							// or stays null so only the outline is drawn.
							Bitmap bmp = bmpView.getDrawingCache();
							if(bmp!=null){
								// The crop is clamped to the bitmap: target (-10,20,300,120) on a
								// 200x100 bitmap becomes (0,20,200,100), a 200x80 crop.
								if(targetRect.left<0) {
									targetRect.left = 0;
								}
								if(targetRect.top<0) {
									targetRect.top = 0;
								}
								int w = bmp.getWidth();
								int h = bmp.getHeight();
								if(targetRect.right>w) {
									targetRect.right = w;
								}
								if(targetRect.bottom>h) {
									targetRect.bottom = h;
								}

								myView.srcBmp = Bitmap.createBitmap(bmp, (int) targetRect.left, (int) targetRect.top,
										(int) targetRect.width(), (int) targetRect.height());
							}
							Log.v("Get draw", "time="+(System.currentTimeMillis()-ts)+"ms");
						}catch(Exception e){
							e.printStackTrace();
						}

						// onAnimEnd is handed on to the zoom phase, so the caller learns of
						// completion only after both phases.
						myView.showZoom(1f, zoom_scale, duration/2, onAnimEnd);
					}
				});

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
		if(name.equals("update")) {
			// Resolves the optional region the same way as focus; with no region the whole view is
			// invalidated.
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

			long ts = System.currentTimeMillis();
			// Needs bmpView from setBindView or an earlier focus; getDrawingCache then rebuilds
			// the cache that the next zoom crops from.
			bmpView.setDrawingCacheEnabled(true);
			if(rect!=null) {
				bmpView.invalidate((int) rect.left, (int) rect.top, (int)rect.right, (int)rect.bottom);
			}else {
				bmpView.invalidate();
			}
			bmpView.getDrawingCache();
			Log.v("Update Webview ", "time="+(System.currentTimeMillis()-ts)+"ms");

			// Completion is reported synchronously because nothing here is animated.
			if(onAnimEnd != null) {
				onAnimEnd.run();
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "FocusBox [grids=" + grids + ", width=" + width + ", height="
				+ height + "]";
	}


	public class FocusZoomBoxView extends View implements ValueAnimator.AnimatorUpdateListener {
		boolean isAnimating = false;
		RectF focusRect ;
		RectF zoomRc;
        int boxColor = Color.YELLOW;
        ValueAnimator animator;
        Bitmap srcBmp;
        /**
         * Mode constants for animMode; the current mode stays IN_ZOOM after a zoom until the next
         * focus sets IN_FOCUS.
         */
        int IN_ZOOM = 1;
        int IN_FOCUS = 0;
        int animMode = IN_FOCUS;
        float scale;
		public FocusZoomBoxView(Context ctx) {
			super(ctx);
		}

		void showZoom(float from, float to, long duration, final Runnable onFinished){
			// Both branches build a new float animator, and the old one is cancelled first, so a
			// single animator drives scale.
			if(this.animator == null) {
				this.animator = ValueAnimator.ofFloat(from, to);
			} else {
				this.animator.cancel();
				this.animator = ValueAnimator.ofFloat(from, to);
			}
			this.animator.setDuration(duration);
			// The update listener is this view, which casts values to Float only while animMode is
			// IN_ZOOM.
			this.animator.addUpdateListener(this);
			this.animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isAnimating = false;
					if(onFinished!=null) {
						onFinished.run();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimating = false;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			this.animator.start();
		}
		void focus(final RectF from, final RectF to, long duration, final Runnable onAnimEnd) {
			if(from == null) {
				focusRect = to;
				invalidate();
				if(onAnimEnd!=null) {
					Log.v("FocusBoxView", "onAnimEnd.run()");
					onAnimEnd.run();
				}
				return;
			}
			if(this.animator!=null) {
                this.animator.cancel();
            }
            this.animator = ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
								@Override
								public RectF evaluate(float fraction, RectF startValue,
										RectF endValue) {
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
                // Android calls onAnimationEnd after onAnimationCancel, so this flag keeps a
                // cancelled move from snapping to its target and starting the zoom callback.
                boolean cancelled = false;
                @Override
                public void onAnimationStart(Animator animation) {
                	Log.v("FocusBoxView", "animation start at :" + System.currentTimeMillis());
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(cancelled) {
                        return;
                    }
                    focusRect = to;
                    invalidate();
                    if(onAnimEnd!=null) {
                    	Log.v("FocusBoxView", "onAnimEnd.run()");
                        onAnimEnd.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });
            animator.start();

		}

		
		@Override
		protected void onDraw(Canvas canvas) {
			// In focus mode the drawing matches the plain focus box: optional shading outside the
			// rectangle, then the outline.
			if( animMode == IN_FOCUS ) {
				if (focusRect == null) {
					return;
				}
				if (bgcolor != 0) {
					if (
							x < focusRect.left
									&&
									y < focusRect.top
									&&
									x + width > focusRect.right
									&&
									y + height > focusRect.bottom
							) {
						Paint p = new Paint();
						p.setColor(bgcolor);
						canvas.drawRect(new RectF(x, y, x + width, focusRect.top), p);
						canvas.drawRect(new RectF(x, focusRect.top, focusRect.left, focusRect.bottom), p);
						canvas.drawRect(new RectF(focusRect.right, focusRect.top, x + width, focusRect.bottom), p);
						canvas.drawRect(new RectF(x, focusRect.bottom, x + width, y + height), p);
					}
				}
				//draw stroke
				if (focusRect != null) {
					Paint strokPaint = new Paint();
					strokPaint.setColor(boxColor);
					int strokeW = stroke_width;
					if (strokeW < 2) {
						canvas.drawLine(focusRect.left, focusRect.top, focusRect.left, focusRect.bottom, strokPaint);
						canvas.drawLine(focusRect.right, focusRect.top, focusRect.right, focusRect.bottom, strokPaint);
						canvas.drawLine(focusRect.left, focusRect.top, focusRect.right, focusRect.top, strokPaint);
						canvas.drawLine(focusRect.left, focusRect.bottom, focusRect.right, focusRect.bottom, strokPaint);
					} else {
						// Inset by strokeW and excluded from the clip, so filling focusRect leaves
						// a strokeW-wide border.
						canvas.clipRect(new RectF(focusRect.left + strokeW, focusRect.top + strokeW, focusRect.right - strokeW, focusRect.bottom - strokeW), Region.Op.DIFFERENCE);
						canvas.drawRect(focusRect, strokPaint);
					}
				}
			} else {
				// Nothing is drawn in zoom mode until a focus completion has set zoomRc.
				if(this.zoomRc == null) {
					return;
				}

				// The rectangle grows about its center: zoomRc (100,100,200,150) at scale 1.2
				// gives center (150,125), half sizes 60 and 30, and rc (90,95,210,155).
				float cx = (zoomRc.left+zoomRc.right)/2;
				float cy = (zoomRc.top+zoomRc.bottom)/2;

				float hw = (zoomRc.right-zoomRc.left)/2;
				float hh = (zoomRc.bottom-zoomRc.top)/2;

				hw *= scale;
				hh *= scale;

				RectF rc = new RectF(cx-hw, cy-hh, cx+hw, cy+hh);
				if(srcBmp!=null) {
					// The whole cropped bitmap is stretched into rc, so it grows in step with the
					// outline.
					Rect prect = new Rect(0,0,srcBmp.getWidth(),srcBmp.getHeight());
					Paint p = new Paint();
					canvas.drawBitmap(srcBmp, prect, rc, p);
				}

				// The outline is skipped when the configured box_color is 0, though it is painted
				// with boxColor.
				if(box_color!=0) {
					Paint strokPaint = new Paint();
					strokPaint.setColor(boxColor);
					canvas.drawLine(rc.left, rc.top, rc.left, rc.bottom, strokPaint);
					canvas.drawLine(rc.right, rc.top, rc.right, rc.bottom, strokPaint);
					canvas.drawLine(rc.left, rc.top, rc.right, rc.top, strokPaint);
					canvas.drawLine(rc.left, rc.bottom, rc.right, rc.bottom, strokPaint);
				}
			}
		}
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if( animMode == IN_FOCUS ) {
				focusRect = (RectF) animation.getAnimatedValue();
			} else {
				// In zoom mode the animated value is the Float from showZoom's animator.
				scale = (Float)animation.getAnimatedValue();
			}
			invalidate();
		}

	}
    
	
}
