package com.dorratra.introscope.console.thornhill.ui;

/**
 * The constants that are relevant to building an Agent Table.
 */
public interface KAgentTableColumnConstants
{
    /**
     * An agent table's column count.
     */
    public final static int kAgentTableColumnCount = 4;
    
    /**
     * The agent table's domain column index value.
     */
    public final static int kAgentTableDomainColumnIndex = 0;

    /**
     * The agent table's host column index value.
     */
    public final static int kAgentTableHostColumnIndex = 1;

    /**
     * The agent table's process column index value.
     */
    public final static int kAgentTableProcessColumnIndex = 2;

    /**
     * The agent table's agent column index value.
     */
    public final static int kAgentTableAgentColumnIndex = 3;
    
    /**
     * The agent table's column header properties key values.
     */
    public final static String[] kAgentTableColumnHeaderKeys = {
        "ITTDomainColumnName", //$NON-NLS-1$
        "ITTHostColumnName", //$NON-NLS-1$
        "ITTProcessColumnName", //$NON-NLS-1$
        "ITTAgentColumnName", //$NON-NLS-1$
    };

    /**
     * The classes of the columns of an agent table.
     */
    public final static Class[] kAgentTableColumnClasses = new Class[] {
        String.class, String.class, String.class, String.class
    };
}
