/*
 * Loads per-field encryption keys for one system and uses them to encrypt or decrypt field values.
 * The constructor runs init, which checks the caller against the USER and USERNAME environment
 * variables, loads properties, reads environment overrides, and then fetches the field-to-pass-key
 * map through CVSecurityDAO. Each public method turns a field name into a decrypted key via
 * getSecurityKey, which decrypts the stored pass key with the PGB key and caches the result in
 * secureKeyMap. encryptField and getPGPDecryptKey share cipherMap so that cipher objects are
 * reused per key string.
 */
package com.cv.bis.security.controller;

import com.cv.bis.security.dao.CVSecurityDAO;
import com.cv.bis.security.dao.CVSecurityDAOImpl;
import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;
import com.cv.bis.security.utility.CVPropertiesUtility;
import com.cv.bis.security.utility.CVSecurityChannel900;
import com.cv.bis.security.utility.CVSecurityOmnitureCipherUtils;
import com.cv.bis.security.utility.CVSecurityOmnitureCryptoUtil;
import com.cv.bis.security.utility.CVSecurityOmnitureCryptoUtilBizz;
import com.cv.bis.security.utility.CVSecurityOmnitureDecryptAcctNumber;
import com.cv.bis.security.utility.CVSecurityUtility;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CVDataController {
	
	

	Logger logger = LoggerFactory.getLogger(CVDataController.class);
	
	
	 HashMap<String,String> secMap = new HashMap<String,String>();
	 /**
	  * Replaced in loadDBPropertiesFromFile; read for the PGB key and the redshift connection
	  * settings.
	  */
	 Map<String,String> propsMap = new HashMap<String,String>();
	 /**
	  * Cipher objects keyed by the raw key string; encryptField adds field keys and
	  * getPGPDecryptKey adds the PGB key, both into this one map.
	  */
	 Map<String,CVSecurityUtility> cipherMap = new HashMap<String,CVSecurityUtility>();
	
	 /**
	  * Environment overrides filled by loadDBPropsFromEnv; an empty string means no override, and
	  * loadSecurityMapFromDB also ignores a one-character value.
	  */
	 String dbEnvUserName = "";
	 String dbEnvPassword = "";
	 String dbEnvUrl ="";
	 String pgpKey ="";
	 String principal =null;
	 String systemId = null;
	 String envDriverName ="";
	 String envPGBKey = "";
	 String nameNodeService ="";
	 /**
	  * Null until loadSecurityMapFromDB runs; afterwards holds lowercased field names mapped to
	  * encrypted pass keys, plus, as lookups happen, encrypted pass keys mapped to decrypted keys.
	  */
	 HashMap<String,String> secureKeyMap = null;
	
	/**
	 * who must be non-null whenever USER or USERNAME is set, since verifySecurity calls equals on
	 * it; nameNodeUrl is passed to CVPropertiesUtility for every properties load.
	 */
	public CVDataController(String systemId,String who,String nameNodeUrl) throws CVApplicationException{
		
		this.systemId =systemId;
		this.principal =who;
		this.nameNodeService = nameNodeUrl;
		init();
		
	}
	
	private void init() throws CVApplicationException{
		// The identity check runs before any properties or DB access, and both properties and
		// environment values must be loaded before loadSecurityMapFromDB chooses between them.
		try{
		verifySecurity();
		loadDBPropertiesFromFile();
		loadDBPropsFromEnv();
		loadSecurityMapFromDB();
		}catch(Exception e){
			logger.error(e.getMessage());
			// Rethrown after logging so construction fails instead of leaving secureKeyMap null.
			throw e;
		}
		
	}
	
	/**
	 * Returns "" instead of encrypting when the field has no key. The cipher for each
	 * decrypted key is built once and then reused from cipherMap.
	 */
	public String encryptField(String fieldName,String data) throws CVApplicationException{
		CVSecurityUtility cvc = null;
		String secKey = getSecurityKey(fieldName);
		String result = "";
		secKey = secKey == null?"":secKey;
		if (secKey == null || secKey.length() == 0) {
			result = "";
		} else {
			if(!cipherMap.containsKey(secKey)){
			cvc = new CVSecurityUtility(secKey);
			cipherMap.put(secKey, cvc);
			result = cvc.encrypt(data);
			}else{
				result = cipherMap.get(secKey).encrypt(data);
			}
		}
		return result;
	}
	
	/**
	 * Unlike encryptField, builds a fresh cipher on every call instead of using cipherMap. Returns
	 * "" when the field has no key, and also when data is null, blank, or holds any character
	 * outside ASCII letters and digits, so such input never reaches decrypt.
	 */
	public String decryptField(String fieldName,String data) throws CVApplicationException{
		CVSecurityUtility cvc = null;
		String result = "";
		String getSecKey = getSecurityKey(fieldName);
		
		if (getSecKey == null || getSecKey.length() == 0) {
			
			result = "";
		} else {
	
			cvc = new CVSecurityUtility(getSecKey);
			if (!isNullOrBlank(data) && isAlphanumeric(data)) {
				result = cvc.decrypt(data);
	
			}
		}
		
		return result;
	}
	
/**
 * Field names are lowercased to match the DAO, which stores them lowercased, so fieldName must be
 * non-null. Any CVApplicationException while decrypting the key is logged and rethrown, so the
 * caller's call fails instead of returning "".
 */
private String getSecurityKey(String fieldName) throws CVApplicationException{
		
		try{
			String securityKey = "";
			
			// A field with no row falls through as "", so the lookup below uses "" as the pass
			// key. For field "SSN", the key "ssn" yields its encrypted pass key; the first call
			// finds no decrypted entry under that pass key, decrypts and stores it, and a second
			// call returns straight from the map.
			securityKey = secureKeyMap.get(fieldName.toLowerCase());
			securityKey = securityKey == null ? "" : securityKey;
			logger.info("Fetching security key from the map");
			// Decrypted keys are cached in the same map, keyed by the encrypted pass key
			String origKey = secureKeyMap.get(securityKey);
			
			if (origKey == null) {
				logger.info("Security key not found in the Map, decrypting the key");
				origKey = getPGPDecryptKey(securityKey);
				secureKeyMap.put(securityKey, origKey);
	
			} 
			return origKey;
		}catch(CVApplicationException e){
			logger.warn(e.getMessage());
			throw e;
		}
	}
	
	 private String getPGPDecryptKey(String securityKey) throws CVApplicationException{
		
		 CVSecurityUtility cvc = null;
		 
		 // pgpKey starts as "" or the security.pgpkey environment value, so this branch runs only
		 // if it was set to null; whatever is chosen here is replaced below.
		 if(pgpKey == null){
			 pgpKey = propsMap.get("security.pgb.key");
		}
		 pgpKey = null ==pgpKey? "":pgpKey;
		 // The PGB key actually used is PGB_KEY when it has more than one character; otherwise a
		 // fresh properties load is read, so a one-character PGB_KEY such as "x" is ignored.
		 if(envPGBKey != null && envPGBKey.length() > 1){
			pgpKey = envPGBKey;
		}else{
			Map<String, String> propMap = new CVPropertiesUtility(nameNodeService).getDBProperties();
			pgpKey = propMap.get("security.pgb.key"); 
		}
		String result = "";
		if(!cipherMap.containsKey(pgpKey)){
		cvc = new CVSecurityUtility(pgpKey);
		cipherMap.put(pgpKey, cvc);

		 result = cvc.getPGPDecryptKey(securityKey,pgpKey);
		}else{
			result = cipherMap.get(pgpKey).getPGPDecryptKey(securityKey, pgpKey);
		}
		return result;
	}
	 
	 private void loadDBPropertiesFromFile() throws CVApplicationException{
		
		try{
			propsMap = new CVPropertiesUtility(nameNodeService).getDBProperties();
			// An empty result counts as a failed load, so init stops before any DB access.
			if(propsMap.isEmpty()){
				throw new CVApplicationException("Error occured while loading the properties files");
			}
		}catch(CVApplicationException e){
			logger.warn(e.getMessage());
			throw e;
		}
	}	
	 
	 private void loadDBPropsFromEnv(){
		 // Only variables that are present are copied; the rest keep their "" defaults.
		 Map<String,String> env = System.getenv();
		 if(env.containsKey("ORACLE_USERNAME")){
			 dbEnvUserName = env.get("ORACLE_USERNAME");
		 }
		 if(env.containsKey("ORACLE_PASSWORD")){
			 dbEnvPassword = System.getenv("ORACLE_PASSWORD");
		 }
		 if(env.containsKey("ORACLE_DB_URL")){
			 dbEnvUrl = System.getenv("ORACLE_DB_URL");
		 }
		 if(env.containsKey("security.pgpkey")){
			 pgpKey = System.getenv("security.pgpkey");
		 }
		 if(env.containsKey("DRIVER_NAME")){
			 envDriverName = System.getenv("DRIVER_NAME");
		 }
		if(env.containsKey("PGB_KEY")){
			envPGBKey = System.getenv("PGB_KEY");
		}
	 } 
	 
	 private void loadSecurityMapFromDB() throws CVApplicationException{
		 CVSecurityDAO securityDao = new CVSecurityDAOImpl();
		 String userName = "";
		 String pwd = "";
		 String dburl ="";
		 String driverName="";
		 String url = propsMap.get("redshift.db.url");
		 
		 //Check if there are environment variable
		 if(dbEnvUserName != null && dbEnvUserName.length() > 1){
			 userName = dbEnvUserName;
		 }else{
			 userName = propsMap.get("redshift.database.username");
		 }
		 //Check if there are environment variable
		 if(dbEnvPassword != null && dbEnvPassword.length() > 1){
			 pwd = dbEnvPassword;
		 }else{
			 pwd = propsMap.get("redshift.database.password");
		 }
		//Check if there are environment variable
		 if(dbEnvUrl != null && dbEnvUrl.length() > 1){
			 dburl = dbEnvUrl;
		 }else{
			 dburl = propsMap.get("redshift.db.url");
		 }
		//Check if there are environment variable
		 if(envDriverName!= null && envDriverName.length() > 1){
			 driverName = envDriverName;
		 }else{
			 driverName = propsMap.get("redshift.database.driver");
		 }
		 // Null credentials become ""; dburl and driverName are passed on as found.
		 userName = userName == null? "":userName;
		 pwd = pwd == null? "":pwd;
		 // Replaces the map wholesale, so any decrypted keys cached in a previous map are dropped.
		 secureKeyMap=securityDao.getKeyMap(userName,pwd,dburl,systemId,driverName);
		
	 }
	 
/**
 * The principal must equal USER and USERNAME whenever each is set; if neither is set, the check
 * passes. A mismatch throws CVSecurityException with code UNKNOWN_USER.
 */
private void verifySecurity() throws CVApplicationException{
		
		Map<String,String> env = System.getenv();
		if(env.containsKey("USER")){
			if(!principal.equals(env.get("USER"))){
				throw new CVSecurityException(CVSecurityException.UNKNOWN_USER);
			}
		}
		if(env.containsKey("USERNAME")){
			if(!principal.equals(env.get("USERNAME"))){
				throw new CVSecurityException(CVSecurityException.UNKNOWN_USER);
			}
		}
	 }

private boolean isAlphanumeric(String str)
{
    // Accepts only '0'-'9', 'A'-'Z' and 'a'-'z': the four tests reject everything below '0', ':'
    // to '@', '[' to '`', and above 'z'. For "ab3=" the loop returns false at '='.
    for (int i=0;i<str.length();i++)
    {
        char c = str.charAt(i);
        if (c < 0x30 || (c >= 0x3a && c <= 0x40) || (c > 0x5a && c <= 0x60) || c > 0x7a)
            return false;
    }

    // An empty string returns true, but decryptField checks isNullOrBlank first.
    return true;
}

private static boolean isNullOrBlank(String s) {
	
	return (s==null || s.trim().equals(""));
	
}


/**
 * This and the next four methods follow one pattern: resolve the field key, build a new decoder of
 * the named class per call, and return "" for a missing key or null or blank data; unlike
 * decryptField they apply no alphanumeric check.
 */
public String decryptAcctNumber(String fieldName,String data) throws CVApplicationException{
	CVSecurityOmnitureDecryptAcctNumber cvc = null;
	String result = "";
	String getSecKey = getSecurityKey(fieldName);
	if (getSecKey == null || getSecKey.length() == 0) {
		result = "";
	} else {
		cvc = new CVSecurityOmnitureDecryptAcctNumber(getSecKey);
		if (!isNullOrBlank(data)) {
			result = cvc.decrypt(data);

		}
	}
	
	return result;
}

public String decryptOmnitureCryptoUtil(String fieldName,String data) throws CVApplicationException{
	CVSecurityOmnitureCryptoUtil cvc = null;
	String result = "";
	String getSecKey = getSecurityKey(fieldName);
	if (getSecKey == null || getSecKey.length() == 0) {
		result = "";
	} else {
		cvc = new CVSecurityOmnitureCryptoUtil(getSecKey);
		if (!isNullOrBlank(data)) {
			result = cvc.decrypt(data);

		}
	}
	
	return result;
}

public String decryptOmnitureCryptoUtilBizz(String fieldName,String data) throws CVApplicationException{
	CVSecurityOmnitureCryptoUtilBizz cvc = null;
	String result = "";
	String getSecKey = getSecurityKey(fieldName);
	if (getSecKey == null || getSecKey.length() == 0) {
		result = "";
	} else {
		cvc = new CVSecurityOmnitureCryptoUtilBizz(getSecKey);
		if (!isNullOrBlank(data)) {
			result = cvc.decrypt(data);

		}
	}
	
	return result;
}

public String decryptOmnitureCipherUtils(String fieldName,String data) throws CVApplicationException{
	CVSecurityOmnitureCipherUtils cvc = null;
	String result = "";
	String getSecKey = getSecurityKey(fieldName);
	if (getSecKey == null || getSecKey.length() == 0) {
		result = "";
	} else {
		cvc = new CVSecurityOmnitureCipherUtils(getSecKey);
		if (!isNullOrBlank(data)) {
			result = cvc.decrypt(data);

		}
	}
	
	return result;
}

public String deObfuscateChannel900(String fieldName,String data) throws CVApplicationException{
	CVSecurityChannel900 cvc = null;
	String result = "";
	String getSecKey = getSecurityKey(fieldName);
	if (getSecKey == null || getSecKey.length() == 0) {
		result = "";
	} else {
		cvc = new CVSecurityChannel900(getSecKey);
		if (!isNullOrBlank(data)) {
			result = cvc.decrypt(data);

		}
	}
	
	return result;
}
}
