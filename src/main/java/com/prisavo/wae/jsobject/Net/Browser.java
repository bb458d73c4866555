/*
 * Thin wrapper whose methods act directly on the inherited view: clearing its cache including disk
 * files, and reading or replacing the user-agent string of its settings.
 */
package com.prisavo.wae.jsobject.Net;

import com.prisavo.wae.WaeAbstractJsObject;

public class Browser extends WaeAbstractJsObject {
    @Override
    protected void init() {
    }

    public void clearCache(){
        view.clearCache(true);
    }

    public void setProxy(String url) {
        view.setHttpAuthUsernamePassword("10.0.0.172","","","");
    }

    public String userAgent() {
        return view.getSettings().getUserAgentString();
    }

    public void setUserAgent(String userAgent) {
        view.getSettings().setUserAgentString( userAgent);
    }
}
