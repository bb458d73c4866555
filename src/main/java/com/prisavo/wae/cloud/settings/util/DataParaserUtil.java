package com.prisavo.wae.cloud.settings.util;

import com.prisavo.tools.res.StringUtils;

import java.io.InputStream;
import java.util.HashMap;

public class DataParaserUtil {

    /**
     * The default servers of default_server.xml, name to URL; the file lists them as
     * &lt;string name="NAME"&gt;URL&lt;/string&gt;.
     */
    public static HashMap<String, String> getDefaultServerFromXML(InputStream is) {
        HashMap<String, String> servers = new HashMap<String, String>();
        StringUtils.putAll(is, servers);
        return servers;
    }
}
