/*
 * Integration tests for CVDataController, run against a one-datanode MiniDFSCluster and the
 * database that the schema text names. startHosts must run first: it reads the schema text, finds
 * its HDFS path in the classpath configuration, starts the cluster and resets the key rows for
 * SYSTEM_ID. Each test then calls open, which overwrites the schema file in HDFS before building a
 * controller, so a schema changed with schemaWith is what that controller reads. Results are
 * checked against fixed ciphertexts, against "" for unusable input, and against exception cause
 * codes through assertCode.
 */
package com.cv.bis.security.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.cv.bis.security.exception.CVSecurityException;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Opens the controller as a caller does: security-schema.properties in a MiniDFSCluster at the
 * folder that conf/cvsecurity.properties names, and key rows in the PostgreSQL stand-in that
 * stubs/redshift-postgres.sh starts. Every ciphertext below was made with openssl or a one-off
 * javax.crypto run, not with the classes under test.
 */
public class CVDataControllerTest {

	static final String SYSTEM_ID = "CVTEST";
	/**
	 * Taken from the test.user property; the tests expect this name to be accepted and USER +
	 * "-other" to be refused with UNKNOWN_USER.
	 */
	static final String USER = System.getProperty("test.user");
	/**
	 * The plain text that every account-number decryption test expects back.
	 */
	static final String ACCT = "4111111111111111";

	static MiniDFSCluster cluster;
	static String nameNode;
	static String schema;
	static Path schemaPath;

