package com.prisavo.wae;

/**
 * One instance per view for its JS name, kept across page starts.
 */
public abstract class WaeSingletonJsObject extends WaePersistentJsObject {

	protected WaeSingletonJsObject() {
		super();
	}

	@Override
	public int cate() {
		return CATE_SINGLETON;
	}
}
