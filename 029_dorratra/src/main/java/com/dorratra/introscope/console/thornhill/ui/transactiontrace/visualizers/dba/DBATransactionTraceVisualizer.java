/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.dba;

public class DBATransactionTraceVisualizer {

}
