package org.quadevex.jxutil.sql.type;

import java.sql.SQLWarning;
import java.util.Map;

/**
 * Represents the context under which we are working.
 */
public class ConversionContext {

    /**
     * The current position in the container.
     */
    int index = 0;

    /**
     * True if the last values read was 'null'.
     */
    boolean wasNull = false;

    /** The warnings if any. */
    SQLWarning warnings = null;

    /** The type map. */
    final Map typeMap;

    /**
     * Create an instance with a default index value of zero.
     */
    public ConversionContext(final Map typeMap) {
        // The map is kept as given and handed to every getObject call made through this context.
        this.typeMap = typeMap;
    }

    /**
     * Reset the context back to position 0.
     */
    public void reset() {
        // wasNull and the type map are not touched. Only the position and the warning chain start
        // over.
        index = 0;
        warnings = null;
    }

    /**
     * Set the index on the context.
     *
     * @param index
     *            the index.
     */
    public void set(final int index) {
        // No bounds check is made. The container access that uses the index fails if it is out of
        // range.
        this.index = index;
    }

    /**
     * Set the index so that it points on the next value to go into the context.
     */
    public void next() {
        // The index moves forward by one, so a caller usually does next() between values of a row.
        ++index;
    }

    /**
     * Get the current index.
     *
     * @return the index i.e. 0..x
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return true of the last operation was to perform a null lookup in a
     *         container.
     */
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Set to null lookup on or off in a container.
     */
    public void setNull(final boolean onOff) {
        // Array-backed getters set this on every read, so it reflects only the most recent get.
        wasNull = onOff;
    }

    /**
     * Clear all the warnings in the context.
     */
    public void clearWarnings() {
        warnings = null;
    }

    /**
     * Add a warning to the context.
     *
     * @param warnings
     *            to add.
     */
    public void addWarning(final SQLWarning warnings) {
        if (null == this.warnings) {
            this.warnings = warnings;
        } else {
            // SQLWarning.setNextWarning appends to the end of the existing chain, so warnings stay
            // in the order they were added.
            this.warnings.setNextWarning(warnings);
        }
    }

    /**
     * @return the first warning in the list, or null if there is none.
     */
    public SQLWarning getWarnings() {
        return warnings;
    }
}
