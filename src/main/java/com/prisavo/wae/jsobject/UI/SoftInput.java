package com.prisavo.wae.jsobject.UI;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.prisavo.wae.WaeAbstractJsObject;

/**
 * The soft keyboard of the page's view; the activity hides it when it pauses or stops.
 */
public class SoftInput extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}

	private InputMethodManager imm() {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void show() {
		view.activity.mInput = this;
		view.requestFocus();
		imm().showSoftInput(view, 0);
	}

	public void hide() {
		imm().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
