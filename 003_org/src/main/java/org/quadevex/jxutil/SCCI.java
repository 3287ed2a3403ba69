/*
 * Declares static native methods that are implemented in the jxUtil library. Because SCCI extends
 * JNI, the JNI static initializer runs first and attempts that load, so callers can check
 * JNI.loaded before invoking any of these methods. Every call_ method takes an int hfunc as its
 * first argument, and no state is kept on the Java side.
 */
package org.quadevex.jxutil;

/**
 * Native function calling helpers.
 */
public class SCCI extends JNI {

	/**
	 * UnsatisfiedLinkError is an unchecked error, so callers may catch it here, but the compiler
	 * does not require them to.
	 */
	public native static int dlopen(String fileName, boolean justTest, boolean flushCache) throws UnsatisfiedLinkError;
   
	public native static int dlsym(int handle, String symbol);
	   
	public native static int dlclose(int handle);
	
	public native static int makeCallbackS(Class type, String name, String returnType);
	
	public native static int makeCallbackV(Object bean, String name, String parameters);
	
	public native static void testHandler(int handler, int wparam);

	public native static byte[] toByteArray(int address, int len);

	public native static String toUTF8String(int address);

	public native static int call_V_i(int hfunc);
	
	public native static int call_I_i(int hfunc, int p1);

	public native static int call_II_i(int hfunc, int p1, int p2);
	
	public native static int call_III_i(int hfunc, int p1, int p2, int p3);
    
	public native static int call_T_i(int hfunc, String str);

	public native static int call_TT_i(int hfunc, String str1, String str2);

	public native static int call_IT_i(int hfunc, int p1, String str);
    
	public native static int call_Iy_i(int hfunc, int p1, byte[] array);

	public native static int call_IyI_i(int hfunc, int p1, byte[] array, int p2);

	/**
	 * This method, call_IIyiiyil_i and call_IIyiiiyi_i return an int array, while the other call_
	 * methods return an int, a String, a byte array or a double.
	 */
	public native static int[] call_IYIIi_i(int hfunc, int p1, byte[] array, int p2, int p3, int p4);

	public native static int call_IIyyIyI_i(int hfunc, int p1, int p2, byte[] array, byte[] array1, int p4, byte[] array2, int p5);

	public native static int[] call_IIyiiyil_i(int hfunc, int p1, int p2, byte[] array, int p4, int p5, byte[] array1, int p6, long p7);
	
	public native static int[] call_IIyiiiyi_i(int hfunc, int p1, int p2, byte[] array, int p4, int p5, int p6, byte[] array1, int p7);

	public native static String call_I_T(int hfunc, int p1);
	
	public native static String call_II_T(int hfunc, int p1, int p2);

	public native static byte[] call_III_Y(int hfunc, int p1, int p2, int p3, int l);
    
	public native static double call_D_d(int hfunc, double d);
    
    }
