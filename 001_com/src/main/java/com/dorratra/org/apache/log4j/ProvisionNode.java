package com.dorratra.org.apache.log4j;

import java.util.Vector;

/**

 This class hold "child" loggers.Use this class to create a
 collection of loggers.

 */

class ProvisionNode extends Vector {

    private static final long serialVersionUID = -4479121426311014469L;

    ProvisionNode(Logger logger) {
      // A node is never empty; it starts holding the given logger.
      super();
      addElement(logger);
    }  
}
