/*
 * Supplies a system's map from field name to encrypted pass key, read from a database.
 */
package com.cv.bis.security.dao;

import com.cv.bis.security.exception.CVApplicationException;

import java.util.HashMap;

public interface CVSecurityDAO {

     HashMap<String,String> getKeyMap(String user, String pwd,String url,String systemId,String driverName) throws CVApplicationException;
}
