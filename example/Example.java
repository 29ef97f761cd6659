import com.cv.bis.security.controller.CVDataController;

/**
 * A caller of the library: opens a controller as the OS user, encrypts a value of one field and
 * decrypts it again. Arguments: system id, field name, value; -Dnamenode=host:port names HDFS.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String user = System.getenv().getOrDefault("USER", System.getProperty("user.name"));
		CVDataController controller = new CVDataController(args[0], user, System.getProperty("namenode", "localhost:8020"));
		String encrypted = controller.encryptField(args[1], args[2]);
		System.out.println("encrypted: " + encrypted);
		System.out.println("decrypted: " + controller.decryptField(args[1], encrypted));
	}
}
