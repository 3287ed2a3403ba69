package com.dorratra.util.feedback;

/**
 * Names the part of an application that a feedback message comes from. Channels use the name to
 * pick the logger of the message and print it with the message.
 */
public class Module {

    /** module of the messaging layer **/
    public static final Module kIsengardMessaging = new Module("IsengardMessaging");

    /** the name of this module **/
    private final String fName;

    /**
     * Creates a new <code>Module</code>.
     *
     * @param name the name of the module
     */
    public Module(String name) {
        fName = name;
    }

    /**
     * @return the name given at construction
     */
    public String getName() {
        return fName;
    }

    /**
     * @return the name of the module, so a module can be written straight into a message
     */
    public String toString() {
        return fName;
    }
}
