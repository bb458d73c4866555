/*
 * Lets each web view register itself under a string name in the static WaeWebView.aliases table so
 * script in one view can reach another. find turns a name into the target view's Alias object
 * through that view's jsObjectHelper, and fireEvent and exec build on it. Events go out through
 * MessageManager.sendMessage. exec runs script in the target view and records the caller in
 * _sourceAlias, so that _setReturn can send a "return" event back to it. monitorSpecifixWebView
 * registers this view with a named view that allows monitoring, and turns status reports on this
 * view into events on this object.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebView;

public class Alias extends WaeAbstractJsObject {

	public void setAlias(String name) {
		Log.d("wae", "setAlias " + name + " --- " + view);
		// Puts this object in the view's persistent pool under JsInterfaceName before the view is
		// published under the name.
		view.jsObjectHelper.persistentObjectPool.put(JsInterfaceName, this);
		WaeWebView.aliases.put(name, view);
	}

	public boolean isExist(String name) {
		Log.d("wae", "setAlias " + name);
		return WaeWebView.aliases.containsKey(name);
	}

	public Alias find(String name) {
		Log.d("wae", "find " + this.view);
		WaeWebView dstView = WaeWebView.aliases.get(name);
		if (dstView == null) {
			Log.v("wae","can not send event to another alias object, since the view is not exist!");
			return null;
		}
		
		// Gets the Alias object of the target view by interface name. The view check below rejects
		// an instance bound to another view, so a caller never gets an object whose events would
		// reach the wrong page.
		WaeAbstractJsObject obj = dstView.jsObjectHelper._create(JsInterfaceName);
		if (obj instanceof Alias) {
			Alias alias = (Alias) obj;
			if (alias.view != dstView ) {
				Log.v("wae","the dest object can not get the correct view object!");
				return null;
			}
			return alias;
		} else {
			return null;
		}
	}
	

	public boolean fireEvent(String type, String argu) {
		MessageManager.sendMessage(view, objectId, type, argu);
		return true;
	}

	public boolean fireEvent(String aliasName, String type, String argu) {
		Alias alias = find(aliasName);
		if (alias == null) {
			return false;
		} else {
			alias.fireEvent(type, argu);
			return true;
		}
	}

	String _savedJscode;
	Alias _sourceAlias;

	public boolean exec(String js) {
		_savedJscode = js;
		Log.v("wae","Js Code:" + js);
		Log.v("wae",objectId + "-->" + this);
		view.execScriptLineAsync(_savedJscode);
		return true;
	}

	public boolean exec(String aliasName, String js) {
		Alias alias = find(aliasName);
		if (alias == null) {
			return false;
		} else {
			// The caller is recorded before the script runs, which lets _setReturn in the target
			// send its result back to this object. A later exec from another caller overwrites it.
			alias._sourceAlias = this;
			alias.exec(js);
			return true;
		}
	}

	public String _getjscode() {
		return _savedJscode;
	}

	/**
	 * Works only after an exec(aliasName, js) call from another Alias has set _sourceAlias. The
	 * value arrives as a "return" event on that caller's object.
	 */
	public void _setReturn(String argu) {
		MessageManager.sendMessage(_sourceAlias.view, _sourceAlias.objectId, "return", argu);

	}

	@Override
	protected void init() {
	}
	
	public boolean isCanbeMonitored() {
		return view.isCanbeMonitored();
	}
	
	/**
	 * Sets whether other web views may monitor this web view.
	 * 
	 * @param monitored
	 */
	public void setCanbeMonitored(boolean monitored) {
		view.setCanbeMonitored(monitored);
	}
	
	public boolean monitorSpecifixWebView(String name) {		
		
		WaeWebView dstWebView = WaeWebView.aliases.get(name);
		
		if (dstWebView != null) {
			if (dstWebView.isCanbeMonitored()) {
				dstWebView.addWeaWebView2MonitoredList(view);
				
				// The listener goes on this object's own view. PageStarted, PageFinished and
				// ProgressChanged are each sent again as an event of the same name carrying the
				// info text. Any other status is dropped.
				view.initWebViewStatusBroadcast(new WaeWebView.IStatusInfoBroadcast() {
					
					@Override
					public void send(WaeWebView.WebViewStatus status, String info) {
						switch (status) {
						case PageFinished:
							MessageManager.sendMessage(Alias.this.view, Alias.this.objectId, "PageFinished", info);
							break;
							
						case PageStarted:
							MessageManager.sendMessage(Alias.this.view, Alias.this.objectId, "PageStarted", info);
							break;
							
						case ProgressChanged:
							MessageManager.sendMessage(Alias.this.view, Alias.this.objectId, "ProgressChanged", info);
							break;

						default:
							break;
						}
					}
				});
				
			} else {
				Log.w("wae", "The name of " + name + "  waeWebView does allow to be monitored ");
				return false;
			}
		} else {
			Log.w("wae", "The alias:" + name + " designated WebView does not exist ");
			return false;
		}
		return true;
	
	} 
}
