package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Decrypts OpenSSL's passphrase format, as openssl enc -aes-256-cbc -md md5 -a -A -pass
 * pass:&lt;key&gt; writes it: Base64 of "Salted__", an 8-byte salt, then AES-256-CBC/PKCS5
 * ciphertext. The 32-byte key and 16-byte IV come from EVP_BytesToKey with MD5, one round, over
 * the key's UTF-8 bytes and the salt.
 *
 */
public class CVSecurityOmnitureCryptoUtil {

	Logger logger = LoggerFactory.getLogger(CVSecurityOmnitureCryptoUtil.class);
	byte[] passphrase;
	Cipher cipher;
	MessageDigest md5;

	/**
	 * @throws CVApplicationException SECURITY_ALGORITHM_ERROR when AES or MD5 is not available
	 */
	public CVSecurityOmnitureCryptoUtil(String key) throws CVApplicationException {
		passphrase = key.getBytes(StandardCharsets.UTF_8);
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			md5 = MessageDigest.getInstance("MD5");
		} catch (GeneralSecurityException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.SECURITY_ALGORITHM_ERROR);
		}
	}

	/**
	 * @throws CVApplicationException UNKNOWN_ERROR when the data is not in this format or does
	 *             not decrypt
	 */
	public String decrypt(String data) throws CVApplicationException {
		try {
			byte[] bytes = Base64.getDecoder().decode(data);
			if (bytes.length < 16 || !"Salted__".equals(new String(bytes, 0, 8, StandardCharsets.US_ASCII))) {
				throw new IllegalArgumentException("Data does not start with Salted__ and a salt");
			}
			// EVP_BytesToKey: each block is MD5 of the block before it, the passphrase and the salt
			byte[] keyAndIv = new byte[48];
			byte[] block = new byte[0];
			for (int done = 0; done < keyAndIv.length; done += block.length) {
				md5.update(block);
				md5.update(passphrase);
				md5.update(bytes, 8, 8);
				block = md5.digest();
				System.arraycopy(block, 0, keyAndIv, done, block.length);
			}
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
					new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 32, 48)));
			return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.UNKNOWN_ERROR);
		}
	}

}
