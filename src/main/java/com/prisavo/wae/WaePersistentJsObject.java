package com.prisavo.wae;

/**
 * A JS object that outlives page starts: WaeWebViewClient keeps it in the view's object pool and
 * WaeJsObjectHelper hands the pooled instance back for its JS name.
 */
public abstract class WaePersistentJsObject extends WaeAbstractJsObject {

	protected WaePersistentJsObject() {
		super();
	}

	protected WaePersistentJsObject(WaeWebView view) {
		super();
		setWebView(view);
	}

	/**
	 * Called by WaeJsObjectHelper each time a new page of the view is initialized.
	 */
	protected void onPageInitialized() {
	}

	@Override
	protected void init() {
	}

	@Override
	public int cate() {
		return CATE_PERSISTENT;
	}
}
