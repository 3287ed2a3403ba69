/*
 * Builds localized SQLExceptions for common error cases, each factory returning a new
 * I18nSQLException for a fixed key with its message arguments. A static initializer registers the
 * bundles named exceptions that sit beside this class. Subclasses can call load for their own
 * bundles, so keys resolve through every bundle registered so far.
 */
package org.quadevex.jxutil.sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *	Helper class to generate Internationalized
 *	SQLExceptions.
 */
public class AbstractExceptions {
	static {
		load( AbstractExceptions.class, "exceptions" );
	}

	/** Loads the bundles named bundleName that sit next to klass */
	protected static void load( Class klass, String bundleName ) {
		try {
			// Load default bundle from the class's resources
			InputStream is = klass.getResourceAsStream( bundleName + ".properties" );
			// When the plain properties file is present, it becomes a default bundle used for the
			// ordinary message; a missing file is skipped without error.
			if ( null != is )
				I18nSQLException.addBundle( new PropertyResourceBundle( is ) );

			// Load bundle by locale
			String name = klass.getName();
			// Drops the simple class name but keeps the trailing dot, so
			// org.quadevex.jxutil.sql.AbstractExceptions with "exceptions" gives the base name
			// org.quadevex.jxutil.sql.exceptions.
			name = name.substring( 0, name.lastIndexOf(".") + 1 );
			I18nSQLException.addLocalizedBundle( ResourceBundle.getBundle( name + bundleName ) );
		}
		catch ( IOException x ) {
			// A read failure becomes an unchecked InternalError, so a failure during the static
			// initializer stops the class from initializing.
			throw new InternalError( x.toString() );
		}
		catch ( MissingResourceException x ) {
			// Without a locale bundle only a notice is printed, and the default bundle added above
			// stays registered.
			System.err.println( "Bundle not loaded!" );
		}
	}

	// disable all but static access
	protected AbstractExceptions() { }

	public static SQLException colNotFound( String txt ) {
		return new I18nSQLException( "colNotFound",
			new Object[] { txt } );
	}

	public static SQLException noMap( int index ) {
		return new I18nSQLException( "noMap",
			new Object[] { new Integer( index ) } );
	}

	public static SQLException needDSorURL() {
		return new I18nSQLException( "needDSorURL" );
	}

	public static SQLException setClosed() {
		return new I18nSQLException( "setClosed" );
	}

	public static SQLException noCurrentRow() {
		return new I18nSQLException( "noCurrentRow" );
	}

	public static SQLException noRS() {
		return new I18nSQLException( "noRS" );
	}

	public static SQLException oneTabOnly() {
		return new I18nSQLException( "oneTabOnly" );
	}

	public static SQLException noConversion( String value, String from, int sqlType ) {
		return new I18nSQLException( "noConversion",
			new Object[] { value, from, SQLUtil.getName( sqlType ) } );
	}

	public static SQLException noConversion( String key, String from, int sqlType, String table, String column ) {
		return new I18nSQLException( "noConversion2",
			new Object[] { key, from, SQLUtil.getName( sqlType ), table, column } );
	}

	public static SQLException badData( String type, String query, Exception x ) {
		return new I18nSQLException( "badData",
			new Object[] { type, query, x } );
	}

	// the second argument is passed on as the SQLState
	public static SQLException badData( String type, String column, String query, Exception x ) {
		// Uses the same badData key and arguments as the three-argument form; column does not
		// appear among the format arguments.
		return new I18nSQLException( "badData", column,
			new Object[] { type, query, x } );
	}

	public static SQLException wrap( Throwable x ) {
		return new I18nSQLException( "exception",
			new Object[] { x } );
	}
}
