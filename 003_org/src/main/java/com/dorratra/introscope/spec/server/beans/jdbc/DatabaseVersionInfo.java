/*
 * Holds a database's product name, version string, major and minor version numbers and a list of
 * table or view descriptions as an Externalizable value. An instance is built either by the full
 * constructor or by the no-argument constructor followed by readExternal. readExternal refills the
 * fields in the order writeExternal wrote them.
 */
package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

/**
 * This class provides necessary metadata information for agents to provide result
 * information back to the Enterprise Manager.
 * 
 *
 */
public class DatabaseVersionInfo implements Externalizable {
  
	private static final long serialVersionUID = -6515718730483149332L;
	
	private String fDatabaseProductName;
    private String fDatabaseProductVersion;

    private int fDatabaseMajorVersion;
    private int fDatabaseMinorVersion;
    
    private TableViewInfo[] fTableViewInfo;
    
    /**
     * For deserialization.
     */
    public DatabaseVersionInfo(){
    	
    }
    	
    /**
     * The table/view array is stored as given, so later changes the caller makes to it show
     * through getTableViewInfo.
     */
    public DatabaseVersionInfo(String dbName, String dbVersion, int dbMajor, int dbMinor, TableViewInfo[] tableViewInfo){
    	fDatabaseProductName = dbName;
    	fDatabaseProductVersion = dbVersion;
    	fDatabaseMajorVersion = dbMajor;
    	fDatabaseMinorVersion = dbMinor;
    	fTableViewInfo = tableViewInfo;
    }
    
    public int getDatabaseMajorVersion() throws SQLException {
		return fDatabaseMajorVersion;
	}
   
    public int getDatabaseMinorVersion() throws SQLException {
		return fDatabaseMinorVersion;
	}
	
	public String getDatabaseProductName() throws SQLException {
		return fDatabaseProductName;
	}
	
	/**
	 * Answers a fixed 1 whatever the database; it is not stored state and is not written to the
	 * stream.
	 */
	public int getMaxTablesInSelect() throws SQLException {
		return 1;
	}
	
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return true;
	}
	
	public String getDatabaseProductVersion() throws SQLException {
		return fDatabaseProductVersion;
	}
	
	public TableViewInfo[] getTableViewInfo(){
		return fTableViewInfo;
	}
	
	
	// Externalizable stuff.
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF throws NullPointerException on a null string, so both name fields must be set
		// before writing.
		out.writeUTF(fDatabaseProductName);
		out.writeUTF(fDatabaseProductVersion);
		out.writeInt(fDatabaseMajorVersion);
		out.writeInt(fDatabaseMinorVersion);
		out.writeObject(fTableViewInfo);
	}
	
	/**
	 * The read order must match writeExternal exactly: name, version, major, minor, then the
	 * array.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fDatabaseProductName = in.readUTF();
		fDatabaseProductVersion = in.readUTF();
		fDatabaseMajorVersion = in.readInt();
		fDatabaseMinorVersion = in.readInt();
		
		fTableViewInfo = (TableViewInfo[])in.readObject();
	}
}
