/*
 * Compiles source files by reflectively constructing sun.tools.javac.Main with the log stream and
 * the name "javac", then calling its compile method on the files' canonical paths. available()
 * looks up the constructor and method and caches them in static fields that all instances share.
 * Until that lookup succeeds it is retried on each call, and compile returns false whenever it
 * fails.
 */
package org.quadevex.jxutil;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The compiler of the first JDKs (sun.tools.javac.Main), where a JVM still has it; found by
 * reflection like JDK1_3Compiler.
 */
class JDK1Compiler extends Compiler {
    private static Constructor con;
    private static Method cal;
    private OutputStream log=System.err;

    static boolean available() {
        if(null!=con) { return true; }
        try {
            Class main=Class.forName("sun.tools.javac.Main");
            con=main.getConstructor(new Class[] { OutputStream.class, String.class });
            cal=main.getMethod("compile",new Class[] { String[].class });
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public boolean compile(File src) {
        return compile(new File[] { src });
    }

    public boolean compile(File[] list) {
        if(!available()) { return false; }
        try {
            String[] params=new String[list.length];
            for(int i=0;i<list.length;i++) { params[i]=list[i].getCanonicalPath(); }
            Object instance=con.newInstance(new Object[] { log, "javac" });
            // The reflected compile returns a Boolean, which is unboxed as the result; any
            // exception, such as a path that cannot be resolved, also gives false.
            return ((Boolean)cal.invoke(instance,new Object[] { params })).booleanValue();
        } catch(Exception e) {
            return false;
        }
    }
}
