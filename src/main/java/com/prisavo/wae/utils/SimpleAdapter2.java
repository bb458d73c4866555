package com.prisavo.wae.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * An easy adapter to map static data to views defined in an XML file. You can
 * specify the data backing the list as an ArrayList of Maps. Each entry in the
 * ArrayList corresponds to one row in the list. The Maps contain the data for
 * each row, and should include all the entries specified in "from"
 * <p>
 * The SimpleAdapter2 maps data from the Maps to the Views defined in the "to"
 * argument.
 * </p>
 * <p>
 * SimpleAdapter2 supports simple binding operations only. It lets you change the
 * text of a TextView or the image of an ImageView. Images may be given as
 * resource ids, file:// paths or http(s) URLs; remote images are cached on disk
 * and in memory.
 * </p>
 * <p>
 * You can, however, control how the data is bound to the views by either using
 * the {@link #setViewBinder(ViewBinder)} method or by subclassing
 * SimpleAdapter2
 * </p>
 * <p>
 * By default, SimpleAdapter2 calls Object.toString() on the data for binding.
 * You can use a {@link SimpleAdapter2.ViewBinder} for more complex binding.
 * </p>
 * 
 * @see SimpleAdapter2.ViewBinder
 * 
 * 
 *      Simple ListAdapter that maps the fields defined in a Map to the views
 *      defined in an XML file.
 */
public class SimpleAdapter2 extends BaseAdapter implements Filterable {

    static ThreadPoolExecutor dwnThrPool = null;
    static String sCacheRoot = null;
    Context context = null;
    long busyTime = -1;
    private int connectTimeout = 10;
    private int readTimeout = 3;
    public static class TextviewListener {
        public void onGetview(int position,TextView tv) {
        }
    };

    TextviewListener textviewListener = null;
    Handler handler = null;
    int perferWidth = -1;

    public static void log(String msg) {
        // Logging is only on while the web chrome client outputs console messages.
        if (WaeWebChromeClient.isOutputConsoleMessage == false)
            return;
        Log.d("ILIST", msg);
    }

    class ViewHolder {
        HashMap<Integer, View> map = new HashMap<Integer, View>();
    }

    private static class InefficiencyThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread th = new Thread(r, "Imageloader #" + mCount.getAndIncrement());
            // Priority 2 is below the normal priority of 5, so image threads yield to the UI
            // thread.
            th.setPriority(2);
            return th;
        }
    }

    /**
     * An interface used to bind data from the Map and the View for rendering.
     */
    static public interface ViewBinder {
        /**
         * Binds the specified data to the specified view.
         * 
         * When binding is handled by this ViewBinder, this method must return
         * true. If this method returns false, SimpleAdapter2 will attempts to
         * handle the binding on its own.
         * 
         * @param view
         *            the view to bind the data to
         * @param data
         *            the data to bind to the view
         * @param textRepresentation
         *            a safe String representation of the supplied data: it is
         *            either the result of data.toString() or an empty String
         *            but it may never be null
         * 
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    // storage for data
    private List<? extends Map<String, ?>> mData;
    private ArrayList<Map<String, ?>> mUnfilteredData;
    // resources
    private int mResource;
    private int mDropDownResource;
    private LayoutInflater mInflater;
    // subview display
    private String[] mFrom;
    private int[] mTo;
    // View binder
    private ViewBinder mViewBinder;

    // bitmap cacher
    HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Constructor
     * 
     * @param context
     *            The context where the View associated with this
     *            SimpleAdapter2 is running
     * @param data
     *            A List of Maps. Each entry in the List corresponds to one row
     *            in the list. The Maps contain the data for each row, and
     *            should include all the entries specified in "from"
     * @param resource
     *            Resource identifier of a view layout that defines the views
     *            for this list item. The layout file should include at least
     *            those named views defined in "to"
     * @param from
     *            A list of column names that will be added to the Map associated
     *            with each item.
     * @param to
     *            The views that should display column in the "from" parameter.
     *            These may be Checkables, TextViews or ImageViews. The first N
     *            views in this list are given the values of the first N columns
     *            in the from parameter.
     */
    public SimpleAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {

        this.context = context;
        // A root from the settings is applied on every construction. The default under the TVA
        // home is used only while no root has been set yet.
        if (WaeSettings.s().localImageCacheRoot != null) {
            setCacheRoot(WaeSettings.s().localImageCacheRoot);
        } else if (sCacheRoot == null) {
            setCacheRoot(WaeSettings.s().getTVAHOME(context) + "/listimg/");
        }
        log("ILIST  check cache root  " + sCacheRoot);

        mData = data;
        // Drop-down rows use the same layout until setDropDownViewResource is called.
        mResource = mDropDownResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean isOnMeasure() {
        return false;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int cc = parent.getChildCount();
        log("ILIST getView position :" + position + " childCount " + cc + " convertView " + convertView);
        // isOnMeasure always returns false here, so this branch only takes effect in a subclass
        // that overrides it. It then returns the existing position-0 view unbound while the list
        // is being measured.
        if(position==0 && cc>0 && convertView !=null && isOnMeasure()){
            log("ILIST getView bindView position : 0, skip it!");
            return convertView;
        }
        else
            return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);
        } else {
            v = convertView;
        }
        // plain text rows use the application's typeface when one is set
        if (v instanceof TextView && WaeApplication.localtypeface != null) {
            ((TextView) v).setTypeface(WaeApplication.localtypeface);
        }

        bindView(position, v);

        return v;
    }

    /**
     * <p>
     * Sets the layout resource to create the drop down views.
     * </p>
     * 
     * @param resource
     *            the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    /**
     * @see android.widget.Adapter#getDropDownView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    public void setTextviewListener(TextviewListener listener) {
        textviewListener = listener;
    }

    private void bindView(int position, View view) {
        log("ILIST bindView position : " + position + " view: " + view);

        Map dataSet = null;
        // A position outside the current data, for example after filtering shrank the list, leaves
        // the row view as it was.
        try {
            dataSet = mData.get(position);
        } catch (Exception e) {
        }
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        // Records when binding last started.
        busyTime = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // text is never null: missing data binds as an empty string.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }

                if (!bound) {
                    // Checkables that are TextViews, such as CheckBoxes, get text when the data is
                    // not a Boolean, but their visibility is left alone.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            // Note: keep the instanceof TextView check at the bottom of these
                            // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                            TextView tv = (TextView) v;
                            setViewText(tv, text);
                            // The listener is called after the text is set, once for each bound
                            // TextView, with the row position.
                            if (textviewListener != null) {
                                textviewListener.onGetview(position, tv);
                            }
                        } else {
                            throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a "
                                    + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        // Empty text hides a plain TextView with INVISIBLE, so the row keeps its
                        // layout space.
                        if (text != null && !text.isEmpty()) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.INVISIBLE);
                        }
                        // Note: keep the instanceof TextView check at the bottom of these
                        // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                        TextView tv = (TextView) v;
                        setViewText(tv, text);
                        if (textviewListener != null) {
                            textviewListener.onGetview(position, tv);
                        }
                    } else if (v instanceof ImageView) {

                        // Integer data is bound as a resource id. Anything else goes through its
                        // text form.
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else {
                            setViewImage((ImageView) v, text);
                        }
                    } else {
                        throw new IllegalStateException(v.getClass().getName() + " is not a  view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     * 
     * @return a ViewBinder or null if the binder does not exist
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Sets the binder used to bind data to views.
     * 
     * @param binder
     *            the binder used to bind data to views, can be null to remove
     *            the existing binder
     */
    public void setViewBinder(ViewBinder binder) {
        mViewBinder = binder;
    }

    /**
     * Called by bindview() to set the image for an ImageView but only if there
     * is no existing ViewBinder or if the existing ViewBinder cannot handle
     * binding to an ImageView.
     * 
     * This method is called instead of {@link #setViewImage(ImageView, String)}
     * if the supplied data is an int or Integer.
     * 
     * @param v
     *            ImageView to receive an image
     * @param value
     *            the value retrieved from the data map
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    public void setPerferWidth(int w){
        perferWidth = w;
    }

    /**
     * Called by bindview() to set the image for an ImageView but only if there
     * is no existing ViewBinder or if the existing ViewBinder cannot handle
     * binding to an ImageView.
     * 
     * By default, the value will be treated as an image resource. If the value
     * cannot be used as an image resource, the value is used as an image URL.
     * 
     * This method is called instead of {@link #setViewImage(ImageView, int)} if
     * the supplied data is not an int or Integer.
     * 
     * @param v
     *            ImageView to receive an image
     * @param value
     *            the value retrieved from the data map
     */
    public void setViewImage(ImageView v, String value) {
        try {
            // A numeric string is treated as a drawable resource id. Any other text is treated as
            // an image URL.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            setViewImageByUrl(v, value);
        }

    }

    public void setViewImageByUrl(ImageView v, String value) {
        // Values shorter than 5 characters cannot carry a usable scheme and are ignored, leaving
        // the view as it was.
        if (value == null || value.length() < 5) {
            return;
        }

        if (dwnThrPool == null) {
            // Created lazily and shared by all adapters. Idle pool threads exit after 60 seconds,
            // and queued tasks wait in an unbounded queue.
            dwnThrPool = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new InefficiencyThreadFactory());
            dwnThrPool.allowCoreThreadTimeOut(true);
        }

        if (value.startsWith("file://")) {
            String fileUri = value.substring(7);
            if (setViewImageForFile(v, new File(fileUri))) {
                return;
            }
        }

        // 判断远程图片
        if (value.startsWith("http://") || value.startsWith("https://")) {
            // The Handler binds to the looper of the thread that first gets here. That is the
            // thread getView runs on, so every later post lands on the UI thread.
            if(handler==null)
            handler = new Handler();
            if (sCacheRoot == null) {
                // Without a writable cache root, each image gets its own thread and is neither
                // cached nor checked against the view's tag.
                setViewHttpImageWithoutCache(v, value);
            } else {
                // 设置标记，并setvisible为false。防止闪动。
                v.setTag(value);
                v.setVisibility(View.INVISIBLE);
                updateImage(value, v);
            }
        } else {
            // 未识别图片属性，则该view visible=false。
            v.setVisibility(View.INVISIBLE);
        }

    }

    public void updateImage(String img_url, ImageView v) {
        final ImageView tv = v;
        // Returns early when the tag no longer holds this URL, meaning the view was rebound first.
        // After a successful load the tag becomes "updated".
        final String o_imgurl = (String) v.getTag();
        if (!img_url.equals(o_imgurl)) {
            return;
        }

        // The soft reference may have been cleared under memory pressure. In that case get()
        // yields null and the lookup falls through to the file cache.
        SoftReference<Bitmap> ref;
        synchronized (imageCache) {
            ref = imageCache.get(o_imgurl);
        }
        if (ref != null) {
            final Bitmap bmp = ref.get();
            if (bmp != null) {
                handler.post(new Runnable() {
                    public void run() {
                        tv.setImageBitmap(bmp);
                        tv.setTag("updated");
                        tv.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
        }

        final String cacheFilePath = getCachePath(o_imgurl);

        final File cache_file = new File(cacheFilePath);

        // A cached file is decoded on the calling thread. Only a cache miss goes to the download
        // pool.
        if (cache_file.isFile()) {
            // use file cache
            final Bitmap bmp = getBitmapFromFile(cache_file);
            if (bmp != null) {
                handler.post(new Runnable() {
                    public void run() {
                        tv.setImageBitmap(bmp);
                        tv.setTag("updated");
                        tv.setVisibility(View.VISIBLE);
                    }
                });
                synchronized (imageCache) {
                    imageCache.put(o_imgurl, new SoftReference<Bitmap>(bmp));
                }
            }

            return;
        }

        final String img_url2 = img_url;
        // thread pool exec

        dwnThrPool.execute(new Runnable() {
            public void run() {
                if (cache_file.isFile()) {
                    return;
                }

                // The ".dwn" file marks a download in progress, and the image is only renamed to
                // the cache name once it has been fully written, so a cache file that exists is
                // taken as complete. A marker older than 180 * 1000 ms (3 minutes) counts as left
                // over and is removed. A younger one makes this task return, because another task
                // is fetching the same URL.
                File dwn_file = new File(cache_file.getAbsolutePath() + ".dwn");
                if (dwn_file.isFile()) {
                    if (System.currentTimeMillis() - dwn_file.lastModified() > 180 * 1000) {
                        // stale partial download, delete it
                        dwn_file.delete();
                    } else {
                        log("ILIST  cache file is downloading  " + img_url2);
                        return;
                    }
                }

                // download file
                boolean dwn = downloadTo(img_url2, dwn_file.getAbsolutePath());
               log("ILIST  download result =  " + dwn + " ImageView is " + v + " for " + img_url2);

                if (!dwn) {
                    dwn_file.delete();
                    return;
                }
                dwn_file.renameTo(cache_file);
                String newImgUrl = (String) tv.getTag();
                log("ILIST updateImage download " + img_url2 + " tag : " + newImgUrl);
                if (!img_url2.equals(newImgUrl)) {
                    return;
                }
                final Bitmap bmp1 = getBitmapFromFile(cache_file);
                if (bmp1 != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            tv.setImageBitmap(bmp1);
                            tv.setTag("updated");
                            tv.setVisibility(View.VISIBLE);
                        }
                    });
                    synchronized (imageCache) {
                        imageCache.put(o_imgurl, new SoftReference<Bitmap>(bmp1));
                    }
                }
            }
        });

    }

    public boolean setViewImageForFile(ImageView v, File f) {
        try {
            if (perferWidth > 0){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth/outHeight are filled in and no pixels
                // are allocated.
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                // The sample size is the source width divided by the preferred width. For example,
                // 1280 / 640 gives 2, so a quarter of the pixels are decoded. A source narrower
                // than the preferred width gives 0, which is raised to 1 (full size).
                int ratio = (int) Math.ceil(options.outWidth / perferWidth);
                if (ratio < 1) {
                    ratio = 1;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = ratio;
                v.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), options));

            } else {
                v.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), null));
                if (v.getVisibility() != View.VISIBLE)
                    log("ILIST SimpleAdapater decodeFile OK, VISIBLE is not visible: " + v.getVisibility());
                v.setVisibility(View.VISIBLE);

            }
            // Only an exception makes this return false. In that case the caller goes on to the
            // http check, and for a file URL that hides the view.
            return true;
        } catch (Exception e) {
            log("ILIST SimpleAdapater meet exception " + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }

    }

    public Bitmap getBitmapFromFile(File f) {
        try {
            log("ILIST  setViewImageForFile perferWidth " + perferWidth + " : " + f.getAbsolutePath());
            if (perferWidth > 0)
            {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                // Same rule as setViewImageForFile: 1280 / 640 gives a sample size of 2, and
                // anything below 1 becomes 1.
                int ratio = (int) Math.ceil(options.outWidth / perferWidth);
                if (ratio < 1) {
                    ratio = 1;
                }
                log("ILIST SimpleAdapater use ratio to : " + ratio);

                options.inJustDecodeBounds = false;
                options.inSampleSize = ratio;
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                log("ILIST get bmp: " + bmp);
                return bmp;

            } else {

                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
                log("ILIST2 get bmp: " + bmp);
                return bmp;

            }
        } catch (Exception e) {
            log("ILIST SimpleAdapater meet exception " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    public void setViewHttpImageWithoutCache(final ImageView v, final String value) {
        new Thread(new Runnable() {
            public void run() { 
                try { 
                    final Bitmap ibmp = BitmapFactory.decodeStream(new URL(value).openStream());
                    if (ibmp == null) {
                        return;
                    }
                    // Only images wider than the preferred width are scaled, keeping the aspect
                    // ratio. For example, 1280x720 with a preferred width of 640 becomes 640x360.
                    // The unscaled bitmap is recycled once the copy exists.
                    if (perferWidth > 0 && ibmp.getWidth() > perferWidth) { 
                        final Bitmap tbmp = Bitmap.createScaledBitmap(ibmp, perferWidth, ibmp.getHeight() * perferWidth / ibmp.getWidth(), true);
                        handler.post(new Runnable() {
                            public void run() {
                                v.setImageBitmap(tbmp);
                            }
                        });
                        ibmp.recycle(); 
                    }else{
                        handler.post(new Runnable() {
                            public void run() {
                                v.setImageBitmap(ibmp);
                            }
                        });
                    } 
                } catch (MalformedURLException e) {
                    e.printStackTrace(); 
                } catch (IOException e) {
                    e.printStackTrace();
                } 
            } 
        }).start();

    }

    /**
     * Called by bindview() to set the text for a TextView but only if there is
     * no existing ViewBinder or if the existing ViewBinder cannot handle
     * binding to a TextView.
     * 
     * @param v
     *            TextView to receive text
     * @param text
     *            the text to be set for the TextView
     */
    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

    public static boolean setCacheRoot(String root) {
        // Every root gets "/listgrid/" appended, so sCacheRoot always ends in a slash and
        // getCachePath can concatenate a file name directly. A root that cannot be created or
        // written leaves sCacheRoot unchanged.
        root += "/listgrid/";
        File f = new File(root);
        if (!f.exists()) {
            f.mkdirs();
        }
        log("ILIST  setCacheRoot " + root);
        if (f.isDirectory() && f.canWrite()) {
            sCacheRoot = root;
            return true;
        }
        log("ILIST  setCacheRoot failed ");
        return false;
    }

    String getCachePath(String value) {
        return sCacheRoot + Utils.url2name(value);
    }

    public boolean downloadTo(String imgurl, String destForFile) {

        try {

            URL url = new URL(imgurl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are kept in seconds: 10 s to connect and 3 s per read.
            conn.setConnectTimeout(connectTimeout*1000);
            conn.setReadTimeout(readTimeout*1000);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream ins = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(destForFile);
                IOUtils.copy(ins, fos);
                ins.close();
                fos.close();
            }
            return true;

        } catch (IOException e1) {
            Log.d("imgadapather", "imgadapather download meet exception " + e1.getLocalizedMessage() + " for " + imgurl);
        }

        return false;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }

    private SimpleFilter mFilter;

    /**
     * <p>
     * Constrains the content of the adapter with a prefix. A row is kept when a
     * word in one of its bound columns starts with the supplied prefix.
     * </p>
     */
    private class SimpleFilter extends Filter {

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The full list is copied on the first filter and kept from then on, because
            // publishResults replaces mData with the filtered list. An empty or null prefix
            // restores that full copy.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Matching ignores case and splits on single spaces. For example, "Red Apple"
                // matches the prefix "app".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfilteredValues.get(i);
                    if (h != null) {

                        int len = mTo.length;
                        columns:
                        for (int j = 0; j < len; j++) {

                            Object o = h.get(mFrom[j]);
                            if (!(o instanceof String)) {
                                continue;
                            }
                            String str = (String) o;

                            String[] words = str.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                String word = words[k];
                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(h);
                                    break columns;
                                }
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Called on the UI thread with the list built by performFiltering on a worker thread. An
         * empty result invalidates the data set instead of just reporting a change.
         */
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mData = (List<? extends Map<String, ?>>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
