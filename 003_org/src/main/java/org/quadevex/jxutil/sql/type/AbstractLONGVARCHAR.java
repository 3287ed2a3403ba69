package org.quadevex.jxutil.sql.type;

import java.sql.Types;

/**
 * Base of the character string types of unbounded length (LONGVARCHAR): the value is text, written as
 * a quoted literal.
 */
public abstract class AbstractLONGVARCHAR extends AbstractText {

    protected AbstractLONGVARCHAR(final String name) {
        super(name);
    }

    public final int getJDBCType() {
        return Types.LONGVARCHAR;
    }

    public int getPrecision() {
        return Integer.MAX_VALUE;
    }

    public boolean getCaseSensitive() {
        return true;
    }
}
