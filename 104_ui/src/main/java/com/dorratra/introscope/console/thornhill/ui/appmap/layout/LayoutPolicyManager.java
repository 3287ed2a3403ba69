package com.dorratra.introscope.console.thornhill.ui.appmap.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages the different policies that might be used to lay out the graph in the screen.
 */

public class LayoutPolicyManager
{

    /**
     * The singleton instance.
     *
     */
    private static LayoutPolicyManager sInstance;

    /**
     * These strings are the keys of fLayoutPolicies, and each policy's getPolicyName returns one
     * of them.
     */
    public final static String kDEFAULT_LAYOUT_POLICY        = "kDEFAULT_LAYOUT_POLICY";
    public final static String kTOP_TO_BOTTOM_LAYOUT_POLICY  = "kTOP_TO_BOTTOM_LAYOUT_POLICY";
    public final static String kLEFT_TO_RIGHT_LAYOUT_POLICY  = "kLEFT_TO_RIGHT_LAYOUT_POLICY";

    /**
     *  Enforce singleton.
     */
    private LayoutPolicyManager()
    {
        // Instance field initializers run before the constructor body, so fLayoutPolicies already
        // exists here even though it is declared further down.
        initializeLayoutPolicies();
    }


    /**
     * Returns the singleton instance of the class.
     *
     * @return the singleton instance of the class.
     */
    public static synchronized LayoutPolicyManager getInstance()
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if ( sInstance == null )
        {
            sInstance = new LayoutPolicyManager();
        }
        return sInstance;
    }


    /**
     * Disables cloning by overriding the clone method from the super.
     *
     * @exception CloneNotSupportedException    for all invocations.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Object.clone throws CloneNotSupportedException here because this class does not
        // implement Cloneable.
        return super.clone();
    }


    /**
     * Returns the layout policy with the specified name, or the default policy if there is none.
     *
     * @param  policyName the name of the layout policy.
     * @return the layout policy with the specified name.
     */
    public ALayoutPolicy getLayoutPolicy( String policyName )
    {
        ALayoutPolicy policy = fLayoutPolicies.get( policyName );
        // With assertions enabled, an unknown or null name fails here; without them, it falls back
        // to the default policy.
        assert ( policy != null );
        if ( policy == null )
        {
            policy = fLayoutPolicies.get( kDEFAULT_LAYOUT_POLICY );
        }
        return policy;
    }

    /** The registered layout policies, by name. */
    protected Map<String, ALayoutPolicy> fLayoutPolicies = new HashMap<String, ALayoutPolicy>();


    /**
     * Initializes the layout policies that need to be managed.
     */
    public void initializeLayoutPolicies()
    {
        LefToRightLayoutPolicy policy = new LefToRightLayoutPolicy();
        // The default and left-to-right names map to one shared instance, so both names return the
        // same object.
        fLayoutPolicies.put( kDEFAULT_LAYOUT_POLICY, policy );
        fLayoutPolicies.put( kLEFT_TO_RIGHT_LAYOUT_POLICY, policy );
        fLayoutPolicies.put( kTOP_TO_BOTTOM_LAYOUT_POLICY, new TopToBottomLayoutPolicy() );
    }
}
