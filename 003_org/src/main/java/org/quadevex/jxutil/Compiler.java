package org.quadevex.jxutil;

import java.io.File;

/**
 * A basic java compiler isntance.
 */
public abstract class Compiler {
    private static Compiler instance;
    
    /**
     * Default Constructor to prevent instantiation during creation by sub class.
     */
    protected Compiler(){}
    
    /**
     * Get a version of this compiler or null if its not available.
     * The best supported compiler is always the latest available.
     * @return a possible compiler, if available.
     */
    public static Compiler getInstance() {
        // A found compiler is cached, but a null result is not, so every call probes again until
        // one is available.
        if(null!=instance) { return instance; }
        if(JDK1_3Compiler.available()) { return instance=new JDK1_3Compiler(); }
        if(JDK1Compiler.available()) { return instance=new JDK1Compiler(); }
        return null;
    }

  public abstract boolean compile(File f);
  /**
   * Stops at the first file that fails; an empty array gives true.
   */
  public boolean compile(File fs[]) {
    for(int i=0;i<fs.length;i++) {
      if(!compile(fs[i])) { return false; }
    }
    return true;
  }

}
