package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A helper class for specifying criteria used for dynamic instrumentation.
 * Instances of this class are also used to represent results.
 */
public class DynamicInstrumentationCriteria
{
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Enumerated values that describe the type of recent operation performed
     * ( temporary or permanent instrumentation).
     */
    public enum InstrumentationType {
        /**
         * NONE is the starting value for every instance. Only the constructor that takes an
         * InstrumentationType, or setInstrumentationType, changes it.
         */
        NONE, TEMPORARY, TEMPORARY_ALL, PERMANENT, PERMANENT_CONDITIONAL
    }

    /**
     * Type of the recent operation performed
     */
    private InstrumentationType fInstrumentationType = InstrumentationType.NONE;

    /**
     * Name of the calling class.
     */
    private String fCallingClassName;

    /**
     * Method signature of the method where execution originates.
     */
    private String fCallingMethodSignature;
    /**
     * Name of the class.
     */
    private String fClassName;

    /**
     * Name of the class without the package information
     */
    private String fClassNameWithoutPackage;

    /**
     * Method signature.
     */
    private String fMethodSignature;

    /**
     * Name of the method without the signature
     */
    private String fMethodWithoutSignature;

    /**
     * Name of a node.
     */
    private String fNodeName;

    /**
     * Path where this node is found.
     */
    private String fPath;

    /**
     * Name of the resource that this tracer applies to.
     */
    private String fResourceName;
    /**
     * Type of tracer (e.g., BusinessTransaction).
     */
    private String fTracerType;
    /**
     * Name of the group associated with this tracer.
     */
    private String fGroupName;
    /**
     * Name of the label associated with this tracer.
     */
    private String fLabelName;
    /**
     * Indicates if the class/method combination is available for
     * instrumentation.
     */
    private boolean fInstrumentable;
    /**
     * Indicates if the class is instrumented
     */
    private boolean fInstrumented;
    /**
     * Indicates if there is a permanent version of the tracer.
     */
    private boolean fPermanent;
    /**
     * Indicates if there is a dynamically-added tracer.
     */
    private boolean fTemporary;

    /**
     * Indicates if the instrumentation is inherited.
     */
    private boolean fInherited;
    /**
     * Indicates if the tracer is removable.
     */
    private boolean fRemovable;
    /**
     * Indicates whether the dynamic instrumentation criteria is active
     */
    private boolean fActive = true;

    /**
     * A reference to the image broker
     */
    private ImageBroker fImageBroker;

    /**
     * Indicates if the instrumentation is active for that group.
     */
    private boolean fActiveGroup;
    /**
     * Indicates if the static instrumented class is active for that group.
     */
    private boolean fIsStaticActiveGroup;
    /**
     * Indicates if the criteria is removed or not.
     */
    private boolean fRemoved;
    /**
     * Indicates if the criteria is in selected group or not.
     */
    private boolean fIsToggledGroup;

    /**
     * PBD lines associated to this criteria
     */
    Map<String, List<String>> fLabelToPbdLinesMap = new HashMap<String, List<String>>();

    /**
     * Tracers associated to this criteria
     */
    private List<String> fTracers = new ArrayList<String>();

    /**
     * Groups associated to this criteria
     */
    private List<String> fGroups = new ArrayList<String>();

    /**
     * Labels associated to this criteria
     */
    private List<String> fLabels = new ArrayList<String>();
    /**
     * Methods associated to this criteria
     */
    private List<String> fMethods = new ArrayList<String>();

    /**
     * Constructs a new criteria object
     * 
     */
    public DynamicInstrumentationCriteria()
    {
        // Intentionally blank
    }

