/*
 * Base SQLException whose text comes from a key looked up in two shared static bundle lists:
 * resBundles gives the message and resLocBundles gives getLocalizedMessage. Bundles must be
 * registered before an exception is built, because each constructor resolves both texts when it
 * runs.
 */
package org.quadevex.jxutil.sql;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *	Base for all localizable SQLExceptions.
 */
public class I18nSQLException extends SQLException {
	/**
	 * Searched in the order the bundles were added, and the first bundle holding the key wins.
	 */
	static final ArrayList resBundles = new ArrayList();
	static final ArrayList resLocBundles = new ArrayList();

	// locale
	private final String localizedMessage;

	public static void addBundle( ResourceBundle rb ) {
		resBundles.add( rb );
	}

	public static void addLocalizedBundle( ResourceBundle rb ) {
		resLocBundles.add( rb );
	}

	// constructors

	public I18nSQLException( String key ) {
		super( getMessage( resBundles, key, null ) );
		localizedMessage = getMessage( resLocBundles, key, null );
	}

	public I18nSQLException( String key, Object[] args ) {
		super( getMessage( resBundles, key, args ) );
		localizedMessage = getMessage( resLocBundles, key, args );
	}

	public I18nSQLException( String key, String sqlState ) {
		super( getMessage( resBundles, key, null ), sqlState );
		localizedMessage = getMessage( resLocBundles, key, null );
	}

	public I18nSQLException( String key, String sqlState, Object[] args ) {
		super( getMessage( resBundles, key, args ), sqlState );
		localizedMessage = getMessage( resLocBundles, key, args );
	}

	/** getLocalizedMessage */
	public String getLocalizedMessage() {
		return localizedMessage;
	}

	/** getMessage( bundles, key, args[] ) */
	static String getMessage( ArrayList list, String key, Object[] args ) {
		// A bundle lacking the key throws MissingResourceException, which is caught so that the
		// next bundle is tried.
		for ( Iterator it=list.iterator(); it.hasNext(); ) {
			try {
				ResourceBundle rb = (ResourceBundle) it.next();
				String value = rb.getString( key );

				// Formatting runs only when there are arguments and the pattern holds a brace, so
				// plain text comes back unchanged.
				if ( null != args && -1 != value.indexOf( '{' ) )
					return MessageFormat.format( value, args );
				else
					return value;

			} catch ( MissingResourceException x ) {
			}
		}

		if ( null == args )
			return key;

		// When no bundle holds the key, the key itself becomes the message; for example, noMap
		// with arguments {3} gives noMap[3].
		return key + Arrays.asList( args ).toString();
	}

}
