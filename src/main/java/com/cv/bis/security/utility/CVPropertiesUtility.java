package com.cv.bis.security.utility;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility to load properties 
 *
 */
public class CVPropertiesUtility {

	Logger logger = LoggerFactory.getLogger(CVPropertiesUtility.class);
	Properties prop;
	InputStream input = null;
	String nameNodeService;

	// ctor
	public CVPropertiesUtility() {
	}

	// ctor
	public CVPropertiesUtility(String nameNodeUrl) {
		nameNodeService = nameNodeUrl;
	}

	/**
	 * @return the schema properties read from the location configured in conf/cvsecurity.properties, or null if none is configured
	 * @throws CVApplicationException
	 */
	public Map<String, String> getDBProperties() throws CVApplicationException {
		Map<String, String> propertiesMap = new HashMap<String, String>();
		Map<String, String> dbPropertiesMap = null;
		try {

			// A missing resource still reaches load with a null stream, which throws and ends as
			// PROPERTIES_LOAD_ERROR.
			prop = new Properties();
			String propsFileName = "conf/cvsecurity.properties";
			input = getClass().getClassLoader().getResourceAsStream(propsFileName);
			if (input == null) {
				logger.warn("Unable to find file ->" + propsFileName);
			}

			// load a properties file, closing the stream whether or not the load succeeds
			try (InputStream in = input) {
				prop.load(in);
			}

			// copy each property value into the map
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = prop.getProperty(key);
				propertiesMap.put(key, value);
			}
			
			String filePath = propertiesMap.get("security.schema.location");
			// With no location configured, null is returned rather than an empty map.
			if (filePath != null && !filePath.equals("")) {
				logger.info("Found file path as : " + filePath);
				dbPropertiesMap = getSchemaDetails(filePath);
			}

		} catch (Exception ex) {
			// The cause is only logged, not chained; callers see just the code.
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.PROPERTIES_LOAD_ERROR);
		} 
		return dbPropertiesMap;
	}

	/**
	 * @param filePath HDFS directory holding security-schema.properties
	 * @return the key/value pairs read from the schema file
	 * @throws CVApplicationException
	 */
	private Map<String, String> getSchemaDetails(String filePath) throws CVApplicationException {
		Map<String, String> dbPropertiesMap = new HashMap<String, String>();
		String currentLine = null;
		String[] tokens = null;
		BufferedReader br = null;

		try {
			Configuration conf = new Configuration();
			URI uri = URI.create("hdfs://" + nameNodeService + "/" + filePath + "/security-schema.properties");
			FileSystem fs = FileSystem.get(uri, conf);

			Path path = new Path(uri);
			// A missing schema file is logged and yields an empty map, not an exception.
			if (fs.exists(path)) {

				br = new BufferedReader(new InputStreamReader(fs.open(new Path(uri))));
				while ((currentLine = br.readLine()) != null) {
					// Lines without '=' are skipped. Lines are not trimmed and no comment syntax
					// is recognised.
					if(currentLine.contains("=")){
						tokens = currentLine.split("=");
						// Splitting drops later '=' signs, so the value is everything after the first
						// '='. For example, "url=a?b=c" maps url to "a?b=c".
						dbPropertiesMap.put(tokens[0], currentLine.substring(tokens[0].length() + 1));
					}
				}
			}
			else
			{
				logger.error("Schema Details file not found ->" + path.getName());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CVSecurityException(CVSecurityException.PROPERTIES_LOAD_ERROR);
		} finally {
			// A close failure also becomes PROPERTIES_LOAD_ERROR and replaces any exception
			// already in flight.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
				throw new CVSecurityException(CVSecurityException.PROPERTIES_LOAD_ERROR);
			}
		}
		return dbPropertiesMap;
	}

}