    /**
     * Constructs a new criteria object from parameters
     * 
     * @param instrumentationType
     *            The type of instrumentation this criteria represents
     * @param callingClassName
     *            The name of the calling class
     * @param callingMethodSignature
     *            The method signature of the calling class.
     * @param className
     *            The name of the class to be instrumented
     * @param methodSignature
     *            The method signature of the method to be instrumented
     * @param instrumentable
     *            Indicates if this criteria is instrumentable
     */
    public DynamicInstrumentationCriteria(InstrumentationType instrumentationType,
                                          String callingClassName,
                                          String callingMethodSignature,
                                          String className,
                                          String methodSignature,
                                          boolean instrumentable)
    {
        // Java requires the delegating call to come first, so all name fields are derived before
        // the type is assigned. On this path instrumented is always false.
        this(callingClassName, callingMethodSignature, className, methodSignature, instrumentable, false);
        this.fInstrumentationType = instrumentationType;
    }

    /**
     * Constructs a new criteria object from parameters
     * 
     * @param callingClassName
     *            The name of the calling class
     * @param callingMethodSignature
     *            The method signature of the calling class.
     * @param className
     *            The name of the class to be instrumented
     * @param methodSignature
     *            The method signature of the method to be instrumented
     * @param instrumentable
     *            Indicates if this criteria is instrumentable
     * @param instrumented
     *            Indicates if this criteria is either statically or dynamically instrumented
     */
    public DynamicInstrumentationCriteria(String callingClassName,
                                          String callingMethodSignature,
                                          String className,
                                          String methodSignature,
                                          boolean instrumentable,
                                          boolean instrumented)
    {
        // The short names below are derived only here. The setters for class name and method
        // signature do not recompute them.
        this.fCallingClassName = callingClassName;
        this.fCallingMethodSignature = callingMethodSignature;
        this.fClassName = className;
        this.fMethodSignature = methodSignature;
        // Starts as the full name, so a null, blank or unqualified name is kept exactly as given.
        this.fClassNameWithoutPackage = fClassName;
        this.fInstrumentable = instrumentable;
        this.fInstrumented = instrumented;

        // Blank names skip the split. For "  " the short name stays "  ".
        if (fClassName != null && !fClassName.trim().isEmpty()) {
            // Everything after the last dot is kept. For example, "com.example.Foo" gives "Foo"
            // and "com.example.Outer$Inner" gives "Outer$Inner".
            int lastIndexofColon = fClassName.lastIndexOf('.');
            if (lastIndexofColon != -1) {
                this.fClassNameWithoutPackage = fClassName.substring(lastIndexofColon + 1);
            }
        }

        // Same pattern: it defaults to the full signature and is cut only when a parenthesis is
        // present.
        this.fMethodWithoutSignature = fMethodSignature;
        if (fMethodSignature != null && !fMethodSignature.trim().isEmpty()) {
            // The first parenthesis ends the name. For example, "doWork(I)V" gives "doWork", while
            // "doWork" with no parenthesis stays unchanged.
            int indexOfParen = fMethodSignature.indexOf('(');
            if (indexOfParen != -1) {
                this.fMethodWithoutSignature = fMethodSignature.substring(0, indexOfParen);
            }
        }
    }

    /**
     * Gets type of the operation perforemd
     * 
     * @return InstrumentationType operation type
     */
    public InstrumentationType getInstrumentationType()
    {
        return fInstrumentationType;
    }

    /**
     * Sets type of the operation
     * 
     * @param instrumentationType
     *            type of operation
     */
    public void setInstrumentationType(InstrumentationType instrumentationType)
    {
        this.fInstrumentationType = instrumentationType;
    }

    /**
     * Gets the name of the calling class from which instrumentation
     * was done.
     * 
     * @return callingClassName
     */
    public String getCallingClassName()
    {
        return fCallingClassName;
    }

    /**
     * Sets the name of the class from which instrumentation was done
     * 
     * @param callingClassName
     */
    public void setCallingClassName(String callingClassName)
    {
        this.fCallingClassName = callingClassName;
    }

    /**
     * Gets the calling method signature from which instrumentation
     * was done.
     * 
     * @return callingMethodSignature
     */
    public String getCallingMethodSignature()
    {
        return fCallingMethodSignature;
    }

