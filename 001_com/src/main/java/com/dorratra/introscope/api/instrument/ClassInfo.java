/*
 * Records a class name, its class loader and the System.nanoTime value taken at construction.
 */
package com.dorratra.introscope.api.instrument;

class ClassInfo
{
   String className;
   ClassLoader loader;
   long timeInNano;

   public ClassInfo(String className, ClassLoader loader)
   {
      this.className = className;
      this.loader = loader;
      this.timeInNano = System.nanoTime();
   }

}
