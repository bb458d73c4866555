package net.fs.client;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.fs.utils.MLog;

/**
 * Android 接口调用
 *
 *	initAccelClient ：为某服务器地址启动加速客户端，返回本地监听端口。
 *	getAccURL       ：在request请求之前，判断url地址是否能够被加速，并返回加速后的url（请在request请求前使用）
 *
 */
public class FSClient {
    /**
     * Keyed by host name as returned by URL.getHost; created lazily on the first initAccelClient
     * call, so readers must allow for null.
     */
    public static HashMap<String, ClientUI> cache_client_map = null;

    /**
     * Next local listen port to hand out; each new client takes the current value and bumps it, so
     * with no earlier calls main gets 28278 and then 28279.
     */
    public static int localport_start = 28278;
    public static String getServerConfigString(String address, int port) {
        return
                "{\"auto_start\":false,\"download_speed\":976625,\"protocal\":\"udp\",\"recent_address_list\":"
                        + "[\"\"],\"server_address\":\"" + address + "\",\"server_port\":" + port
                        + ",\"socks5_port\":1083,\"upload_speed\":119156}";
    }

    public static String getPortMapString(int dst_port, int listen_port) {
        return "{\"map_list\":[{\"dst_port\":" + dst_port + ",\"listen_port\":" + listen_port + ",\"name\":\"hls2\"}]}";
    }

    /**
     * Unlike initAccelClient, the client is not put in cache_client_map, so getAccelPort and
     * getClient will not find it and each call consumes a new local port.
     */
    public static int getStandaloneAccelClient(String address, int port, int dst_port) {

        int freeport = localport_start++;
        String portmap = getPortMapString(dst_port, freeport);
        String server = getServerConfigString(address, port);
        ClientUI ui = new ClientUI(server, portmap); // 对每个服务器开始一个新服务
        ui.client_port = freeport;
        return freeport;

    }

    public static int initAccelClient(String address, int port, int dst_port) {
        if (cache_client_map == null)
            cache_client_map = new HashMap<>();
        // A host already cached returns its existing port even if port or dst_port differ from the
        // first call.
        if (cache_client_map.containsKey(address))
            return cache_client_map.get(address).client_port;
        int freeport = localport_start++;
        String portmap = getPortMapString(dst_port, freeport);
        String server = getServerConfigString(address, port);
        ClientUI ui = new ClientUI(server, portmap); // 对每个服务器开始一个新服务
        ui.client_port = freeport;
        cache_client_map.put(address, ui);
        return freeport;
    }

    public static int initAccelClient(String address) {
        // Defaults: the server listens on 8279 and traffic is mapped to destination port 8278.
        return initAccelClient(address , 8279, 8278);
    }

    /**
     * Returns -1 when nothing is cached, which callers test with port > 0.
     */
    public static int getAccelPort(String serveraddress) {
        if( cache_client_map == null ) return -1;
        if (! cache_client_map.containsKey(serveraddress))
            return -1;
        return cache_client_map.get(serveraddress).client_port;
    }

    public static ClientUI getClient(String serveraddress) {
        if (cache_client_map == null || ! cache_client_map.containsKey(serveraddress))
            return null;
        return cache_client_map.get(serveraddress);
    }

    /**
     * Returns the body on HTTP 200, an empty string if no stream is returned, and null on any
     * other status or an IOException.
     */
    static String httpget(String str) {
        try {
            URL url = new URL(str);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 设置连接超时和读取超时
            conn.setRequestMethod("GET");
            // 设置请求方法为GET
            if (conn.getResponseCode() == 200) {
                // 当响应成功，获取输入流
                InputStream is = conn.getInputStream();
                // 读取响应
                if (is != null) {
                    byte[] buf = new byte[102400];
                    // A single read, so only the bytes returned by that one call, at most 102400,
                    // make up the result.
                    int len = is.read(buf);
                    // 空响应时 read 返回 -1
                    str = new String(buf, 0, Math.max(len, 0));
                    is.close();
                    // 关闭流
                    conn.disconnect(); // 断开连接
                    return str;
                } else {
                    return "";
                }
            }
        }
        catch (IOException e) {
        }
        return null;
    }