    /**
     * Sets the method signature of the calling method from which instrumentation
     * was done.
     * 
     * @param callingMethodSignature The method signature for the calling method.
     */
    public void setCallingMethodSignature(String callingMethodSignature)
    {
        this.fCallingMethodSignature = callingMethodSignature;
    }

    /**
     * Gets the name of the class that this criteria represents
     * 
     * @return className Name of the class
     */
    public String getClassName()
    {
        return fClassName;
    }

    /**
     * Sets the class name for this criteria.
     * @param className the class name.
     */
    public void setClassName(String className)
    {
        // Only the full name changes here. getClassNameWithoutPackage still returns the value
        // derived in the constructor.
        this.fClassName = className;
    }

    /**
     * Gets the name of the class that this criteria represents without package name.
     * 
     * @return className Name of the class without package name.
     */
    public String getClassNameWithoutPackage()
    {
        return fClassNameWithoutPackage;
    }

    /**
     * Gets the method signature that this criteria represents
     * 
     * @return methodSignature the method signature
     */
    public String getMethodSignature()
    {
        return fMethodSignature;
    }

    /**
     * Sets the method signature for this criteria.
     * @param methodSignature the method signature. 
     */
    public void setMethodSignature(String methodSignature)
    {
        // Only the full signature changes here. getMethodWithoutSignature still returns the value
        // derived in the constructor.
        this.fMethodSignature = methodSignature;
    }

    /**
     * Returns the name of the method that this criteria represents without signature.
     * 
     * @return The name of the method without signature information.
     */
    public String getMethodWithoutSignature()
    {
        return fMethodWithoutSignature;
    }

    /**
     * Gets the name of the node
     * 
     * @return nodeName
     */
    public String getNodeName()
    {
        return fNodeName;
    }

    /**
     * Sets the name of the node
     * @param nodeName the nodeName.
     */
    public void setNodeName(String nodeName)
    {
        this.fNodeName = nodeName;
    }

    /**
     * Gets the path to this criteria.
     * @return Path to this criteria, where this node is found
     */
    public String getPath()
    {
        return fPath;
    }

    /**
     * Sets the path to this criteria, where this node is found.
     * @param path the node path.
     */
    public void setPath(String path)
    {
        this.fPath = path;
    }

    /**
     * Gets the name of the resource 
     * 
     * @return resourceName Name of the resource that this tracer applies to
     */
    public String getResourceName()
    {
        return fResourceName;
    }

    /**
     * Sets the resource name for this criteria.
     * @param resourceName resource name.
     */
    public void setResourceName(String resourceName)
    {
        this.fResourceName = resourceName;
    }

    /**
     * Gets the type of the tracer
     * 
     * @return tracerType Type of tracer (e.g., BusinessTransaction)
     */
    public String getTracerType()
    {
        return fTracerType;
    }

    /**
     * Sets the tracer type.
     * @param tracerType the tracer type.
     */
    public void setTracerType(String tracerType)
    {
        this.fTracerType = tracerType;
    }

    /**
     * Gets the name of the group
     * 
     * @return groupName Name of the group
     */
    public String getGroupName()
    {
        return fGroupName;
    }

    /**
     * Sets the name of the group for this criteria.
     * @param groupName the group name.
     */
    public void setGroupName(String groupName)
    {
        this.fGroupName = groupName;
    }

    /**
     * Gets the name of the label
     * 
     * @return labelName Name of the label
     */
    public String getLabelName()
    {
        return fLabelName;
    }

    /**
     * Sets the label name for this criteria.
     * @param labelName the label name.
     */
    public void setLabelName(String labelName)
    {
        this.fLabelName = labelName;
    }

    /**
     * Indicates if rhe criteria is instrumentable of not
     * 
     * @return instrumentable flag
     */
    public boolean isInstrumentable()
    {
        return fInstrumentable;
    }

    /**
     * Sets the isinstrumentable flag for this criteria.
     * @param instrumentable the flag.
     */
    public void setInstrumentable(boolean instrumentable)
    {
        this.fInstrumentable = instrumentable;
    }

