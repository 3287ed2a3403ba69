/*
 * Contract for matching enterprise component path strings, with a Type naming the hierarchy level
 * matched.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

public interface IEnterpriseComponentSpecifier {

    enum Type {
        APPLICATION,
        BIZ_PROCESS,
        BIZ_TRANSACTION,
        BIZ_TRANSACTION_COMMPONENT
    }

	boolean matches(String enterpriseComponent);
	
	void setCaseSensitive(boolean caseSensitive);

	Type getType();

}
