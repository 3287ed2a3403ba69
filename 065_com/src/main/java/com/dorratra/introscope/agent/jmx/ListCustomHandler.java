package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * handle List return code;
 * creates a metric per list item with the item value as last node value, invoking the attribute operation with the item as parameter
 *
 */
public class ListCustomHandler extends AbstractCustomHandler {

  public ListCustomHandler(String op, String attr, String nodePrefix) {
    super(op, attr, nodePrefix);
  }

  /**
   * The operation is called with no arguments. A result that is not a List adds no views. Each
   * item gets its own view, polled by invoking the attribute operation with the item's string.
   */
  public void handle(IAgent agent, ObjectName objectName, MBeanServer server , Set viewsSet, String fullIntroscopeMetricName) throws Exception {
    Object res = server.invoke(objectName, getOperation(), null, null);
    if (res instanceof List) {
      List resultList = (List)res;
      for (int i = 0; i < resultList.size(); i++) {
        Object listItemValue =  resultList.get(i);
        // Example: name key "pool", path "JMX|pool:Size", prefix "queue", item "q1", attribute
        // "Depth" gives "JMX|pool|queue=q1:Depth". A null item throws here and stops the remaining
        // items.
        String newFullName = createCustomName(fullIntroscopeMetricName, objectName.getKeyProperty("name"),   getNodePrefix()+ "=" + listItemValue.toString() , getAttribute() );
        CustomOperationJMXDataView.OperationAction opAction =  new CustomOperationJMXDataView.OperationActionOnItem(getAttribute(), listItemValue.toString());
        CustomOperationJMXDataView view = new CustomOperationJMXDataView(agent, objectName, server, getAttribute(), newFullName, opAction);
        viewsSet.add(view);
      }
    }
  }


}
