-- The stand-in's key row for the example: field ssn of system SAMPLE, whose key
-- "sample-key-16byt" is encrypted with security.pgb.key of stubs/security-schema.properties.
DELETE FROM edp_cv_security_master WHERE systemId = 'SAMPLE' AND fieldName = 'ssn';
INSERT INTO edp_cv_security_master (systemId, fieldName, passKey)
	VALUES ('SAMPLE', 'ssn', 'e689a81022480718bd72fc37495fab9b5511a8558b8b6b15764cec4cc6dec9c7');
