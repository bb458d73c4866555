/*
 * Shows JavaScript-style alert, confirm and prompt dialogs with AlertDialog.Builder and reports
 * how each one closed through an OnCloseListener value. The message argument is either plain text
 * or a JSON object starting with "{" whose msg, title, ok, cancel, type and imeOptions keys
 * replace the text, title, button labels and input settings. Shared static state steers behaviour:
 * defaultNegative picks which confirm button gets focus, and WaeSettings flags decide
 * cancelability and whether IME go/search submits a prompt. Each method builds, creates and shows
 * the dialog in that order, then moves focus to a button or to the prompt's input field.
 */
package com.prisavo.wae;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog widget as JavaScript's alert/confirm/prompt.
 */
public class WaeDialog {
	
	/**
	 * Shows an alert with no listener, so the OK button and any cancel just close it and nothing
	 * is reported.
	 */
	public static void message(final Context context, final String title, final String message) {
		alert(context, title, message, null);
	}
	
	/**
	 * Static slot for a CustomDialog implementation; it starts as null.
	 */
	public static CustomDialog customAlertDialog = null;
	public static CustomDialog customConfirmDialog = null;
	public static CustomDialog2 customPromptDialog = null;
	
	public static Drawable transparetDrawable = null;
	
	/**
	 * Divides the application's display width in pixels by 1920, so a 1280-pixel-wide screen gives
	 * about 0.667 and a 1920-pixel screen gives 1.0.
	 */
	public static float getScaleRatio(final Context context) {
	    DisplayMetrics dm = new DisplayMetrics();
	    float scale = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels*1.0f/1920.0f;		
	    return scale;
	}
	
	/**
	 * When true, confirm() gives initial focus to the Cancel button; when false, to OK.
	 */
	public static boolean defaultNegative = true;
	
	
	/**
	 * The message must not be null, since startsWith is called on it before any other check. With
	 * a listener, OK reports "ok" and a back/outside cancel reports "cancel".
	 */
	public static void alert(final Context context_, final String title_, final String message_, final OnCloseListener onclose) {
		final Context context = context_;
		String title = title_;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, 4);
		
		String message = message_;
		
		String oktext = null;
		
		// a message starting with "{" is a JSON object carrying msg, title and button text
		if (message.startsWith("{")) {
			try {
				JSONObject jobj = new JSONObject(message);
				message = jobj.getString("msg");
				if (jobj.has("title")) {
					title = jobj.getString("title");
				}
				if (jobj.has("ok")) {
					oktext = jobj.getString("ok");
				}				
			} catch (JSONException e) {
				// do nothing, just use default message
			}		
		} 

		// An absent or empty "ok" falls back to the platform's localized OK label.
		if (oktext == null || oktext.length()==0) {
			oktext = context.getString(android.R.string.ok);
		}
	
		builder.setMessage(message);
		
