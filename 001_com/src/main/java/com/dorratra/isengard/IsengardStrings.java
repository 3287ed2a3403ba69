/*
 * Lazily creates one process-wide holder of a string localizer that reads resource bundles named
 * after this class. Both getInstance overloads synchronize on the class. The first call's feedback
 * channel and class loader build the instance, and later calls return it unchanged and ignore
 * their arguments.
 */
package com.dorratra.isengard;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

/**
 * Contains the strings used for the containers.
 */
public final class IsengardStrings {
    public static final String kSampleMainServerStart = "SAMPLE_MAIN_SERVER_START";
    public static final String kBeanContainerCoreActivation = "BEAN_CONTAINER_CORE_ACTIVATION";
    
    private static IsengardStrings sIsengardStringsSingleton;
    
    private IStringLocalizer fStringLocalizer;
    
    private IsengardStrings(IModuleFeedbackChannel feedback, ClassLoader classLoader) {
        // The bundle base name is the fully qualified class name, so the bundles must sit under
        // this package's path.
        fStringLocalizer = new MultipleResourceBundleStringLocalizer(
            feedback, classLoader, new String[] { this.getClass().getName() });
    }
    
    public static synchronized IsengardStrings getInstance(IModuleFeedbackChannel feedback) {
       return getInstance(feedback, IsengardStrings.class.getClassLoader());
    }
    
    public static synchronized IsengardStrings getInstance(IModuleFeedbackChannel feedback, ClassLoader classLoader) {
        if (sIsengardStringsSingleton == null) {
            sIsengardStringsSingleton = new IsengardStrings(feedback, classLoader);
        }
        return sIsengardStringsSingleton;
    }
    
    public IStringLocalizer getStringLocalizer() {
        return fStringLocalizer;
    }
}
