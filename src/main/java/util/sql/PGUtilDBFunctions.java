/*
 * PostgreSQL counterpart of the Oracle helper, where the blob column holds the OID of a large
 * object rather than the bytes. Reading looks up the OID for the matching row, opens that object
 * and copies out its bytes. Writing creates a new large object, fills it, then UPDATEs the row to
 * point at its OID. Both switch the connection to manual commit, because the large-object API
 * works only inside a transaction, and leave committing to the caller. The error-message and array
 * methods do no database work, and the accent fragments match the Oracle ones.
 */
package util.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jboss.resource.adapter.jdbc.WrappedConnection;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class PGUtilDBFunctions implements UtilDBFunctions {
	private static PGUtilDBFunctions instance = null;
	// Accent-insensitive LIKE condition; @field_name, @start and @end are replaced per query
	private static final String Q_IGNORE_ACCENTS_QUERY = " TRANSLATE (UPPER(@field_name),'\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c7\u00c3\u00c2','AEIOUAEIOUCAA') LIKE '@start'|| TRANSLATE (UPPER (?),'\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c7\u00c3\u00c2','AEIOUAEIOUCAA') || '@end' ";

	static {
		instance = new PGUtilDBFunctions();
	}
	
	public static PGUtilDBFunctions getInstance() {
		return instance;
	}
	
	private PGUtilDBFunctions() {
	}

	public byte[] getBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob) throws SQLException {
		byte[] blobData = null;
		PreparedStatement ps = null;
		String whereStr  = ""  ;
		String whereCond = "" ;	
		// Each value is fetched with get for its key, so pairing is exact; String.valueOf turns a
		// null value into the text "null".
		Iterator<String> fieldNameIteractor = fieldName.keySet().iterator();

		try {
			// Autocommit stays off after the method returns.
			con.setAutoCommit(false);
			// The JBoss wrapper is unwrapped to reach PGConnection's large-object manager; other
			// connection types fail the cast.
			LargeObjectManager lobj = ((PGConnection)((WrappedConnection)con).getUnderlyingConnection()).getLargeObjectAPI();
			ArrayList<String> whereValues = new ArrayList<String>();
			while (fieldNameIteractor.hasNext()) {
				String fieldNameKey = fieldNameIteractor.next().toString();
				whereStr += whereCond + " "+fieldNameKey + " = ?" ;
				whereValues.add(String.valueOf(fieldName.get(fieldNameKey)));
				whereCond = " and ";
			}


			String getBlobQuery = "SELECT "+fieldBlob+" FROM " + tableName + " WHERE "+ whereStr ;
			ps = con.prepareStatement(getBlobQuery);
			for (int i = 0; i < whereValues.size(); i++) {
				ps.setString(i + 1, whereValues.get(i));
			}
			ResultSet rs = ps.executeQuery();
            
			if (rs != null && rs.next()) {
              // The column is read as an int OID; SQL NULL reads as 0, and any value not above 0
              // returns null with no object opened.
              int oid = rs.getInt(1);
              if(oid > 0) {
                LargeObject obj = lobj.open(oid, LargeObjectManager.READ);
                // The whole object is read in one call into an array of exactly its size.
                blobData = new byte[obj.size()];
                obj.read(blobData, 0, obj.size());
                obj.close();
              }
              rs.close();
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
		// PostgreSQL messages are returned unchanged.
		return errorMessage;
	}

	public Array getInputArray(Connection conn, String arrayName, String[] elemnts) throws SQLException {
		// No array is built here; callers receive null.
		return null;
	}

	public String ignoreAcentsQuery(String fieldName){
		return replaceIgnoreAcentsQueryKeys("%", "%", fieldName);
	}

	
	public void putBlobByID(Connection con, String tableName, HashMap<String, String> fieldName, String fieldBlob,byte[] blobData) throws SQLException    {

		PreparedStatement ps = null;
		String whereStr  = ""  ;
		String whereCond = "" ;	

		Iterator<String> fieldNameIteractor = fieldName.keySet().iterator();

		try {
			con.setAutoCommit(false);
			ArrayList<String> whereValues = new ArrayList<String>();
			while (fieldNameIteractor.hasNext()) {
				String fieldNameKey = fieldNameIteractor.next().toString();
				whereStr += whereCond + " "+fieldNameKey + " = ?" ;
				whereValues.add(String.valueOf(fieldName.get(fieldNameKey)));
				whereCond = " and ";
			}
            // The first ? takes the new OID, so the WHERE values bind from index 2.
            String putBlobQuery = "update "+tableName+" set "+fieldBlob +" = ? where " + whereStr;

     	   LargeObjectManager lobj = ((PGConnection)((WrappedConnection)con).getUnderlyingConnection()).getLargeObjectAPI();
    	   
    	   // Each call creates a fresh object; this method does not unlink the object the row
    	   // pointed to before.
    	   int oid = lobj.create(LargeObjectManager.READ | LargeObjectManager.WRITE);
    	 
    	   LargeObject obj = lobj.open(oid, LargeObjectManager.WRITE);
    	   // blobData must be non-null here, as its length is read.
    	   obj.write(blobData, 0, blobData.length);
    	   obj.close();
		   
    	   ps = con.prepareStatement(putBlobQuery);
    	   ps.setInt(1,oid);
    	   for (int i = 0; i < whereValues.size(); i++) {
    		   ps.setString(i + 2, whereValues.get(i));
    	   }
    	            
    	   // The update count is not checked; if no row matches, the new large object is still
    	   // created.
    	   ps.executeUpdate();
    	   ps.close();
		   
           
		} catch(SQLException e){
			throw e;
		}finally{
			try {
				ps.close();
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
		String query = new String (Q_IGNORE_ACCENTS_QUERY);
		query = query.replaceAll("@field_name", fieldName);
		query = query.replaceAll("@start", start);
		query = query.replaceAll("@end", end);
		return query;
	}

	
	public String startsWithIgnoreAcentsQuery(String fieldName){
		// An empty start with '%' at the end makes this a prefix match on the bound value.
		return replaceIgnoreAcentsQueryKeys("", "%", fieldName);
	}
}
