/*
 * Each test opens its own connection and temporary tables, so no data outlives it; blobs go into
 * an oid column, are committed and are read back by one key column or by a map of several.
 */
package util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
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
		// Both rows share id 1, so part alone or the pair id and part picks one row.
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
		// Row a exists but its data is null, while no row c exists; both read as null.
		assertNull(db.getBlobByID(con, "doc", "part", "a", "data"));
		assertNull(db.getBlobByID(con, "doc", "part", "c", "data"));
	}

	@Test
	public void putsAndGetsBlobBySeveralKeys() throws Exception {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put("id", "1");
		key.put("part", "a");
		// Non-ASCII text gives multibyte UTF-8 bytes, so the blob must keep them exactly.
		byte[] data = "Relatório".getBytes("UTF-8");
		db.putBlobByID(con, "doc", key, "data", data);
		con.commit();
		assertArrayEquals(data, db.getBlobByID(con, "doc", key, "data"));
		// Only row a got data under the two-column key; row b stayed empty.
		assertNull(db.getBlobByID(con, "doc", "part", "b", "data"));
	}

	// The conditions are the same SQL on both databases, so Oracle's runs here too
	@Test
	public void findsRowsIgnoringAccentsAndCase() throws Exception {
		con.createStatement().execute("CREATE TEMP TABLE person (name varchar(50))");
		con.createStatement().execute("INSERT INTO person VALUES ('Relatório Água'), ('Cão'), ('Ação'), ('macaco')");
		UtilDBFunctions[] dbs = { db, OracleUtilDBFunctions.getInstance() };
		for (UtilDBFunctions each : dbs) {
			// Matches a word inside the text regardless of accents and case.
			assertEquals("[Relatório Água]", names(each.ignoreAcentsQuery("name"), "agua"));
			// Ação holds cao once accents drop, and macaco, with no cao in it, stays out.
			assertEquals("[Ação, Cão]", names(each.ignoreAcentsQuery("name"), "CAO"));
			assertEquals("[Cão]", names(each.startsWithIgnoreAcentsQuery("name"), "cao"));
		}
	}

	/**
	 * Binds the word as the condition's one parameter and lists the matches, such as [Cão], or []
	 * for none.
	 */
	private String names(String condition, String word) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT name FROM person WHERE " + condition + " ORDER BY name");
		ps.setString(1, word);
		ResultSet rs = ps.executeQuery();
		ArrayList<String> names = new ArrayList<String>();
		while (rs.next()) {
			names.add(rs.getString(1));
		}
		return names.toString();
	}
}
