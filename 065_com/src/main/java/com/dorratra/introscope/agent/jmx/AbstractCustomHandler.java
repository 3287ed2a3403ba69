package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A generic and IoC way to add custom handling to managed JMX Object
 *
 */
public abstract class AbstractCustomHandler {

  /**
   * The operation to invoke, the attribute used for each new metric, and the prefix placed before
   * '=' in each new node.
   */
  private String operation;
  private String attr;
  private String nodePrefix;

  public AbstractCustomHandler(String op, String attr, String nodePrefix) {
     this.operation = op;
     this.attr = attr;
     this.nodePrefix = nodePrefix;

  }

  /** the operation may return an object than can't be modeled as a metric, but will have more that one metric value
   * So we need to call the operation and create a metric per result.
   * The handle implementation can return void and create several CustomOperationJMXDataView
   */
  abstract public void handle(IAgent agent, ObjectName objectName, MBeanServer server, Set viewsSet, String fullIntroscopeMetricName ) throws Exception ;


   protected String getOperation() {
     return operation;
   }

   protected String getAttribute() {
     return attr;
   }

   protected String getNodePrefix() {
     return nodePrefix;
   }

  /**
   * Builds a new metric name from oldFullPath by inserting nodeValue as a new node and using attr as the attribute.
   * @param oldFullPath  name to replace
   * @param name current node name, expected right before the last ':'
   * @param nodeValue value of the new node
   * @param attr new attribute name
   * @return the new name, or null if name is not the last node of oldFullPath
   */

  protected String createCustomName(String oldFullPath, String name, String nodeValue, String attr){

    // Example: oldFullPath "A|B:X", name "B", nodeValue "k=v", attr "Y" gives "A|B|k=v:Y". Here
    // "B:" is at index 2 and the last ':' is at 3, and 2 + 1 = 3.
    int result = oldFullPath.lastIndexOf(name+":");
    int result2 = oldFullPath.lastIndexOf(":");
    String newCustomName = null;
    // The path is rewritten only when name ends exactly at the last ':'. Otherwise null is
    // returned.
    if ( ((result+name.length()) == result2) )
    {
      newCustomName = oldFullPath.substring(0, result2);
      newCustomName += "|" + nodeValue;
      newCustomName += ":" +  attr;
    }
    return newCustomName;
  }

}
