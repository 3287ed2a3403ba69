package org.quadevex.jxdbcon;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.quadevex.jxutil.sql.AbstractExceptions;
import org.quadevex.jxutil.sql.I18nSQLException;

/**
 * The SQLExceptions that the driver framework throws, with their texts from its "exceptions"
 * bundle.
 */
public class DefaultExceptions extends AbstractExceptions {
	static {
		load( DefaultExceptions.class, "exceptions" );
	}

	protected DefaultExceptions() { }

	/**
	 * @param x what went wrong while the statement was split
	 * @param fragments what had been split of it
	 */
	public static SQLException badQuery( Throwable x, Object fragments ) {
		SQLException e = new I18nSQLException( "badQuery",
			new Object[] { fragments } );
		e.initCause( x );
		return e;
	}

	public static SQLException illegalArgument( String txt ) {
		return new I18nSQLException( "illegalArgument",
			new Object[] { txt } );
	}

	/**
	 * The operation is not allowed on this object, such as an update of a read-only result set.
	 */
	public static SQLException notAllowed() {
		return new I18nSQLException( "notAllowed" );
	}

	/**
	 * The driver has no such feature.
	 */
	public static SQLException notSupported() {
		return new SQLFeatureNotSupportedException( new I18nSQLException( "notSupported" ).getMessage() );
	}
}
