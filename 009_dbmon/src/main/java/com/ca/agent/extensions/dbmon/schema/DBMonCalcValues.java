package com.ca.agent.extensions.dbmon.schema;

/**
 * An input value listed with a calculated metric in the schema JSON. The calculation itself names
 * the result set values it uses, so no member of these entries is read.
 */
public class DBMonCalcValues {
}
