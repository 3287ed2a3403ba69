package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a query string cannot be parsed.
 */
public class QuerySyntaxException extends IsengardException {
	private static final long serialVersionUID = 6107372451928390221L;

	public QuerySyntaxException(String message) {
		super(message);
	}
}
