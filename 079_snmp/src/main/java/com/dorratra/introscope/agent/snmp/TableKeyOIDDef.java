package com.dorratra.introscope.agent.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * This represents the OID pointing to the list of keys for the table.
 *
 */
public class TableKeyOIDDef extends BaseOIDDef {
    // Various regex PATTERNS
    // Name format:  TABLE
    // or referencing format:  TABLE:REFERENCEDTABLE
    public static Pattern tableReferencePattern = Pattern.compile("([A-Za-z][A-Za-z0-9]*):([A-Za-z][A-Za-z0-9]*)");
    /**
     * Matches the whole metric name. Because the leading .* is greedy, a name with two
     * placeholders yields the last table name.
     */
    public static Pattern replaceTableKeyPattern = Pattern.compile(".*\\{TABLE:([A-Za-z][A-Za-z0-9]*)\\}.*");
    
    // How we actually will store the table.  The index OID matches up to a string value for the key
    private HashMap<OID,String> indexMap = new HashMap<OID,String>();
    
    // Name of this table
    private final String tableName;
    
    // Name of the table referenced by this one
    private final String referencedTableName;
    
    /**
     * For tableName "IFACE" this holds "{TABLE:IFACE}".
     */
    private final String tableKeyPlaceholder;

    // The table whose keys this table refers to, or null
    private final TableKeyOIDDef referenceTable;
    
    private ArrayList<TableFilterOIDDef> includeFilters = new ArrayList<TableFilterOIDDef>();
    private ArrayList<TableFilterOIDDef> excludeFilters = new ArrayList<TableFilterOIDDef>();

    public TableKeyOIDDef(SNMPProcessor processor, String oid, String name) {
       super(processor, oid);

       // Determine if this table is a reference to another one
       Matcher m = tableReferencePattern.matcher(name);
       // "IFACE:PORTS" gives tableName IFACE and referencedTableName PORTS. The referenced table
       // is resolved only at construction.
       if (m.matches()) {
           tableName = m.group(1);
           referencedTableName = m.group(2);
           
           // Get reference to the table we are referencing
           referenceTable = processor.getTable(referencedTableName);
       } else {
           // Names that do not fit the pattern, including those with other characters, are used
           // whole as the table name.
           tableName = name;
           referencedTableName = null;
           referenceTable = null;
       }
       
       tableKeyPlaceholder = "{TABLE:" + tableName + "}";
    }
    
    /**
     * Populate in our list of keys from a table GET response.
     * @param bindings  the bindings of the table response, may be null
     * @return  Number of bindings received
     */
    public int processBindings(Vector<VariableBinding> bindings) {
        
        // A null response returns 0 without clearing indexMap, so the previous keys stay in
        // effect.
        if (bindings == null) {
            return 0;
        }
        
        // Wipe out the key map before loading it again
        indexMap.clear();
        
        Iterator<VariableBinding> it = bindings.iterator();
        while (it.hasNext()) {
            VariableBinding binding = it.next();
            // Rejected bindings are skipped but still counted in the returned size.
            if (!validateBinding(binding, false)) {
                continue;
            }
            
            OID curOid = binding.getOid();
            
            // The index is the OID suffix past the base: 1.3.6.1.2.1.2.2.1.2.5 under the base
            // 1.3.6.1.2.1.2.2.1.2 (10 parts) gives index 5.
            OID index = null;
            String value = null;
            
            // If there is no table reference, then the value of the variable binding is the key.
            // Otherwise the value of the variable binding refers to another table -- and we load
            // in the key from that table
            if (referenceTable == null) {
                 // Extract the index for this OID
                index = new OID(curOid.getValue(), oid.size(), curOid.size() - oid.size());
                value = binding.getVariable().toString();
            } else {
                // This table is indexed by an index of a different table.  The key is this variable
                // reference's entry in that table.
                
                // Extract the index for reference value
                index = binding.getVariable().toSubIndex(true);
                
                // Extract the index for this OID
                OID oid = referenceTable.getOid();
                // Here the row suffix is measured against the reference table's OID length, and
                // the local oid hides the field. The map key comes from the variable's value
                // instead.
                OID referenceIndex = new OID(curOid.getValue(), oid.size(), curOid.size() - oid.size());
                   
                // Perform a lookup of that index in the reference table to get key for this table.
                value = referenceTable.getTableKey(referenceIndex);            
            }
            
            // Rows whose referenced index has no key yet are dropped, so the reference table must
            // be loaded first.
            if (index != null && value != null) {
                indexMap.put(index, value);
            }
        }
        
        // This counts every binding received, including skipped ones.
        return bindings.size(); 
    }
    