    /**
     * Flag set if the class is instrumented or not.
     * 
     * @return Flag set if the class is instrumented or not.
     */
    public boolean isInstrumented()
    {
        return fInstrumented;
    }

    /**
     * Sets the isInstrumented flag for this criteria.
     * @param instrumented the flag.
     */
    public void setInstrumented(boolean instrumented)
    {
        this.fInstrumented = instrumented;
    }

    /**
     * Flag set if perma version of the tracer exists or not.
     * 
     * @return Flag set if perma version of the tracer exists or not.
     */
    public boolean isPermanent()
    {
        return fPermanent;
    }

    /**
     * Sets the isPermanent flag for this criteria.
     * @param permanent the flag.
     */
    public void setPermanent(boolean permanent)
    {
        this.fPermanent = permanent;
    }

    /**
     * Flag set for dynamically-added tracer
     * 
     * @return temporary flag
     */
    public boolean isTemporary()
    {
        return fTemporary;
    }

    /**
     * Sets the isTemporary flag for this criteria.
     * @param temporary the flag.
     */
    public void setTemporary(boolean temporary)
    {
        this.fTemporary = temporary;
    }

    /**
     * inherited flag value
     * @return boolean value
     */
    public boolean isInherited()
    {
        return fInherited;
    }

    /**
     * Sets the isInherited flag for this criteria.
     * @param inherited the flag.
     */
    public void setInherited(boolean inherited)
    {
        this.fInherited = inherited;
    }

    /**
     * Returns the removable flag value
     * 
     * @return removable flag
     */
    public boolean isRemovable()
    {
        return fRemovable;
    }

    /**
     * Sets the isRemovable flag for this criteria.
     * @param removable the flag.
     */
    public void setRemovable(boolean removable)
    {
        this.fRemovable = removable;
    }

    /**
     * Returns the active value
     * 
     * @return active flag
     */
    public boolean isActive()
    {
        // Defaults to true, so a new criteria counts as active until setActive(false) is called.
        return fActive;
    }

    /**
     * Sets the isActive flag for this criteria.
     * @param active the flag.
     */
    public void setActive(boolean active)
    {
        this.fActive = active;
    }

    /**
     * Gets the image broker reference
     * @return ImageBroker fImageBroker
     */
    public ImageBroker getImageBroker()
    {
        return fImageBroker;
    }

    /**
     * Sets the image broker reference.
     * @param imageBroker the image broker.
     */
    public void setImageBroker(ImageBroker imageBroker)
    {
        this.fImageBroker = imageBroker;
    }

    /**
     * Gets the type of this criteria; whether active or inactive.
     * @return isActiveGroup 
     */
    public boolean isActiveGroup()
    {
        return fActiveGroup;
    }

    /**
     * Sets the value to indicate whether this criteria is active or inactive.
     * @param isActiveGroup - active indicator. 
     */
    public void setActiveGroup(boolean isActiveGroup)
    {
        this.fActiveGroup = isActiveGroup;
    }

    /**
     * @return the fIsStaticActiveGroup
     */
    public boolean isStaticActiveGroup()
    {
        return fIsStaticActiveGroup;
    }

    /**
     * @param staticActive the fIsStaticActiveGroup to set
     */
    public void setStaticActiveGroup(boolean staticActive)
    {
        this.fIsStaticActiveGroup = staticActive;
    }

    /**
     * Gets status of the group.
     * @return Y or " "
     */
    public String getGroupStatus()
    {
        // An inactive group yields a single space, never null.
        if (isActiveGroup()) {
            return "Y";
        }
        return " ";
    }

