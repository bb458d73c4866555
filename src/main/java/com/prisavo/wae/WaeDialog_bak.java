/*
 * Builds and shows Android alert, confirm and prompt dialogs from a message that is either plain
 * text or a JSON object carrying msg, title, button labels and, for prompts, an input type and IME
 * options. Each entry point parses the message, falls back to the platform OK/Cancel labels, wires
 * the buttons and cancel events to an OnCloseListener, calls show(), and only then applies the
 * static styling fields (background, padding, width, gravity, button margins). The window
 * attributes and buttons are adjusted only after show(). The styling fields are static, so a value
 * set once applies to every later dialog in the process.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WaeDialog_bak {

	/**
	 * When true, confirm starts with focus on the negative button, so pressing Enter or D-pad
	 * center without moving focus answers cancel; when false the positive button gets focus.
	 */
	public static boolean defaultNegative = true;
	/**
	 * Replaces the window background of every alert, confirm and prompt dialog after it is shown;
	 * null keeps the theme background.
	 */
	public static Drawable backgroudnDrawable;
	public static Drawable transparetDrawable;
	/**
	 * Applied to all four sides of the decor view; 0 or below leaves the theme padding.
	 */
	public static int windowPadding;
	/**
	 * Width in pixels forced onto the dialog window; the default -1, or any value up to 0, keeps
	 * the theme width.
	 */
	public static int dialogWidth = -1;
	/**
	 * Button width used only to compute button margins; it does not resize the buttons themselves.
	 */
	public static int btnWidth = -1;
	/**
	 * Gravity flags written into the window attributes; only values above 0 are applied.
	 */
	public static int gravityMode = -1;
	public static CustomDialog customAlertDialog;
	public static CustomDialog customConfirmDialog;
	public static CustomDialog2 customPromptDialog;

	/**
	 * Shows an alert with no listener, so its single button just dismisses and nothing is
	 * reported.
	 */
	public static void message(Context context, String title, String message) {
		alert(context, title, message, null);
	}

	/**
	 * Screen width in pixels divided by 1920; a 1280-pixel-wide display gives 1280 / 1920 ≈ 0.667,
	 * and a 1920-pixel one gives 1.0.
	 */
	public static float getScaleRatio(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		return ctx.getApplicationContext().getResources().getDisplayMetrics().widthPixels * 1.0f / 1920;
	}

	/**
	 * Parses the same JSON message format as the dialog methods into public fields, with platform
	 * OK/Cancel labels as defaults; imeOptions stays 0 unless given.
	 */
	static public class CustomDialogMessage {

		public String title;
		public int imeOptions;
		public String msg;
		public String oktext, canceltext;
		public String inputtype;

		public CustomDialogMessage(Context context, String msg) {
			try {
				JSONObject msgobj = new JSONObject(msg);
				this.msg = msgobj.getString("msg");
				if (msgobj.has("title"))
					title = msgobj.getString("title");
				if (msgobj.has("ok")) {
					oktext = msgobj.getString("ok");
				} else
					oktext = context.getString(android.R.string.ok);

				if (msgobj.has("cancel")) {
					canceltext = msgobj.getString("cancel");
				} else
					canceltext = context.getString(android.R.string.cancel);

				if (msgobj.has("type")) {
					inputtype = msgobj.getString("type");
				}
				if (msgobj.has("imeOptions")) {
					imeOptions = Integer.parseInt(msgobj.getString("imeOptions"));
				}
			} catch (Exception e) {// not json obj
				this.msg = msg;
				oktext = context.getString(android.R.string.ok);
				canceltext = context.getString(android.R.string.cancel);
			}
		}
	}

	/**
	 * Shows a one-button message dialog; the listener receives "ok" from the button or "cancel"
	 * when the dialog is cancelled by back or an outside touch. message must not be null, as it is
	 * tested with startsWith.
	 */
	public static void alert(final Context context, String title, String message, final OnCloseListener onclose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		String oktext = null;
		// JSON is recognised only by a leading '{'; text with leading whitespace is shown as is,
		// and a string that fails to parse is shown raw, braces included.
		if (message.startsWith("{")) {
			try {
				JSONObject msgobj = new JSONObject(message);
				// If "msg" is missing, getString throws before title and ok are read, so the raw
				// JSON text is shown with the caller's title.
				message = msgobj.getString("msg");
				if (msgobj.has("title")) {
					title = msgobj.getString("title");
				}
				if (msgobj.has("ok")) {
					oktext = msgobj.getString("ok");
				}
			} catch (JSONException e) {
			}
		}
		// An absent or empty "ok" label falls back to the platform OK string.
		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}

		builder.setMessage(message);
		if (onclose == null) {
			builder.setNeutralButton(oktext, null);
		} else {
			builder.setNeutralButton(oktext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onclose.onClose(context, "ok");
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onclose.onClose(context, "cancel");
				}
			});

		}
		if (title != null)
			builder.setTitle(title);
		// A non-cancelable dialog ignores back and outside touches, so the cancel listener is not
		// triggered that way.
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}
		final AlertDialog dialog = builder.create();
		try {
			// show() must come first: before it the window attributes are not yet in effect and
			// getButton has no buttons to return.
			dialog.show();
			if (backgroudnDrawable != null) {
				dialog.getWindow().setBackgroundDrawable(backgroudnDrawable);
			}
			if (windowPadding > 0) {
				dialog.getWindow().getDecorView().setPadding(windowPadding, windowPadding, windowPadding, windowPadding);
			}
			if (dialogWidth > 0 || gravityMode > 0) {
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				if (dialogWidth > 0) {
					lp.width = (int) (dialogWidth);
				}
				if (gravityMode > 0) {
					lp.gravity = gravityMode;
				}
				dialog.getWindow().setAttributes(lp);
				// Worked example: dialogWidth 800, btnWidth 200, windowPadding 20 gives (800 -
				// 200) / 2 - 20 - 15 = 265 pixels on each side of the button.
				if (btnWidth > 0) {
					// center the single button inside the fixed-width dialog
					int leftMargin = (dialogWidth - btnWidth) / 2 - windowPadding - 15;
					Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
					LinearLayout.LayoutParams neutralBtnLP = (LinearLayout.LayoutParams) b.getLayoutParams();
					neutralBtnLP.leftMargin = leftMargin;
					neutralBtnLP.rightMargin = leftMargin;
					b.setLayoutParams(neutralBtnLP);
				}
			}
		} catch (Exception e) {
			// Any exception from show or the styling is only logged, and focus is still requested
			// below.
			Log.w("WaeDialog", "dialog meet: " + e.getLocalizedMessage());
		}
		requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_NEUTRAL);
	}

	/**
	 * Shows an OK/Cancel dialog; the listener receives "ok", "cancel" from the negative button, or
	 * null when the dialog is cancelled by back or an outside touch, so the two ways of declining
	 * can be told apart.
	 */
	public static void confirm(final Context context, String title, String message, final OnCloseListener onclose) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String oktext = null, canceltext = null;

		if (message.startsWith("{")) {
			Log.d("WAE", "wae dialog : " + message);
			try {
				JSONObject msgobj = new JSONObject(message);
				message = msgobj.getString("msg");
				if (msgobj.has("title")) {
					title = msgobj.getString("title");
				}
				if (msgobj.has("ok")) {
					oktext = msgobj.getString("ok");
				}

				if (msgobj.has("cancel")) {
					canceltext = msgobj.getString("cancel");
				}
				Log.d("WAE", "wae dialog oktext " + oktext);

			} catch (JSONException e) {
				Log.d("WAE", "wae dialog exception: " + e.getLocalizedMessage());
			}
		}
		// Parsing follows the same rules as alert, and empty labels again fall back to the
		// platform strings.
		builder.setMessage(message);
		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (canceltext == null || canceltext.length() == 0) {
			canceltext = context.getString(android.R.string.cancel);
		}
		// Without a listener both buttons only dismiss the dialog.
		if (onclose == null) {
			builder.setPositiveButton(oktext, null);
			builder.setNegativeButton(canceltext, null);
		} else {
			builder.setPositiveButton(oktext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onclose.onClose(context, "ok");
				}
			});
			builder.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onclose.onClose(context, "cancel");
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onclose.onClose(context, null);
				}
			});

		}
		if (title != null)
			builder.setTitle(title);
		if (!WaeSettings.s().isDialogAllowCancel) {
			builder.setCancelable(false);
		}

		final AlertDialog dialog = builder.create();
		// Unlike alert, show and the styling below are not wrapped in a try, so their exceptions
		// reach the caller.
		dialog.show();

		if (backgroudnDrawable != null) {
			dialog.getWindow().setBackgroundDrawable(backgroudnDrawable);
		}
		if (windowPadding > 0) {
			dialog.getWindow().getDecorView().setPadding(windowPadding, windowPadding, windowPadding, windowPadding);
		}
		if (dialogWidth > 0 || gravityMode > 0) {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			if (dialogWidth > 0) {
				lp.width = (int) (dialogWidth);
			}
			if (gravityMode > 0) {
				lp.gravity = gravityMode;
			}
			dialog.getWindow().setAttributes(lp);
			if (btnWidth > 0) {
				// Each button is placed in half of the dialog: with dialogWidth 800, windowPadding
				// 20 and btnWidth 200 the margin is 400 - 20 - 200 - 30 - 15 = 135, so the
				// positive button gets 30 left and 135 right and the negative one gets the mirror
				// image.
				int leftMargin = (dialogWidth / 2) - windowPadding - btnWidth - 30 - 15;

				Log.d("DisplayDebug", "dialogWidth :" + dialogWidth);
				Log.d("DisplayDebug", "btnWidth :" + btnWidth);
				Log.d("DisplayDebug", "leftMargin :" + leftMargin);

				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				LinearLayout.LayoutParams positiveBtnLP = (LinearLayout.LayoutParams) b.getLayoutParams();
				positiveBtnLP.leftMargin = 30;
				positiveBtnLP.rightMargin = leftMargin;
				b.setLayoutParams(positiveBtnLP);

				b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negBtnLP = (LinearLayout.LayoutParams) b.getLayoutParams();
				negBtnLP.leftMargin = leftMargin;
				negBtnLP.rightMargin = 30;
				b.setLayoutParams(negBtnLP);

			}
		}
		if (defaultNegative) {
			requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_NEGATIVE);
		} else {
			requestFocusOfDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
		}

	}

	/**
	 * Shows a single-line text input dialog seeded with text; the listener receives the entered
	 * text on OK or a Go/Search IME action, and null on Cancel or on back or an outside touch.
	 */
	public static void prompt(final Context context, String title, String message, String text,
			final OnCloseListener onclose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String oktext = null, canceltext = null;
		String inputtype = null;
		// 2 is EditorInfo.IME_ACTION_GO, used when the message has no usable "imeOptions".
		int imeOptions = 2;

		if (message.startsWith("{")) {
			try {
				JSONObject msgobj = new JSONObject(message);
				message = msgobj.getString("msg");
				if (msgobj.has("title")) {
					title = msgobj.getString("title");
				}
				if (msgobj.has("ok")) {
					oktext = msgobj.getString("ok");
				}

				if (msgobj.has("cancel")) {
					canceltext = msgobj.getString("cancel");
				}
				if (msgobj.has("type")) {
					inputtype = msgobj.getString("type");
				}

				// Read last and without a has() check: a missing key throws JSONException after
				// msg, title, labels and type were already taken, and a non-numeric value leaves
				// the default 2.
				imeOptions = Integer.parseInt(msgobj.getString("imeOptions"));

			} catch (JSONException e) {
			} catch (NumberFormatException e) {
			}
		}
		if (oktext == null || oktext.length() == 0) {
			oktext = context.getString(android.R.string.ok);
		}
		if (canceltext == null || canceltext.length() == 0) {
			canceltext = context.getString(android.R.string.cancel);
		}

		builder.setMessage(message);
		if (title != null)
			builder.setTitle(title);

		final EditText input;
		Log.d("waedialog", "before LayoutInflater:");

		input = new EditText(context);
		input.setTextAppearance(context, android.R.attr.textAppearanceMedium);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The fixed 50-pixel side margins and 10-pixel padding are raw pixels, not scaled by
		// density.
		lp.setMargins(50, 5, 50, 5);
		lp.leftMargin = 50;
		lp.rightMargin = 50;
		input.setLayoutParams(lp);
		input.setPadding(10, 5, 10, 5);

		// Once a custom width or gravity is set, the field also gets the editsel background, the
		// colorsel text colours and wider padding.
		if (dialogWidth > 0 || gravityMode > 0) {
			input.setPadding(50, 5, 50, 5);
			input.setBackgroundResource(R.drawable.editsel);
			input.setTextColor(context.getResources().getColorStateList(R.drawable.colorsel));
		}

		input.setSingleLine();
		input.setText(text);
		// Only the type "password" (any case) masks the text; any other value, or none, gives
		// plain text.
		if (inputtype != null && inputtype.equalsIgnoreCase("password")) {
			input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		} else
			input.setInputType(InputType.TYPE_CLASS_TEXT);
		// A negative imeOptions value leaves the field's default IME action unchanged.
		if (imeOptions >= 0) {
			input.setImeOptions(imeOptions);
		}
		builder.setView(input);
		// The builder keeps a single cancel listener, so this one takes effect only when onclose
		// is null; otherwise the listener set below replaces it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.d("waedialog", "prompt setOnCancelListener:");
				try {
					InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				} catch (Exception e) {
					Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
				}
				if (dialog != null) {
					dialog.cancel();
					if (onclose != null)
						onclose.onClose(context, null);
				}
			}
		});
		// Every button and cancel path first hides the soft keyboard; a failure there is logged
		// and the listener is still called.
		if (onclose == null) {
			builder.setPositiveButton(oktext, null);
			builder.setNegativeButton(canceltext, null);
		} else {
			builder.setPositiveButton(oktext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d("waedialog", "prompt setPositiveButton ");
					try {
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					} catch (Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					// The text is read at click time, so it reflects the user's edits, not the
					// initial text.
					onclose.onClose(context, input.getText().toString());
				}
			});
			builder.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d("waedialog", "prompt setNegativeButton ");
					try {
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					} catch (Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					onclose.onClose(context, null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.d("waedialog", "prompt setOnCancelListener ");
					try {
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					} catch (Exception e) {
						Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
					}
					onclose.onClose(context, null);
				}
			});
		}
		final AlertDialog dialog = builder.create();

		// Set before show so the keyboard opens with the dialog and the window pans to keep the
		// field visible.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// On the release of Enter or D-pad center the field takes focus and the keyboard is shown
		// again; returning false lets the EditText handle the key as well.
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d("waedialog", "prompt onkey keycode " + keyCode);
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event != null
						&& event.getAction() == KeyEvent.ACTION_UP) {
					Log.d("waedialog", "prompt onkey show input !!!");
					InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					input.requestFocus();
					imm.showSoftInput(input, 0);
				}
				return false;
			}

		});

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d("waedialog", "prompt onEditorAction --- onkey actionId " + actionId);
				// IME_NULL, as sent for a hardware Enter, is consumed with no effect, so it does
				// not submit the dialog.
				if (actionId == EditorInfo.IME_NULL) {
					return true;
				}
				try {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (Exception e) {
					Log.d("waedialog", "prompt close imm meet Exception:" + e.getLocalizedMessage());
				}

				// Go and Search submit only when enabled in WaeSettings; any other action, such as
				// Done or Next, just hides the keyboard and leaves the dialog open.
				if (actionId == EditorInfo.IME_ACTION_GO && WaeSettings.s().Dialog_Enable_Go) {
					// dismiss() does not run the cancel listener, so only the entered text is
					// reported.
					dialog.dismiss();
					Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
					if (onclose != null)
						onclose.onClose(context, input.getText().toString());
				} else if (actionId == EditorInfo.IME_ACTION_SEARCH && WaeSettings.s().Dialog_Enable_Search) {
					dialog.dismiss();
					Log.d("waedialog", "input.setOnEditorActionListener onEditorAction onClose ");
					if (onclose != null)
						onclose.onClose(context, input.getText().toString());
				}
				// Always true, so the editor's default action handling never runs.
				return true;
			}
		});
		// Shown before styling for the same reason as in alert; prompt does not call
		// requestFocusOfDialogButton, so initial focus is left to the dialog.
		dialog.show();
		if (backgroudnDrawable != null) {
			dialog.getWindow().setBackgroundDrawable(backgroudnDrawable);
		}
		if (windowPadding > 0) {
			dialog.getWindow().getDecorView().setPadding(windowPadding, windowPadding, windowPadding, windowPadding);
		}
		if (dialogWidth > 0 || gravityMode > 0) {
			WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
			if (dialogWidth > 0) {
				lp2.width = (int) (dialogWidth);
			}
			if (gravityMode > 0) {
				lp2.gravity = gravityMode;
			}
			dialog.getWindow().setAttributes(lp2);
			if (btnWidth > 0) {
				// Same margin formula and 30-pixel outer margins as confirm.
				int leftMargin = (dialogWidth / 2) - windowPadding - btnWidth - 30 - 15;
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				LinearLayout.LayoutParams positiveBtnLP = (LinearLayout.LayoutParams) b.getLayoutParams();
				positiveBtnLP.leftMargin = 30;
				positiveBtnLP.rightMargin = leftMargin;
				b.setLayoutParams(positiveBtnLP);

				b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negBtnLP = (LinearLayout.LayoutParams) b.getLayoutParams();
				negBtnLP.leftMargin = leftMargin;
				negBtnLP.rightMargin = 30;
				b.setLayoutParams(negBtnLP);
			}
		}

	}

	/**
	 * Callback for all three dialogs; message carries "ok", "cancel", the entered text or null,
	 * depending on the dialog and how it was closed.
	 */
	public static abstract class OnCloseListener {
		public abstract void onClose(Context context, String message);
	}

	/**
	 * Gives focus to the first listed button that exists and is visible, then stops; if none
	 * qualifies, or ids is empty, focus is left unchanged. Making it focusable in touch mode lets
	 * it hold focus even after touch input.
	 */
	public static void requestFocusOfDialogButton(AlertDialog dialog, int... ids) {

		for (int i = 0; i < ids.length; i++) {
			Button button = dialog.getButton(ids[i]);
			if (button != null &&

			button.getVisibility() == View.VISIBLE) {

				button.setFocusable(true);

				button.setFocusableInTouchMode(true);

				button.requestFocus();

				return;

			}
		}

	}

	/**
	 * Abstract display hook taking a context, a message and a listener; customAlertDialog and
	 * customConfirmDialog hold instances of this type.
	 */
	static public abstract class CustomDialog {
		public abstract void show(Context context, String message, final OnCloseListener onclose);
	}

	/**
	 * Like CustomDialog but with a second string; customPromptDialog holds an instance of this
	 * type.
	 */
	static public abstract class CustomDialog2 {
		public abstract void show(Context context, String message, String message2, final OnCloseListener onclose);
	}

}
