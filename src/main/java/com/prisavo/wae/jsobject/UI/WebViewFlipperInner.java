package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Singleton bridge that maps a ring of URLs onto a ring of three WebViews. URL positions and
 * WebView positions wrap independently, so mCurIndex and mCurWebViewIndex must always be moved
 * together.
 */
public class WebViewFlipperInner extends WaeSingletonJsObject {
    private static ArrayList<String> mUrls;
    private static boolean mInited;
    private static int mCurIndex;// the index of mUrls,not the WebView.
    private static int mCurWebViewIndex;// the index of WebView,not mUrls.
    private static HashMap<Integer, WaeSingletonJsObject> webviewFlipperObjects = new HashMap<Integer, WaeSingletonJsObject>(3); //记录每个WebView对应回调的JS对象
    private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(4);
    private static int mAnimationTime = 1100;

    @Override
    protected void init() {

    }

    @Override
    protected void setWebView(WaeWebView view) {
        super.setWebView(view);
        try {
            // Keyed by the WebView's hash code so notifyForegroundWebView can find the JS object
            // for whichever of the three views is in front. Each WebView that hosts this object
            // must pass through here first, or that lookup returns null.
            webviewFlipperObjects.put(this.view.hashCode(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destory() {
        // The entry goes with the view, so the static map does not keep a destroyed page alive.
        webviewFlipperObjects.remove(view.hashCode());
        super.destory();
    }

    /**
     * 完成初始化了吗
     *
     * @return
     */
    public boolean isInited() {
        return mInited;
    }

    /**
     * 为ViewFlipper准备urls
     *
     * @param urls
     * @return the js lang code: WAE.UI.WebViewFlipperInstance.init([url0, url1, url2])
     */
    public boolean init(String[] urls) {
        // A second call is refused, so the URL list set here can only be grown or shrunk through
        // add and remove afterwards. URLs added before the first call stay ahead of these.
        if (mInited) {
            Log.w("wae", "this function can only call one times");
            return false;
        }
        int len = urls.length;
        if (mUrls == null) mUrls = new ArrayList<>(len);
        mUrls.addAll(Arrays.asList(urls));
        mInited = true;

        // The ring of three WebViews is built here, on the UI thread, when no page started in it.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.activity.WebViewContainerList == null) view.activity.startWebViewInFlipper(mUrls.get(0));
                //先load完flipper view中一个显示一个显示完。
                if (!view.activity.WebViewContainerList.get(0).getUrl().equals(mUrls.get(0))) {
                    view.activity.WebViewContainerList.get(0).loadUrl(mUrls.get(0));
                }
                // View 1 holds the next page and view 2 holds the last one, so one step forward or back
                // is already loaded. With two URLs, views 1 and 2 both show the second URL; with one,
                // all three show it.
                view.activity.WebViewContainerList.get(1).loadUrl(mUrls.get(1 % mUrls.size()));
                view.activity.WebViewContainerList.get(2).loadUrl(mUrls.get(mUrls.size() - 1));
            }
        });

        return true;
    }

    /**
     * 添加一个Url
     *
     * @param index 添加在哪个位置
     * @param url
     * @return the url index in flipper
     */
    public int add(int index, String url) {
        // When init has not run, this creates the list first; init later adds its URLs after it.
        if (mUrls == null) {
            mUrls = new ArrayList<>(5);
        }

        // An index of -1 means append. Any other value must lie in 0..size, or ArrayList throws.
        if (index == -1) {
            mUrls.add(url);
            return mUrls.size() - 1;
        }

        mUrls.add(index, url);
        return index;
    }

    public int add(String url) {
        return add(-1, url);
    }

    /**
     * 删除一个指定的url
     *
     * @param index
     * @return the removed url
     */
    public String remove(int index) {
        // On an out-of-range index the empty string comes back instead of an exception. The
        // pointers are not adjusted, so a removal before mCurIndex moves which URL is counted as
        // current.
        if (mUrls == null || index < 0 || index >= mUrls.size()) {
            Log.w("wae", "index is out of border ");
            return "";
        }
        return mUrls.remove(index);
    }

    /**
     * 显示下一个
     * the js lang code:WAE.UI.WebViewFlipperInstance.showNext()
     */
    public void showNext() {
        // The indices move at once; the next page's load is posted to the UI thread ahead of the
        // animation.
        calculateLoadingUrls(1);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewFlipper webViewAnimationContainer = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                webViewAnimationContainer.setInAnimation(getAnimation("PUSH_LEFT_IN", 1f, 0f));
                webViewAnimationContainer.setOutAnimation(getAnimation("PUSH_LEFT_OUT", 0f, -1f));
                webViewAnimationContainer.showNext();
            }
        });
    }

    /**
     * 显示上一个
     */
    public void showPrevious() {
        calculateLoadingUrls(-1);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewFlipper webViewAnimationContainer = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                webViewAnimationContainer.setInAnimation(getAnimation("PUSH_RIGHT_IN", -1f, 0f));
                webViewAnimationContainer.setOutAnimation(getAnimation("PUSH_RIGHT_OUT", 0f, 1f));
                webViewAnimationContainer.showPrevious();
            }
        });
    }

    /**
     * 获取当前显示的Url的index
     *
     * @return
     */
    public int getCurIndex() {
        return mCurIndex;
    }

    /**
     * how many urls it has
     *
     * @return
     */
    public int count() {
        if (mUrls == null) {
            return 0;
        }
        return mUrls.size();
    }

    /**
     * show the url in flipper
     *
     * @param index
     * @param animation
     */
    public void show(int index, boolean animation) {
        try {
            if (mUrls == null) {
                return;
            }

            // With no animation, the current view keeps its slot, and its two neighbours in the
            // three-view ring get the neighbouring URLs.
            if (!animation) {

                mCurIndex = index;
                //当前页
                view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(mUrls.get(mCurIndex));

                //右边的页
                view.activity.WebViewContainerList.get(getWebViewIndexByOffset(1)).loadUrl(mUrls.get(getIndexByOffset(1)));

                //左边的页
                view.activity.WebViewContainerList.get(getWebViewIndexByOffset(-1)).loadUrl(mUrls.get(getIndexByOffset(-1)));

                return;
            }

            for (WebView ww : view.activity.WebViewContainerList) {
            }

            if (index > mCurIndex) {//right direction

                // An adjacent target uses the ordinary one-step path, which preloads the following
                // page.
                if (index - mCurIndex == 1) {
                    showNext();
                    return;
                }

                mCurIndex = index;
                // A jump reuses the view on the right as the new current one. Its URL is replaced
                // and the old left and right views are given the new neighbours.
                mCurWebViewIndex = getWebViewIndexByOffset(1);

                final int rightIndex = getWebViewIndexByOffset(1);
                final int leftIndex = getWebViewIndexByOffset(-1);

                view.activity.WebViewContainerList.get(mCurWebViewIndex).isForeground = true;
                view.activity.WebViewContainerList.get(rightIndex).isForeground = false;
                view.activity.WebViewContainerList.get(leftIndex).isForeground = false;

                //当前页
                view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(mUrls.get(mCurIndex));

                view.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewFlipper webViewAnimationContainer = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                        webViewAnimationContainer.setInAnimation(getAnimation("PUSH_LEFT_IN", 1f, 0f));
                        webViewAnimationContainer.setOutAnimation(getAnimation("PUSH_LEFT_OUT", 0f, -1f));
                        webViewAnimationContainer.showNext();

                        // The neighbour loads run after showNext on the UI thread. rightIndex and
                        // leftIndex were computed from the new mCurWebViewIndex before the
                        // posting.
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();

                        //右边的页
                        view.activity.WebViewContainerList.get(rightIndex).loadUrl(mUrls.get(getIndexByOffset(1)));

                        //左边的页
                        view.activity.WebViewContainerList.get(leftIndex).loadUrl(mUrls.get(getIndexByOffset(-1)));

                    }
                });

            } else if (index < mCurIndex) {//left direction

                if (index - mCurIndex == -1) {
                    showPrevious();
                    return;
                }

                mCurIndex = index;
                mCurWebViewIndex = getWebViewIndexByOffset(-1);
                final int rightIndex = getWebViewIndexByOffset(1);
                final int leftIndex = getWebViewIndexByOffset(-1);

                view.activity.WebViewContainerList.get(mCurWebViewIndex).isForeground = true;
                view.activity.WebViewContainerList.get(rightIndex).isForeground = false;
                view.activity.WebViewContainerList.get(leftIndex).isForeground = false;

                //当前页
                view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(mUrls.get(mCurIndex));

                view.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewFlipper webViewAnimationContainer = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                        webViewAnimationContainer.setInAnimation(getAnimation("PUSH_RIGHT_IN", -1f, 0f));
                        webViewAnimationContainer.setOutAnimation(getAnimation("PUSH_RIGHT_OUT", 0f, 1f));
                        webViewAnimationContainer.showPrevious();

                        view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();

                        //右边的页
                        view.activity.WebViewContainerList.get(rightIndex).loadUrl(mUrls.get(getIndexByOffset(1)));

                        //左边的页
                        view.activity.WebViewContainerList.get(leftIndex).loadUrl(mUrls.get(getIndexByOffset(-1)));

                    }
                });

            }
        } catch (Exception e) {
            // Any failure, such as a bad index, is swallowed. finally still sends the Foreground
            // message for whatever view is current.
            System.gc();
            e.printStackTrace();
        } finally {
            notifyForegroundWebView();
        }
    }

    /**
     * get the instance of animation,animation is singleton pattern
     *
     * @param name
     * @param fromX
     * @param toX
     * @return
     */
    private Animation getAnimation(String name, Float fromX, float toX) {
        // The cache is cleared once it holds more than six entries. Only four names are used here,
        // so in practice it never clears.
        if (xAnimations.size() > 6) {
            xAnimations.clear();
        }

        // An animation is cached by name only. A later mAnimationTime or other from/to values do
        // not affect an already cached entry.
        Animation animation = xAnimations.get(name);
        if (animation == null) {
            // The X values are fractions of the view's own width. For example, PUSH_LEFT_IN goes
            // from 1 to 0, sliding in from one full width to the right.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);

            animation.setDuration(mAnimationTime);
            xAnimations.put(name, animation);
            return animation;
        }

        return animation;
    }

    /**
     * set js animation time
     *
     * @param time
     */
    public void setAnimation(int time) {
        mAnimationTime = time;
    }

    @Deprecated
    private void calculateIndex(int offset) {
        int len = mUrls.size();
        int tmp = mCurIndex + offset;
        if (tmp >= len) {
            mCurIndex = tmp - len;
            return;
        }
        if (tmp < 0) {
            mCurIndex = len + tmp;
            return;
        }

        mCurIndex = tmp;
    }

    /**
     * given the mCurIndex,calc the index by offset
     *
     * @param offset
     * @return
     */
    private int getIndexByOffset(int offset) {
        // This wraps only by a single length, which is enough for offsets of ±1. For example, with
        // 5 URLs and mCurIndex 4, offset 1 gives 0. With an empty list it divides nothing but
        // returns a negative or out-of-range value.
        int len = mUrls.size();
        int tmp = mCurIndex + offset;
        if (tmp >= len) {
            return tmp - len;
        }
        if (tmp < 0) {
            return len + tmp;
        }

        return tmp;
    }

    /**
     * given the mCurWebViewIndex,calc the index by offset
     *
     * @param offset
     */
    @Deprecated
    private void calculateVisibleWebViewIndex(int offset) {
        int len = 3;
        int tmp = mCurWebViewIndex + offset;
        if (tmp >= len) {
            mCurWebViewIndex = tmp - len;
            return;
        }
        if (tmp < 0) {
            mCurWebViewIndex = len + tmp;
            return;
        }

        mCurWebViewIndex = tmp;
    }

    /**
     * given the mCurWebViewIndex,calc the index by offset
     *
     * @param offset
     */
    private int getWebViewIndexByOffset(int offset) {
        // The ring is fixed at three WebViews. For example, with mCurWebViewIndex 0, offset -1
        // gives 2.
        int len = 3;
        int tmp = mCurWebViewIndex + offset;
        if (tmp >= len) {
            return tmp - len;
        }
        if (tmp < 0) {
            return len + tmp;
        }

        return tmp;
    }

    /**
     * 计算要显示的url和索引
     *
     * @param offset
     */
    private void calculateLoadingUrls(int offset) {
        // First both pointers step onto the page already preloaded. Then the page one further
        // along is loaded into the view that lies beyond it.
        mCurIndex = getIndexByOffset(offset);

        mCurWebViewIndex = getWebViewIndexByOffset(offset);

        // WebView work is posted to the UI thread, as this runs on the page's script thread. The
        // step's indices are taken now, so steps queued before the UI thread gets to them each
        // load their own page.
        final int curIndex = mCurIndex, curWebViewIndex = mCurWebViewIndex;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (offset) {
                    case -1: //back
                        // For example, with mCurIndex 0 after the step, the page to preload wraps to
                        // the last URL. mCurWebViewIndex 0 wraps to view 2.
                        int loadingIndex = curIndex + offset < 0 ? mUrls.size() - 1 : curIndex + offset;
                        int loadWebViewIndex = curWebViewIndex + offset < 0 ? 2 : curWebViewIndex + offset;

                        // Any pending load is stopped in the view about to be reused before its URL
                        // is replaced.
                        view.activity.WebViewContainerList.get(loadWebViewIndex).stopLoading();
                        view.activity.WebViewContainerList.get(curWebViewIndex).freeMemory();
                        view.activity.WebViewContainerList.get(curWebViewIndex).isForeground = false;
                        view.activity.WebViewContainerList.get(loadWebViewIndex).loadUrl(mUrls.get(loadingIndex));
                        view.activity.WebViewContainerList.get(loadWebViewIndex).requestFocus(View.FOCUS_DOWN);
                        // The preloading view is flagged as foreground and focused, while the newly
                        // current view is flagged as not foreground. These flags follow the loading
                        // view, not the visible one.
                        view.activity.WebViewContainerList.get(loadWebViewIndex).isForeground = true;

                        break;
                    case 1: //forward
                        // Forward wrap: past the last URL goes to 0, and past view 2 goes to view
                        // 0.
                        loadingIndex = (curIndex + offset >= mUrls.size()) ? 0 : curIndex + offset;
                        loadWebViewIndex = (curWebViewIndex + offset >= 3) ? 0 : curWebViewIndex + offset;

                        view.activity.WebViewContainerList.get(loadWebViewIndex).stopLoading();
                        view.activity.WebViewContainerList.get(curWebViewIndex).freeMemory();
                        view.activity.WebViewContainerList.get(curWebViewIndex).isForeground = false;
                        view.activity.WebViewContainerList.get(loadWebViewIndex).loadUrl(mUrls.get(loadingIndex));
                        view.activity.WebViewContainerList.get(loadWebViewIndex).requestFocus(View.FOCUS_DOWN);
                        view.activity.WebViewContainerList.get(loadWebViewIndex).isForeground = true;

                        break;
                }
            }
        });
    }

    /**
     * notify js application which webview is showing in webview Flipper
     */
    private void notifyForegroundWebView() {
        WaeWebView ww = view.activity.WebViewContainerList.get(mCurWebViewIndex);
        // This throws NullPointerException if the current view was never registered in setWebView.
        MessageManager.sendMessage(ww, webviewFlipperObjects.get(ww.hashCode()).getObjectId(), "Foreground");
    }
}
