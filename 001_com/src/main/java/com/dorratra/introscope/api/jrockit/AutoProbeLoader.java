package com.dorratra.introscope.api.jrockit;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.api.weblogic.PreProcessor;

/**
 * The AutoProbeLoader class(holder) installs the PreProcessor as the class
 * preprocessor of the BEA JRockit JVM when it is constructed.
 */
public final class AutoProbeLoader {

  /**
   * Any failure while installing the preprocessor is reported and swallowed, so this constructor
   * never throws; if reporting fails too, the error is dropped.
   */
  public AutoProbeLoader() {

    try {
      AutoProbeAdapter autoprobe = new AutoProbeAdapter();
      JVM jvm = JVMFactory.getJVM();
      ClassLibrary library = jvm.getClassLibrary();
      library.setClassPreProcessor(autoprobe);
    } catch (Throwable t) {
      try {
        AgentShim.handleError("A problem occurred while initializing AutoProbe: "+t.toString(),t);
      } catch (Throwable e) {
        // Should log this error but can't;
      }
    }

  }


  // Adapts the WebLogic PreProcessor to the JRockit ClassPreProcessor interface

  private static final class AutoProbeAdapter implements ClassPreProcessor {

    private final PreProcessor fAutoProbe;

    /**
     * One PreProcessor is created per adapter and reused for every class the JVM passes in.
     */
    public AutoProbeAdapter() {
      fAutoProbe = new PreProcessor();
    }

    public byte[] preProcess(ClassLoader loader, String className, byte[] bytes) {
      // Every JRockit callback is forwarded with the first argument fixed to true.
      return fAutoProbe.preProcess(true, loader, className, bytes);
    }


  }


}
