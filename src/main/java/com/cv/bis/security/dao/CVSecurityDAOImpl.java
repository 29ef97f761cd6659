/*
 * Reads the edp_cv_security_master rows for one system over JDBC and returns them as a map from
 * lowercased field name to pass key, turning driver and SQL failures into CVSecurityException
 * codes.
 */
package com.cv.bis.security.dao;

import com.cv.bis.security.exception.CVApplicationException;
import com.cv.bis.security.exception.CVSecurityException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVSecurityDAOImpl implements CVSecurityDAO{

	Logger logger = LoggerFactory.getLogger(CVSecurityDAOImpl.class);


	@Override
	public HashMap<String, String> getKeyMap(String userName, String password, String dbUrl, String sysId,String driverName) throws CVApplicationException {
		

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String passKey = "";
		String fieldName ="";
		HashMap<String,String> dbMap = new HashMap<String,String>();

		
		try {

			// The driver class must be on the classpath. A missing class is reported as
			// SECURITY_KEY_DRIVER_ERROR, and SQL failures as SECURITY_KEY_DB_GET_ERROR.
			Class.forName(driverName);
			Properties props = new Properties();
			props.setProperty("user", userName);
			props.setProperty("password", password);
			conn = DriverManager.getConnection(dbUrl, props);

			String sql = "";

			sql = "Select passKey,fieldName from edp_cv_security_master where systemId=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sysId);
			rs = stmt.executeQuery();

			// A system with no rows yields an empty map; a repeated field name, including one that
			// differs only in case, keeps the last row read.
			while (rs.next()) {
				passKey = rs.getString(1);
				// Lowercased because CVDataController.getSecurityKey lowercases the field name
				// before its lookup.
				fieldName = rs.getString(2).toLowerCase();
				dbMap.put(fieldName,passKey);

			}

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new CVSecurityException(CVSecurityException.SECURITY_KEY_DB_GET_ERROR);
		}catch(ClassNotFoundException e){
			logger.warn(e.getMessage());
			throw new CVSecurityException(CVSecurityException.SECURITY_KEY_DRIVER_ERROR);
		} finally {
				// Close failures are logged and dropped, so the map already built is still
				// returned.
				try {
				    if(null != rs) {
				        rs.close();   
				    }
				    if(null != stmt) {
				        stmt.close();
				    }
				    if(null != conn) {
				        conn.close();
				    }
				} catch (Exception ex) {
					logger.warn(ex.getMessage());
					//Swallow the exception 

				}
			}
		return dbMap;
	}

}
