package util.sql;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jboss.resource.adapter.jdbc.local.LocalManagedConnectionFactory;

// Stores the files named after the search word as blobs in the local PostgreSQL, reads them back, and lists the stored names that contain the word, accents ignored
public class Example {

	// A connection to the local PostgreSQL as JBoss hands it: a WrappedConnection from its JCA adapter
	static Connection connect() throws Exception {
		LocalManagedConnectionFactory factory = new LocalManagedConnectionFactory();
		factory.setDriverClass("org.postgresql.Driver");
		factory.setConnectionURL("jdbc:postgresql://localhost:5432/app");
		factory.setUserName("app");
		factory.setPassword("app");
		// With no subject and no request info, the factory uses its own user name and password.
		return (Connection) factory.createManagedConnection(null, null).getConnection(null, null);
	}

	public static void main(String[] args) throws Exception {
		UtilDBFunctions db = PGUtilDBFunctions.getInstance();
		Connection con = connect();
		con.createStatement().execute("CREATE TABLE IF NOT EXISTS document (name varchar(255) PRIMARY KEY, data oid)");
		// args[0] is the search word, so the files start at index 1.
		for (int i = 1; i < args.length; i++) {
			File file = new File(args[i]);
			// The row has to exist first because the blob is written into a row found by its key;
			// ON CONFLICT keeps a repeated name to a single row.
			PreparedStatement insert = con.prepareStatement("INSERT INTO document (name) VALUES (?) ON CONFLICT DO NOTHING");
			insert.setString(1, file.getName());
			insert.executeUpdate();
			insert.close();
			db.putBlobByID(con, "document", "name", file.getName(), "data", Files.readAllBytes(file.toPath()));
			// Each file is committed before the next, so a later failure leaves earlier files
			// stored.
			con.commit();
			byte[] data = db.getBlobByID(con, "document", "name", file.getName(), "data");
			System.out.println(file.getName() + ": " + data.length + " bytes");
		}
		// The ? in the condition is bound to args[0] on the next line.
		PreparedStatement search = con.prepareStatement("SELECT name FROM document WHERE " + db.ignoreAcentsQuery("name") + " ORDER BY name");
		search.setString(1, args[0]);
		ResultSet rs = search.executeQuery();
		while (rs.next()) {
			System.out.println(rs.getString(1));
		}
		con.close();
	}
}
