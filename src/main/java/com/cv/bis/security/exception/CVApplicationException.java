/*
 * Checked exception base carrying an optional message and cause, and defining the integer cause
 * codes that subclasses such as CVSecurityException inherit and switch on.
 */
package com.cv.bis.security.exception;

/**
 * provides generic handling for exceptions
 *
 */
public class CVApplicationException extends Exception {
	
	public static final int SYSTEM_INIT_ERROR = 1;
	public static final int PROPERTIES_LOAD_ERROR = 2;
	
	/**
	 * Only distinctness of these values matters to that switch, because two constants sharing a
	 * value would become duplicate case labels and stop it compiling.
	 */
	public static final int SECURITY_UTIL_ERROR = 5;
	public static final int SECURITY_ALGORITHM_ERROR = 6;
	public static final int SECURITY_KEY_ACCESS_ERROR = 66; 
	public static final int SECURITY_KEY_DRIVER_ERROR = 666;
	public static final int SECURITY_KEY_DB_GET_ERROR = 6666;
	
	public static final int UNKNOWN_USER = -1; 
	
	
	public static final int UNKNOWN_ERROR = -9;

	
	public CVApplicationException() {
		
	}
	
	
	public CVApplicationException(String message)
	{
		super(message);
	}
	
	
	public CVApplicationException(Exception e)
	{
		super(e);
	}
	
	public CVApplicationException(String message, Exception e)
	{
		super(message,e);
	}
	
	
}
