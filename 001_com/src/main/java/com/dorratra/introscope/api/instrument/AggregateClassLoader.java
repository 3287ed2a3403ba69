package com.dorratra.introscope.api.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates a dummy class loader that delegates loading to the the provided
 * loader's parent and also returned as the class loader.
 */
final class AggregateClassLoader extends ClassLoader
{

   /**
    * One shared substitute per parent, so all aggregated loaders under the same parent map to one
    * instance. A null parent is a valid key.
    */
   private static final Map<ClassLoader, AggregateClassLoader> instance =
         new HashMap<ClassLoader, AggregateClassLoader>();
   /**
    * Matched by exact class name, so subclasses of a listed loader are not substituted.
    */
   private static final Set<String> loadersToAggregate =
         new HashSet<String>();

   static
   {
      loadersToAggregate.add("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader");
   }

   private AggregateClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   private static AggregateClassLoader getInstance(ClassLoader loader)
   {
      // Only the parent is kept, so classes defined solely by the original loader cannot be found
      // through the substitute.
      ClassLoader parent = loader.getParent();
      if (!instance.containsKey(parent))
      {
         instance.put(parent, new AggregateClassLoader(parent));
      }

      return instance.get(parent);
   }

   /**
    * This method checks if the passed in class loader should be substituted with an
    * AggregateClassLoader, i.e. whether its class is one of the loaders to aggregate.
    * Such a loader is replaced by the shared AggregateClassLoader for its parent;
    * any other loader is returned unchanged.
    */
   public static ClassLoader substituteAggregateClassLoaderIfNeeded(ClassLoader loader)
   {
      if (loader == null)
      {
         // the bootstrap class loader is never substituted
         return loader;
      }
      if (loadersToAggregate.contains(loader.getClass().getName()))
      {
         return getInstance(loader);
      }
      return loader;
   }

}
