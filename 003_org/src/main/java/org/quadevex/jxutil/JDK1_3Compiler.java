/*
 * Calls the javac entry class com.sun.tools.javac.v8.Main through reflection. available looks up
 * its (String, boolean) constructor, its compile(String[]) method and its EXIT_OK value, and
 * stores them in static fields shared by all instances. prepare then builds one shared compiler
 * object, and each compile call passes canonical file paths and compares the returned code with
 * EXIT_OK.
 */
package org.quadevex.jxutil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * JDK1.3 based compiler to access compiler.
 */
class JDK1_3Compiler extends Compiler {
    private static Constructor con;
    private static Method cal;
    private static int SUCCESS;
    private static Object instance;
    private OutputStream log=System.err;
    
    static boolean available() {
        // Any reflection failure during the lookup returns false.
        if(null!=con) { return true; }
        try {
            Class main=Class.forName("com.sun.tools.javac.v8.Main");
            con=main.getConstructor(new Class[] { classForName("java.lang.String"),
                                                  boolean.class });
            cal=main.getMethod("compile",new Class[] { classForName("[Ljava.lang.String;")} );
            Field f=main.getDeclaredField("EXIT_OK");
            // setAccessible lets the field be read even when it is not public.
            f.setAccessible(true);
            SUCCESS=f.getInt(null);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
    
    public OutputStream getLog(){
        return log;
    }
    
    public void setLog(OutputStream out){
        // Redirects the process-wide System.out, not only this compiler's output, and wraps out in
        // a PrintStream when needed.
        System.setOut(out instanceof PrintStream ? 
                       (PrintStream)out :
                       new PrintStream(out));
        log=out;
    }
    
    boolean prepare() {
        if(null==con) {if(!available()) { return false; }}
        if(null==instance) {
            try {
                instance=con.newInstance(new Object[] { "javac", Boolean.FALSE });
            } catch(Exception e) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Unlike the inherited per-file loop, this passes every file to one compile call, so a single
     * exit code covers all of them.
     */
    public boolean compile(File[] list) {
        // The result of prepare is not checked; if setup failed, the invoke throws and the catch
        // turns that into false.
        prepare();
        try {
            String[] params=new String[list.length];
            for(int i=0;i<list.length;i++) { params[i]=list[i].getCanonicalPath(); }
            Integer i=(Integer)cal.invoke(instance,new Object[] { params });
            return SUCCESS==i.intValue();
        } catch(Exception e) {
            return false;
        }
    }
    
    public boolean compile(File src) {
        prepare();
        try {
           Integer i=(Integer)cal.invoke(instance,new Object[] { new String[] { src.getCanonicalPath() } });
            return SUCCESS==i.intValue();
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * java 1.1 compatibility for classes.
     */
    static Class classForName(String name){
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException e){
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
