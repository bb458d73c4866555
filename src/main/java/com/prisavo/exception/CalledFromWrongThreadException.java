package com.prisavo.exception;

/**
 * Checked exception for a call made off the thread that owns the views.
 */
public class CalledFromWrongThreadException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it. strMessage is what getMessage returns.
	 */
	public CalledFromWrongThreadException(String strMessage)
	{
		super(strMessage);
	}
}
