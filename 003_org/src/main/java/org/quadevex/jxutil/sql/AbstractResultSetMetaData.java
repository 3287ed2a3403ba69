/*
 * Implements ResultSetMetaData by splitting each column's description in two: name fields are kept
 * in a NameMetaData array, and type details come from a subclass through getType. The final type
 * methods all consult getType. getColumnType and getColumnClassName also check the optional
 * typeMap, which is keyed by type name. Column numbers are 1-based as in JDBC, so column n reads
 * index n-1. The write-related queries give fixed answers: read-only, not writable, nullability
 * unknown.
 */
package org.quadevex.jxutil.sql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.quadevex.jxutil.sql.type.AbstractType;

/**
 *	AbstractResultSetMetaData holds column names and
 *	delegates type information to subclasses.
 */
public abstract class AbstractResultSetMetaData implements ResultSetMetaData {

	/**
	 * One entry per column, with index 0 for column 1; its length is the column count.
	 */
	protected NameMetaData[] nameMeta;
	/**
	 * Maps a type name to a Class; it may be null, which means there are no custom mappings.
	 */
	protected final Map typeMap;

	/** (String catalogName, String[] cols, Map typeMap) */
	protected AbstractResultSetMetaData( String catalogName, String[] cols, Map typeMap ) {
		// Each column gets the shared catalog, empty schema and table, display size 1, and a label
		// equal to its name.
		this.nameMeta = new NameMetaData[cols.length];
		for ( int i=0; i<cols.length; i++ )
			this.nameMeta[i] = new NameMetaData( catalogName, cols[i] );
		this.typeMap = typeMap;
	}

	protected AbstractResultSetMetaData( String[] cols, Map typeMap ) {
		// An empty catalog means NameMetaData.toString prints no catalog prefix.
		this( "", cols, typeMap );
	}

	protected AbstractResultSetMetaData( NameMetaData[] nameMeta, Map typeMap ) {
		// Stores the given array itself, so later changes to that array are seen here.
		this.nameMeta = nameMeta;
		this.typeMap = typeMap;
	}

	public int getColumnCount() {
		return nameMeta.length;
	}

	public String getCatalogName( int col ) {
		// col is 1-based: 0 or any value above getColumnCount throws
		// ArrayIndexOutOfBoundsException, and the same holds for the other name getters.
		return nameMeta[col-1].catalogName;
	}

	public String getSchemaName( int col ) {
		return nameMeta[col-1].schemaName;
	}

	public String getTableName( int col ) {
		return nameMeta[col-1].tableName;
	}

	public String getColumnName( int col ) {
		return nameMeta[col-1].columnName;
	}

	public int getColumnDisplaySize( int col ) {
		return nameMeta[col-1].displaySize;
	}

	public String getColumnLabel( int col ) throws SQLException {
		return nameMeta[col-1].columnLabel;
	}

	public boolean isDefinitelyWritable( int col ) {
		return false;
	}

	public int isNullable( int col ) {
		return ResultSetMetaData.columnNullableUnknown;
	}

	public boolean isReadOnly( int col ) {
		return true;
	}

	public boolean isWritable( int col ) {
		return false;
	}

	/** getType( col ) */
	protected abstract AbstractType getType( int col );

	public final int getColumnType( int col ) throws SQLException {
		AbstractType type = getType( col );
		// With a map holding the type's name the result is Types.OTHER, whatever class it maps to;
		// with no map or no entry, the type's own JDBC code is returned.
		return ( null == typeMap || !typeMap.containsKey( type.getName() ) ) ?
			type.getJDBCType() : Types.OTHER;
	}

	public final String getColumnClassName( int col ) {
		AbstractType type = getType( col );
		// The mapped Class wins, and map values must be Class objects or the cast fails; a null
		// map or a missing entry falls back to the type's Java class.
		Class clas = ( null == typeMap ) ? null : (Class) typeMap.get( type.getName() );
		if ( null == clas )
			clas = type.getJavaClass();
		return clas.getName();
	}

	public final String getColumnTypeName( int col ) {
		return getType( col ).getName();
	}

	public final int getPrecision( int col ) {
		return getType( col ).getPrecision();
	}

	public final int getScale( int col ) {
		return getType( col ).getScale();
	}

	public final boolean isAutoIncrement( int col ) {
		return getType( col ).getAutoInc();
	}

	public final boolean isCaseSensitive( int col ) {
		return getType( col ).getCaseSensitive();
	}

	public final boolean isCurrency( int col ) {
		return getType( col ).getCurrency();
	}