    public static void resetAccURL(String url)
    {
        try {
            URL u = new URL(url);
            // Only http URLs can have a client, so other schemes are left alone.
            if(! u.getProtocol().equalsIgnoreCase("http"))
                return ;
            String serveraddress = u.getHost();
            if (cache_client_map == null)
                return;
            if (!cache_client_map.containsKey(serveraddress))
                return;
            ClientUI ui = cache_client_map.get(serveraddress);
            ui.reset();
            // Removal after reset means the next getAccURL for this host starts a fresh client on
            // a new local port; the cached port list in portlist_map is kept.
            cache_client_map.remove(serveraddress);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static HashMap<String, String> portlist_map = new HashMap<>();
    /**
     * Shared round-robin counter for both URL methods, so consecutive calls across different hosts
     * also advance it.
     */
    public static int acc_count = 0;

    public static String getAccURL(String url) {
        try {
            URL u = new URL(url);
            if(! u.getProtocol().equalsIgnoreCase("http"))
                return url;
            String serveraddress = u.getHost();
            int port = getAccelPort(serveraddress);    // 1. 检查是否已加速该服务器
            if(port > 0  )
            {
                //已加速该服务器：直接返回加速URL
                return "http://127.0.0.1:" + port + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
            }

            // 2. 若未加过速，则进入加速流程
            //    2.1   检查服务器是否提供 acc_port.txt；
            //    2.1.1 若有则选其中一个加速
            //    2.1.2 否则直接返回原URL					（curl http://serveraddress:${u.getPort()}/acc_port.txt）
            if( ! portlist_map.containsKey(serveraddress))
            {
                String selectport = httpget("http://" + u.getHost() + ":" + u.getPort() + "/acc_port.txt");
                if( selectport == null )
                {
                    // An empty entry stops later calls from fetching acc_port.txt again; it then
                    // splits to one empty item, Integer.parseInt throws NumberFormatException, and
                    // the original URL is returned.
                    portlist_map.put(serveraddress, "");		// 记录没有加速端口
                    return url;
                }
                else
                {
                    portlist_map.put(serveraddress, selectport);
                }

            }

            String itemlist = portlist_map.get(serveraddress);
            final String delimiters = "\\s+";
            String[] str = itemlist.split(delimiters);
            if( str.length <= 0 )
                return url;		//没有加速端口，直接返回原URL
            // 初始化服务
            int listenport = initAccelClient(serveraddress, Integer.parseInt(str[acc_count++ % str.length]), u.getPort() != -1 ? u.getPort() : u.getDefaultPort()); // 轮流选择加速端口
            // Only path and query are carried over to the local URL.
            return "http://127.0.0.1:" + listenport + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());

        } catch (MalformedURLException | NumberFormatException e ) {
            //返回原URL
        }
        return url;       //返回原URL
    }


    public static String getAccUrlWithPort(String url, String portList) {
        try {
            URL u = new URL(url);
            if (!u.getProtocol().equalsIgnoreCase("http"))
                return url;
            String serveraddress = u.getHost();
            int port = getAccelPort(serveraddress);    // 1. 检查是否已加速该服务器
            if (port > 0) {
                //已加速该服务器：直接返回加速URL
                return "http://127.0.0.1:" + port + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
            }

            // Accepts commas as well as whitespace, so "9001, 9002" gives two ports.
            String delimiters = "[,\\s]+";
            // 服务器提供的端口号串
            if (portList == null)
            {
                Log.d("accclient", "checkZUrl error , portList is null ");
                return url;
            }
            String[] mPortList = portList.split(delimiters);
            if (mPortList.length <= 0 )
            {
                Log.d("accclient", "checkZUrl error , ports.length == 0 ");
                return url;
            }
            // A non-numeric entry throws NumberFormatException, handled below by returning the
            // original URL.
            int listenport = initAccelClient(serveraddress, Integer.parseInt(mPortList[acc_count++ % mPortList.length]), u.getPort() != -1 ? u.getPort() : u.getDefaultPort()); // 轮流选择加速端口
            return "http://127.0.0.1:" + listenport + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());

        } catch (MalformedURLException e ) {
            //返回原URL
            e.printStackTrace();
            Log.d("accclient", "checkZUrl error: " + e.getLocalizedMessage());
        }
        catch (NumberFormatException e ) {
            //返回原URL
            e.printStackTrace();
            Log.d("accclient", "checkZUrl error: " + e.getLocalizedMessage());
        }
        return url;       //返回原URL
    }








    public static void main(String[] args) {
        MLog.info("init 203.0.113.10 in " + FSClient.initAccelClient("203.0.113.10") );
        MLog.info("init media.example in " + FSClient.initAccelClient("media.example") );

    }

}
