package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;

/**
 * A descriptor for beans.
 */
public class IsengardBeanDescriptor implements Externalizable {

    /**
     * Still recorded in the stream class descriptor for Externalizable classes. Changing it makes
     * previously written descriptors unreadable.
     */
    private static final long                  serialVersionUID        = 4550248712957364951L;
    private static final MessageServiceRegistration[]     kEmptyMessageServiceRegistrationArray =
                                                                               new MessageServiceRegistration[]{};

    private String                       fBeanClassName;
    private String                       fInstanceName;
    private String                       fContainerName;
    private String                       fPostOfficeName         = "main";
    private Object                       fInstanceData;
    /**
     * Never null. setMessageServices maps null to the shared empty array, and the default starts
     * as that array.
     */
    private MessageServiceRegistration[] fMessageServices         =
                                                                               kEmptyMessageServiceRegistrationArray;
    /**
     * Transient fields are not written. After readExternal both are null, so createBean must load
     * the class by name and cannot return a local instance.
     */
    private transient Class<?>           fBeanClass;
    private transient AIsengardBean    fInstance;

    /**
     * Externalizable needs a public no-arg constructor. The names are then filled by readExternal,
     * and until then they are null.
     */
    public IsengardBeanDescriptor() {}

    /**
     * Constructs an IsengardBeanDescriptor in the given container with a name
     * equal to the bean's class.
     * 
     * @param containerName
     *            the name of the container.
     * @param beanClass
     *            the class of the bean to use.
     */
    public IsengardBeanDescriptor(String containerName, Class beanClass) {
        // The instance name defaults to the full class name, e.g. "com.example.FooBean".
        this(containerName, beanClass.getName(), beanClass);
    }

    /**
     * Constructs an IsengardBeanDescriptor in the given container with the given
     * absolute instance name and class.
     * 
     * @param containerName
     *            the name of the container.
     * @param instanceName
     *            the name of the instance.
     * @param beanClass
     *            the class of the bean to use.
     */
    public IsengardBeanDescriptor(String containerName, String instanceName, Class beanClass) {
        // Setting the class here lets createBean skip the Class.forName lookup.
        fBeanClass = beanClass;
        setContainerName(containerName);
        setInstanceName(instanceName);
        setBeanClassName(beanClass.getName());
    }

    /**
     * Constructs an IsengardBeanDescriptor using the given local bean.
     * 
     * @param localBean
     *            a local bean.
     */
    public IsengardBeanDescriptor(AIsengardBean localBean) {
        // Marks the descriptor as local. createBean will hand back this exact object, and the
        // container name is fixed to "controller".
        fInstance = localBean;
        fBeanClass = localBean.getClass();
        setContainerName("controller");
        setInstanceName(fBeanClass.getName());
        setBeanClassName(fBeanClass.getName());
    }

    /**
     * Returns the instance of the bean. If it is not a local bean, this method
     * returns null.
     */
    public AIsengardBean getInstance() {
        return fInstance;
    }

    /**
     * Returns the class of the bean, if known.
     */
    public Class getBeanClass() {
        return fBeanClass;
    }

    /**
     * Returns the name of the container in which to instantiate this bean.
     */
    public String getContainerName() {
        return fContainerName;
    }

    /**
     * Returns the name of the post office in which to instantiate this bean.
     * Returns "main" if none specified.
     */
    public String getPostOfficeName() {
        return fPostOfficeName;
    }

    /**
     * Sets the name of the post office the bean is instantiated against.
     */
    public void setPostOfficeName(String connectionName) {
        CheckParameter.notNull("Post Office Name", connectionName);
        // Both branches hold an equal value. The first stores the literal itself, the same
        // instance as the field default.
        if (connectionName.equals("main")) {
            fPostOfficeName = "main";
        }
        else {
            fPostOfficeName = connectionName;
        }
    }

    /**
     * Returns the name of the class of the bean to instantiate.
     */
    public String getBeanClassName() {
        return fBeanClassName;
    }

    /**
     * Returns the 'absolute' name of the instance to instantiate inside the
     * container.
     */
    public String getInstanceName() {
        return fInstanceName;
    }

    /**
     * Returns the instance data for this bean.
     */
    public Object getInstanceData() {
        return fInstanceData;
    }

    /**
     * Sets the instance data for this bean
     */
    public void setInstanceData(Object instanceData) {
        fInstanceData = instanceData;
    }

    /**
     * Returns the message service registrations for this bean.
     */
    public MessageServiceRegistration[] getMessageServices() {
        return fMessageServices;
    }

    /**
     * Sets the message service registrations for this bean.
     * @param serviceRegistrations
     *            the registrations, or null for none.
     */
    public void setMessageServices(MessageServiceRegistration[] serviceRegistrations) {
        // The array is kept and returned as given, not copied.
        fMessageServices =
                        serviceRegistrations == null
                                        ? kEmptyMessageServiceRegistrationArray
                                        : serviceRegistrations;
    }

