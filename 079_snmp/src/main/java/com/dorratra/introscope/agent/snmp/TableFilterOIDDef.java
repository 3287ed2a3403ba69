/*
 * Filters the rows of an SNMP table by one column's integer value. The name, such as
 * PROCESSES:EQUALS(2), gives the key table and the number to compare. Each processBindings call
 * rebuilds the set of row indexes whose value equals that number, and matches tests an index
 * against that set. TableKeyOIDDef holds such filters in its include and exclude lists.
 */
package com.dorratra.introscope.agent.snmp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class TableFilterOIDDef extends BaseOIDDef {
    // Various regex PATTERNS
    // Format example:  PROCESSES:EQUALS(2)
    
    public static Pattern equalsPattern = Pattern.compile("([A-Za-z]+):EQUALS\\(([0-9]+)\\)");
    
    private String tableName;
    private TableKeyOIDDef tableOid;
    private Set<OID> indexSet;
    private Integer intArg1;
    
    private final int kIntEquals = 1;
    private int operation;

    /**
     * For PROCESSES:EQUALS(2), tableName is PROCESSES and intArg1 is 2. A name that does not match
     * leaves operation at 0, so processBindings never adds an index.
     */
    public TableFilterOIDDef(SNMPProcessor processor, String oid, String name) {
        super(processor, oid);
        
        // Determine the type of this filter and the parameters for it
        Matcher m = equalsPattern.matcher(name);
        if (m.matches()) {
            tableName = m.group(1);
            intArg1 = Integer.decode(m.group(2));
            operation = kIntEquals;
            tableOid = processor.getTable(tableName);
        }
        
    }
    
    public void processBindings(Vector<VariableBinding> bindings) {

        // Build a fresh index set and replace the old one when done
        HashSet<OID> set = new HashSet<OID>();
        
        Iterator<VariableBinding> it = bindings.iterator();
        while (it.hasNext()) {
            VariableBinding binding = it.next();
            OID curOid = binding.getOid();
            // Rows with no OID, no value or an SNMP Null value are skipped rather than counted as
            // a mismatch.
            if (curOid == null || binding.getVariable() == null || binding.getVariable() instanceof Null) {
                continue;
            }
            
            // Extract the index for this OID
            OID index = new OID(curOid.getValue(), oid.size(), curOid.size() - oid.size());
             
            // Does this match our filter?
            int value = binding.getVariable().toInt();
            // The index is the OID suffix past this definition's own oid. For example, oid
            // 1.3.6.1.4 with binding 1.3.6.1.4.3 gives index 3. Only kIntEquals is handled: the
            // row joins the set when its integer value equals intArg1.
            switch(operation) {
            case kIntEquals:
                if (intArg1 == value) {
                    set.add(index);
                }
                break;
            }
            
        }
        
        // Replacing the whole set drops indexes from the previous poll. Until the first call,
        // indexSet is null and matches throws.
        indexSet = set;
        
    }

    public String getTableName() {
        return tableName;
    }
    
    TableKeyOIDDef getTableOid() {
        return tableOid;
    }
    
    /**
     * Builds one column OID per key-table index by appending the index to this oid, with no
     * filtering.
     */
    public Vector<OID> getAllOids() {
        return tableOid.getAllColumnOIDs(oid);
    }
    
    public boolean matches(OID index) {
        return indexSet.contains(index);
    }
}
