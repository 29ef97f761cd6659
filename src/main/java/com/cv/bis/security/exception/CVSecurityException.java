/*
 * Checked exception whose text comes from a numeric cause code rather than a stored message: the
 * code is fixed at construction, and getMessage maps it to a fixed string or falls back to generic
 * text.
 */
package com.cv.bis.security.exception;

/**
 * provides generic handling for exceptions
 *
 */
public class CVSecurityException extends CVApplicationException {
	
	
	
	/**
	 * Defaults to 0, which matches no case, so the no-argument constructor always yields the
	 * generic message.
	 */
	int causeCode = 0;
	
	public CVSecurityException() {
		
	}
	
	
	public CVSecurityException(int code)
	{
		this.causeCode = code;
	}
	
	
	public int getCauseCode()
	{
		return this.causeCode;
	}
	
	@Override
	public String getMessage() {
		
		// Kept for any code without a case, for example 0 or 3.
		String message = "CVSecurity utility encountered an unknown exception.";
		
		switch (this.causeCode) {
		
		case SYSTEM_INIT_ERROR: message = "Error Initializing Security Controller";
								break;
								
		case SECURITY_UTIL_ERROR: message = "Error Initializing Security Util";
								break;
								
		case PROPERTIES_LOAD_ERROR: message = "Error loading properties from file";
									break;
									
		case SECURITY_KEY_ACCESS_ERROR: message = "Unable to access database to aquire keys";
			break;
			
		case SECURITY_KEY_DRIVER_ERROR: message = "Database driver not found when trying to access Redshift.";
			break;
			
		case SECURITY_KEY_DB_GET_ERROR: message = "Error encountered when trying to get key map from Redshift.";
			break;
			
		case SECURITY_ALGORITHM_ERROR: message = "Unknown secruity algorithm";
										break;
										
		case UNKNOWN_ERROR: message = "Unknown security utility error";
							break;
			
		case UNKNOWN_USER: message = "User parameter supplied does not match command execution user";
							break;
		
		}
		return message;

	}
	
	
	
}
