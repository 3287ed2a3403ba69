package com.dorratra.introscope.agent.jmx;

import com.dorratra.wilyassert.Assertion;

import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * An <code>ANameConverter</code> that uses the set of
 * primary keys configured.
 *
 */
public final class PrimaryKeysNameConverter extends ANameConverter {

    /**
     * Our keys that we will search for in order.
     */
    private final String[] fPrimaryKeys;

    /**
     * Constructor
     * @param primaryKeys keys that we will look for when used in the converter
     */
    public PrimaryKeysNameConverter(final String[] primaryKeys) {

        // Cloned, so later changes to the caller's array cannot change the keys or their search
        // order here.
        fPrimaryKeys = primaryKeys.clone();
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.IMBeanNameConverter#IMBeanNameConverter_convert(javax.management.ObjectName)
     * @param name The MBean to inspect
     * @return The converted name
     */
    public String IMBeanNameConverter_convert(final ObjectName name) {

        StringBuffer result = new StringBuffer();

        result.append("JMX|");
        result.append(strip(name.getDomain()));

        Hashtable h = name.getKeyPropertyList();
        Assertion.wilyAssert(h != null);
        // Keys {"type","name"} on "d:name=X,type=Y" give "JMX|d|Y|X". Unlike the JSR77 converter,
        // no "JSR77" segment is added and "null" values are kept.
        for (int i = 0; i < fPrimaryKeys.length; i++) {

            if (h.containsKey(fPrimaryKeys[i])) {

                result.append('|');
                String value = h.get(fPrimaryKeys[i]).toString();
                value = unquote(value);
                value = strip(value);
                result.append(value);
            }
        }

        replaceTrailingWhitespace(result);

        return result.toString();
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.IMBeanNameConverter#IMBeanNameConverter_canConvert(javax.management.ObjectName)
     * @param name The MBean to inspect
     * @return True, if we handle that MBean
     */
    public boolean IMBeanNameConverter_canConvert(final ObjectName name) {

        Hashtable h = name.getKeyPropertyList();
        Assertion.wilyAssert(h != null);
        // Any one primary key present is enough; an empty key array never matches.
        for (int i = 0; i < fPrimaryKeys.length; i++) {

            if (h.containsKey(fPrimaryKeys[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * @see com.dorratra.introscope.agent.jmx.IMBeanNameConverter#IMBeanNameConverter_canConvertAll()
     * @return False
     */
    public boolean IMBeanNameConverter_canConvertAll() {

        return false;
    }

}
