/*
 * Static hashing helpers for the page. url2name turns a URL into a file name: it takes the MD5
 * digest of the URL's default-charset bytes and encodes it as URL-safe Base64 without padding,
 * which is 22 characters for 16 bytes. It keeps a .png or .jpg suffix, then strips the listed
 * characters, including the '-' and '_' that Base64 can produce.
 */
package com.prisavo.wae.jsobject.Utils;

import android.util.Base64;

import com.prisavo.tools.MD5Util;
import com.prisavo.wae.WaeAbstractJsObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils extends WaeAbstractJsObject {
    public static String md5(String origin) {
        return MD5Util.getMD5Str(origin);
    }
    public static String url2name(String url) {
        String name = null;
        try {
            MessageDigest msgdgst = MessageDigest.getInstance("MD5");
            byte[] digest = msgdgst.digest(url.getBytes());
            StringBuffer result = new StringBuffer();
            name = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            result.append(name);
            if (url.endsWith(".png")) {
                result.append(".png");
            } else if (url.endsWith(".jpg")) {
                result.append(".jpg");
            }
            name = result.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Without MD5 the URL itself is used, with runs of the listed punctuation removed, so
        // "a/b?c" becomes "abc".
        if (name == null) {
            name = url.replaceAll("[\\&=+%/:?#]+", "");
        } else {
            name = name.replaceAll("[\\&\\-_=+%/:?#]+", "");
        }
        return name;
    }

    public static String digest(String origin) {
        return md5(origin);
    }

    @Override
    protected void init() {

    }
}
