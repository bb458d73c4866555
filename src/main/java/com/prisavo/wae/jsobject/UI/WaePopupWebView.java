/*
 * Manages popup web views layered over the activity's root view, each kept under an alias in a
 * static table that every instance shares. createWebView builds, on the UI thread, a full-screen
 * absolute-layout container holding one tagged web view, registers it and sends "Created" to the
 * script side through MessageManager. The other alias methods look the container up by name and
 * act on the UI thread, so a call returns before its work runs. The static webViewGoBack serves
 * the back key: it steps back in history, or else unregisters and destroys the popup. creators is
 * a stack of instances that called createWebView; removeWebView pops the latest one and gives its
 * view back the top position and focus.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class WaePopupWebView extends WaeAbstractJsObject {

	/**
	 * Tag set on each popup's web view, so findViewWithTag can pick it out of its container.
	 */
	private static final String WEBVIEW_TAG = "WaeWebView_TAG";

	/**
	 * Milliseconds, applied by getAnimationSet to both animations and to the set.
	 */
	private long animationDuration = 500;

	public String myAliasName;

	public AliasView myAliasView;

	/**
	 * Shared by all instances: entries are added by the UI-thread step of createWebView, removed
	 * by removeWebView or webViewGoBack, and all cleared by destory.
	 */
	private static volatile Hashtable<String, AliasView> aliasViews = new Hashtable<String, AliasView>();
	
	/**
	 * Grows by one on every createWebView call, including replacements; removeWebView pops from
	 * the end.
	 */
	public static ArrayList<WaePopupWebView> creators = new ArrayList<WaePopupWebView>();
	
	/**
	 * Returns true only when a history step was taken; false when the popup was closed or popview
	 * holds no tagged web view.
	 */
	public static boolean webViewGoBack(View popview) {
		WaeWebView webView = (WaeWebView) popview
				.findViewWithTag(WEBVIEW_TAG);
		if (webView != null) {
			String aName = null;
			// Matches the container by reference to recover its alias; aName stays null if the
			// popup is not registered.
			for (AliasView aView : aliasViews.values()) {
				if (aView.viewGroup == popview) {
					aName = aView.aliasName;
					break;
				}
			}
			if (webView.canGoBack()) {
				if(aName!=null && aliasViews.containsKey(aName)) {
					// notify js about the back navigation
					Log.d("WaePopup", "Js Handle back ");
					AliasView aView = aliasViews.get(aName);
					MessageManager.sendMessage(aView.createBy.view,aView.createBy.objectId,
							"GoBack");
					webView.goBack();
				} else {
					Log.d("WaePopup", "webview goback ");
					webView.goBack();
				}
				return true;
			} else {
				// No history left: the popup is unregistered, its creator told, and the container
				// detached and the web view destroyed.
				if(aName!=null && aliasViews.containsKey(aName)) {
					AliasView aView = aliasViews.remove(aName);
					Log.e("wae", "----"+webView.toString());
					MessageManager.sendMessage(aView.createBy.view,aView.createBy.objectId,
							"Destory");
				}
				webView.activity.getRootView().removeView(popview);
				webView.destroy();
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Read by the key override of every popup this instance creates, so changing it affects popups
	 * already open.
	 */
	boolean is_HookBackKey = false;
	public void hookBackKey(boolean hookBack) {
		is_HookBackKey = hookBack;
	}

	@Override
	protected void init() {

	}

	@Override
	public void destory() {
		Log.d("waepopup","waepopup destroy! view: "+view);
		if(view==null || view.activity == null) return;
		// The cleanup is posted, so super.destory() below may run before it; it clears the aliases
		// of all instances, not only this one's.
		view.activity.uiHandler.post(new Runnable(){
			@Override
			public void run() {
				Log.d("waepopup","waepopup destroy! clean view  ");
				for (Iterator<Map.Entry<String, AliasView>> it = aliasViews.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, AliasView> aEntry = it.next();
					aEntry.getValue().destory();
				}
				aliasViews.clear();
			}
		});
		Log.d("waepopup","waepopup destroy!");
		super.destory();
		Log.d("waepopup","waepopup destroy!!!");
	}

	/**
	 * aliasName identifies the popup; an existing popup with the same name is replaced.
	 */
	@SuppressWarnings("deprecation")
	public boolean createWebView(String aliasName, String url, int x, int y,
			int width, int height) {
		Log.d("wae", "createWebView with " + aliasName);
		myAliasName = aliasName;
		// A name already in use is replaced: removeWebView is posted for it, or the stale entry is
		// dropped if back navigation already disabled its web view.
		AliasView aView = aliasViews.get(aliasName);
		if (aView != null) {
			// the page may already have been closed by the back key
			WaeWebView webvw = (WaeWebView) aView.viewGroup
					.findViewWithTag(WEBVIEW_TAG);
			if (webvw != null && webvw.isEnabled()){
				removeWebView(aliasName);
			} else {
				Log.v("wae", "the  view is created , but has been removed by back key;");
				aliasViews.remove(aliasName);
			}
			myAliasView = null;
		}

		// Final copies so the posted runnable can read the arguments.
		final int x2 = x;
		final int y2 = y;
		final int width2 = width;
		final int height2 = height;
		final String name = aliasName;
		final String url2 = url;

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				view.activity.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);

				// coordinates are given for a 1920x1080 screen
				int scale = dm.widthPixels * 100 / 1920;
				// Positions map from a 1920x1080 layout to the real display. E.g. on 1280x720 with
				// x=960, y=540: scale = 1280*100/1920 = 66, left = 640, top = 360.
				int left = dm.widthPixels * x2 / 1920;
				int top = dm.heightPixels * y2 / 1080;
				int scaledWidth = dm.widthPixels * width2 / 1920;
				int scaledHeight = dm.heightPixels * height2 / 1080;

				AbsoluteLayout.LayoutParams xLayoutParams = new AbsoluteLayout.LayoutParams(
						scaledWidth, scaledHeight, left, top);
				Log.d("WaePopup","WaePopup createWebView " + name
						+ " dialogalert: " + scaledWidth + "x" + scaledHeight + ":"
						+ left + ":" + top);
				// The container fills the root view; the web view is placed inside it by absolute
				// coordinates.
				AbsoluteLayout aLayout = new AbsoluteLayout(view.activity);
				aLayout.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

				WaeWebView webView = new WaeWebView(view.activity) {

					@Override
					public boolean dispatchKeyEvent(KeyEvent event) {
						if (is_HookBackKey) {
							// 111 is KEYCODE_ESCAPE, 67 is KEYCODE_DEL
							if (event.getKeyCode() == 111 || event.getKeyCode() == 67) {
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager
											.sendMessage(WaePopupWebView.this.view, WaePopupWebView.this.objectId,
													"Back", event.getKeyCode());
								}
								// Both down and up are consumed, but only the down sends "Back",
								// so one press yields one message.
								return true;
							}
						}
						return super.dispatchKeyEvent(event);
					};
				};
				webView.hookJsKey();
				webView.backgroundColor = 0x00000000;
				webView.setBackgroundColor(webView.backgroundColor);
				webView.aliases.put(name, webView);
				webView.setTag(WEBVIEW_TAG);
				// Width > 0 and height >= 0 gives a visible popup that becomes the activity's top
				// view; anything else makes a background web view with 0x0 size.
				if (width2 > 0 && height2 >= 0) {
					webView.setLayoutParams(xLayoutParams);
					Log.w("wae", "popup webview's new dialogalert: "
							+ scaledWidth + "x" + scaledHeight + " xy: " + left + "x"
							+ top);
					view.activity.topView = aLayout;
				} else {
					webView.isForeground = false;
					Log.w("wae", webView
							+ " is run in background, pages's image will be blocked");
					webView.setVisibility(View.GONE);
					xLayoutParams = new AbsoluteLayout.LayoutParams(0, 0,
							left, top);
					webView.setLayoutParams(xLayoutParams);
				}
				webView.activity = view.activity;
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setSupportZoom(true);

				// The percentage worked out above, so the page zooms with the screen width.
				webView.setInitialScale(scale);
				// Container and web view both start hidden; showWebView reveals them.
				webView.setVisibility(View.GONE);
				aLayout.setVisibility(View.GONE);
				aLayout.addView(webView);
				view.activity.getRootView().addView(aLayout);

				// With a null url the popup stays blank; a relative url is resolved against the
				// current page of this object's own view.
				if (url2 != null) {
					String urlMixed = getFullUrl(view, url2);
					Log.d("WaePopup","WaePopup createWebView loadurl " + urlMixed);
					webView.loadUrl(urlMixed);
				}
				// Registration happens only inside the runnable, so an alias lookup made right
				// after createWebView returns may not find it yet.
				myAliasView = new AliasView(name, WaePopupWebView.this,
						aLayout);
				aliasViews.put(name, myAliasView);

				
				MessageManager.sendMessage(view, objectId, "Created", name);
				
			}
		});
		creators.add(WaePopupWebView.this);
		return true;
	}

	public boolean createWebView(String aliasName, int x, int y, int width,
			int height) {
		return createWebView(aliasName, null, x, y, width, height);
	}

	/**
	 * Looks the alias up on the calling thread and does nothing when it or its web view is
	 * missing.
	 */
	public void loadUrl(String aliasName, String url) {
		Log.d("popupwebview", "popwebview loadurl: " + aliasName + ": " + url);
		AliasView aView = aliasViews.get(aliasName);
		Log.d("popupwebview", "popwebview loadurl from : " + aView);
		if (aView != null) {
			final WaeWebView webView = (WaeWebView) aView.viewGroup
					.findViewWithTag(WEBVIEW_TAG);
			if (webView != null) {
				Log.d("wae", aliasName + " loadUrl " + url);
				view.activity.runOnUiThread(new Runnable() {
					public void run() {
						String urlMixed = getFullUrl(view, url);
						Log.d("WaePopup","WaePopup loadUrl loadurl "
								+ urlMixed);
						webView.loadUrl(urlMixed);
					}
				});
			}
		}
	}
		
	public void show() {

	}
	
	public void showWebView(String aliasName) {
		showWebView(aliasName,false);
	}
		
	/**
	 * Makes container and web view visible; focus is requested only when asked.
	 */
	public void showWebView(String aliasName,boolean request_focus) {

		final String name = aliasName;
		final boolean requestFocus = request_focus;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				if(aView == null) {
					Log.w("wae", "The "+name+"'s WebView isn't exist,you can't show it!");
					return;
				}
				aView.viewGroup.setVisibility(View.VISIBLE);
				View webView = aView.viewGroup.findViewWithTag(WEBVIEW_TAG);
				Log.w("wae", "The "+name+"'s WebView will be show!");
				if (webView != null) {
					Log.w("wae", "The "+name+"'s WebView is showing");
					webView.setVisibility(View.VISIBLE);

					if (requestFocus) {
						Log.w("wae", "The "+name+"'s WebView request focus");
						webView.setFocusable(true);
						webView.setFocusableInTouchMode(true);
						webView.requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Also shows the container, and requests focus only when the web view is not yet focusable.
	 */
	public void checkFocusable(String aliasName){
		final String name = aliasName;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				if(aView == null) {
					Log.w("wae", "The "+name+"'s WebView isn't exist,you can't show it!");
					return;
				}
				aView.viewGroup.setVisibility(View.VISIBLE);
				View webView = aView.viewGroup.findViewWithTag(WEBVIEW_TAG);

				if (webView != null) {
					Log.w("wae", "The "+name+"'s WebView is foucsed? "+ webView.isFocusable());
					if(!webView.isFocusable()) {
						Log.w("wae", "The "+name+"'s WebView request focus");
						webView.setFocusable(true);
						webView.setFocusableInTouchMode(true);
						webView.requestFocus();
					}

				}
			}
		});
	}

		
	/**
	 * Long.parseLong throws NumberFormatException on non-numeric text; the value affects only sets
	 * built afterwards.
	 */
	public void setAnimationDuration(String duration) {
		animationDuration = Long.parseLong(duration);
	}
	
	/**
	 * Slides in from one parent height below to its own place while fading from half to full
	 * opacity, both over animationDuration.
	 */
	public AnimationSet getAnimationSet() {

		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation tAnimation = null;
		tAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);				
		tAnimation.setDuration(animationDuration);
		
		AlphaAnimation alphaAnim = new AlphaAnimation(0.5f,1f);
		alphaAnim.setDuration(animationDuration);
		animationSet.addAnimation(alphaAnim);
		animationSet.addAnimation(tAnimation);
		animationSet.setDuration(animationDuration);	
		return animationSet;
	}
		
	public void hide() {

	}

	/**
	 * Hides only the container; the web view keeps its page and history.
	 */
	public void hideWebView(String aliasName) {
		Log.w("wae", "hideWebView" + aliasName);
		final String name = aliasName;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				if(aView == null) {
					Log.w("wae", "The "+name+"'s WebView isn't exist,you can't hide it!");
					return;
				}
				aView.viewGroup.setVisibility(View.GONE);
			}
		});

	
	}

	/**
	 * Order on the UI thread: detach from root, unregister, empty the container, destroy the web
	 * view, release the AliasView, then hand focus back to the latest creator.
	 */
	public void removeWebView(String aliasName) {
		Log.w("wae", "removeWebView" + aliasName);
		final String name = aliasName;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				Log.w("wae", "removeWebView" + aView);
				if(aView == null) {
					Log.w("wae", "The "+name+"'s WebView isn't exist,you can't remove it!");
					return;
				}
				view.activity.getRootView().removeView(aView.viewGroup);

				View webView = aView.viewGroup.findViewWithTag(WEBVIEW_TAG);
				Log.w("wae", "removeWebView  : webview : " +webView);
				webView.setVisibility(View.GONE);
				if (webView != null) {
					webView.clearFocus();
					webView.destroyDrawingCache();
				}
				aliasViews.remove(name);
				Log.w("wae", "removeWebView destory : "+aView);
				aView.viewGroup.removeAllViews();
				
				if (webView != null && webView instanceof WebView) {
					WebView wView = ((WebView) webView);
					wView.removeAllViews();
					wView.clearHistory();
					wView.clearCache(true);
					wView.destroy();
				}

				aView.destory();
				
				// Clears myAliasName only if this instance owns the removed alias.
				if(name.equals(myAliasName)) {
					myAliasName = null;
				}
				
				Log.v("popupwin","reset topview for dispatch with creators "+creators.size());
				if(creators.size() > 0) {
					// Takes the most recently added creator, makes its view the top view, forces
					// focus and sends it "Closed".
					WaePopupWebView pop = creators.remove(creators.size() - 1);
					if (pop == null) return;
					if (pop.view == null) return;
					if (pop.view.activity == null) return;
					pop.view.activity.topView = pop.view;
					Log.v("popupwin","reset topview for dispatch "+pop.view);
					pop.view.requestFocusByForce();
					MessageManager.sendMessage(pop.view, pop.objectId,"Closed","");

				}
			}
		});

	}
	

	/**
	 * An unknown alias does nothing.
	 */
	public void cleanCache(String aliasName) {
		final String name = aliasName;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				if(aView!=null && aView.viewGroup!=null) {
					((WebView) aView.viewGroup.findViewWithTag(WEBVIEW_TAG)).clearCache(true);
				}

			}
		});
	}
	
	public void cleanHistory(String aliasName) {
		final String name = aliasName;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aView = aliasViews.get(name);
				if(aView!=null && aView.viewGroup!=null) {
					((WebView) aView.viewGroup.findViewWithTag(WEBVIEW_TAG)).clearHistory();
				}
			}
		});
	}
	
	/**
	 * Links an alias to its container and to the instance that created it, which webViewGoBack
	 * messages.
	 */
	private class AliasView {
		ViewGroup viewGroup;
		boolean isDaemon;
		String aliasName;
		WaePopupWebView createBy;

		/**
		 * Clears the name and empties the container; createBy is kept.
		 */
		public void destory() {
			this.aliasName = null;
			if(viewGroup!=null) {
				viewGroup.destroyDrawingCache();
				viewGroup.removeAllViews();
				viewGroup = null;
			}
		}

		public AliasView(String aliasName, WaePopupWebView creater,
				ViewGroup viewGroup) {
			super();
			this.aliasName = aliasName;
			this.createBy = creater;
			this.viewGroup = viewGroup;
		}

		public AliasView(String aliasName, boolean isDaemon,
				WaePopupWebView creater, ViewGroup viewGroup) {
			super();
			this.aliasName = aliasName;
			this.isDaemon = isDaemon;
			this.createBy = creater;
			this.viewGroup = viewGroup;
		}
	}
	
	/**
	 * Resolves url against the current url of webView; a full url is returned
	 * unchanged.
	 */
	public String getFullUrl(WebView webView, String url) {
		if (webView != null) {
			try {
				Log.d("WaePopup","getFullUrl getUrl : webview.getUrl() "
						+ webView.getUrl());
				URI uri = new URI(webView.getUrl());
				Log.d("WaePopup","getFullUrl getUrl : resolve "
						+ uri.resolve(url).toString());
				return uri.resolve(url).toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public void move(int x, int y, int width, int height) {
		
	}

}
