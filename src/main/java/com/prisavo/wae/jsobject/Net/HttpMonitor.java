/*
 * Polls a URL for JSON at intervals and signals when its content changes. The HttpMonitor object
 * keeps its settings in static fields of the nested service, and start schedules a repeating alarm
 * that launches the service with those settings as intent extras. Each launch runs one check off
 * the main thread. The check fetches the body and can pick a named array and keep only its
 * matching items. It then compares the result with the copy stored in SharedPreferences, and a
 * change is stored, sets hasNew, sends New and can show an alert.
 */
package com.prisavo.wae.jsobject.Net;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpMonitor extends WaeAbstractJsObject {

    /**
     * Static fields carry settings between the JS object and this service; they live only as long
     * as the process, which the intent extras cover.
     */
    public static class HttpMonitorService extends Service
    {
        public static String monitorUrl = null;
        public static String jsonList = null;
        public static String jsonFilterName = null;
        public static String jsonFilterValue = null;
        public static String jsonAlertName = null;
        /**
         * Set on each detected change and stays true until clearNew resets it.
         */
        public static boolean hasNew = false;
        /**
         * Created in onStartCommand, which runs on the main thread, so runnables posted to it run
         * there.
         */
        Handler mHandler = null;
        String title = null;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent is logged and no check runs this time.
            if(intent == null){
                Log.d("HttpMonitorService","HttpMonitorService intent is null ");
                return super.onStartCommand(intent, flags, startId);
            }

            // Extras are read only when the static URL is missing; otherwise the in-memory
            // settings win even if the extras differ.
            if(monitorUrl == null){
                //maybe this service is recreated by system, try recover the variables
                Log.d("HttpMonitorService","HttpMonitorService found a null url, maybe service is recreate ");
                monitorUrl = intent.getStringExtra("url");
                jsonList = intent.getStringExtra("filter_list");
                jsonFilterName = intent.getStringExtra("filter_name");
                jsonFilterValue = intent.getStringExtra("filter_value");
                jsonAlertName = intent.getStringExtra("alert_name");
            }


            // Network access is not allowed on the main thread, so each check runs in an AsyncTask
            // and onStartCommand returns at once.
            new AsyncTask<String, String, String> (){
                @Override
                protected String doInBackground(String... params) {
                    monitor_task.run();
                    return null;
                }
            }.execute("");
            mHandler = new Handler();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        public void setTitle(String str){
            title = str;
        }

        public void showDialog(final String message) {
            Log.d("HttpMonitorService","HttpMonitorService show dialog "+message);
            AlertDialog.Builder builder = new AlertDialog.Builder(HttpMonitorService.this);
            if(title != null)
                builder.setTitle(title);//设置标题
            // Trailing newlines pad short messages; with setLines(10) the view keeps a fixed
            // ten-line height.
            String message1 = message+"\n\n\n\n\n\n\n\n";
            TextView tv = new TextView(this);
            tv.setText(message1);
            tv.setTextSize(24);
            tv.setPadding(50, 50, 50, 20);
            tv.setEms(80);
            tv.setLines(10);
            tv.setLineSpacing(12, 1);
            builder.setView(tv);
            builder.setPositiveButton("OK", null);//设置确定按钮
            AlertDialog dialog = builder.create();
            // TYPE_SYSTEM_ALERT lets a Service show a dialog without an activity; Android allows
            // this window type only with the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();//显示对话框
        }

        Runnable monitor_task = new Runnable(){

        @Override
        public void run() {
            Log.d("HttpMonitorService","HttpMonitorService start check : "+monitorUrl);
            try {
                String getjson = httpget(monitorUrl, 5, 5, "UTF-8");
                // A non-200 reply ends the check without touching the stored value or flags.
                if (getjson == null)
                    return;
                Log.d("HttpMonitorService","HttpMonitorService check Jsonlist: "+jsonList );

                JSONArray result = new JSONArray();

                // Without a list name the raw body is compared; with one, only the filtered array
                // text is.
                if(jsonList!=null){
                    JSONArray retArray = find(new JSONObject(getjson), jsonList);
                    // If no array under that key exists anywhere, the check ends with no change.
                    if (retArray == null)
                        return;
                    Log.d("HttpMonitorService","HttpMonitorService found Jsonglist: "+retArray.length() );

                    for(int i = 0;i<retArray.length();i++){
                        JSONObject obj = (JSONObject) retArray.get(i);
                        // Keeps items whose filter field equals the value ignoring case, so value
                        // open matches OPEN.
                        if(jsonFilterValue.equalsIgnoreCase(obj.getString(jsonFilterName)))
                            result.put(obj);
                    }
                    getjson = result.toString();
                }
                Log.d("HttpMonitorService","HttpMonitorService get after filter : "+getjson);

                SharedPreferences sharedPreferences = getSharedPreferences("httpmonitor", Context.MODE_PRIVATE);
                String oldValue = sharedPreferences.getString("HttpMonitor", "");
                // Counts as new when the text differs from the stored copy, ignoring case; the
                // first check compares against an empty string, so any non-empty body is new. With
                // a list filter an empty result never counts, so the stored copy keeps the last
                // non-empty match set, and items that vanish and later return unchanged are not
                // reported again.
                if(!(oldValue.equalsIgnoreCase(getjson))&&(jsonList==null||result.length()!=0)){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("HttpMonitor", getjson);
                    editor.commit();
                    hasNew = true;
                    // monitor is null when no HttpMonitor has started or the last one was
                    // destroyed; the stored value and flag still update.
                    if (monitor != null)
                        monitor.fireEvent();
                    if(jsonAlertName != null){
                        // Each line is prepended, so matches A then B produce B, newline, A,
                        // newline; without a list filter result is empty and the dialog text stays
                        // blank.
                        String alert = "";
                        for(int j=0;j<result.length();j++){
                            JSONObject obj = (JSONObject) result.get(j);
                            alert = obj.getString(jsonAlertName) + "\n"+alert;
                        }
                        final String str = alert;
                        // showDialog builds views, so it is posted to the main-thread handler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(str);
                            }
                        });

                    }
                }
            } catch (IOException e) {
                Log.d("HttpMonitorService","HttpMonitorService meet Exception:  "+e.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Depth-first over nested JSONObject values for the first key equal to key whose value is
        // a JSONArray; arrays are not searched inside. For {"data":{"items":[...]}} and key items
        // it returns that array; a matching key whose value is an object is searched into instead.
        public JSONArray find(JSONObject obj, String key){
            try {
                for (Iterator<String> objKeys = obj.keys(); objKeys.hasNext();) {
                    String objKey = objKeys.next();
                    if (objKey.equals(key)){
                        Object jsonobj = obj.get(key);
                        if(jsonobj instanceof JSONArray)
                            return (JSONArray) jsonobj;
                    }
                    Object obj2 = obj.get(objKey);
                    if (obj2 instanceof JSONObject) {
                        JSONArray retarray = find((JSONObject) obj2, key);
                        if(retarray != null)
                            return retarray;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };
        /**
         * Timeouts are in seconds; a blank charset falls back to IOUtils default decoding, non-200
         * gives null, and network errors go to the caller, where run logs them.
         */
        private String httpget(String url, int conn_timeout, int read_timeout, String charset) throws UnknownHostException, MalformedURLException, ProtocolException, IOException {
            URL mUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(conn_timeout*1000);
            urlConnection.setReadTimeout(read_timeout*1000);
            urlConnection.setRequestMethod("GET");
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream is = urlConnection.getInputStream();
                if(is==null){
                    new HttpClient.HttpClientException(-1);
                }
                if(charset!=null && charset.trim().length()>0){
                    String stringResult = IOUtils.toString(is, charset);
                    is.close();
                    return stringResult;
                }else{
                    String stringResult = IOUtils.toString(is);
                    is.close();
                    return stringResult;
                }
            }
            return null;
        }
    }

    /**
     * Kept so the next start can cancel the earlier alarm before scheduling a new one.
     */
    static PendingIntent pendingIntent = null;
    /** The object the service tells of new items. */
    static HttpMonitor monitor = null;
    /**
     * Poll interval in seconds; the default 30 becomes a 30000 ms alarm period.
     */
    int seconds = 30;
    @Override
    protected void init() {
    }

    @Override
    public void destory(){
        // Unregisters only if this instance is the current target, so destroying an older object
        // does not silence a newer one.
        if (monitor == this)
            monitor = null;
        super.destory();

    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void fireEvent(){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("HttpMonitorService","HttpMonitorService found new message!");
                MessageManager.sendMessage(view, objectId,"New");
            }
        });

    }
    //api
    public void setInterval(int second){
        this.seconds = second;
    }

    /**
     * Setters write the service's static fields directly and take effect in a running process at
     * once; intent extras only capture them when start is called.
     */
    public void setMonitorUrl(String url){
        HttpMonitorService.monitorUrl = url;
    }

    public boolean hasNew(){
        return HttpMonitorService.hasNew;
    }

    public void clearNew(){
        HttpMonitorService.hasNew = false;
    }

    public void setJSONFilter(String lists, String filter, String value){
        Log.d("HttpMOnitor","set json filter !");
        HttpMonitorService.jsonList = lists;
        HttpMonitorService.jsonFilterName = filter;
        HttpMonitorService.jsonFilterValue = value;

    }
    public void setJSONAlert(String alertfeild){
        HttpMonitorService.jsonAlertName = alertfeild;
    }

    public void start(){
        AlarmManager am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
        if(pendingIntent!=null){
            am.cancel(pendingIntent);
        }
        Intent intent = new Intent(view.activity, HttpMonitorService.class);
        intent.putExtra("url", HttpMonitorService.monitorUrl);
        intent.putExtra("filter_list", HttpMonitorService.jsonList);
        intent.putExtra("filter_name", HttpMonitorService.jsonFilterName);
        intent.putExtra("filter_value", HttpMonitorService.jsonFilterValue);
        intent.putExtra("alert_name", HttpMonitorService.jsonAlertName);
        pendingIntent = PendingIntent.getService(view.activity, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // This instance becomes the one the service notifies, replacing any earlier one.
        monitor = this;
        am.setRepeating(AlarmManager.RTC_WAKEUP, SystemClock.elapsedRealtime(), seconds*1000, pendingIntent);
        Log.d("HttpMOnitor","start alert "+seconds);
    }

}