		// Without a listener, no cancel listener is installed, so closing the dialog has no
		// callback.
		if (onclose == null) {
			builder.setPositiveButton(oktext, null);
		} else {
		    builder.setPositiveButton(oktext, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	onclose.onClose(context, "ok");
				    }
				}
		    );
		    builder.setOnCancelListener(
		    		new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							onclose.onClose(context, "cancel");
						}
		    		});
		}
		if (title != null) {
		    builder.setTitle(title);
		}
		// When the setting disallows cancel, back and outside taps cannot close the dialog, so
		// only the OK path can report a value.
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}
		
		final AlertDialog dialog = builder.create();
		
		// A failure in show() is only logged; the focus request below still runs on the created
		// dialog.
		try {
		    dialog.show();
		} catch (Exception e) {
			Log.w("WaeDialog", "dialog meet: " + e.getLocalizedMessage());
		}
		
		// Runs after show() so the dialog's buttons have been created for getButton to find.
		requestFocusOfDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
	}
	
	/**
	 * Receives how a dialog closed: "ok", "cancel", null, or the text typed into a prompt,
	 * depending on the method and the way it was closed.
	 */
	public static abstract class OnCloseListener {
		public abstract void onClose(Context context, String value);
	};
	
	
	/**
	 * Same JSON handling as alert() plus a "cancel" key for the negative label. With a listener,
	 * OK reports "ok", the Cancel button reports "cancel", and a back/outside cancel reports null,
	 * unlike alert(), which reports "cancel" for that case.
	 */
	public static void confirm(final Context context_, final String title_, final String message_, final OnCloseListener onclose) {
		final Context context = context_;
		String title = title_;	
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, 4);
		
		String cancelText = null;
		String oktext = null;

		String message = message_;
		
		if (message.startsWith("{")) {
			Log.d("WAE", "wae dialog : " + message);
			try {
				JSONObject jobj = new JSONObject(message);
				message = jobj.getString("msg");
				
				if (jobj.has("title")) {
					title = jobj.getString("title");
				}
				if (jobj.has("ok")) {
					oktext = jobj.getString("ok");
				}
				if (jobj.has("cancel")) {
					cancelText = jobj.getString("cancel");
				}
				Log.d("WAE", "wae dialog oktext " + oktext);
			} catch (JSONException e) {
				Log.d("WAE", "wae dialog exception: " + e.getLocalizedMessage());
			}
		} 
		
		builder.setMessage(message);
		
		// Empty or absent labels fall back to the platform's localized OK and Cancel strings.
		if (oktext == null || oktext.length()==0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (cancelText == null || cancelText.length()==0) {
			cancelText = context.getString(android.R.string.cancel);
		}		
		
		if (onclose == null) {
		    builder.setPositiveButton(oktext, null);
		    builder.setNegativeButton(cancelText, null);
		} else {		
		    builder.setPositiveButton(oktext, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	onclose.onClose(context, "ok");
				    }
				}
		    );
		
		    builder.setNegativeButton(cancelText, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	onclose.onClose(context, "cancel");
				    }
				}
		    );
		
		    builder.setOnCancelListener(
			new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					onclose.onClose(context, null);
				}
			}
		    );
		}
		if (title != null) {
			builder.setTitle(title);
		}
		
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}		
		
	    final AlertDialog dialog = builder.create();
	    // Unlike alert(), show() is not wrapped, so an exception here propagates to the caller.
	    dialog.show();
	    
	    if (defaultNegative) {
	        requestFocusOfDialogButton(dialog, AlertDialog.BUTTON_NEGATIVE);
	    } else {
	    	requestFocusOfDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
	    }
		
	}
	
	/**
	 * Abstract hook with the same show signature shape as alert/confirm: context, raw message and
	 * listener.
	 */
	public static abstract class CustomDialog {
		public abstract void show(Context context, String message, OnCloseListener onclose);
	}
	/**
	 * Like CustomDialog but with a default input value, matching prompt().
	 */
	public static abstract class CustomDialog2 {
		public abstract void show(Context context, String message, String defaultValue, OnCloseListener onclose);
	}		
	
	/**
	 * Parses the same JSON message format into public fields; the whole message is parsed as JSON
	 * without the "{" check used by the methods.
	 */
	public static class CustomDialogMessage {
		public String      oktext;
		public String      canceltext;
		public String      msg;
		public String      title;
		public String      inputtype;
		/**
		 * Stays 0 when "imeOptions" is absent.
		 */
		public int         imeOptions;
		public CustomDialogMessage(Context context, String msg_) {
			// A present but empty "ok" or "cancel" is kept as an empty string here, with no
			// fallback.
			try {
				JSONObject jobj = new JSONObject(msg_);
				msg = jobj.getString("msg");
				if (jobj.has("title")) {
					title = jobj.getString("title");
				}
				if (jobj.has("ok")) {
					oktext = jobj.getString("ok");
				} else {
					oktext = context.getString(android.R.string.ok);
				}
				
				if (jobj.has("cancel")) {
					canceltext = jobj.getString("cancel");
				} else {
					canceltext = context.getString(android.R.string.cancel);
				}
				
				if (jobj.has("type")) {
					inputtype = jobj.getString("type");
				}
				
				if (jobj.has("imeOptions")) {
					imeOptions = Integer.parseInt(jobj.getString("imeOptions"));
				}
								
			} catch (Exception e) {
				msg = msg_;
				oktext = context.getString(android.R.string.ok);
				canceltext = context.getString(android.R.string.cancel);
			}
		}			
	};
	
	/**
	 * The prompt's result is the typed text on OK, and null on Cancel or on a back/outside cancel.
	 * The isDialogAllowCancel setting is not consulted here.
	 */
	public static void prompt(final Context context_, final String title_, final String message_, final String defaultvalue_, final OnCloseListener onclose) {
		final Context context = context_;
		String title =  title_;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, 4);

		String message = message_;
		
		String oktext = null;
		String cancelText = null;
		// Used unless the JSON supplies a numeric "imeOptions"; see the check before setImeOptions
		// below.
		int imeOptions = 2;
		String inputtype = null;
		
		if (message.startsWith("{")) {
			try {
				JSONObject jobj = new JSONObject(message);
				message = jobj.getString("msg");
				if (jobj.has("title")) {
					title = jobj.getString("title");
				}
				if (jobj.has("ok")) {
					oktext = jobj.getString("ok");
				}
				
				if (jobj.has("cancel")) {
					cancelText = jobj.getString("cancel");
				}
				
				if (jobj.has("type")) {
					inputtype = jobj.getString("type");
				}
				
				// getString also accepts a JSON number, so both "imeOptions":"6" and
				// "imeOptions":6 parse.
				if (jobj.has("imeOptions")) {
					String intoptforit = jobj.getString("imeOptions");
					// A non-numeric value keeps the default imeOptions.
					try {
						imeOptions = Integer.parseInt(intoptforit);
					} catch (NumberFormatException e) {
						// keep the default
					}
				}				
			} catch (JSONException e) {
				// do nothing, just use default message
			}		
		} 
		
		if (oktext == null || oktext.length()==0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (cancelText == null || cancelText.length()==0) {
			cancelText = context.getString(android.R.string.cancel);
		}		
		
		builder.setMessage(message);
		
		if (title != null) {
		    builder.setTitle(title);
		}		
		
		Log.d("waedialog", "before LayoutInflater:");
		final EditText input = new EditText(context);
		input.setTextAppearance(context, android.R.attr.textAppearanceMedium); 
		// Margins and padding are raw pixel values and are not scaled by getScaleRatio.
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams((int)RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(50, 5, 50, 5);
		lp.leftMargin = 50;
		lp.rightMargin = 50;
		input.setLayoutParams(lp);
		
		input.setPadding(10, 5, 10, 5);
		input.setSingleLine();
		input.setText(defaultvalue_);
		
		// Only "password", compared case-insensitively, masks the text; any other or missing type
		// gives plain text input.
		if (inputtype != null && inputtype.equalsIgnoreCase("password")) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);			
		} else {
			input.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		// A negative value from the JSON, for example "-1", skips setImeOptions and leaves the
		// EditText's own IME options.
		if (imeOptions >= 0) {
			input.setImeOptions(imeOptions);
		}
		builder.setView(input);

		// This listener stays in effect only when onclose is null; otherwise the builder's later
		// setOnCancelListener call below replaces it.
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("waedialog", "prompt setOnCancelListener:");
							
							// The keyboard is hidden in every close path before the listener runs;
							// failures there are only logged and do not stop the close.
							try {
								InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);		
							} catch (Exception e) {
								Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
							}

							if (dialog != null) {
								dialog.cancel();
								if (onclose != null) {
									onclose.onClose(context, null);
								}
							}
						}
				});
		
		if (onclose == null) {
		    builder.setPositiveButton(oktext, null);
		    builder.setNegativeButton(cancelText, null);
		} else {	
		    builder.setPositiveButton(oktext, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	Log.d("waedialog", "prompt setPositiveButton ");
						try {
							InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);		
						} catch (Exception e) {
							Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
						}
				        	onclose.onClose(context, input.getText().toString());
				}
		    });
		
		    builder.setNegativeButton(cancelText, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	Log.d("waedialog", "prompt setNegativeButton ");
						try {
							InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);		
						} catch (Exception e) {
							Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
						}				    	
				        	onclose.onClose(context, null);
					}
				}
		    );
		    // Replaces the earlier cancel listener, because the builder keeps only the most recent
		    // one.
		    builder.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("waedialog", "prompt setOnCancelListener ");
							
							try {
								InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);		
							} catch (Exception e) {
								Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
							}

							onclose.onClose(context, null);
						}
				});		    
		}
		
		final AlertDialog dialog=builder.create();
		// The dialog asks for the soft keyboard as soon as it opens and pans its window instead of
		// resizing, so the field stays visible above the keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


		// enter or d-pad center brings up the soft keyboard
		input.setOnKeyListener(
    		 	new View.OnKeyListener() {
        		 	@Override
        		 	public boolean onKey(View v, int keyCode, KeyEvent event) {
	          	   		Log.d("waedialog", "prompt onkey keycode " + keyCode);
					// Acts only on key release, so one press does not trigger twice. Returning
					// false lets the key continue to its default handling.
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event!=null && event.getAction() == KeyEvent.ACTION_UP) {
						Log.d("waedialog", "prompt onkey show input !!!");
	               	InputMethodManager imm = (InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	               	input.requestFocus(); 
	               	imm.showSoftInput(input, 0);
					}
	               	return false;
        		}
		});
	    	
		// IME "go" or "search" submits the input when enabled in the settings
		input.setOnEditorActionListener(
    		 	new TextView.OnEditorActionListener() {
	        			@Override
        			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                               	Log.d("waedialog", "prompt onEditorAction --- onkey actionId " + actionId);
	                               	// An action id of 0 is consumed at once, without hiding the
	                               	// keyboard or closing the dialog.
	                               	if (actionId == 0)
	                               	return true;
	                               	// For any other action the keyboard is hidden first, even when
	                               	// the dialog stays open because neither go nor search is
	                               	// enabled.
	                               	try {
	                               		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                               		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                               		
	                               	} catch (Exception e) {
									Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
	                               	}
	                               	// "go" closes through dismiss(), so the OnCancelListener does
	                               	// not fire and only this call reports the typed text.
	                               	if (actionId == EditorInfo.IME_ACTION_GO 
	                               			&& WaeSettings.s().Dialog_Enable_Go) {
	                               		dialog.dismiss();
	                               		Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
	                               		if (onclose != null) {
	                               			onclose.onClose(context, input.getText().toString());
	                               		}
								return true;
						} else if (actionId == EditorInfo.IME_ACTION_SEARCH 
								&& WaeSettings.s().Dialog_Enable_Search) {
	                               		dialog.dismiss();
	                               		Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
	                               		if (onclose != null) {
	                               			onclose.onClose(context, input.getText().toString());
	                               		}
	                               	}                               	
						return true;						
	        			}
		});
		
		// Focus goes to the input only after show(), so the keyboard that the soft input mode
		// requests targets the text field.
		dialog.show();		
		input.requestFocus();
	}
	
	
	/**
	 * Tries the given button ids in order and focuses the first that exists and is visible, then
	 * stops. For example, with (BUTTON_NEGATIVE, BUTTON_POSITIVE) and no negative button, OK gets
	 * focus. If none match, focus is left unchanged.
	 */
	public static void requestFocusOfDialogButton(
		    AlertDialog f, int ... args) {
		int i = 0;
		for (i = 0; i < args.length; i++) {
		    Button buton = f.getButton(args[i]);
		    if (buton!=null && buton.getVisibility() == Button.VISIBLE) {
			buton.setFocusable(true);
			// Focusable in touch mode as well, so the button keeps focus on touch devices, not
			// only under key or d-pad navigation.
			buton.setFocusableInTouchMode(true);
			buton.requestFocus();
			return;
		    }
		}
	}

}