    /**
     * Returns a highly printable string for this IsengardBeanDescriptor.
     * 
     * @return string
     */
    public String toString() {
        // String.valueOf keeps a null instance name from reaching the StringBuilder constructor,
        // which would throw. Example: "com.example.FooBean (com.example.FooBean)".
        return new StringBuilder(String.valueOf(getInstanceName())).append(" (").append(getBeanClassName()).append(")").toString();
    }

    /**
     * Returns an IsengardBeanDescriptor for a class to be used in the "initial beans"
     * section of a config file.
     * 
     * @param container
     *            the name of the container.
     * @param beanClass
     *            the class of the bean to use.
     */
    public final static IsengardBeanDescriptor getInitialBeanDescriptor(String container, Class beanClass) {
        // Checks the class before the constructor calls getName on it.
        Assertion.wilyAssert(beanClass != null);
        return new IsengardBeanDescriptor(container, beanClass);
    }

    /**
     * Returns an IsengardBeanDescriptor for a class to be used in the "initial beans"
     * section of a config file.
     * 
     * @param container
     *            the name of the container.
     * @param beanClass
     *            the class of the bean to use.
     * @param postOfficeName
     *            the name of the post office.
     */
    public final static IsengardBeanDescriptor getInitialBeanDescriptor(String container, Class beanClass,
                    String postOfficeName) {
        IsengardBeanDescriptor des = new IsengardBeanDescriptor(container, beanClass);
        des.setPostOfficeName(postOfficeName);
        return des;
    }

    /**
     * Returns an IsengardBeanDescriptor for a class to be used in a config file.
     * 
     * @param container
     *            the name of the container.
     * @param relativeInstanceName
     *            the instance name for this bean relative to its bean class name
     *            within this container.
     * @param beanClass
     *            the class of the bean to use.
     */
    public final static IsengardBeanDescriptor getInitialBeanDescriptor(String container, String relativeInstanceName,
                    Class beanClass) {
        // The absolute name is the class name, a slash and the relative name.
        // "com.example.FooBean" with "east" gives "com.example.FooBean/east".
        return new IsengardBeanDescriptor(container, new StringBuilder(beanClass.getName()).append('/').append(
            relativeInstanceName).toString(), beanClass);
    }

    /**
     * Returns an IsengardBeanDescriptor for a class to be used in a config file.
     * 
     * @param container
     *            the name of the container.
     * @param relativeInstanceName
     *            the instance name for this bean relative to its bean class name
     *            within this container.
     * @param beanClass
     *            the class of the bean to use.
     * @param postOfficeName
     *            the name of the post office.
     */
    public final static IsengardBeanDescriptor getInitialBeanDescriptor(String container, String relativeInstanceName,
                    Class beanClass, String postOfficeName) {
        IsengardBeanDescriptor des = new IsengardBeanDescriptor(container, new StringBuilder(beanClass.getName()).append('/').append(
            relativeInstanceName).toString(), beanClass);
        des.setPostOfficeName(postOfficeName);
        return des;
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The reads must match writeExternal in count, order and type. Message services are not
        // serialized, so they stay as the empty array. Each name goes through its setter, so the
        // same checks apply as at construction.
        setBeanClassName((String)in.readObject());
        setInstanceName((String)in.readObject());
        setContainerName((String)in.readObject());
        setPostOfficeName((String)in.readObject());
        setInstanceData(in.readObject());
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Any change here must be mirrored in readExternal. The instance data must itself be
        // serializable.
        out.writeObject(getBeanClassName());
        out.writeObject(getInstanceName());
        out.writeObject(getContainerName());
        out.writeObject(getPostOfficeName());
        out.writeObject(getInstanceData());
    }

    /**
     * Sets the name of the container to instantiate the bean inside.
     */
    private void setContainerName(String containerName) {
        CheckParameter.notNull("Container Name", containerName);
        // As with the post office name, the equal branch stores the literal instance.
        if (containerName.equals("controller")) {
            fContainerName = "controller";
        }
        else {
            fContainerName = containerName;
        }
    }

    /**
     * Sets the name of the instance to instantiate.
     */
    private void setInstanceName(String name) {
        CheckParameter.notNull("Instance Name", name);
        fInstanceName = name;
    }

    /**
     * Sets the name of the class of the bean to instantiate.
     */
    private void setBeanClassName(String className) {
        CheckParameter.notNull("Bean Class Name", className);
        fBeanClassName = className;
    }

    /**
     * Returns the local bean instance if there is one, otherwise a new bean object.
     */
    public Object createBean(ClassLoader cloader) throws ClassNotFoundException, InstantiationException,
                    IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // For a local bean every call returns the same object. Otherwise each call builds a new
        // instance.
        if (fInstance != null) {
            return fInstance;
        }

        if (fBeanClass == null) {
            // Loaded with static initialization through the given loader, then cached for later
            // calls.
            fBeanClass = Class.forName(fBeanClassName, true, cloader);
        }

        // getConstructor finds only a public no-arg constructor, so a bean class without one fails
        // with NoSuchMethodException. An exception thrown by the constructor arrives wrapped in
        // InvocationTargetException.
        return fBeanClass.getConstructor().newInstance();
    }

}
