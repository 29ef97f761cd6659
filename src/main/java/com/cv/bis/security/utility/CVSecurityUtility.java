package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Encrypts and decrypts field values with AES/ECB/PKCS5Padding. The key's UTF-8 bytes are the AES
 * key (16, 24 or 32 bytes); ciphertext is written as lower-case hex, so it holds only letters
 * and digits.
 *
 */
public class CVSecurityUtility {

	Logger logger = LoggerFactory.getLogger(CVSecurityUtility.class);
	String key;
	Cipher encryptCipher;
	Cipher decryptCipher;

	/**
	 * @param key the field's key, or the master key for getPGPDecryptKey
	 * @throws CVApplicationException SECURITY_ALGORITHM_ERROR when AES is not available,
	 *             SECURITY_UTIL_ERROR when the cipher refuses the key
	 */
	public CVSecurityUtility(String key) throws CVApplicationException {
		this.key = key;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
			encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_UTIL_ERROR);
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_ALGORITHM_ERROR);
		}
	}

	/**
	 * @param data plain text
	 * @return the ciphertext of the text's UTF-8 bytes in lower-case hex
	 * @throws CVApplicationException
	 */
	public String encrypt(String data) throws CVApplicationException {
		try {
			return HexFormat.of().formatHex(encryptCipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

	/**
	 * @param data hex ciphertext as encrypt writes it
	 * @return the plain text
	 * @throws CVApplicationException UNKNOWN_ERROR when the data is not hex or does not decrypt
	 */
	public String decrypt(String data) throws CVApplicationException {
		try {
			return new String(decryptCipher.doFinal(HexFormat.of().parseHex(data)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

	/**
	 * @param securityKey a field's pass key from edp_cv_security_master, in hex
	 * @param pgpKey the master key that encrypted it
	 * @return the field's key
	 * @throws CVApplicationException
	 */
	public String getPGPDecryptKey(String securityKey, String pgpKey) throws CVApplicationException {
		CVSecurityUtility master = key.equals(pgpKey) ? this : new CVSecurityUtility(pgpKey);
		return master.decrypt(securityKey);
	}

}
