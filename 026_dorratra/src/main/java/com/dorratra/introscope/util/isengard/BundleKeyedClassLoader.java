/*
 * Maps string keys, read from a manifest header of each OSGi bundle, to bundles, so a class can be
 * loaded by key plus class name, and finds the key of the bundle that defines a given class. The
 * constructor fetches the PackageAdmin service and records every bundle the context reports. It
 * then registers a listener that adds bundles on RESOLVED and drops them on UNINSTALLED, keeping
 * the map current. close() detaches that listener but leaves the map as it is.
 */
package com.dorratra.introscope.util.isengard;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.util.ICloseable;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class BundleKeyedClassLoader implements IKeyedClassLoader, ICloseable {
  private final PackageAdmin fPackageAdmin;
  private final Map<String, Bundle> fBundleKeyMap = new HashMap<String, Bundle>();
  private ICloseable fBundleListenerCloseable;

  public BundleKeyedClassLoader(final BundleContext context) {
    final ServiceReference serviceReference = context.getServiceReference(PackageAdmin.class.getName());
    fPackageAdmin = (PackageAdmin) context.getService(serviceReference);
    // Bundles already present are recorded before the listener exists; bundles without a key are
    // skipped by noticeBundleAdd.
    for (final Bundle bundle : context.getBundles()) {
      noticeBundleAdd(bundle);
    }
    final BundleListener listener = new ClassLoaderKeyBundleListener();
    context.addBundleListener(listener);
    fBundleListenerCloseable = new ICloseable() {
      public void close() {
        try {
          // Removing from a context that is no longer valid throws IllegalStateException, which is
          // ignored so close() still completes.
          context.removeBundleListener(listener);
        } catch (IllegalStateException ex) {
          // context is no longer valid
        }
      }
    };
  }

  public void noticeBundleRemove(Bundle bundle) {
    final String key = getClassLoaderKey(bundle);
    if (key != null) {
      fBundleKeyMap.remove(key);
    }
  }

  /**
   * A later bundle carrying the same key replaces the earlier mapping; a null key leaves the map
   * unchanged.
   */
  public void noticeBundleAdd(Bundle bundle) {
    final String key = getClassLoaderKey(bundle);
    if (key != null) {
      fBundleKeyMap.put(key, bundle);
    }
  }

  private String getClassLoaderKey(Bundle bundle) {
    final String key = "com-wily-Extension-Classloader-Key";
    final Dictionary headers = bundle.getHeaders();
    // Returns the trimmed header value; callers treat null as "no key".
    return StringUtils.trim((String) headers.get(key));
  }

  public Class forName(String classLoaderKey, String nameOfClassToLoad) throws ClassNotFoundException {
    final Bundle bundle = fBundleKeyMap.get(classLoaderKey);
    // An unknown key yields null rather than ClassNotFoundException.
    if (bundle == null) {
      return null;
    }

    // array classes: a failed load is logged and yields null instead of an exception
    if (nameOfClassToLoad.startsWith("[L") && Boolean.valueOf(System.getProperty("introscope.bundlekeyedclassloader.allowarraymodify", "true")).booleanValue()) {
      Class cl = null;
      try {
        return bundle.loadClass(nameOfClassToLoad);
      } catch (ClassNotFoundException e) {
        IModuleFeedbackChannel feedback = new ApplicationFeedback("Manager", false);
        feedback.debug(new Module("BundleKeyedClassLoader"), Messages.getString("BundleKeyedClassLoader.OsgiBundleLoaderError_Log", nameOfClassToLoad, e));
      }
      return cl;
    }

    return bundle.loadClass(nameOfClassToLoad);
  }

  public String getClassLoaderKey(@SuppressWarnings("unchecked") final Class clazz) {
    // PackageAdmin.getBundle gives null for a class not loaded from a bundle, so such a class has
    // a null key; a non-null key can be passed back to forName.
    final Bundle bundle = fPackageAdmin.getBundle(clazz);
    return bundle != null ? getClassLoaderKey(bundle) : null;
  }

  private class ClassLoaderKeyBundleListener implements BundleListener {
    public void bundleChanged(BundleEvent event) {
      switch (event.getType()) {
      case BundleEvent.UNINSTALLED:
        noticeBundleRemove(event.getBundle());
        break;
      case BundleEvent.RESOLVED:
        noticeBundleAdd(event.getBundle());
        break;
      }
    }
  }

  public void close() {
    // Nulling the field makes repeated close() calls no-ops.
    if (fBundleListenerCloseable != null) {
      fBundleListenerCloseable.close();
      fBundleListenerCloseable = null;
    }
  }
}
