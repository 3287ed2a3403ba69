/*
 * Keeps the latest text of one polled SNMP variable for substitution into metric names. A name
 * such as SysName gives the placeholder {$SysName}. getMatchingVariable pulls a variable name out
 * of a metric name that contains such a placeholder.
 */
package com.dorratra.introscope.agent.snmp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.VariableBinding;

public class VariableOIDDef extends BaseOIDDef {
    // Various regex PATTERNS
    // Placeholder format in metric names:  {$SysName}
    public static Pattern replaceVariablePattern = Pattern.compile(".*\\{\\$([A-Za-z][A-Za-z0-9]*)\\}.*");
    
    private final String variableName;
    private final String variablePlaceholder;
    private String variableValue;
    
    public VariableOIDDef(SNMPProcessor processor, String oid, String name) {
        super(processor, oid);
        
        variableName = name;
        variablePlaceholder = "{$" + name + "}";
    }
    
    public void processBinding(VariableBinding binding) {
        // A rejected binding keeps the previous value; before the first accepted binding, getValue
        // returns null.
        if (!validateBinding(binding, true)) {
            return;
        }
        
        String value = binding.getVariable().toString();
    
        variableValue = value;
    }
    
    public String getValue() {
        return variableValue;
    }
    
    public String getName() {
        return variableName;
    }
    
    public String getPlaceHolder() {
        return variablePlaceholder;
    }
    
    /**
     * Because the leading .* is greedy, a name with two placeholders yields the last: {$A}.{$B}
     * gives B.
     */
    public static String getMatchingVariable(String metricName) {
        String varName = null;
        Matcher m = replaceVariablePattern.matcher(metricName);
        if (m.matches()) {
            varName = m.group(1);
       }
        
        return varName;
    }   
}