    /**
     * Returns the corresponding icon based on type of the instrumentation
     * @return icon
     */
    public Icon getInstrumentationIcon()
    {
        // A non-removable criteria always gets a static icon, whatever its temporary and permanent
        // flags. Among removable criteria, temporary takes precedence over permanent. A removable
        // criteria that is neither, or a missing image broker, gives null.
        Icon icon = null;
        if (fImageBroker != null) {
            if (!fRemovable) {
                icon = fImageBroker.getImageIcon("Static_Instrumentation_Icon");
                // The active flag only switches to the disabled variant of the icon already
                // chosen.
                if (!fActive) {
                    icon = fImageBroker.getImageIcon("Static_Instrumentation_Disabled_Icon");
                }
            } else if (fTemporary) {
                icon = fImageBroker.getImageIcon("Temporary_Dynamic_Instrumentation_Icon");
                if (!fActive) {
                    icon = fImageBroker.getImageIcon("Temporary_Dynamic_Instrumentation_Disabled_Icon");
                }
            } else if (fPermanent) {
                icon = fImageBroker.getImageIcon("Permanent_Dynamic_Instrumentation_Icon");
                if (!fActive) {
                    icon = fImageBroker.getImageIcon("Permanent_Dynamic_Instrumentation_Disabled_Icon");
                }
            }
        }
        return icon;
    }
    
    /**
     * Gets the string associate to the accessible description
     * of what the instrumentation icon represents.
     * @return accessible description.
     */
    public String getInstrumentationIconAccessibleDescription()
    {
        // Follows the same precedence as getInstrumentationIcon, so the description matches the
        // icon. It needs no image broker, so a description is produced even when the icon is null.
        // NotAvailable is kept only for a removable criteria that is neither temporary nor
        // permanent.
        String desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.NotAvailable");
        
        if (!fRemovable) {
            desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Static");
            if (!fActive) {
                desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Static.Disabled");
            }
        } else if (fTemporary) {
            desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Temporary");
            if (!fActive) {
                desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Temporary.Disabled");
            }
        } else if (fPermanent) {
            desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Permanent");
            if (!fActive) {
                desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Permanent.Disabled");
            }
        }
        return desc;
    }
    
    /**
     * Get the check icon for instrumentable methods.
     * @return icon
     */
    public Icon getInstrumentableIcon()
    {
        Icon icon = null;
        // Null unless there is a broker and the criteria is instrumentable.
        if (fImageBroker != null && fInstrumentable) {
            icon = fImageBroker.getImageIcon("Check_Icon");
        }
        return icon;
    }

    /**
     * Get the instrumented icon for the instrumented methods.
     * @return icon
     */
    public Icon getInstrumentedIcon()
    {
        Icon icon = null;
        if (fImageBroker != null && fInstrumented) {
            icon = fImageBroker.getImageIcon("Is_Instrumented_Icon");
        }
        return icon;
    }

    /**
     * Gets the string associated to the accessible description
     * of what the instrumentation icon represents.
     * @return accessible description.
     */
    public String getInstrumentedIconAccessibleDescription()
    {
        String desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.NotInstrumented");
        // Uses the same flag as getInstrumentedIcon, so the description follows that icon.
        if (fInstrumented) {
            desc = com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Instrumented");
        }
        return desc;
    }
    
