package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Decrypts account numbers: Base64 of AES/ECB/PKCS5Padding ciphertext, the key's UTF-8 bytes as
 * the AES key (what openssl enc -aes-128-ecb -K &lt;key in hex&gt; -a -A writes).
 *
 */
public class CVSecurityOmnitureDecryptAcctNumber {

	Logger logger = LoggerFactory.getLogger(CVSecurityOmnitureDecryptAcctNumber.class);
	Cipher cipher;

	/**
	 * @throws CVApplicationException SECURITY_ALGORITHM_ERROR when AES is not available,
	 *             SECURITY_UTIL_ERROR when the cipher refuses the key
	 */
	public CVSecurityOmnitureDecryptAcctNumber(String key) throws CVApplicationException {
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_UTIL_ERROR);
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_ALGORITHM_ERROR);
		}
	}

	/**
	 * @throws CVApplicationException UNKNOWN_ERROR when the data is not Base64 or does not decrypt
	 */
	public String decrypt(String data) throws CVApplicationException {
		try {
			return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

}
