/*
 * Lets page script show native dialogs. The setters configure one shared AlertDialog.Builder, made
 * in init, and each show variant picks the content view before showInner builds and shows the
 * dialog. The content view can be none, a single-line EditText or a WebView. Button, back and
 * close events go back to the page through MessageManager.sendMessage, tagged with objectId.
 * Setters and setTimeout must be called before a show method, because each show builds from the
 * builder's state at that moment.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends WaeAbstractJsObject {

	/**
	 * Shared across shows, so the title, message and buttons set once stay on later dialogs until
	 * they are set again.
	 */
	private AlertDialog.Builder builder = null;
	private EditText inputBox = null;
	private WebView htmlView = null;
	
	/**
	 * Set by the HTML dialog's script through the bridge's setReturnValue and sent with the
	 * "close" message; it stays null if the script never sets it.
	 */
	String returnValue=null;

	/**
	 * Auto-dismiss delay in milliseconds; zero or negative leaves the dialog open until the user
	 * closes it.
	 */
	private int mDelayMillis=0;
	private AlertDialog alertDialog=null;
	
	@Override
	protected void init() {
		builder=new AlertDialog.Builder(view.getContext());
	}
	
	public void setAllowBack(boolean back) {
		builder.setCancelable(back);
		if(back) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MessageManager.sendMessage(view, objectId, "Back");
				}
			});
		}
	}

	public void setTitle(String title) {
		builder.setTitle(title);
	}

	public void setMessage(String msg) {
		builder.setMessage(msg);
	}

	public void setOKBtn(String msg) {
		builder.setPositiveButton(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// inputBox is only created by showInput; without it the four-letter string "null"
				// is sent as the value, not a null reference.
				if(inputBox!=null) {
					MessageManager.sendMessage(view, objectId, "OK", inputBox.getText().toString());
				} else {
					MessageManager.sendMessage(view, objectId, "OK", "null");
				}
			}
		});
	}

	public void setCancelBtn(String msg) {
		builder.setNegativeButton(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Cancle", "Cancle");
			}
		});			
	}

	public void setNeutralBtn(String msg) {
		builder.setNeutralButton(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MessageManager.sendMessage(view, objectId, "Neutral", "Neutral");
			}
		});			
	}

	public void setTimeout(int milli) {
		mDelayMillis=milli;
	}
	
	/**
	 * Posts to the activity's uiHandler so dismissal runs on the UI thread; it dismisses whatever
	 * alertDialog holds when the timer fires, e.g. with 3000 a dialog shown now closes about 3 s
	 * later.
	 */
	private void removeDialogDelayed() {
		if (mDelayMillis <= 0)
			return;
		
		view.activity.uiHandler.postDelayed(new Runnable() {
			public void run() {
				if (alertDialog != null)
					alertDialog.dismiss();
			}
		}, mDelayMillis);

	}

	public void show() {
		// Clears a view left on the shared builder by showInput or an HTML show, so this dialog
		// has only title, message and buttons.
		builder.setView(null);
		showInner();
	}
	
	public void showInner() {
		// builder.show() both creates and displays; the reference is kept so the timeout can
		// dismiss it.
		alertDialog=builder.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		removeDialogDelayed();
	}
	
	public void showInput(String text) {
		
		inputBox=new EditText(view.getContext());
		inputBox.setSingleLine();
		inputBox.setText(text);
		builder.setView(inputBox);
		
		showInner();
	}
	
	public void showList(String text) {
		try {
			final JSONObject jsonObject=new JSONObject(text);
			
			// Each key becomes one row, and the clicked row's index maps back to its key; the
			// key's value, of any JSON type, is sent with "ItemClick". E.g. {"A":1,"B":2} shows
			// rows A and B, and clicking B sends 2.
			final String[] keys = new String[jsonObject.length()];
			int index=0;
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				keys[index]=iterator.next();
				index++;
			}
			
			// Uses its own builder, so list dialogs ignore the shared title and buttons and are
			// not covered by setTimeout.
			AlertDialog.Builder listBuilder=new AlertDialog.Builder(view.activity);
			listBuilder.setItems(keys,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							try {
								MessageManager.sendMessage(view, objectId, "ItemClick", jsonObject.get(keys[which]));
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("wae", "list dialog occur error, index is  "+which);
							}
						}
					});
			listBuilder.create().show();	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showHtmlUrl(String url, String jsCode) {
		initWebView(jsCode);
		try {
			// A relative url is resolved against the host page's address, e.g.
			// ".../app/index.html" with "pop.html" gives ".../app/pop.html".
			URI currentUri = new URI(view.getUrl());
			URI uri = currentUri.resolve(url);
			htmlView.loadUrl(uri.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// The error text goes into the WebView, but the method returns before showInner, so no
			// dialog is displayed.
			htmlView.loadData("Error URL: "+url, "text/plain", "utf-8");
			return;
		}
		
		
		showInner();
	}
	
	public void showHtmlData(String html, String jsCode) {
		initWebView(jsCode);
		// The host page's URL is the base, so relative links and resources in html resolve as they
		// would in the host page.
		htmlView.loadDataWithBaseURL(view.getUrl(), html, "text/html", "utf-8", "");
		
		showInner();
	}
	
	/**
	 * Builds a fresh WebView each time and sets it as the builder's view; it must run before
	 * showInner.
	 */
	private void initWebView(final String jscode) {
		htmlView=new WebView(view.getContext());
		htmlView.getSettings().setJavaScriptEnabled(true);
		// Script in the dialog page reaches this object as waedialog.
		htmlView.addJavascriptInterface(new Object() {
			
			public String _getJsCode() {
				return jscode;
			}
			
			public void setReturnValue(String value) {
				Dialog.this.returnValue=value;
			}
			
			public String _fixReturnJsCode() {
				return "";
			}
		}, "waedialog");
		htmlView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if(jscode!=null && jscode.length()>0) {
					// After each page load the code is fetched through the bridge and evaluated in
					// the page; the 1 ms setTimeout runs the eval after the current script turn.
					view.loadUrl("javascript:setTimeout('eval(waedialog._getJsCode())',1);");
					view.loadUrl("javascript:setTimeout('eval(waedialog._fixReturnJsCode())',1);");
				}
			}
		});
		htmlView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onCloseWindow(WebView window) {
				// Fires when the dialog page's script closes its window; the last value given to
				// setReturnValue is sent.
				MessageManager.sendMessage(view, objectId, "close", returnValue);
			}

		});
		
		builder.setView(htmlView);
	}

}