    /**
     * Get the Gray Dash icon, Green Asterisk icon or Dummy Blank icon for the group.
     * @return the group status icon
     */
    public Icon getGroupStatusIcon()
    {
        // There are three outcomes. Outside the toggled group the icon is a dash. Inside it, the
        // icon is an asterisk when the active state differs from the static one, and a blank
        // placeholder otherwise. The cast to ImageIcon is what makes setDescription available,
        // since Icon lacks it.
        ImageIcon icon = null;
        if (fImageBroker != null && !isToggledGroup()) {
            icon = (ImageIcon) fImageBroker.getImageIcon("Dash_Icon");
            icon.setDescription(com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.GrayDash"));
        } else if (fImageBroker != null  && (isActiveGroup() != isStaticActiveGroup())) {
            icon = (ImageIcon) fImageBroker.getImageIcon("Green_Astersik_Icon");
            icon.setDescription(com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.GreenAsterisk"));
        } 
        else if (fImageBroker != null) {
            icon = (ImageIcon) fImageBroker.getImageIcon("Dummy_Blank_Icon");
            icon.setDescription("");
        }
        
        return icon;
    }
    
    /**
     * Get the Green asterisk icon for the Removed methods.
     * @return icon
     */
    public Icon getRemovedIcon()
    {
        Icon icon = null;
        // Shows the same asterisk image as a changed group, but only for removed criteria.
        // Otherwise it returns null.
        if (fImageBroker != null  && isRemoved()) {
            icon = fImageBroker.getImageIcon("Green_Astersik_Icon");
        } 
        return icon;
    }
    
    /**
     * Get if the Class has been removed or not.
     * @return true or false
     */
    public boolean isRemoved()
    {
        return this.fRemoved;
    }

    /**
     * Set whether this Class' status for removed set or not.
     * @param removed
     */
    public void setRemoved(boolean removed)
    {
        this.fRemoved = removed;
    }
    
    /**
     * Get if the criteria is in the selected group or not.
     * @return true or false
     */
    public boolean isToggledGroup()
    {
        return this.fIsToggledGroup;
    }

    /**
     * Set whether the criteria is in the selected group or not.
     * @param isToggledGroup the flag.
     */
    public void setToggledGroup(boolean isToggledGroup)
    {
        this.fIsToggledGroup = isToggledGroup;
    }
    
    /**
     * adds a PBD line to this criteria
     * 
     * @param label
     *            label whose PBD lines are being added
     * @param pbdLines
     *            PBD lines to be added
     */
    public void addPbdLine(String label, List<String> pbdLines)
    {
        // A null label shares one list with the empty-string label, so lines for both accumulate
        // together.
        String labelKey = label;
        if (label == null) {
            labelKey = "";
        }

        List<String> lines = fLabelToPbdLinesMap.get(labelKey);
        // The first call for a label creates its list. Later calls append in order and keep
        // duplicates.
        if (lines == null) {
            lines = new ArrayList<String>();
            fLabelToPbdLinesMap.put(labelKey, lines);
        }
        // A null pbdLines throws NullPointerException here, but only after an empty list may
        // already have been stored for the label.
        lines.addAll(pbdLines);
    }

    /**
     * Gets the PBD lines associated to this criteria Key = label, value = PBD
     * line list
     * 
     * @return PBD lines
     */
    public Map<String, List<String>> getPbdLines()
    {
        // Returns the live map, not a copy. The map is non-empty once addPbdLine has run for any
        // label, even if that call added no lines.
        return fLabelToPbdLinesMap;
    }

    /**
     * Adds tracers to this criteria
     * 
     * @param tracers
     *            tracers to be added
     */
    public void addTracers(List<String> tracers)
    {
        // Appends in order and keeps duplicates. A null list throws NullPointerException. Like
        // this one, the other add methods write to the same lists that the getters return, without
        // copying.
        fTracers.addAll(tracers);
    }

    /**
     * Gets the tracers associated to this criteria
     * 
     * @return tracers
     */
    public List<String> getTracers()
    {
        return fTracers;
    }

    /**
     * Adds group to this criteria
     * 
     * @param groups
     *            groups to be added
     */
    public void addGroups(List<String> groups)
    {
        fGroups.addAll(groups);
    }

    /**
     * Gets the groups associated to this criteria
     * 
     * @return groups associated to this criteria
     */
    public List<String> getGroups()
    {
        return fGroups;
    }

    /**
     * Adds labels to this criteria
     * 
     * @param labels
     *            labels to be added
     */
    public void addLabels(List<String> labels)
    {
        fLabels.addAll(labels);
    }

    /**
     * Adds label to this criteria
     * @param label
     *            label to be added
     */
    public void addLabel(String label)
    {
        fLabels.add(label);
    }

    /**
     * Gets the labels associated to this criteria
     * 
     * @return labels
     */
    public List<String> getLabels()
    {
        return fLabels;
    }

    /**
     * Adds methods to this criteria
     * 
     * @param methods
     *            methods to be added
     */
    public void addMethods(List<String> methods)
    {
        fMethods.addAll(methods);
    }

    /**
     * Gets the methods associated to this criteria
     * 
     * @return methods
     */
    public List<String> getMethods()
    {
        return fMethods;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Built from exactly the six fields that equals compares, so equal criteria hash alike.
        // Flags, node, path, calling names and the collections play no part in either method.
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fClassName);
        result = HashCodeUtils.accumulateHashCode(result, fMethodSignature);
        result = HashCodeUtils.accumulateHashCode(result, this.fResourceName);
        result = HashCodeUtils.accumulateHashCode(result, this.fTracerType);
        result = HashCodeUtils.accumulateHashCode(result, this.fGroupName);
        result = HashCodeUtils.accumulateHashCode(result, this.fLabelName);
        return result;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean retValue = false;
        // Identity is checked first, so an instance always equals itself, even with null fields.
        // Two distinct criteria that both have null in the same field are never equal.
        if (this == obj) {   
            retValue = true;
        } else if (obj instanceof DynamicInstrumentationCriteria) {
            DynamicInstrumentationCriteria otherObj = (DynamicInstrumentationCriteria) obj;
            // Equal only if the class name, method signature, resource name,
            // tracer type, group and label names are all set and the same.
            if (this.fClassName != null && this.fClassName.equals(otherObj.fClassName) 
                && this.fMethodSignature != null && this.fMethodSignature.equals(otherObj.fMethodSignature) 
                && this.fResourceName != null && this.fResourceName.equals(otherObj.fResourceName) 
                && this.fTracerType != null && this.fTracerType.equals(otherObj.fTracerType) 
                && this.fGroupName != null && this.fGroupName.equals(otherObj.fGroupName) 
                && this.fLabelName != null && this.fLabelName.equals(otherObj.fLabelName)) {
                    retValue = true;
            }
        }
        return retValue;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Only the fields listed below are printed. The instrumentation type, fInstrumented,
        // fActive, the group flags and the collections do not appear.
        StringBuilder strBldr = new StringBuilder("Class: DynamicInstrumentationCriteria");
        strBldr.append(new StringBuilder("\n\tCalling Class Name:         ").append(fCallingClassName).toString())
               .append(new StringBuilder("\n\tCalling Method Signature:   ").append(fCallingMethodSignature).toString())
               .append(new StringBuilder("\n\tClass Name:                 ").append(fClassName).toString())
               .append(new StringBuilder("\n\tClass Name Without Package: ").append(fClassNameWithoutPackage).toString())
               .append(new StringBuilder("\n\tMethod Signature:           ").append(fMethodSignature).toString())
               .append(new StringBuilder("\n\tMethodWithoutSignature:     ").append(fMethodWithoutSignature).toString())
               .append(new StringBuilder("\n\tNode Name:                  ").append(fNodeName).toString())
               .append(new StringBuilder("\n\tPath:                       ").append(fPath).toString())
               .append(new StringBuilder("\n\tResource Name:              ").append(fResourceName).toString())
               .append(new StringBuilder("\n\tTracer Type:                ").append(fTracerType).toString())
               .append(new StringBuilder("\n\tGroup Name:                 ").append(fGroupName).toString())
               .append(new StringBuilder("\n\tLabel Name:                 ").append(fLabelName).toString())
               .append(new StringBuilder("\n\tInstrumentable:             ").append(fInstrumentable).toString())
               .append(new StringBuilder("\n\tPermanent:                  ").append(fPermanent).toString())
               .append(new StringBuilder("\n\tTemporary:                  ").append(fTemporary).toString())
               .append(new StringBuilder("\n\tInherited:                  ").append(fInherited).toString())
               .append(new StringBuilder("\n\tRemovable:                  ").append(fRemovable).toString());
        return strBldr.toString();
    }
}
