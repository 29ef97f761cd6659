-- One encrypted pass key per field name and system id, read by CVSecurityDAOImpl.
-- passKey is the field's key encrypted with the master key security.pgb.key, in hex.
CREATE TABLE IF NOT EXISTS edp_cv_security_master (
	systemId VARCHAR(64) NOT NULL,
	fieldName VARCHAR(128) NOT NULL,
	passKey VARCHAR(512) NOT NULL,
	PRIMARY KEY (systemId, fieldName)
);