	public final boolean isSearchable( int col ) {
		// Only full searchability counts: typeSearchable gives true, while a lesser level such as
		// typePredBasic gives false.
		return getType( col ).getSearchable() == DatabaseMetaData.typeSearchable;
	}

	public final boolean isSigned( int col ) {
		// The result is the inverse of the type's unsigned flag.
		return !getType( col ).getUnsigned();
	}

	/** toString() */
	public String toString() {
		StringBuffer buf = new StringBuffer( "AbstractResultSetMetaData{" );
		for ( int i=0; i<nameMeta.length; i++ ) {
			buf.append( nameMeta[i] );
			// getType takes 1-based column numbers, hence i+1 against the 0-based array.
			buf.append( getType( i+1 ) );
		}
		buf.append( '}' );
		return buf.toString();
	}

	/**
	 *	Column Name META Data.
	 */
	public static class NameMetaData {
		/**
		 * Immutable column-name record: every field is final, and each set method returns a
		 * changed copy.
		 */
		public final String catalogName;
		public final String schemaName;
		public final String tableName;
		public final String columnName;
		public final int displaySize;
		public final String columnLabel;

		public NameMetaData( String catalogName, String schemaName,
				String tableName, String columnName,
				int displaySize, String columnLabel ) {
			this.catalogName = catalogName;
			this.schemaName = schemaName;
			this.tableName = tableName;
			this.columnName = columnName;
			this.displaySize = displaySize;
			this.columnLabel = columnLabel;
		}

		/**
		 * Copies all six name fields for the same 1-based column from another ResultSetMetaData.
		 */
		public NameMetaData( ResultSetMetaData meta, int col ) throws SQLException {
			this.catalogName = meta.getCatalogName( col );
			this.schemaName = meta.getSchemaName( col );
			this.tableName = meta.getTableName( col );
			this.columnName = meta.getColumnName( col );
			this.displaySize = meta.getColumnDisplaySize( col );
			this.columnLabel = meta.getColumnLabel( col );
		}

		/**
		 * Schema and table are empty, the display size is 1, and the label equals the column name.
		 */
		public NameMetaData( String catalogName, String columnName ) {
			this.catalogName = catalogName;
			this.schemaName = "";
			this.tableName = "";
			this.columnName = columnName;
			this.displaySize = 1;
			this.columnLabel = columnName;
		}

		/**
		 * Same defaults as the two-argument form, with an empty catalog as well.
		 */
		public NameMetaData( String columnName ) {
			this.catalogName = "";
			this.schemaName = "";
			this.tableName = "";
			this.columnName = columnName;
			this.displaySize = 1;
			this.columnLabel = columnName;
		}

		public NameMetaData setCatalog( String catalogName ) {
			// Returns a new record that differs only in the catalog and leaves this one untouched,
			// as every set method here does.
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}

		public NameMetaData setSchema( String schemaName ) {
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}
		public NameMetaData setTable( String tableName ) {
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}
		public NameMetaData setColumn( String columnName ) {
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}
		public NameMetaData setDisplaySize( int displaySize ) {
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}
		public NameMetaData setLabel( String columnLabel ) {
			return new NameMetaData( catalogName, schemaName, tableName, columnName, displaySize, columnLabel );
		}

		public String toString() {
			StringBuffer buf = new StringBuffer( "Col:" );
			// Empty parts are skipped and a null part throws NullPointerException; for example,
			// empty catalog, schema S, table T, column C, label L and size 10 give
			// Col:S.T.C(L)[10].
			if ( catalogName.length() > 0 )
				buf.append( catalogName ).append( '.' );
			if ( schemaName.length() > 0 )
				buf.append( schemaName ).append( '.' );
			if ( tableName.length() > 0 )
				buf.append( tableName ).append( '.' );
			if ( columnName.length() > 0 )
				buf.append( columnName );
			// The label is shown only when it differs from the column name, and the size only when
			// it is not the default 1.
			if ( !columnName.equals( columnLabel ) )
				buf.append( '(' ).append( columnLabel ).append( ')' );
			if ( displaySize != 1 )
				buf.append( '[' ).append( displaySize ).append( ']' );
			return buf.toString();
		}

	}	// class NameMetaData


   //---- JDBC 4 ------------------------------------------------------------

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      // Succeeds only for a type this object already is; any other type raises
      // SQLFeatureNotSupportedException carrying the requested name.
      if (iface.isInstance(this))
         return iface.cast(this);
      throw new java.sql.SQLFeatureNotSupportedException(iface.getName());
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      // True in exactly the cases where unwrap succeeds.
      return iface.isInstance(this);
   }
}