	@BeforeClass
	public static void startHosts() throws Exception {
		schema = new String(Files.readAllBytes(Paths.get("stubs/security-schema.properties")), UTF_8);
		Properties conf = new Properties();
		conf.load(CVDataControllerTest.class.getClassLoader().getResourceAsStream("conf/cvsecurity.properties"));
		// The leading slash puts the path under the HDFS root, e.g. a location of "cvsec" gives
		// "/cvsec/security-schema.properties".
		schemaPath = new Path("/" + conf.getProperty("security.schema.location") + "/security-schema.properties");
		cluster = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		// The cluster picks its own port, so it can only be read after build.
		nameNode = "localhost:" + cluster.getNameNodePort();

		Properties db = new Properties();
		// The same text that open writes to HDFS, parsed here only for the database connection
		// settings.
		db.load(new StringReader(schema));
		try (Connection conn = DriverManager.getConnection(db.getProperty("redshift.db.url"),
				db.getProperty("redshift.database.username"), db.getProperty("redshift.database.password"))) {
			// Clearing the rows first means a rerun does not add a second copy of each field's
			// row.
			PreparedStatement delete = conn.prepareStatement("DELETE FROM edp_cv_security_master WHERE systemId = ?");
			delete.setString(1, SYSTEM_ID);
			delete.executeUpdate();
			PreparedStatement insert = conn.prepareStatement(
					"INSERT INTO edp_cv_security_master (systemId, fieldName, passKey) VALUES (?, ?, ?)");
			// The keys "ssn-key-16bytes!", "email-key-16byte" and "acct-key-16bytes", each
			// encrypted with the master key of stubs/security-schema.properties, and "stale",
			// encrypted with another master key.
			String[][] rows = { { "SSN", "9ea6d535dc66c4342b9fe26f75ca7bff5511a8558b8b6b15764cec4cc6dec9c7" },
					{ "email", "07a8876f65706d8fdcdd2a8b397fb3ba5511a8558b8b6b15764cec4cc6dec9c7" },
					{ "acct", "1f15b808a6e6aed40d3a26b10d4e61ae5511a8558b8b6b15764cec4cc6dec9c7" },
					{ "stale", "19c7123e18c864f42a68ba1a8a70fc7554ce44483e71b51be5f65d900d0d9562" } };
			for (String[] row : rows) {
				insert.setString(1, SYSTEM_ID);
				insert.setString(2, row[0]);
				insert.setString(3, row[1]);
				insert.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void stopHosts() {
		// Null when the cluster failed to build, so shutdown is skipped.
		if (cluster != null) {
			cluster.shutdown();
		}
	}

	/** Puts schemaText into HDFS, then opens a controller as the caller user. */
	static CVDataController open(String user, String schemaText) throws Exception {
		// Overwriting lets each test replace the schema the test before it wrote.
		try (FSDataOutputStream out = cluster.getFileSystem().create(schemaPath, true)) {
			out.write(schemaText.getBytes(UTF_8));
		}
		return new CVDataController(SYSTEM_ID, user, nameNode);
	}

	static String schemaWith(String key, String value) {
		// (?m) makes ^ and $ match at each line, so only that key's line changes; the value is a
		// replacement string, so a "$" or "\" in it would be read as a group reference or an
		// escape.
		return schema.replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
	}

	static void assertCode(int code, ThrowingRunnable opening) {
		// assertThrows hands back the thrown exception so its cause code can be compared.
		assertEquals(code, assertThrows(CVSecurityException.class, opening).getCauseCode());
	}

	@Test
	public void opensAsTheOsUser() throws Exception {
		assertNotNull(open(USER, schema));
	}

	@Test
	public void encryptsAndDecryptsEachFieldWithItsOwnKey() throws Exception {
		CVDataController controller = open(USER, schema);
		// The row is stored as "SSN", and encrypting under "ssn" then decrypting under "SSN" must
		// round-trip, so the field lookup is expected to ignore case.
		assertEquals("d1f072340a75ae4c27b036999c605c14", controller.encryptField("ssn", "123-45-6789"));
		assertEquals("123-45-6789", controller.decryptField("SSN", "d1f072340a75ae4c27b036999c605c14"));
		String email = controller.encryptField("email", "123-45-6789");
		// 11 bytes of text pad to one 16-byte AES block, which is 32 hex characters.
		assertEquals(32, email.length());
		// Same text and a different field key must give different ciphertext.
		assertNotEquals("d1f072340a75ae4c27b036999c605c14", email);
		assertEquals("123-45-6789", controller.decryptField("email", email));
	}

	@Test
	public void decryptsAcctNumber() throws Exception {
		assertEquals(ACCT, open(USER, schema).decryptAcctNumber("acct", "+iGINcCuGb3PELb4FMLdnzBHvqvilUKANPujFgBof+A="));
	}

	@Test
	public void decryptsOmnitureCryptoUtil() throws Exception {
		assertEquals(ACCT, open(USER, schema).decryptOmnitureCryptoUtil("acct",
				"U2FsdGVkX1/5Y37NLe22XV2z5HY/m81mf0u6TV9twL+PvitozqS+j7gZfAvYBsEC"));
	}

	@Test
	public void decryptsOmnitureCryptoUtilBizz() throws Exception {
		assertEquals(ACCT, open(USER, schema).decryptOmnitureCryptoUtilBizz("acct",
				"AAECAwQFBgcICQoLDA0OD2mylT56hxtATND9FJEWJCCzR7y359TF1e2lBcffXlqi"));
	}

	@Test
	public void decryptsOmnitureCipherUtils() throws Exception {
		assertEquals(ACCT, open(USER, schema).decryptOmnitureCipherUtils("acct",
				"ICEiIyQlJicoKSor3DBSwQRIoLSw/PMgkKPH6enjEwxGvOlhoS/3gLOJR6k="));
	}

	@Test
	public void deObfuscatesChannel900() throws Exception {
		assertEquals(ACCT, open(USER, schema).deObfuscateChannel900("acct", "VVJSRRxaVEgcAAdTSEVUQg=="));
	}

	@Test
	public void refusesACallerWhoIsNotTheOsUser() {
		assertCode(CVSecurityException.UNKNOWN_USER, () -> open(USER + "-other", schema));
	}

	@Test
	public void unknownFieldsBlankDataAndNonAlphanumericDataGiveEmpty() throws Exception {
		CVDataController controller = open(USER, schema);
		assertEquals("", controller.encryptField("nosuchfield", "123-45-6789"));
		assertEquals("", controller.decryptField("nosuchfield", "d1f072340a75ae4c27b036999c605c14"));
		// Blank and empty data give "" instead of an exception.
		assertEquals("", controller.decryptField("ssn", " "));
		assertEquals("", controller.decryptAcctNumber("acct", ""));
		// Hex output never holds "+", "/" or "=", so data containing them is expected to give "".
		for (String data : new String[] { "d1f0+72340a75ae4", "d1f0/72340a75ae4", "d1f072340a75ae4=" }) {
			assertEquals("", controller.decryptField("ssn", data));
		}
	}

	@Test
	public void aPassKeyThatDoesNotDecryptFailsTheCall() throws Exception {
		CVDataController controller = open(USER, schema);
		// This pass key was encrypted under a different master key, so decrypting it fails and the
		// call throws instead of returning "".
		assertCode(CVSecurityException.UNKNOWN_ERROR, () -> controller.encryptField("stale", "123-45-6789"));
	}

	@Test
	public void databaseFailuresCarryTheirCodes() {
		// A driver class that cannot be loaded and a refused login must each fail the opening with
		// their own code.
		assertCode(CVSecurityException.SECURITY_KEY_DRIVER_ERROR,
				() -> open(USER, schemaWith("redshift.database.driver", "org.example.NoSuchDriver")));
		assertCode(CVSecurityException.SECURITY_KEY_DB_GET_ERROR,
				() -> open(USER, schemaWith("redshift.database.password", "wrong-password")));
	}

}
