/*
 * A BatchUpdateException that resolves its key twice through I18nSQLException.getMessage. The
 * default bundles give the ordinary message and the locale bundles give getLocalizedMessage. The
 * update counts pass straight to BatchUpdateException.
 */
package org.quadevex.jxutil.sql;

import java.sql.BatchUpdateException;

/**
 *	Localizable BatchUpdateException.
 */
public class I18nBatchUpdateException extends BatchUpdateException {
	private final String localizedMessage;

	public I18nBatchUpdateException( String key, Object arg1, Object arg2, int[] updateCounts ) {
		// Packs the two arguments into an array so that both can fill the message pattern.
		this( key, new Object[]{ arg1, arg2}, updateCounts );
	}

	public I18nBatchUpdateException( String key, Object[] args, int[] updateCounts ) {
		super( I18nSQLException.getMessage( I18nSQLException.resBundles, key, args ), updateCounts );
		localizedMessage = I18nSQLException.getMessage( I18nSQLException.resLocBundles, key, args );
	}

	public I18nBatchUpdateException( String key, int[] updateCounts ) {
		super( I18nSQLException.getMessage( I18nSQLException.resBundles, key, null ), updateCounts );
		localizedMessage = I18nSQLException.getMessage( I18nSQLException.resLocBundles, key, null );
	}

	public String getLocalizedMessage() {
		return localizedMessage;
	}

}
