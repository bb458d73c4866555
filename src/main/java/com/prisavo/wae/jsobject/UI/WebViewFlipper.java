package com.prisavo.wae.jsobject.UI;

import android.content.Intent;
import android.util.Log;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WebViewFlipper extends WaeSingletonJsObject {
        private static HashMap<Integer, WaeSingletonJsObject> webviewFlipperObjects = new HashMap<Integer, WaeSingletonJsObject>(
            3);

	 /**
	  * Registers this object under the web view's hashCode; a second object for the same view
	  * replaces the first. destory takes the entry out again.
	  */
	 protected void setWebView(WaeWebView view) {
	        super.setWebView(view); 
	        try {
	        	webviewFlipperObjects.put(this.view.hashCode(), this);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	 @Override
	 public void destory() {
	        webviewFlipperObjects.remove(view.hashCode());
	        super.destory();
	    }
        /**
         * Static, so the URL list and indices are shared by every instance and web view.
         */
        private static ArrayList<String> mUrls =null;
        private static boolean mInited=false;
        private static int mCurIndex=0;
        private static int mCurWebViewIndex=0;
        public  boolean isInited() {
            return mInited;
        }


    /**
     * Only the first call fills the list, after any items added before it; later calls return
     * false and change nothing.
     */
    public boolean init(String[] urls) {
        if (mInited) {
            Log.w("wae", "this function can only call one times");
            return false;
        }
        if (mUrls == null) mUrls = new ArrayList<String>(urls.length);
        mUrls.addAll( Arrays.asList( urls) );
        mInited = true;
        return true;
    }

    /**
     * If the list does not exist yet this creates it before adding the item.
     */
    public int add(int index, String item) {
        if (mUrls == null) {
            mUrls = new ArrayList<String>(5);
        }
        if(index==-1)
        {
            mUrls.add(item);
            return mUrls.size()-1;
        }
        else
        {
            // index must be from 0 to size, or ArrayList throws IndexOutOfBoundsException.
            mUrls.add(index, item);
            return index;
        }

    }
    public int add( String item) {
            return add(-1, item);
    }

    public String remove(int index) {
       if(mUrls!=null&&index>=0&&index<mUrls.size())
       {
           return mUrls.remove(index);
       }
        else
       {
           Log.w("wae", "index is out of border ");
          // Empty string, not null, marks an index that is out of range or a list that is not set
          // up.
          return "";
       }
    }


    /**
     * Broadcasts the request; mCurIndex follows the page shown, wrapping like the receiver.
     */
    public void showNext() {
        if (count() > 0) mCurIndex = (mCurIndex + 1) % count();
        Intent  intent = new Intent(
				   "com.talmefen.action.flipper.showNext");
        intent.putExtra("act", "next");
        view.activity.sendBroadcast(intent);

    }
    public void showPrevious() {
        if (count() > 0) mCurIndex = (mCurIndex + count() - 1) % count();

        Intent intent = new Intent(
				   "com.talmefen.action.flipper.showPrevious");
        intent.putExtra("act", "previous");
        view.activity.sendBroadcast(intent);
    }
    public int getCurIndex() {
        return mCurIndex;
    }

    public int count() {
        if(mUrls == null)
            return 0;
        return mUrls.size();
    }
    /**
     * animated is not put in the intent; only the index is sent.
     */
    public void show(int index, boolean animated){
        if (index >= 0 && index < count()) mCurIndex = index;
        Intent intent = new Intent(
				   "com.talmefen.action.flipper.show");
        intent.putExtra("index", index);
        view.activity.sendBroadcast(intent);
    }
	@Override
	protected void init() {

	}

}
