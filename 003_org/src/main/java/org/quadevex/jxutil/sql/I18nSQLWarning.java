package org.quadevex.jxutil.sql;

import java.sql.SQLWarning;

/**
 * A localized <code>SQLWarning</code>.
 */
public class I18nSQLWarning extends SQLWarning {

	//~ Instance fields --------------------------------------------------------

	/**
	 * The localized message.
	 */
	private final String localizedMessage;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Localization constructor.
	 *
	 * @param resKey Resource bundle key.
	 * @param arg1 The first argument (might be <code>null</code>).
	 * @param arg2 The second argument (might be <code>null</code>).
	 */
	public I18nSQLWarning(String resKey, Object arg1, Object arg2) {

		// Both arguments go into a two-element array even when null, so the lookup always receives
		// two positional arguments.
		this(resKey, new Object[] { arg1, arg2 });
	}

	/**
	 * Localization constructor.
	 *
	 * @param resKey Resource bundle key.
	 * @param args Arguments (might be <code>null</code>).
	 */
	public I18nSQLWarning(String resKey, Object[] args) {

		// The superclass message comes from resBundles, while getLocalizedMessage returns the same
		// key looked up in resLocBundles, so the two texts can differ.
		super(I18nSQLException.getMessage(I18nSQLException.resBundles,
										  resKey, args));

		localizedMessage = I18nSQLException.getMessage(I18nSQLException.resLocBundles,
													   resKey, args);
	}

	/**
	 * Localization constructor.
	 *
	 * @param resKey Resource bundle key.
	 */
	public I18nSQLWarning(String resKey) {

		super(I18nSQLException.getMessage(I18nSQLException.resBundles,
										  resKey, null));

		localizedMessage = I18nSQLException.getMessage(I18nSQLException.resLocBundles,
													   resKey, null);
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * Returns the message taken from the localized resource bundles.
	 */
	public String getLocalizedMessage() {

		return  localizedMessage;
	}
}
