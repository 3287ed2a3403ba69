package org.quadevex.jxutil.sql.type;

import java.sql.Types;

/**
 * Base of the variable-length, up to a maximum length, character string types (VARCHAR): the value is text, written as a quoted literal.
 */
public abstract class AbstractVARCHAR extends AbstractText {

    protected final int precision;

    protected AbstractVARCHAR(final String name, final int precision) {
        super(name);
        this.precision = precision;
    }

    public final int getJDBCType() {
        return Types.VARCHAR;
    }

    public int getPrecision() {
        return precision;
    }

    public String getCreateParams() {
        return "length";
    }

    public boolean getCaseSensitive() {
        return true;
    }
}
