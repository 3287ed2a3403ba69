package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import javax.swing.JComponent;

/**
 * Interface to be implemented when creating a viewer for trace data from a TT session
 * 
 * @deprecated TransactionTraceViewController obviates the need for individual viewers to keep track of themselves.
 */
@Deprecated
public interface ITransactionTraceViewer
{
  
  /**
   * This method will be called when the controller removes the viewer from its list. Viewer can do
   * any cleanup necessary here
   */
  public void teardown();
  
  /**
   * Return the visual component ... any info that is needed to identify the viewer or to help the
   * user figure out what it does is expected to be bundled into the component
   */
  public JComponent getComponent();
  
  /**
   * The controller queries the viewer to retrieve the hairdo's internal name
   * 
   * @return The internal String name of the Viewer
   */
  public String getName();
  
  /**
   * @param data
   *          TransactionTraceData objects (each is a trace tree) to be displayed in the viewer
   */
  public void displayTransactionTraceData(TransactionTraceData data[]);
  
  /**
   * refresh the view
   */
  public void refreshTransactionTraceData();
  
  /**
   * Informs the trace viewer of its TransactionTraceViewController
   * 
   * @param controller
   *          The applicable TransactionTraceViewController
   */
  public void setTransactionTraceViewController(TransactionTraceViewController controller);
  
  /**
   * Returns true if the viewer supports viewing of multiple trees at once
   * 
   * @return Returns true if the viewer supports viewing of multiple trees at once
   */
  public boolean isMultipleTransactionViewingSupported();
  
}
