package util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs on the local PostgreSQL (.ci/postgres), through a WrappedConnection from the JBoss adapter
public class PGUtilDBFunctionsTest {
	private Connection con;
	private UtilDBFunctions db = PGUtilDBFunctions.getInstance();

	@Before
	public void connect() throws Exception {
		con = Example.connect();
		con.createStatement().execute("CREATE TEMP TABLE doc (id varchar(20), part varchar(20), data oid)");
		con.createStatement().execute("INSERT INTO doc (id, part) VALUES ('1', 'a'), ('1', 'b')");
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	@Test
	public void putsAndGetsBlobByOneKey() throws Exception {
		byte[] data = { 1, 2, 3, -1 };
		db.putBlobByID(con, "doc", "part", "b", "data", data);
		con.commit();
		assertArrayEquals(data, db.getBlobByID(con, "doc", "part", "b", "data"));
		assertNull(db.getBlobByID(con, "doc", "part", "a", "data"));
		assertNull(db.getBlobByID(con, "doc", "part", "c", "data"));
	}

	@Test
	public void putsAndGetsBlobBySeveralKeys() throws Exception {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put("id", "1");
		key.put("part", "a");
		byte[] data = "Relatório".getBytes("UTF-8");
		db.putBlobByID(con, "doc", key, "data", data);
		con.commit();
		assertArrayEquals(data, db.getBlobByID(con, "doc", key, "data"));
		assertNull(db.getBlobByID(con, "doc", "part", "b", "data"));
	}
}
