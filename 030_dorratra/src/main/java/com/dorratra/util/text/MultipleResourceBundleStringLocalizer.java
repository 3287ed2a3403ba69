package com.dorratra.util.text;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * String localizer that looks a key up in several resource bundles, in the order they were given, and takes the
 * first text found. A key found in none of them gives the key itself.
 * <p>
 * Unless told otherwise, a bundle that cannot be found and a key that is in no bundle are reported as warnings
 * to the feedback channel (each missing key once).
 */
public class MultipleResourceBundleStringLocalizer extends AStringLocalizer {

    /** a bundle name with the class loader that loads it **/
    private static final class BundleReference {
        final String fName;
        final ClassLoader fLoader;

        BundleReference(String name, ClassLoader loader) {
            fName = name;
            fLoader = loader;
        }
    }

    private final IModuleFeedbackChannel fFeedback;
    /** <code>true</code> if missing bundles and keys are reported **/
    private final boolean fReportMissing;
    /** the bundles, in lookup order **/
    private final List<BundleReference> fBundleReferences = new CopyOnWriteArrayList<BundleReference>();
    /** the bundles found, per locale; cleared when a bundle is added **/
    private final Map<Locale, List<ResourceBundle>> fBundlesByLocale = new ConcurrentHashMap<Locale, List<ResourceBundle>>();
    /** the keys already reported missing **/
    private final Set<String> fReportedKeys = ConcurrentHashMap.newKeySet();

    /**
     * Creates a localizer that reports missing bundles and keys.
     *
     * @param feedback the channel for the reports
     * @param loader the class loader of the bundles
     * @param bundleNames the names of the bundles, in lookup order
     */
    public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader loader, String[] bundleNames) {
        this(feedback, loader, bundleNames, true);
    }

    /**
     * Creates a localizer.
     *
     * @param feedback the channel for the reports
     * @param loader the class loader of the bundles
     * @param bundleNames the names of the bundles, in lookup order
     * @param reportMissing <code>true</code> to report missing bundles and keys
     */
    public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader loader, String[] bundleNames,
                                                 boolean reportMissing) {
        fFeedback = feedback;
        fReportMissing = reportMissing;
        for (String bundleName : bundleNames) {
            addResourceBundle(bundleName, loader);
        }
    }

    /**
     * Adds a bundle after the ones already given.
     *
     * @param bundleName the name of the bundle
     * @param loader the class loader of the bundle
     */
    public void addResourceBundle(String bundleName, ClassLoader loader) {
        BundleReference reference = new BundleReference(bundleName, loader);
        fBundleReferences.add(reference);
        fBundlesByLocale.clear();
        // Loaded here once, so a missing bundle is reported when it is added.
        if (loadBundle(reference, Locale.getDefault()) == null && fReportMissing) {
            fFeedback.warn("Resource bundle " + bundleName + " not found");
        }
    }

    private ResourceBundle loadBundle(BundleReference reference, Locale locale) {
        try {
            // a class of the boot class path (the agent's jar) has no loader: the system loader sees its resources
            return ResourceBundle.getBundle(reference.fName, locale,
                    reference.fLoader != null ? reference.fLoader : ClassLoader.getSystemClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private List<ResourceBundle> getBundles(Locale locale) {
        List<ResourceBundle> bundles = fBundlesByLocale.get(locale);
        if (bundles == null) {
            bundles = new ArrayList<ResourceBundle>();
            for (BundleReference reference : fBundleReferences) {
                ResourceBundle bundle = loadBundle(reference, locale);
                if (bundle != null) {
                    bundles.add(bundle);
                }
            }
            fBundlesByLocale.put(locale, bundles);
        }
        return bundles;
    }

    protected String getLocalizedString(String key) {
        return getLocalizedString(Locale.getDefault(), key);
    }

    protected String getLocalizedString(Locale locale, String key) {
        for (ResourceBundle bundle : getBundles(locale)) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        if (fReportMissing && fReportedKeys.add(key)) {
            fFeedback.warn("No localized text for key " + key);
        }
        return key;
    }
}
