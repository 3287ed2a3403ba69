/*
 * Keeps one CompilerLogDetails per thread; the first value set on a thread stays until that thread
 * clears it.
 */
package com.dorratra.diagnos.cmp.log;

class CurrentCompilerLogDetails {
    private MyValue threadLocal = new MyValue();
    
    static {
        // Preload the ThreadLocal subclass
        try {
            Class.forName(MyValue.class.getName());
        } catch (ClassNotFoundException e) {
            // ignored
        }
    }
    
    public CurrentCompilerLogDetails() {
        super();
    }

    private class MyValue
                   extends
                   ThreadLocal {
        /**
         * Each thread starts empty, so getCurrentLogDetails returns null before any set.
         */
        protected Object initialValue() {
            return null;
        }
    }
    public CompilerLogDetails getCurrentLogDetails() {
        Object o = threadLocal.get();
        if (o != null)
          return (CompilerLogDetails)o;
        
        return null;
    }

    /**
     * Does nothing while this thread already holds a value, so clearCurrentLogDetails must run
     * before a replacement; passing null stores nothing new.
     */
    public void setCurrentLogDetails(CompilerLogDetails value) {
        Object o = threadLocal.get();
        if (o == null) {
            threadLocal.set(value);
        }
    }

    public void clearCurrentLogDetails()  {
        threadLocal.set(null);
    }

}
