/*
 * Declares database-specific helpers that the tests obtain through getInstance(): blob reads and
 * writes by row key, error-message extraction, SQL arrays and accent-ignoring WHERE conditions.
 */
package util.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public interface UtilDBFunctions {

	/**
	 * Each map entry pairs a key column with its value, so several columns together pick the row.
	 */
	public byte[] getBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob) throws SQLException;

	public byte[] getBlobByID(Connection con, String tableName, String fieldName, String idValue, String fieldBlob) throws SQLException;

	public String getErrorMessage(String errorMessage);

	public Array getInputArray(Connection conn, String arrayName, String[] elemnts) throws SQLException;

	public String ignoreAcentsQuery(String fieldName);

	public void putBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob,byte[] blobData) throws SQLException;

	public void putBlobByID(Connection con, String tableName, String fieldName, String idValue, String fieldBlob,byte[] blobData) throws SQLException;

	public String startsWithIgnoreAcentsQuery(String fieldName);
}
