package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * De-obfuscates channel 900 values: Base64-decodes them, XORs each byte with the key's UTF-8
 * bytes taken in turn and repeated, and reads the result as UTF-8.
 *
 */
public class CVSecurityChannel900 {

	Logger logger = LoggerFactory.getLogger(CVSecurityChannel900.class);
	byte[] keyBytes;

	public CVSecurityChannel900(String key) {
		keyBytes = key.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @throws CVApplicationException UNKNOWN_ERROR when the data is not Base64
	 */
	public String decrypt(String data) throws CVApplicationException {
		try {
			byte[] bytes = Base64.getDecoder().decode(data);
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= keyBytes[i % keyBytes.length];
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

}
