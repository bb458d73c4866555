/*
 * An EditTextPreference that stores its value as an int rather than a String. The dialog's edit
 * field is limited to numeric input. On OK the typed text is parsed, offered to the change
 * listener and, if accepted, persisted and shown as the summary. The default comes from the
 * android:defaultValue attribute, read in the two constructors that take attributes. The summary
 * is refreshed from the persisted int when the preference is attached.
 */
package com.talmefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class IntegerInputPreference extends EditTextPreference {

	public IntegerInputPreference(Context context) {
		super(context);
	}

	public IntegerInputPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefVal(context, attrs);
	}

	public IntegerInputPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefVal(context, attrs);
	}

	private void initDefVal(Context context, AttributeSet attrs){
        TypedArray arr = context.obtainStyledAttributes(
                attrs, new int[] {
                        android.R.attr.defaultValue });
        // Reads the attribute as an integer and falls back to 0 when it is absent.
        int defaultcnt = arr.getInt(0, 0);
        Log.v("AAAAAAAAAAAA",""+defaultcnt);

        try {
  	        defVal = defaultcnt;
        } catch (NumberFormatException e) {
  	        e.printStackTrace();
        }
	}

	/**
	 * Stays 0 when the one-argument constructor is used, because initDefVal is not called there.
	 */
	int defVal = 0;

	private EditText editText;

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		this.editText = editText;
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		super.onAddEditTextToDialogView(dialogView, editText);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With no saved value to restore, the default from XML is written as the stored value. The
		// defaultValue argument is not used.
		if(!restoreValue) {
			getPersistedInt(defVal);
			persistInt(defVal);
		}
	}

	@Override
	protected void onAttachedToActivity() {
        // Shows 0 while nothing has been persisted yet.
        setSummary(""+getPersistedInt(0));
		super.onAttachedToActivity();
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		setSummary(""+getPersistedInt(0));
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult && editText != null){
			String integerValue = editText.getText().toString();
			// Empty or non-numeric text, or a number beyond int range such as 99999999999, leaves
			// value at 0, so 0 is what gets offered and saved.
			int value = 0;
			try {
				value = Integer.parseInt(integerValue);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// A listener that returns false vetoes the change: nothing is stored and the summary
			// keeps its old text.
			if(callChangeListener(value)){
				persistInt(value);
				setSummary(""+value);
			}
		}
	}
}
