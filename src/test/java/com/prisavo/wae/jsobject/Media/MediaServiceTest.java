package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Media.MediaService lists the device's media with their thumbnails and counts them when a scan ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaServiceTest.Scanner.class)
public class MediaServiceTest extends MediaPage {

    /** Test helper: the device's media scanner, which reports each path it is handed as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        static final List<String> paths = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] scanned, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : scanned) {
                paths.add(path);
                callback.onScanCompleted(path, null);
            }
        }
    }

    /** Test helper: the device's media store, one table per path ("images/media", "images/thumbnails"...). */
    public static class MediaStoreProvider extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            for (String t : new String[] {"images_media", "video_media", "audio_media"})
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _size INTEGER)");
            db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
            db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
            return true;
        }

        private String table(Uri uri) {
            return uri.getPathSegments().get(1) + "_" + uri.getPathSegments().get(2);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private void add(String uri, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        activity.getContentResolver().insert(Uri.parse("content://media/external/" + uri), v);
    }

    @Test
    public void listsPicturesAndVideosWithTheirOwnThumbnailsAndCountsThemAfterAScan() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        add("images/media", "_id", 7, "title", "sea", "_data", "/sdcard/sea.jpg", "_size", 1200);
        add("images/thumbnails", "_id", 1, "image_id", 3, "_data", "/sdcard/thumbs/other.jpg");
        add("images/thumbnails", "_id", 2, "image_id", 7, "_data", "/sdcard/thumbs/sea.jpg");
        add("video/media", "_id", 1, "title", "clip", "_data", "/sdcard/clip.mp4", "_size", 5000);
        add("video/thumbnails", "_id", 9, "video_id", 1, "_data", "/sdcard/thumbs/clip.jpg");
        MediaService media = create("Media.MediaService");
        assertEquals("{JsArray:[{name:\"sea\",path:\"file:///sdcard/sea.jpg\",thumb_path:\"file:///sdcard/thumbs/sea.jpg\",size:1200}]}",
                media.getPictures());
        assertEquals("{JsArray:[{name:\"clip\",path:\"file:///sdcard/clip.mp4\",thumb_path:\"file:///sdcard/thumbs/clip.jpg\",size:5000}]}",
                media.getVideos());
        assertEquals("{JsArray:[]}", media.getSounds());

        media.scanMedias("file:///sdcard");
        assertEquals(Arrays.asList("/sdcard"), Scanner.paths);
        assertTrue(await("onScanFinished( { arguments : [1,1,0,").contains("video%22%2Ccount%3A1%2Csize%3A5000"));
    }
}
