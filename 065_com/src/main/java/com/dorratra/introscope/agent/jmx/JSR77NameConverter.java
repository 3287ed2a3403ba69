package com.dorratra.introscope.agent.jmx;

import com.dorratra.wilyassert.Assertion;

import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * A <code>ANameConverter</code> that understands JSR77 naming conventions.
 *
 */
public final class JSR77NameConverter extends ANameConverter {

    /**
     * Our keys that we will search for in order.
     */
    private final String[] fPrimaryKeys;

    /**
     * Constructor
     * @param primaryKeys keys that we will look for when used in the converter
     */
    public JSR77NameConverter(final String[] primaryKeys) {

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

        result.append('|');
        result.append("JSR77");
        // Values are added in primary-key order, not in the ObjectName's own key order, and absent
        // keys are skipped. With keys {"j2eeType","name"}, "d:name=X,j2eeType=Servlet" gives
        // "JMX|d|JSR77|Servlet|X" if strip and unquote leave these values unchanged.
        for (int i = 0; i < fPrimaryKeys.length; i++) {

            if (h.containsKey(fPrimaryKeys[i])) {

                String value = h.get(fPrimaryKeys[i]).toString();
                value = unquote(value);
                value = strip(value);

                // A value that reads "null" after unquoting and stripping is dropped together with
                // its separator.
                if (!"null".equals(value)) {

                    result.append('|');
                    result.append(value);
                }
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
        // Only the presence of a j2eeType key decides; its value is not inspected.
        if (h.get("j2eeType") != null) {

            return true;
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