    /**
     * Returns null for an index not present in the last load.
     */
    public String getTableKey(OID index) {
        return indexMap.get(index);
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public String getPlaceHolder() {
        return tableKeyPlaceholder;
    }
    
    Vector<OID> getAllColumnOIDs(OID baseOid) {
        Vector<OID> result = new Vector<OID>();
        Iterator<OID> it = indexMap.keySet().iterator();
        while (it.hasNext()) {
            OID index = it.next();
            // Appends the index to the base OID: base ...2.2.1.10 with index 5 gives
            // ...2.2.1.10.5. Order follows the HashMap and is not sorted.
            OID temp = new OID(baseOid.getValue(), index.getValue());
            result.addElement(temp);
        }
        return result;
    }
    
    Vector<OID> getColumnOIDs(OID baseOid) {
        Vector<OID> result = new Vector<OID>();
        Iterator<OID> it = indexMap.keySet().iterator();
        while (it.hasNext()) {
            OID index = it.next();
            // Only indexes that pass the include and exclude filters are returned.
            if (applyFilters(index)) {
                OID temp = new OID(baseOid.getValue(), index.getValue());
                result.addElement(temp);
            }
        }
        return result;
    }
    
    /**
     * Determine if the specified metric name contains a table key placeholder and returns the referenced table name if it does.
     * @param metricName  the metric name to check
     * @return The name of the table if it matches, otherwise null
     */
    public static String getMatchingTable(String metricName) {
        String tableName = null;
        Matcher m = replaceTableKeyPattern.matcher(metricName);
        if (m.matches()) {
            tableName = m.group(1);
        }
        
        return tableName;
    }
    
    /**
     * Adds an include filter to this table.  Include filters are combined with logical OR.
     * @param filter  the filter to add
     */
    public void addIncludeFilter(TableFilterOIDDef filter)
    {
        includeFilters.add(filter);
    }
    
    /**
     * Adds an exclude filter to this table.  Exclude filters are combined with logical OR.
     * @param filter  the filter to add
     */
    public void addExcludeFilter(TableFilterOIDDef filter)
    {
        excludeFilters.add(filter);
    }
    
    /**
     * An index passes if it matches any include filter (or there are none)
     * and matches no exclude filter.
     * @param index  the table index to check
     * @return true if the index passes the filters
     */
    private boolean applyFilters(OID index) {
        // An empty include list lets every index through, and an exclude match always wins over an
        // include match.
        boolean result = true;
        
        if (!includeFilters.isEmpty()) {
            result = false;

            for (TableFilterOIDDef f : includeFilters)
                if (f.matches(index)) {
                    result = true;
                    break;
                }
        }
        

        if (result)
            for (TableFilterOIDDef f : excludeFilters)
                if (f.matches(index)) {
                    result = false;
                    break;
                }

        return result;
    }
    
    public ArrayList<TableFilterOIDDef> getIncludeFilters()
    {
        // This returns the live list, so changes to it alter filtering.
        return includeFilters;
    }
    
    public ArrayList<TableFilterOIDDef> getExcludeFilters()
    {
        return excludeFilters;
    }
    
    /**
     * @return  true if the table is a reference table to another key table
     */
    public boolean isReferenced() {
        // This is true only when the name had the TABLE:REFERENCEDTABLE form.
        if (referenceTable != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the filtered OIDs of this table's column for the keys of the referenced table.
     * @return list of key OIDs
     */
    public Vector<OID> getKeyOids() {
        // Only valid when isReferenced() is true, otherwise referenceTable is null. The referenced
        // table's filtered keys are appended to this table's OID.
        return referenceTable.getColumnOIDs(oid);
    }
}
