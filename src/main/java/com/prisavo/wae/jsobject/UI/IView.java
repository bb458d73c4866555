/*
 * Exposes a native Android view to page scripts: a subclass's _create supplies iview, and init, on
 * the UI thread, attaches it hidden to the activity's root view and reports "Created" through
 * MessageManager. Script calls then place, size, show, hide, focus and remove it. Nearly every
 * mutation is posted with runOnUiThread, so calls take effect later and in posting order. Static
 * maps and lists hold state shared by all instances: numbered full-screen layer containers, the
 * last focused view and pending batch moves. The activity-wide topView and HoldKeyView are set and
 * restored here as views gain focus or hide.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;

 public abstract class IView extends WaeAbstractJsObject {

  /**
   * Full-screen layer containers keyed by layer number, shared by every instance so views given
   * the same number share one container.
   */
  static public  HashMap<Integer, FrameLayout> layers = new HashMap();
     /**
      * Instances waiting for moveAllTask, shared by all instances and emptied each time the task
      * runs.
      */
     static public ArrayList<IView> batchMoveList = new ArrayList<>();
     /**
      * The view most recently focused through focus(true) or show(true); showLayer gives focus
      * back to it when it is a direct child of the layer being shown.
      */
     static public View last_focused=null;
	/**
	 * Native view built by the subclass in _create; set to null by _remove, which makes the later
	 * posted runnables return early.
	 */
	protected View iview=null;
	/**
	 * Layer container this view was moved into by setLayerNum; null until then, which makes the
	 * layer methods do nothing.
	 */
	FrameLayout ilayer=null;
	@Override
	protected void init() {
		// _create runs on the calling thread, before the runnable below, so iview already exists
		// when that runnable checks it.
		_create();
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (iview == null) {
					return;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);

				// A view can have only one parent, so it is detached from any earlier one before
				// it is added to the root.
				ViewParent parent=iview.getParent();
			    if(parent!=null && parent instanceof  ViewGroup){
			        ViewGroup v=(ViewGroup)parent;
			        v.removeView(iview);
                }

				view.activity.getRootView().addView(iview, params);
				// Attached at a 100x100 placeholder size and hidden until move and show are
				// called.
				iview.setVisibility(View.GONE);

				MessageManager.sendMessage(view, objectId, "Created");

			}
		});

	}

    public void setLayerNum(int idx) {

        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("layer","setLayerNum: "+idx);
               ilayer = layers.get(idx);
                // A cached layer whose context is not the current activity is replaced, so a layer
                // is never reused from an older activity instance.
                if(ilayer==null || ilayer.getContext()!=view.activity){
                     ilayer=new FrameLayout(view.activity);
                     view.activity.getRootView().addView(ilayer);
                     // Reads back the params that addView assigned and sets zero margins and full
                     // size on them.
                     FrameLayout.LayoutParams params=( FrameLayout.LayoutParams)ilayer.getLayoutParams();
                     params.leftMargin = 0;
                     params.topMargin = 0;
                     params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                     params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                     ilayer.setLayoutParams(params);

                     ilayer.setVisibility(View.GONE);
                     layers.put(idx,ilayer);
                }
                ViewParent parent=iview.getParent();
                if(parent!=null && parent instanceof  ViewGroup){
                    ViewGroup v=(ViewGroup)parent;
                    v.removeView(iview);
                }

                Log.d("layer","setLayerNum, ilayer "+ilayer);
                // The view keeps its own layout params, so margins set by move still apply inside
                // the layer.
                ViewGroup.LayoutParams params=iview.getLayoutParams();
                ilayer.addView(iview,params);

                iview.setVisibility(View.GONE);
                MessageManager.sendMessage(view, objectId, "AddToLayer",idx);
            }
        });
    }
    public void showLayer(boolean focus) {

        if(ilayer==null)return;
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
	            final String VIEW_LOG_TAG = "iview";
	            Log.d(VIEW_LOG_TAG,"layer:showLayer!!");
		        // Removing and re-adding the layer places it last among the root's children, so it
		        // is drawn above its siblings.
		        view.activity.getRootView().removeView(ilayer);
                view.activity.getRootView().addView(ilayer);
	            FrameLayout.LayoutParams params1=( FrameLayout.LayoutParams)ilayer.getLayoutParams();
	            params1.leftMargin = 0;
	            params1.topMargin = 0;
	            params1.height = FrameLayout.LayoutParams.MATCH_PARENT;
	            params1.width = FrameLayout.LayoutParams.MATCH_PARENT;
	            ilayer.setLayoutParams(params1);

                ilayer.setVisibility(View.VISIBLE);
                ilayer.bringToFront();
                view.bringChildToFront(ilayer);
                if(!focus){ilayer.invalidate();return;}
                if(last_focused==null){ilayer.invalidate();return;}
                // Only direct children of the layer are compared with last_focused; if none
                // matches, the layer itself takes focus.
                for(int i=0;i<ilayer.getChildCount();i++){
                        View v=ilayer.getChildAt(i);
                        if(v==last_focused){
                            v.requestFocus();
                            ilayer.invalidate();
                            return;
                        }
                }
                ilayer.requestFocus();
                ilayer.invalidate();
            }
        });
    }
	/**
	 * Same as showLayer except that the layer is not re-added to the root, its params are not
	 * reset and it is not invalidated.
	 */
	public void showLayer1(boolean focus) {

		if(ilayer==null)return;
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final String VIEW_LOG_TAG = "iview";
				Log.d(VIEW_LOG_TAG,"layer:showLayer1!!");
				ilayer.setVisibility(View.VISIBLE);
				ilayer.bringToFront();
				view.bringChildToFront(ilayer);
				if(!focus)return;
				if(last_focused==null)return;
				for(int i=0;i<ilayer.getChildCount();i++){
					View v=ilayer.getChildAt(i);
					if(v==last_focused){
						v.requestFocus();
						return;
					}
				}
				ilayer.requestFocus();
			}
		});
	}

	public boolean hasFocusedOnLayer(){

        if(ilayer==null)return false;
        boolean ret=ilayer.getVisibility()==View.VISIBLE;
        return ret;
    }
    public boolean isLayerVisible() {
        if(ilayer==null)return false;
        boolean ret=ilayer.getVisibility()==View.VISIBLE;
        return ret;
    }

    public void hideLayer() {

        if(ilayer==null)return;
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final String VIEW_LOG_TAG = "iview";

                Log.d(VIEW_LOG_TAG,"layer:hideLayer");
                ilayer.setVisibility(View.GONE);
	            View fv=view.activity.topView;
	            if(fv==null)return;
	            Log.d(VIEW_LOG_TAG,"layer:hideLayer topView: "+fv);
	            Log.d(VIEW_LOG_TAG,"layer:hideLayer topView.getParent: "+fv.getParent()+" : "+ilayer);
	            // Focus goes back to the web view only when the activity's topView sits directly
	            // in this layer.
	            if(fv.getParent()!=ilayer)return;
	            view.activity.topView=null;
	            view.requestFocusFromTouch();
            }
        });
    }
	@Override
	public void destory() {
		// hide and _remove post their work to the UI thread, while hold runs at once on the
		// calling thread.
		hide();
		hold(false);
		_remove();
		super.destory();
	}

	@JavascriptInterface
	public void setDimAmount(final float value) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.activity.getWindow().setDimAmount(value);
			}
		});
	}

	@JavascriptInterface
	public void move(int x, int y, int w, int h) {

		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (iview == null) {
					return;
				}
				// coordinates are given for a 1920-wide screen
				Rect screen = new Rect();
				view.activity.getRootView().getWindowVisibleDisplayFrame(screen);
				// Scale is the usable width, minus padding on both sides, over 1920. A 1280-wide
				// frame with no padding gives 0.667, so x=960 becomes 640.
				float vs = (float)(screen.width()-view.activity.xpadding*2);
				float scale = vs*1.0f/1920.0f;
				Log.d("UI_IView"," window metrics : "+screen.width()+"x"+screen.height());
				int xx = (int) (x * scale);
				int yy = (int) (y * scale);
				int ww = (int) w;
				int hh = (int) h;
				// Below 0.95 the view keeps its requested size and is drawn smaller about its
				// top-left corner. Above 1.05 the width and height are multiplied instead. Between
				// the two bounds the size is left unchanged.
				if(scale<(0.95)){
					iview.setPivotX(0);
					iview.setPivotY(0);
					iview.setScaleX(scale);
					iview.setScaleY(scale);
				}else if(scale>1.05){
					ww = (int) (ww*scale);
					hh = (int) (hh*scale);
				}
				Log.d("IView","move window orig : "+w+"x"+h+":"+x+":"+y+"  move window to : "+ww+"x"+hh+":"+xx+":"+yy);
				MessageManager.sendMessage(view, objectId, "Move", xx, yy, ww, hh);
				// A width of zero or less, or a negative height, hides the view instead of
				// resizing it.
				if (w > 0 && h >= 0) {
					FrameLayout.LayoutParams params=( FrameLayout.LayoutParams)iview.getLayoutParams();
					// Only a view with no layout params yet gets new ones here.
					if(params==null) params= new FrameLayout.LayoutParams(ww, hh);
					params.gravity = Gravity.LEFT;
					params.leftMargin = xx;
					params.topMargin = yy;
					params.height = hh;
					params.width = ww;
					iview.setLayoutParams(params);
				}else{
					iview.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Target rectangle for the next moveAllTask, in 1920-wide coordinates; -1 until batchMove is
	 * called.
	 */
	public  int batchMoveX = -1;
       public int batchMoveY = -1;
       public int batchMoveW = -1;
       public int batchMoveH = -1;
       // applies all queued batch moves at once, scaled from a 1920-wide screen
       Runnable moveAllTask =new Runnable() {
	@Override
	public void run() {
		if(batchMoveList.size()==0){
			return;
		}
		Rect screen = new Rect();
		view.activity.getRootView().getWindowVisibleDisplayFrame(screen);
		float vs = (float)(screen.width()-view.activity.xpadding*2);
		float scale = vs * 1.0f / 1920.0f;
		for (int i=0;i<batchMoveList.size();i++){
			IView obj=batchMoveList.get(i);
			if (obj.iview == null) {
				continue;
			}
			int xx = (int) (obj.batchMoveX * scale);
			int yy = (int) (obj.batchMoveY * scale);
			int ww = (int) obj.batchMoveW;
			int hh = (int) obj.batchMoveH;

			// Unlike move, width and height are always multiplied by the scale and the view itself
			// is never scaled.
			ww = (int) (ww*scale);
			hh = (int) (hh*scale);

			Log.d("IView","move window batchMove : "+xx+":"+yy);
			FrameLayout.LayoutParams params=( FrameLayout.LayoutParams)obj.iview.getLayoutParams();
			// Views without layout params are skipped.
			if(params!=null) {
				params.leftMargin = xx;
				params.topMargin = yy;
				params.height = hh;
				params.width = ww;
				obj.iview.setLayoutParams(params);
			}
		}
		batchMoveList.clear();
	}
};
	/**
	 * Records the target and queues this instance. Each call cancels the pending task and posts it
	 * again 300 ms later, so a burst of calls is applied once, after the last one. An instance
	 * queued twice is processed twice with its latest values.
	 */
	public void batchMove(final int x, final int y, final int w, final int h) {
        batchMoveX = x;
        batchMoveY = y;
        batchMoveW = w;
        batchMoveH = h;
        batchMoveList.add(this);
        view.activity.uiHandler.removeCallbacks(moveAllTask);
	    view.activity.uiHandler.postDelayed(moveAllTask,300);
	}

	@JavascriptInterface
	public void focus(final boolean b) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
					return;
				}
				if (b) {
					last_focused=iview;
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				} else { 
					if(last_focused==iview){
						last_focused=null;
					}
					iview.clearFocus();
					view.requestFocus();
					view.activity.topView = view;
					MessageManager.sendMessage(view, objectId, "Blur");
				}
			}
		});
	}

	@JavascriptInterface
	public void show(final boolean bFocus) {
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (iview == null || view == null || view.activity == null) {
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				}
				Log.d("IView", "The View is showing : " + iview);

				iview.setVisibility(View.VISIBLE);
				if (bFocus) {
					last_focused=iview;
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				}
			}

		});
	}

	@JavascriptInterface
	public void show() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null || view == null || view.activity == null) {
					Log.w("IView", "The View isn't exist,you can't show it!");
					return;
				}
				Log.d("IView", "The View is showing : " + iview);
				iview.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * hold(true) saves the previous key holder in o_hview, unless this view already holds keys;
	 * hold(false) restores it only while this view is still the holder.
	 */
	public void hold(boolean enable) {
		if(enable){
			if(view.activity.HoldKeyView==iview){
				return;
			}
			o_hview=view.activity.HoldKeyView;
			view.activity.HoldKeyView=iview;
		}else{
			if(view.activity.HoldKeyView!=iview){
				return;
			}
			view.activity.HoldKeyView=o_hview;
		}
	}
	View o_hview =null;
	@JavascriptInterface
	public void hide() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The  View isn't exist,you can't hide it!");
					return;
				}
				// topView and HoldKeyView are handed back before the view is hidden, so when this
				// view is focused it passes focus to the updated topView.
				if(view.activity.topView==iview){
					view.activity.topView=view;
				}
				if(view.activity.HoldKeyView==iview){
					view.activity.HoldKeyView=o_hview;
				}
				if (iview.isFocused() && view.activity.topView!=null) {
					view.activity.topView.requestFocus();
				}
				iview.setVisibility(View.GONE);
				Log.d("IView", "The View is hidden : " + iview);
			}
		});
	}

	@JavascriptInterface
	public boolean isVisible() {
		return iview.getVisibility() == View.VISIBLE;
	}

	@JavascriptInterface
	public void setFocusable(boolean b) {
		iview.setFocusable(b);
		iview.setFocusableInTouchMode(b);
	}

	public abstract void _create();
 
	public void _remove() {

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("IView", "remove ui view " + iview);
				if (iview == null) {
					Log.w("wae", "The  View isn't exist,you can't remove it!");
					return;
				}
				ViewParent parent=iview.getParent();
			    if(parent!=null && parent instanceof  ViewGroup){
			        ViewGroup v=(ViewGroup)parent;
			        v.removeView(iview);
                }
				if (iview != null) {
					iview.clearFocus();
					iview.destroyDrawingCache();
				}
				
				iview = null;

				hold(false);
				view.requestFocusByForce();

				return;
			}
		});
	}

	@JavascriptInterface
	public void setBackgroundColor(final int b) {

		if (iview == null) {
			return;
		}
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				iview.setBackgroundColor(b);
			}
		});
	}

	@JavascriptInterface
	public void setBackgroundColor(final int b, final int a) {

		// Puts the low byte of a in the alpha byte and keeps the low 24 bits of b as RGB: a=0x80
		// and b=0x123456 give 0x80123456.
		setBackgroundColor(((a & 0xff) << 24) + ((int) b & 0xffffff));
	}

	@JavascriptInterface
	public void setPadding(final int left, final int top, final int right,
			final int bottom) {

		if (iview == null) {
			return;
		}
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				iview.setPadding(left, top, right, bottom);
			}
		});
	}

	@JavascriptInterface
	public boolean isFocused() {
		
		return iview.isFocused();
	}

	@JavascriptInterface
	public boolean hasFocus() {
		Log.d("IVIEW", "hasFocus do : " + iview + " : " + iview.hasFocus()
				+ " : " + iview.findFocus());
		
		// True when the view is focused itself or when it or one of its descendants holds focus.
		return iview.isFocused() || iview.hasFocus();
	}

	public void bringToFront() {
		if (iview == null) {
			return;
		}
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked again because _remove may clear iview between posting and running.
				if (iview == null) {
					return;
				}
				
		
				iview.bringToFront();
				iview.requestLayout();
				iview.invalidate();
			}
		});
	}


	public void _debug_find_focus() {
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			// Logs the view that currently holds focus anywhere in the window's decor view.
			Log.d("IView"," findFocus in file: :"+view.activity.getWindow().getDecorView().findFocus().toString());
			}

		});
	}

}
