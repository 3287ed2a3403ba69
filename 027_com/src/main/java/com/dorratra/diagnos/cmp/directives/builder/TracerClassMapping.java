/*
 * Collects tracer settings keyed by TracerName: the tracer class, a validator class name, an
 * ordering and string key/value parameters. Each add method keeps the newest value. If it replaces
 * a different earlier value, that earlier value goes into a matching duplicates map, so conflicts
 * are allowed while collecting and only reported by IValidatable_validate. Validation checks the
 * duplicate maps first. It then checks that every ordering and parameter belongs to a shorthand
 * with a tracer class. Last, it loads and instantiates the validator classes by reflection into
 * fValidationClasses, which is the only map getValidator reads.
 */
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TracerClassMapping implements IValidatable {
    
    /**
     * Shorthand to tracer class, newest wins; fDuplicates holds the previous, different class for
     * any shorthand that was remapped.
     */
    private Map fMapping;
    private Map fDuplicates;
    
    /**
     * Validator class names as configured, the earlier conflicting names, and the validator
     * instances that exist only after loadValidators has run.
     */
    private Map fValidationClassNames;
    private Map fValidationDuplicates;
    private Map fValidationClasses;
    
    private Map fTracerOrderings;
    private Map fTracerOrderingDuplicates;
    
    /**
     * Maps each shorthand to its own key-to-value map; fTracerParameterDuplicates uses the same
     * two-level shape for the overwritten values.
     */
    private Map fTracerParameters;
    private Map fTracerParameterDuplicates;
    
    TracerClassMapping() {     
        fMapping = new HashMap();
        fDuplicates = new HashMap();
        
        fValidationClassNames = new HashMap();
        fValidationDuplicates = new HashMap();
        fValidationClasses = new HashMap();
        
        fTracerOrderings = new HashMap();
        fTracerOrderingDuplicates = new HashMap();
        
        fTracerParameters = new HashMap();
        fTracerParameterDuplicates = new HashMap();
    }
    
    /**
     * The class comparison uses equals, so adding the same pair again is not a conflict. Example:
     * A->X then A->Y leaves fMapping A->Y and fDuplicates A->X. Adding A->Y once more records
     * nothing new, but the earlier entry stays and validation still fails.
     */
    public void addMapping(TracerName shorthand, IClassName tracerClass, IClassName validationClass) {
        // class that is being mapped
        IClassName curTracerClass = getMapping(shorthand);
        if (curTracerClass != null && !curTracerClass.equals(tracerClass)) {
            // shorthand is already mapped to a different class! Warn accordingly
            setMappingDuplicate(shorthand, curTracerClass);
        }
        // map the shorthand name to the actual class name
        setMapping(shorthand, tracerClass);
        
        // validation class
        IClassName curValidationClass = getValidatorName(shorthand);
        // Checked apart from the tracer class, so a shorthand can conflict on its validator alone.
        // A null validationClass is stored as given and later skipped by loadValidators.
        if (curValidationClass != null && !curValidationClass.equals(validationClass)) {
            // oh, we already have a validation class for this tracer
            setValidatorNameDuplicate(shorthand, curValidationClass);
        }
        // use the latest mapping
        setValidatorName(shorthand, validationClass);
        
    }
    
    public void addOrdering(TracerName shorthand, int ordering) {
        // Boxing lets equals compare the two orderings by value rather than by reference.
        Integer newOrdering = Integer.valueOf(ordering);
        Integer currentOrdering = (Integer) fTracerOrderings.get(shorthand);
        if (currentOrdering != null && !currentOrdering.equals(newOrdering)) {
            // We already have a different ordering for this tracer
            fTracerOrderingDuplicates.put(shorthand, currentOrdering);
        }
        
        fTracerOrderings.put(shorthand, newOrdering);
    }
    
    public void addParameter(TracerName shorthand, String key, String value) {
        // The per-shorthand map is created lazily on its first key, so getTracerParameters returns
        // null for a shorthand that never got a parameter.
        Map tracerMap = (Map) fTracerParameters.get(shorthand);
        if (tracerMap == null) {
            tracerMap = new HashMap();
            fTracerParameters.put(shorthand, tracerMap);
        }
        String currentValue = (String) tracerMap.get(key);
        // Conflicts are tracked per key. Example: (A, "k", "1") then (A, "k", "2") leaves k=2 for
        // A and records k=1 in A's duplicate map.
        if (currentValue != null && !currentValue.equals(value)) {
            // there was a different value set for this key
            // store the duplicate
            Map duplicateMap = (Map) fTracerParameterDuplicates.get(shorthand);
            if (duplicateMap == null) {
                duplicateMap = new HashMap();
                fTracerParameterDuplicates.put(shorthand, duplicateMap);
            }
            
            duplicateMap.put(key, currentValue);
        }
        
        tracerMap.put(key, value);
    }
    
    /**
     * Falls back to defaultOrdering only when no ordering was ever added for this shorthand.
     */
    public int getTracerOrdering(TracerName source, int defaultOrdering) {
        Integer result = (Integer) fTracerOrderings.get(source);
        if (result == null) {
            return defaultOrdering;
        }
        
        return result.intValue();
    }
    
    /**
     * Returns the stored map itself, so changes made by the caller change this mapping's state.
     */
    public Map getTracerParameters(TracerName source) {
        return (Map) fTracerParameters.get(source);
    }
    
    public IClassName getMapping(TracerName source) {
        return (IClassName) fMapping.get(source);
    }
    
    private void setMapping(TracerName source, IClassName value) {
        fMapping.put(source, value);
    }
    
    /**
     * A shorthand added with a null tracer class counts as unmapped here.
     */
    public boolean hasMapping(TracerName source) {
        if (getMapping(source) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    private void setMappingDuplicate(TracerName source, IClassName value) {
        fDuplicates.put(source, value);
    }
    
    private IClassName getValidatorName(TracerName source) {
        return (IClassName) fValidationClassNames.get(source);
    }
    
    private void setValidatorName(TracerName source, IClassName validator) {
        fValidationClassNames.put(source, validator);
    }
    
    private void setValidatorNameDuplicate(TracerName source, IClassName validator) {
        fValidationDuplicates.put(source, validator);
    }
    
    public IMethodTracerValidator getValidator(TracerName source) {
        return (IMethodTracerValidator) fValidationClasses.get(source);
    }
    
    /**
     * Each configured validator class must load through Class.forName, implement
     * IMethodTracerValidator and be creatable with newInstance. Any failure throws a
     * ValidationException naming the class and the cause. Catching Throwable also covers linkage
     * and initializer errors. Validators placed before a failure stay in fValidationClasses.
     */
    private void loadValidators() throws ValidationException {
        Iterator iterator = fValidationClassNames.keySet().iterator();
        while (iterator.hasNext()) {
            TracerName tracerName = (TracerName) iterator.next();
            IClassName validationClassName = getValidatorName(tracerName);
            if (validationClassName == null) {
                continue;
            }
            
            Class validationClass = null;
            try {
                validationClass = Class.forName(validationClassName.getReflectionFriendlyQualifiedNameString());
            } catch (Throwable t) {
                throw new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Cannot_Load_Validation_Class",
                        validationClassName.getReflectionFriendlyQualifiedNameString(), t.toString()));
            }
            
            if (!IMethodTracerValidator.class.isAssignableFrom(validationClass)) {
                throw new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Invalid_Validation_Class",
                        validationClassName.getReflectionFriendlyQualifiedNameString()));
            }
            
            IMethodTracerValidator validator = null;
            try {
                validator = (IMethodTracerValidator) validationClass.newInstance();
            } catch (Throwable t) {
                throw new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Cannot_Instantiate_Validation_Class",
                        validationClassName.getReflectionFriendlyQualifiedNameString(), t.toString()));
            }
            
            fValidationClasses.put(tracerName, validator);
        }
    }
    
    /**
     * The constraint flags are ignored; both entry points run the same checks.
     */
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
        IValidatable_validate();
    }
    
    /**
     * Checks run in a fixed order and the first failure throws, so a mapping conflict hides any
     * later ordering or parameter problems. Reflection runs only once everything else is
     * consistent.
     */
    public void IValidatable_validate() throws ValidationException {
        if (!fDuplicates.isEmpty()) {
            throw new ValidationException(new FormattedLocalizableMessage(
                    "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Mappings",
                    buildMappingList(fDuplicates.keySet().iterator()), false));
        }
        
        if (!fValidationDuplicates.isEmpty()) {
            throw new ValidationException(new FormattedLocalizableMessage(
                    "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Validation_Classes",
                    buildMappingList(fValidationDuplicates.keySet().iterator()), false));
        }
        
        if (!fTracerOrderingDuplicates.isEmpty()) {
            throw new ValidationException(new FormattedLocalizableMessage(
                    "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Orderings",
                    buildMappingList(fTracerOrderingDuplicates.keySet().iterator()), false));
        }
        
        // An ordering for a shorthand without a tracer class is rejected, even if that ordering
        // never conflicted.
        Iterator iterator = fTracerOrderings.keySet().iterator();
        while (iterator.hasNext()) {
            TracerName shorthand = (TracerName) iterator.next();
            if (!hasMapping(shorthand)) {
                throw new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Tracer_Ordering_Without_Mapping",
                shorthand.toString(), false));
            }
        }
        
        if (!fTracerParameterDuplicates.isEmpty()) {
            throw new ValidationException(new FormattedLocalizableMessage(
                    "Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Parameters",
                    buildMappingList(fTracerParameterDuplicates.keySet().iterator()), false));
        }
        
        iterator = fTracerParameters.keySet().iterator();
        while (iterator.hasNext()) {
            TracerName shorthand = (TracerName) iterator.next();
            if (!hasMapping(shorthand)) {
                throw new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Tracer_Parameter_Without_Mapping",
                shorthand.toString(), false));
            }
        }
        
        loadValidators();
    }
    
    /**
     * Joins the toString of each element with ", ", e.g. keys A and B give "A, B" and an empty
     * iterator gives "". The order follows HashMap key order, which is not defined.
     */
    private String buildMappingList(Iterator listElements) {
        StringBuilder list = new StringBuilder();
        boolean firstElement = true;
        while (listElements.hasNext()) {
            if (!firstElement) {
                list.append(", ");
            }
            
            String element = listElements.next().toString();
            list.append(element);
            
            firstElement = false;
        }
        
        return list.toString();
    }
    
    // package visible for testing
    
    int debug_getMappingCount() {
        // Counts every shorthand with an entry, including one whose tracer class was added as
        // null.
        return fMapping.size();
    }
    
    IClassName debug_getValidatorName(TracerName source) {
        return getValidatorName(source);
    }
}
