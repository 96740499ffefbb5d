/*
 * Keeps string key/value settings in an Oracle table named meien_ plus the standby name, reached
 * through a JDBC connection supplied by the caller. The constructor creates that table when it is
 * missing, so that setDBProperty and getDBProperty can assume it exists. setDBProperty updates an
 * existing row or inserts a new one, and getDBProperty reads the value back.
 */
package db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBProperty
{
	Connection DBConnection;
	String standbyName;

	public DBProperty(Connection p_DBConnection, String p_standbyName) throws SQLException
	{
		DBConnection = p_DBConnection;
		standbyName = p_standbyName;
		// 看看properties表是否存在
		try
		{
			PreparedStatement pstmt = DBConnection.prepareStatement(new StringBuffer("select count(*) from meien_").append(standbyName).toString());
			pstmt.executeQuery();
			pstmt.close();
		} catch(SQLException e)
		{
			// Oracle reports error 942 when the probed table does not exist. Only that case leads
			// to creating the table; any other failure propagates to the caller.
			if(e.getErrorCode() == 942)
			{
				PreparedStatement pstmt = DBConnection.prepareStatement(new StringBuffer("create table meien_").append(standbyName).append(" (key varchar2(30),value varchar2(30))").toString());
				pstmt.execute();
				pstmt.close();
			}
			else throw e;
		}
	}

	public void setDBProperty(String key, String value) throws SQLException
	{
		PreparedStatement pstmt = DBConnection.prepareStatement(new StringBuffer("update meien_").append(standbyName).append(" set value=? where key=?").toString());
		pstmt.setString(1, value);
		pstmt.setString(2, key);
		int rowCount = pstmt.executeUpdate();
		// An update count of zero means the key has no row yet, so the same key and value are
		// inserted instead.
		if(rowCount == 0)
		{
			pstmt.close();
			pstmt = DBConnection.prepareStatement(new StringBuffer("insert into meien_").append(standbyName).append("(key,value) values (?,?)").toString());
			pstmt.setString(1, key);
			pstmt.setString(2, value);
			pstmt.execute();
		}
		pstmt.close();
	}

	public String getDBProperty(String key) throws SQLException
	{
		PreparedStatement pstmt = DBConnection.prepareStatement(new StringBuffer("select value from meien_").append(standbyName).append(" where key=?").toString());
		pstmt.setString(1, key);
		ResultSet rset = pstmt.executeQuery();
		rset.next();
		String value = rset.getString(1);
		pstmt.close();
		return value;
	}
}
