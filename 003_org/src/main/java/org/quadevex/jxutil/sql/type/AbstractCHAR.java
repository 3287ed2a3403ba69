package org.quadevex.jxutil.sql.type;

import java.sql.Types;

/**
 * Base of the fixed-length character string types (CHAR): the value is text, written as a quoted literal.
 */
public abstract class AbstractCHAR extends AbstractText {

    protected final int length;

    protected AbstractCHAR(final String name, final int length) {
        super(name);
        this.length = length;
    }

    public final int getJDBCType() {
        return Types.CHAR;
    }

    public int getPrecision() {
        return length;
    }

    public String getCreateParams() {
        return "length";
    }

    public boolean getCaseSensitive() {
        return true;
    }
}
