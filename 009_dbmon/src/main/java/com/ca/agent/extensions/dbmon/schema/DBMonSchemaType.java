/*
 * A key pairing database type with schema name for metricsSchemaMap. Both must be non-null,
 * because equals and hashCode call them directly.
 */
package com.ca.agent.extensions.dbmon.schema;

public class DBMonSchemaType {
    private String dbType;
    private String schemaName;

    public DBMonSchemaType(String dbType, String schemaName) {
        this.dbType = dbType;
        this.schemaName = schemaName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DBMonSchemaType that = (DBMonSchemaType) o;

        if (!dbType.equals(that.dbType)) return false;
        return schemaName.equals(that.schemaName);
    }

    @Override
    public int hashCode() {
        int result = dbType.hashCode();
        result = 31 * result + schemaName.hashCode();
        return result;
    }
}
