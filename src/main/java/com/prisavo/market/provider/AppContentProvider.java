/*
 * Exposes an Android content provider that passes every query, insert, delete and update call,
 * with its URI and arguments unchanged, to one AppDBServer instance created in onCreate. A
 * separate helper sends a broadcast carrying an action string and a count, so listeners can learn
 * of changes.
 */
package com.prisavo.market.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.database.AppDBServer;

public class AppContentProvider extends ContentProvider {

    /**
     * Stays null until onCreate runs, and every data method dereferences it, so this relies on the
     * platform calling onCreate before any other method.
     */
    private AppDBServer _db = null;

    @Override
    public boolean onCreate() {
        _db = new AppDBServer(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Log.i("Test", "query--->" + uri.toString());
        return _db.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        _db.insert(uri, values);
        // Returns the incoming URI rather than one naming a new row, because the value from
        // _db.insert is not used.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int res = _db.delete(uri, selection, selectionArgs);
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return _db.update(uri, values, selection, selectionArgs);
    }


    public void SendBroadCast(String msg, int num)
    {
        Log.i("Test", "msg=" + msg + ",count=" + num);
        Intent intent_old  = new Intent();
        intent_old.setAction("com.prisavo.wae.market.provider.updatebroadcast");
        intent_old.putExtra("action", msg);
        intent_old.putExtra("count",num);
        // Uses the provider's context, so this works only once the provider is attached.
        getContext().sendBroadcast(intent_old);
    }
}
