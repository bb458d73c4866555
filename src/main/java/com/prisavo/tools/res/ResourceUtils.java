/*
 * Loads layouts, drawables and strings from assets instead of compiled resources, with one
 * instance per path prefix kept in a static pool. Building an instance puts the prefix in front of
 * the layout, drawable and values folders, and loads that values folder into the static
 * StringUtils tables that every instance reads. Each instance caches its drawables: getDrawable
 * decodes PNG assets through DrawableUtils, getDrawableFromXml inflates XML drawables, and
 * getDrawList builds state lists from suffixed images. destoryResource empties both caches.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceUtils {
	private static final String TAG = "ResourceUtils";
	
	/**
	 * Only the paths given to openXmlResourceParser start with this root; getResourceStream passes
	 * its paths to AssetManager.open without it.
	 */
	public static final String ASSETS_ROOT_PATH = "assets/";

	public static final String DEFALUT_LAYOUT_PATH = "layout/";
	public static final String DEFALUT_DRAWABLE_PATH = "drawable/";
	public static final String DEFALUT_VALUES_PATH = "values/";

	/**
	 * Keyed by the path prefix; a null key stands for the default folders.
	 */
	private static HashMap<String, ResourceUtils> resourceUtilsPool = new HashMap<String, ResourceUtils>(10);
	
	private String mLayoutPath = DEFALUT_LAYOUT_PATH;
	private String mDrawablePath = DEFALUT_DRAWABLE_PATH;
	private String mValuesPath = DEFALUT_VALUES_PATH;
	
	private HashMap<String, Drawable> sDraws = new HashMap<String, Drawable>();
	private HashMap<String, Drawable> sDrawLists = new HashMap<String, Drawable>();
	private Context mContext = null;

	private ResourceUtils(Context ctx,String path){
		mContext = ctx;
		if(path != null){
			// For example, the path "skin/" gives "skin/layout/", "skin/drawable/" and
			// "skin/values/".
			mLayoutPath = path + mLayoutPath;
			mDrawablePath = path + mDrawablePath;
			mValuesPath = path + mValuesPath;
		}
		
		// Strings go into static tables in StringUtils, so a key loaded by a later instance
		// replaces the same key from an earlier one.
		StringUtils.initStringResource(mContext, mValuesPath);
	}
	
	/**
	 * get the resource utils by exist context,init it if they not exist.
	 * @param ctx
	 * @param path
	 * @return
	 */
	public static ResourceUtils getResourceUtils(Context ctx,String path){
		// The first call for a path builds and stores an instance; later calls return that
		// instance and ignore ctx.
		if(resourceUtilsPool==null || (resourceUtilsPool.get(path) == null)){
			ResourceUtils resUtils = new ResourceUtils(ctx,path);
			resourceUtilsPool.put(path, resUtils);
			return resUtils;
			
		}
		return resourceUtilsPool.get(path);
	}
	
	/**
	 * clean the cached drawable data.
	 */
	public void destoryResource(){
		// Only the drawable caches are emptied; strings stay in StringUtils.
		sDraws.clear();
		sDrawLists.clear();
	}
	
	/**
	 * extract resView
	 * 
	 * @param res
	 *            路径是assets/layout/res.xml
	 * @param container
	 *            向父节点添加
	 * @return
	 */
	public View extractView(String res, ViewGroup container) {
		// With the default folders, res "main" resolves to "assets/layout/main.xml".
		String path = ASSETS_ROOT_PATH + mLayoutPath + res + ".xml";
		try {
			XmlResourceParser parser = mContext.getApplicationContext().getAssets().openXmlResourceParser(path);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			// The inflated views are attached to container when it is non-null. An IOException
			// while opening the layout gives null.
			View view = inflater.inflate(parser, container);
			return view;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 生成状态图标
	 * 
	 * @param norPath
	 *            普通状态
	 * @param preseedPath
	 *            点击状态
	 * @param focusPath
	 *            焦点放上去的状态
	 * @param disablePath
	 *            不可用状态
	 * @return
	 * @throws Exception
	 */
	private Drawable genStateListDrawable(String norPath, String preseedPath,
			String focusPath, String disablePath) throws Exception {
		// StateListDrawable picks the first matching entry, so disabled is added first and the
		// catch-all empty set last. A null path skips that state, and a drawable that fails to
		// load is added as null.
		StateListDrawable drawable = new StateListDrawable();
		if (disablePath != null) {
			drawable.addState(new int[] { -android.R.attr.state_enabled },
					getDrawable(disablePath));
		}
		if (preseedPath != null) {
			drawable.addState(new int[] { android.R.attr.state_pressed },
					getDrawable(preseedPath));
		}
		if (focusPath != null) {
			drawable.addState(new int[] { android.R.attr.state_focused },
					getDrawable(focusPath));
		}
		if (norPath != null) {
			drawable.addState(new int[] {}, getDrawable(norPath));
		}
		return drawable;
	}

	/** get drawable like btn_right/left , play_bg */
	public synchronized Drawable getDrawList(String path) throws Exception {
		// Only four names are recognized; any other name leaves drawable null. For example,
		// "btn_left" uses btn_left_n.9, btn_left_p.9, btn_left_f.9 and btn_left_d.9, and
		// getDrawable appends ".png" to each.
		Drawable drawable = sDrawLists.get(path);
		if (drawable == null) {
			if (path.equals("btn")) {
				drawable = genStateListDrawable(path + "_n.9", path + "_p.9",
						null, null);
			} else if (path.equals("btn_right")) {
				drawable = genStateListDrawable(path + "_n.9", path + "_p.9",
						path + "_f.9", null);
			} else if (path.equals("play_bg")) {
				drawable = genStateListDrawable(path + "_n", path + "_p", path
						+ "_f", null);
			} else if (path.equals("btn_left")) {
				drawable = genStateListDrawable(path + "_n.9", path + "_p.9",
						path + "_f.9", path + "_d.9");
			}
			// A null result is stored as well, but it reads as a miss, so the next call builds it
			// again.
			sDrawLists.put(path, drawable);
		}
		return drawable;
	}

	public synchronized Drawable getDrawable(String path) {
		// extractDrawable catches its own IOException and returns null, so a failed load is cached
		// as null and tried again on the next call.
		Drawable drawable = sDraws.get(path);
		if (drawable == null) {
			try {
				drawable = extractDrawable(path);
				sDraws.put(path, drawable);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return drawable;
	}
	
	public synchronized Drawable getDrawableFromXml(String path){
		// This shares sDraws with getDrawable, so if a name is loaded both as PNG and as XML,
		// whichever loaded first is returned for both.
		Drawable ret = sDraws.get(path);
		if(ret == null){
			try {
				ret = extractDrawableFromXml(path);
				sDraws.put(path, ret);
			} catch (Exception e) {
				e.printStackTrace();
				return  null;
			}
			
		}
		return ret;
	}
	

	/**
	 * load a png drawable from the drawable folder
	 * 
	 * @param path
	 * @return
	 */
	@SuppressWarnings({ "deprecation"})
	private Drawable extractDrawable(String path) {
		Drawable drawable = null;
		try {
			InputStream is = getResourceStream(path + ".png");
			TypedValue value = new TypedValue();
			// Marks the asset as 160 dpi, so the decoder scales it to the screen density.
			value.density = DisplayMetrics.DENSITY_DEFAULT;
			// API levels above 3 decode through DrawableUtils; older levels use the platform's
			// Drawable.createFromResourceStream.
			if (SDKVersionUtils.getsSdkVersion() > SDKVersionUtils.SDK_CUPCAKE) {
				drawable = DrawableUtils.createFromResourceStream(
						mContext.getApplicationContext().getResources(),
						value, is, path, null);
			} else {
				drawable = Drawable.createFromResourceStream(mContext
						.getApplicationContext().getResources(), value, is, path);
			}
			// A failed open gives a null stream, which DrawableUtils turns into a null drawable.
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	private Drawable extractDrawableFromXml(String path){
		try {
			// For example, "bg" with the default folders becomes "assets/drawable/bg.xml".
			path = ASSETS_ROOT_PATH + mDrawablePath + path + ".xml";
			XmlResourceParser parser = mContext.getAssets()
					.openXmlResourceParser(path);
			Drawable drawable = Drawable.createFromXml(mContext.getResources(),
					parser);
			parser.close();
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	private InputStream getResourceStream(String path){
		// AssetManager.open takes paths relative to the assets root, so only the drawable folder
		// is put in front.
		path = mDrawablePath + path;
		InputStream res;
		try {
			res = mContext.getApplicationContext().getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		if (res == null)
			Log.e(TAG, "ERROR: InputStream getResourceStream return null "
					+ path);
		return res;
	}
	

	/**
	 * 
	 * get string from current res folder values
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		// Reads the shared StringUtils table, which holds values from every instance built so far;
		// values come back trimmed, or null when missing.
		return StringUtils.get(key);
	}
	
	public String getString(String key,Object... args) {
		// The trimmed value is used as a String.format pattern with the default locale.
		return StringUtils.get(key,args);
	}
	
	public String[] getStringArray(String key) {
		return StringUtils.getArray(key);
	}
	
}
