package com.dorratra.apm.catalyst.common;

/**
 * A database known to the catalyst service, as a system of its own with its ids and names.
 */
public class Database extends ComputerSystem
{
	private static final long serialVersionUID = 1L;

	private final String fDatabaseId;

	private final String fDatabaseName;

	private final String fDBInstanceName;

	private final String fDeviceSysName;

	public Database(String databaseId, String databaseName, String dbInstanceName, String deviceSysName, String dnsName)
	{
		super(databaseName, dnsName, null, null);
		fDatabaseId = databaseId;
		fDatabaseName = databaseName;
		fDBInstanceName = dbInstanceName;
		fDeviceSysName = deviceSysName;
	}

	public String getDatabaseId()
	{
		return fDatabaseId;
	}

	public String getDatabaseName()
	{
		return fDatabaseName;
	}

	public String getDBInstanceName()
	{
		return fDBInstanceName;
	}

	/**
	 * @return the name of the device (computer) the database runs on
	 */
	public String getDeviceSysName()
	{
		return fDeviceSysName;
	}

	/**
	 * @return the name to show: database name and instance
	 */
	public String getLabel()
	{
		return fDBInstanceName == null || fDBInstanceName.equals(fDatabaseName) ? fDatabaseName : fDatabaseName + " (" + fDBInstanceName + ")";
	}
}
