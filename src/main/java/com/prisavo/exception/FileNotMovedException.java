/*
 * Checked exception with an optional message and cause; each constructor passes its arguments
 * unchanged to Exception, and printStackTrace only calls the inherited version.
 */
package com.prisavo.exception;

public class FileNotMovedException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileNotMovedException()
	{
		super();
	}
	
	public FileNotMovedException(String strMessage, Throwable throwable)
	{
		super(strMessage, throwable);
	}
	
	public FileNotMovedException(String strMessage)
	{
		super(strMessage);
	}
	
	public FileNotMovedException(Throwable throwable)
	{
		super(throwable);
	}
	
	@Override
	public void printStackTrace()
	{
		super.printStackTrace();
	}
}
