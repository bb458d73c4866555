package com.prisavo.tools.net;

import android.util.Log;

import com.prisavo.domain.NtpMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Java SNTP client to query the current time from a NTP server
 */
public class NtpUtil {

    /**
     * Servers are tried in order, and the first nonzero time wins.
     */
    private static final String[] ntpServers = new String[]{
        "pool.ntp.org",
        "133.100.9.2",
        "129.7.1.66","64.236.96.53"
    };

    /** The servers' UDP port (SNTP's 123); a setting so a stand-in on this machine can answer. */
    static int ntpPort = 123;

    /**
     * 获取NTP 时间
     */
    public static long getNtpTimeOfZone0() {
        // A result of 0 means every server failed. The log line below runs only in that case, and
        // it prints the epoch.
        long recvTime = 0;
        for (String server : ntpServers) {
            recvTime = getNtpTimeInner(server, false);
            if (recvTime != 0) {
                return recvTime;
            }
        }
        Log.d("jiapeng_clock", "NTP time is : getNtpTimeOfZone0 --> " + new Date(recvTime).toGMTString());
        return recvTime;
    }

    /**
     * Uses the same server order and the same 0 failure value as getNtpTimeOfZone0. It returns the
     * value from getTimeByCurZone.
     */
    public static long getNtpTimeOfCurZone() {
        long recvTime = 0;
        for (String server : ntpServers) {
            recvTime = getNtpTimeInner(server, true);
            if (recvTime != 0) {
                return recvTime;
            }
        }
        return recvTime;
    }

    /**
     * internal method to get the NTP time
     *
     * @param ntpServer                the NTP server
     * @param isReceiveTimeOfCurrentZone if use current time zone
     * @return the long the NTP time in millis of the selected time zone
     */
    private static long getNtpTimeInner(String ntpServer, boolean isReceiveTimeOfCurrentZone) {
        // without exception, method will return at the end.
        // connect the NTP server, and set the socket time to 10 seconds.
        InetAddress address;
        try {
            // A failed name lookup counts as no answer, so the caller moves on to the next server.
            address = InetAddress.getByName(ntpServer);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return 0;
        }
        DatagramSocket socket = null;
        int attempting = 0;
        NtpMessage reply = null;
        try {
            socket = new DatagramSocket();
            // Each receive waits up to 10 s, so one server can take about 30 s plus the lookup.
            socket.setSoTimeout(10 * 1000);
            // Allows up to three send and receive rounds. Only a timeout triggers a retry, since
            // SocketTimeoutException extends InterruptedIOException. Any other IOException
            // abandons this server.
            while (attempting <= 2 && reply == null) {
                try {
                    byte[] array = new NtpMessage().toByteArray();
                    DatagramPacket dpacket = new DatagramPacket(array, array.length, address, ntpPort);
                    socket.send(dpacket);
                    // The request array is reused as the receive buffer, so the reply is cut to
                    // the length of the request.
                    DatagramPacket datagramPacket = new DatagramPacket(array, array.length);
                    socket.receive(datagramPacket);
                    reply = new NtpMessage(datagramPacket.getData());
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                }
                attempting++;
            }
        } catch (NoRouteToHostException e0) {
            Log.w("ntp", "No route to host exception for address: " + address);
            e0.fillInStackTrace();
            return 0;
        } catch (ConnectException e0) {
            Log.w("ntp", "Connection exception for address: " + address);
            e0.fillInStackTrace();
            return 0;
        } catch (IOException e0) {
            Log.w("ntp", "IOException while polling address: " + address);
            e0.fillInStackTrace();
            return 0;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // 0 is the shared failure value that the callers use to try the next server.
        if (reply == null) {
            return 0;
        } else if (isReceiveTimeOfCurrentZone) {
            return reply.getTimeByCurZone();
        } else {// get coordinated universal time(UTC)
            return reply.getTimeByZone0();
        }
    }
}
