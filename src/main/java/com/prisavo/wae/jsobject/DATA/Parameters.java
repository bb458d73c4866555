/*
 * Gives page script four key/value stores. get, remove and clear work on an in-memory Bundle
 * copied lazily from the launch Intent's extras, so edits never reach the Intent. The *Persistence
 * methods use one static SharedPreferences file opened in multi-process mode. The
 * *InnerFlashPersistence methods use two lazily created InnerFlashSharedPeference handles on one
 * file name, and the ContentProvider* methods choose SharedPreferences, a property provider or
 * both according to WaeActivity.dbMode; destory drops all these handles.
 */
package com.prisavo.wae.jsobject.DATA;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

public class Parameters extends WaePersistentJsObject {

	/**
	 * Both handles are created on first use by the getters below and nulled in destory; the
	 * private one opens the file world-readable, the shared one world-readable and
	 * world-writeable.
	 */
	private InnerFlashSharedPeference innerPrivateFlashSharedPeference = null;
	private InnerFlashSharedPeference innerSharedFlashSharedPeference = null;

	/**
	 * Copy of the launch Intent's extras; it stays null until init_params first runs.
	 */
	Bundle params = null;

	/**
	 * Closes any InnerFlashSharedPeference state still open before this object starts using it.
	 */
	protected void init() {

		// 销毁环境的残留
		InnerFlashSharedPeference.close();
	}

	public Parameters() {
		super();
	}

	public Parameters(WaeWebView v) {
		super(v);
	}

	public static final String SP_TAG = "JS_CONFIG";
    public static final String CONFIGURATION_FILE_NAME = "TALMEFEN_CONFIGURATION";
	/**
	 * Static, so every Parameters instance in the process shares one handle until destory clears
	 * it.
	 */
	private static SharedPreferences jsConfig_SP;

	/**
	 * Opens the JS_CONFIG file on the first call and caches it; later calls ignore c.
	 */
	private SharedPreferences getJsSharedPreferences(Context c) {
		if (jsConfig_SP == null) {
			jsConfig_SP = c.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
		}
		return jsConfig_SP;
	}

