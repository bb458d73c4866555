package com.prisavo.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The device id: one letter for its source (L wired, W wireless, A Android id) followed by the
 * MAC address of that interface in upper-case hex, without separators.
 */
public class DeviceIDUtil {
    public static final String TYPE_LAN = "LAN";
    public static final String TYPE_WLAN = "WLAN";

    private final Context context;
    private final SharedPreferences prefs;

    public DeviceIDUtil(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
    }

    /** Which interface the id is taken from: LAN (the default) or WLAN. */
    public void setDeivceIDType(String type) {
        // Anything but WLAN, in any case and null included, is stored as LAN. The choice persists
        // in the device_id preferences.
        prefs.edit().putString("type", TYPE_WLAN.equalsIgnoreCase(type) ? TYPE_WLAN : TYPE_LAN).apply();
    }

    public String getDeviceID() {
        boolean wlan = TYPE_WLAN.equals(prefs.getString("type", TYPE_LAN));
        String mac = wlan ? getNativWlanMac() : getNativeLanMac();
        // Example: MAC 00:1a:2b:3c:4d:5e on LAN gives L001A2B3C4D5E.
        if (mac != null)
            return (wlan ? "W" : "L") + mac.replace(":", "").toUpperCase();
        // Reached when the chosen interface is absent, has no address, or throws a socket error.
        // The id then starts with A, and a null Android id gives just "A".
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "A" + (androidId == null ? "" : androidId.toUpperCase());
    }

    public String getNativeLanMac() {
        return macOf("eth0");
    }

    public String getNativWlanMac() {
        return macOf("wlan0");
    }

    private static String macOf(String name) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null || mac.length == 0)
                return null;
            StringBuilder s = new StringBuilder();
            for (byte b : mac) {
                if (s.length() > 0)
                    s.append(':');
                // Two lower-case digits per byte, so 0x0a gives 0a and no leading zero is lost.
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
