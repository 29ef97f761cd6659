package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Decrypts Base64 of a 12-byte IV followed by AES/GCM/NoPadding ciphertext with its 128-bit tag,
 * the key's UTF-8 bytes as the AES key.
 *
 */
public class CVSecurityOmnitureCipherUtils {

	Logger logger = LoggerFactory.getLogger(CVSecurityOmnitureCipherUtils.class);
	SecretKeySpec keySpec;
	Cipher cipher;

	/**
	 * @throws CVApplicationException SECURITY_ALGORITHM_ERROR when AES/GCM is not available,
	 *             SECURITY_UTIL_ERROR when the cipher refuses the key
	 */
	public CVSecurityOmnitureCipherUtils(String key) throws CVApplicationException {
		keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		try {
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV comes with each value; a zero IV lets the cipher check the key here.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, new byte[12]));
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_UTIL_ERROR);
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_ALGORITHM_ERROR);
		}
	}

	/**
	 * @throws CVApplicationException UNKNOWN_ERROR when the data is not Base64, or its tag does
	 *             not match
	 */
	public String decrypt(String data) throws CVApplicationException {
		try {
			byte[] bytes = Base64.getDecoder().decode(data);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, bytes, 0, 12));
			return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

}