	/**
	 * 单例获取
	 */
	private InnerFlashSharedPeference getInnerPrivateFlashSharedPeference() {
		if (innerPrivateFlashSharedPeference == null) {
			innerPrivateFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity,
					CONFIGURATION_FILE_NAME, Context.MODE_WORLD_READABLE);
		}
		return innerPrivateFlashSharedPeference;
	}

	/**
	 * 单例获取
	 */
	private InnerFlashSharedPeference getInnerSharedFlashSharedPeference() {
		if (innerSharedFlashSharedPeference == null) {
			innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity,
					CONFIGURATION_FILE_NAME, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);

		}
		return innerSharedFlashSharedPeference;
	}

	boolean init_params() {
		// Once params exists this returns true without reading the Intent again, so edits from
		// remove and clear last for the object's lifetime.
		if (params != null) {
			return true;
		}
		params = new Bundle();
		Intent i = view.activity.getIntent();
		// With no Intent, params is left as an empty Bundle and false is returned this time, but
		// the next call sees non-null params and returns true.
		if (i == null) {
			return false;
		}
		Bundle extras = i.getExtras();
		if (extras != null) {
			params.putAll(extras);
		}
		return true;
	}
	@JavascriptInterface
	public String getData() {
		return view.activity.getIntent().getData().toString();
	}
	@JavascriptInterface
	public String getType() {
		return view.activity.getIntent().getType();
	}

	@JavascriptInterface
	public String get(String key) {
		return get(key, "");
	}

    @JavascriptInterface
	public String get(String key, String defaultValue) {
		if (!init_params()) {
			return defaultValue;
		}

		Object value = params.get(key);
		if (value == null) {
			return defaultValue;
		}
		// Any stored type is turned to text with toString; an int extra 5 becomes "5".
		return value.toString();
	}

    @JavascriptInterface
	public void remove(String key) {
		if (!init_params()) {
			return;
		}
		params.remove(key);
	}

    @JavascriptInterface
	public void clear() {
		if (!init_params()) {
			return;
		}
		params.clear();
	}

    @JavascriptInterface
	public String getPersistence(String key) {
		// Of the two getPersistence overloads, only this one checks for a missing activity,
		// returning "" in that case.
		if (view.activity == null) {
			return "";
		}
		return getJsSharedPreferences(view.activity).getString(key, "");
	}

    @JavascriptInterface
	public String getPersistence(String key, String defaultValue) {
        return getJsSharedPreferences(view.activity).getString(key, defaultValue);
	}

    @JavascriptInterface
	public void addPersistence(String key, String value) {
		// commit writes synchronously, so the value is saved before the call returns to script.
		getJsSharedPreferences(view.activity).edit().putString(key, value).commit();
	}

    @JavascriptInterface
	public void removePersistence(String key) {
		getJsSharedPreferences(view.activity).edit().remove(key).commit();
	}

    @JavascriptInterface
	public void clearPersistence() {
		getJsSharedPreferences(view.activity).edit().clear().commit();
	}

    @JavascriptInterface
	public void addPrivateInnerFlashPersistence(String key, String value) {
		// No commit is made here; commitPrivateInnerFlashPersistence or an AutoCommit call commits
		// through the same handle's editor.
		getInnerPrivateFlashSharedPeference().editor.putString(key, value);
	}

    @JavascriptInterface
	public void addPrivateInnerFlashPersistenceWithAutoCommit(String key, String value) {
		//直接提交
		getInnerPrivateFlashSharedPeference().editor.putString(key, value).commit();
	}

    @JavascriptInterface
	public String getPrivateInnerFlashPersistence(String key) {
		return getPrivateInnerFlashPersistence(key, "");
	}

    @JavascriptInterface
	public String getPrivateInnerFlashPersistence(String key, String defaultValue) {
		return getInnerPrivateFlashSharedPeference().getString(key, defaultValue);
	}

    @JavascriptInterface
	public void removePrivateInnerFlashPersistence(String key) {
		getInnerPrivateFlashSharedPeference().editor.remove(key);
	}

    @JavascriptInterface
	public void clearPrivateInnerFlashPersistence() {
		getInnerPrivateFlashSharedPeference().editor.clear();
	}

    @JavascriptInterface
	public void commitPrivateInnerFlashPersistence() {
		getInnerPrivateFlashSharedPeference().editor.commit();
	}

	//需要其他进行写入或者读取时调用
    @JavascriptInterface
	public void letSharedInnerFlashPersistenceCanbeWritedEveryone() {
		// Replaces the cached shared handle every time, unlike the lazy getter, so the next
		// shared-store call uses the handle obtained here.
		innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity,
				CONFIGURATION_FILE_NAME, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
	}

    @JavascriptInterface
	public void addSharedInnerFlashPersistence(String key, String value) {
		getInnerSharedFlashSharedPeference().editor.putString(key, value);
	}

    @JavascriptInterface
	public void addSharedInnerFlashPersistenceWithAutoCommit(String key, String value) {
		//直接提交
		getInnerSharedFlashSharedPeference().editor.putString(key, value).commit();
	}

    @JavascriptInterface
	public String getSharedInnerFlashPersistence(String key) {
		return getSharedInnerFlashPersistence(key, "");
	}

    @JavascriptInterface
	public String getSharedInnerFlashPersistence(String key, String defaultValue) {
		return getInnerSharedFlashSharedPeference().getString(key, defaultValue);
	}

    @JavascriptInterface
	public void removeSharedInnerFlashPersistence(String key) {
		getInnerSharedFlashSharedPeference().editor.remove(key);
	}

    @JavascriptInterface
	public void clearSharedInnerFlashPersistence() {
		getInnerSharedFlashSharedPeference().editor.clear();
	}

    @JavascriptInterface
	public void commitSharedInnerFlashPersistence() {
		getInnerSharedFlashSharedPeference().editor.commit();
	}

    private PropertyContentProviderUtil getPropertyContentProviderUtil(){
        return PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
    }

    @JavascriptInterface
    public void addContentProviderPersistenceWithAutoCommit(String key,String value){
		// dbMode 1 writes both SharedPreferences and the provider, 2 writes SharedPreferences
		// only, and any other value writes the provider only; provider errors are printed and
		// swallowed.
		if (WaeActivity.dbMode == 1 || WaeActivity.dbMode == 2) {
			addPersistence(key, value);
		}
		if (WaeActivity.dbMode == 2) {
			return;
		}
        try {
            getPropertyContentProviderUtil().putString(key,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getContentProviderPersistence(String key){
        String rt = null;

		// Reads follow the same modes, and an empty value counts as missing: in mode 1 a locally
		// stored "" falls through to the provider, in mode 2 the result is "".
		if (WaeActivity.dbMode == 1 || WaeActivity.dbMode == 2) {
			rt = getPersistence(key);
			if (rt != null && rt.length() > 0) {
				return rt;
			}
		}
		if (WaeActivity.dbMode == 2) {
			return "";
		}

        try {
            rt = getPropertyContentProviderUtil().getString(key);
			if (rt != null && !rt.isEmpty()) {
				return rt;
			}
        }catch (Exception e){
        }
        return "";
    }

    @JavascriptInterface
    public String getContentProviderPersistence(String key,String defaultValue){
        // The inner call never returns null, so defaultValue is used exactly when the stored value
        // is empty or absent.
        String rt = getContentProviderPersistence(key);
		if (rt != null && rt.length() > 0) {
			return rt;
		}
		return defaultValue;
    }

    @JavascriptInterface
    public void removeContentProviderPersistenceWithAutoCommit(String key){
        // Removes the key from both stores whatever dbMode is, and provider exceptions are not
        // caught here.
        removePersistence(key);
        getPropertyContentProviderUtil().remove(key);
    }

    @JavascriptInterface
	public void clearContentProviderPersistenceWithAutoCommit() {
		clearPersistence();
		getPropertyContentProviderUtil().clear();
	}

    @Override
	public void destory() {

		innerPrivateFlashSharedPeference = null;
		innerSharedFlashSharedPeference = null;
		InnerFlashSharedPeference.close();

        getPropertyContentProviderUtil().close();
        // Clearing the static handle affects every Parameters instance; the next access reopens
        // the file.
        if(jsConfig_SP != null){
            jsConfig_SP = null;
        }

        super.destory();
	}
}
