/*
 * Oracle implementation of UtilDBFunctions, shared as one instance created when the class loads.
 * It reads or overwrites a BLOB column in rows chosen by equality on one or more columns, pulls
 * the message text out of Oracle error strings, builds an Oracle collection from strings, and
 * produces accent-insensitive LIKE fragments. The blob methods turn a column-to-value map into a
 * WHERE clause and bind every value as a string parameter in the same order. The single-column
 * overloads wrap their pair in a map and delegate.
 */
package util.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;

import org.jboss.resource.adapter.jdbc.WrappedResultSet;

import util.StringUtil;

public class OracleUtilDBFunctions implements UtilDBFunctions {
	/**
	 * Set once in the static initializer; the private constructor keeps other code from creating
	 * more instances.
	 */
	private static OracleUtilDBFunctions instance = null;
	
	// Accent-insensitive LIKE condition; @field_name, @start and @end are replaced per query
	private static final String Q_IGNORE_ACCENTS_QUERY = " TRANSLATE (UPPER(@field_name),'\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c7\u00c3\u00c2','AEIOUAEIOUCAA') LIKE '@start'|| TRANSLATE (UPPER (?),'\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c7\u00c3\u00c2','AEIOUAEIOUCAA') || '@end' ";
	
	static {
		instance = new OracleUtilDBFunctions();
	}
	
	public static OracleUtilDBFunctions getInstance() {
		return instance;
	}
	
	private OracleUtilDBFunctions() {
	}

	public byte[] getBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob) throws SQLException {
		byte[] blobData = null;
		PreparedStatement ps = null;
		String whereStr  = ""  ;
		String whereCond = "" ;	
		// The key and value iterators walk the same HashMap in matching order, so the nth column
		// pairs with the nth value; {ID=7, TYPE=A} can give " ID = ? and  TYPE = ?" bound to "7",
		// "A".
		Iterator<String> it = fieldName.keySet().iterator();
        Iterator<String> itVal = fieldName.values().iterator();

		try {
			 ArrayList<String> whereValues = new ArrayList<String>();
			 while (it.hasNext() && itVal.hasNext()) {
				 whereStr += whereCond + " "+it.next().toString() + " = ?" ;
				 whereValues.add(itVal.next().toString());
				 // The separator is empty before the first term, so the clause never starts with
				 // "and".
				 whereCond = " and ";
			}

			String getBlobQuery = "SELECT "+fieldBlob+" FROM " + tableName + " WHERE "+ whereStr ;
			ps = con.prepareStatement(getBlobQuery);
			for (int i = 0; i < whereValues.size(); i++) {
				ps.setString(i + 1, whereValues.get(i));
			}
			ResultSet rs = ps.executeQuery();

			if (rs != null) {
				// Only the first matching row is read; with no row or a SQL NULL column the method
				// returns null.
				if (rs.next()) {
					Blob blob = rs.getBlob(1);
					if(blob != null){
						// Blob positions are 1-based, and the length is cast to int for the array
						// size.
						blobData = blob.getBytes(1,(int)blob.length());
					}
				}
			} 
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				ps.close();
			} catch (Throwable e){ 
			}
		}
		
		return blobData;
	}

	public byte[] getBlobByID(Connection con, String tableName, String fieldName, String idValue, String fieldBlob) throws SQLException {
		HashMap<String,String> fieldNameMap = new HashMap<String,String>();
		fieldNameMap.put(fieldName, idValue);
		return getBlobByID(con, tableName, fieldNameMap, fieldBlob);
	}
	
	public String getErrorMessage(String errorMessage) {
		return StringUtil.subString("ORA-[0-9]+: (.*?)(ORA-(.*)|$)",errorMessage,1,Pattern.MULTILINE);
	}

	public Array getInputArray(Connection conn, String arrayName, String[] elemnts)
	throws SQLException {
		// The ArrayDescriptor is built on the connection that the metadata reports; arrayName
		// names the collection type.
		Connection oracleConn = conn.getMetaData().getConnection();
		ArrayDescriptor arrayDescriptor =ArrayDescriptor.createDescriptor(arrayName,oracleConn);
		return new ARRAY(arrayDescriptor,oracleConn,elemnts);
	}

	public String ignoreAcentsQuery(String fieldName){
		// With '%' on both sides, the value bound to the ? may appear anywhere in the field.
		return replaceIgnoreAcentsQueryKeys("%", "%", fieldName);
	}

	public void putBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob,byte[] blobData) throws SQLException    {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String whereStr  = ""  ;
		String whereCond = "" ;	

		Iterator<String> it = fieldName.keySet().iterator();
		Iterator<String> itVal = fieldName.values().iterator();

		try {
			ArrayList<String> whereValues = new ArrayList<String>();
			while (it.hasNext() && itVal.hasNext()) {
				whereStr += whereCond + " "+it.next().toString() + " = ?" ;
				whereValues.add(itVal.next().toString());
				whereCond = " and ";
			}

			// FOR UPDATE locks the row so its LOB locator can be written inside the caller's
			// transaction.
			String putBlobQuery = "SELECT "+fieldBlob+" FROM "+ tableName + " WHERE "+ whereStr +" FOR UPDATE ";

			ps = con.prepareStatement(putBlobQuery);
			for (int i = 0; i < whereValues.size(); i++) {
				ps.setString(i + 1, whereValues.get(i));
			}
			rs = ps.executeQuery();
			if(rs.next()){
				// The ResultSet is unwrapped to the Oracle one to reach getBLOB; a result set of
				// any other kind fails the cast.
				OracleResultSet ors = (OracleResultSet)((WrappedResultSet)rs).getUnderlyingResultSet();
				BLOB blob = ors.getBLOB(1);
				// A null locator or null data leaves the column untouched.
				if (blob != null && blobData != null){
		        	 // Truncating first means that shorter new data leaves no trailing bytes from
		        	 // the old value.
		        	 blob.trim(0);	
					 OutputStream outstream = blob.getBinaryOutputStream();
					 outstream.write(blobData);
					 outstream.flush();
					 outstream.close(); 
				} 
        	} else{
        		// When no row matches, nothing is written and no exception is raised; only a
        		// console line is printed.
        		System.out.println("Nao encontrou o registo "); 
        	}
		} catch(SQLException e){
			throw e;
		}catch(IOException e){
			// Stream errors are rethrown as SQLException, so callers handle one exception type.
			throw new SQLException(e.getMessage(), e);
		}finally{
			try {
				ps.close();
				rs.close();
			} catch (Throwable e) {
			}
		}

	}

	public void putBlobByID(Connection con, String tableName, String fieldName, String idValue, String fieldBlob,byte[] blobData) throws SQLException{
		HashMap<String,String> fieldNameMap = new HashMap<String,String>();
		fieldNameMap.put(fieldName, idValue);
		putBlobByID(con, tableName, fieldNameMap, fieldBlob, blobData);
	}

	private String replaceIgnoreAcentsQueryKeys(String start, String end, String fieldName) {
		// The startsWith call on "NAME" yields "TRANSLATE (UPPER(NAME),...) LIKE ''|| TRANSLATE
		// (UPPER (?),...) || '%'", so the caller still has to bind the ?.
		String query = new String (Q_IGNORE_ACCENTS_QUERY);
		query = query.replaceAll("@field_name", fieldName);
		query = query.replaceAll("@start", start);
		query = query.replaceAll("@end", end);
		return query;
	}
	
	public String startsWithIgnoreAcentsQuery(String fieldName){
		// An empty start with '%' at the end makes this a prefix match.
		return replaceIgnoreAcentsQueryKeys("", "%", fieldName);
	}
	
}
