/*
 * Chains Mockito mocks from the connection through a statement, a JBoss WrappedResultSet and its
 * OracleResultSet to a BLOB that writes into an in-memory buffer. Writes are judged by the SQL
 * prepared, the key bound, the trim and the bytes buffered; reads are judged by getBlob(1) on the
 * wrapped result set.
 */
package util.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.jboss.resource.adapter.jdbc.WrappedResultSet;
import org.junit.Before;
import org.junit.Test;

// No Oracle server runs here: Mockito stands in for the connection JBoss hands out and the Oracle result set and BLOB behind it
public class OracleUtilDBFunctionsTest {
	private UtilDBFunctions db = OracleUtilDBFunctions.getInstance();
	private Connection con = mock(Connection.class);
	private PreparedStatement ps = mock(PreparedStatement.class);
	/**
	 * Unless a test stubs next(), Mockito answers false, so no row is found.
	 */
	private WrappedResultSet rs = mock(WrappedResultSet.class);
	private BLOB blob = mock(BLOB.class);
	/**
	 * JUnit builds a new test instance for each test, so this buffer starts empty each time.
	 */
	private ByteArrayOutputStream written = new ByteArrayOutputStream();

	@Before
	public void standIns() throws Exception {
		OracleResultSet ors = mock(OracleResultSet.class);
		when(con.prepareStatement(anyString())).thenReturn(ps);
		when(ps.executeQuery()).thenReturn(rs);
		when(rs.getUnderlyingResultSet()).thenReturn(ors);
		when(ors.getBLOB(1)).thenReturn(blob);
		when(blob.getBinaryOutputStream()).thenReturn(written);
	}

	@Test
	public void putsBlobInTheRowLockedForUpdate() throws Exception {
		when(rs.next()).thenReturn(true);
		db.putBlobByID(con, "doc", "id", "7", "data", new byte[] { 1, 2, 3 });
		// Matched as exact text, including the double space after WHERE and the trailing space.
		verify(con).prepareStatement("SELECT data FROM doc WHERE  id = ? FOR UPDATE ");
		verify(ps).setString(1, "7");
		// The old BLOB is truncated to zero length before the new bytes are written, so a shorter
		// value leaves no tail.
		verify(blob).trim(0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, written.toByteArray());
	}

	@Test(expected = SQLException.class)
	public void failsWhenTheBlobWriteFails() throws Exception {
		when(rs.next()).thenReturn(true);
		OutputStream broken = mock(OutputStream.class);
		// Every byte-array write throws, and the test expects this IOException to leave
		// putBlobByID as an SQLException.
		doThrow(new IOException("No space left on device")).when(broken).write(any(byte[].class));
		when(blob.getBinaryOutputStream()).thenReturn(broken);
		db.putBlobByID(con, "doc", "id", "7", "data", new byte[] { 1 });
	}

	@Test
	public void putsNothingWithoutRow() throws Exception {
		db.putBlobByID(con, "doc", "id", "7", "data", new byte[] { 1 });
		verify(blob, never()).trim(anyLong());
		assertEquals(0, written.size());
	}

	@Test
	public void getsBlobBytesOrNullWithoutRow() throws Exception {
		// The first call finds a row; the second finds none and must yield null.
		when(rs.next()).thenReturn(true, false);
		when(rs.getBlob(1)).thenReturn(new SerialBlob(new byte[] { 4, 5 }));
		assertArrayEquals(new byte[] { 4, 5 }, db.getBlobByID(con, "doc", "id", "7", "data"));
		verify(con).prepareStatement("SELECT data FROM doc WHERE  id = ?");
		assertNull(db.getBlobByID(con, "doc", "id", "8", "data"));
	}

	@Test
	public void readsErrorMessages() {
		// Oracle drops the first ORA code with its colon and stops at the newline or, in the
		// second case, at the next ORA-, keeping the space before it; PostgreSQL returns the
		// message unchanged.
		assertEquals("unique constraint (APP.PK_DOC) violated", db.getErrorMessage("ORA-00001: unique constraint (APP.PK_DOC) violated\nORA-06512: at line 12"));
		assertEquals("Saldo insuficiente ", db.getErrorMessage("ORA-20001: Saldo insuficiente ORA-06512: at \"APP.P\", line 3"));
		assertEquals("ERROR: duplicate key", PGUtilDBFunctions.getInstance().getErrorMessage("ERROR: duplicate key"));
	}
}
