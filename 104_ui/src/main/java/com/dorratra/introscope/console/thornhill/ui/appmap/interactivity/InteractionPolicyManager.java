/*
 * Holds one instance of each interaction policy under a string key and hands them out through a
 * lazily created singleton. Policies are built once in the constructor and shared, so one policy
 * object serves every map it is applied to.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import java.util.HashMap;
import java.util.Map;

public class InteractionPolicyManager
  {
  protected Map<String, AInteractionPolicy> fInteractionPolicies = new HashMap<String, AInteractionPolicy>();

  private static InteractionPolicyManager sInstance;

  public static final String kDEFAULT_INTERACTION_POLICY = "kDEFAULT_INTERACTION_POLICY";
  public static final String kNO_INTERACTION_POLICY      = "kNO_INTERACTION_POLICY";

  public static final String kAPP_MAP_INTERACTION_POLICY  = "kAPP_MAP_INTERACTION_POLICY";
  public static final String kAPP_MAP_FADE_INTERACTION_POLICY  = "kAPP_MAP_FADE_INTERACTION_POLICY";
  public static final String kAPP_MAP_NO_ANIMATION_INTERACTION_POLICY  = "kAPP_MAP_NO_ANIMATION_INTERACTION_POLICY";
  
  private InteractionPolicyManager()
  {
    initializeInteractionPolicies();
  } // end constructor

  /**
   * Synchronized so that two threads cannot both see null and build two managers.
   */
  public static synchronized InteractionPolicyManager getInstance()
  {
    if (sInstance == null)
      sInstance = new InteractionPolicyManager();
    return sInstance;
  } // end method

  /**
   * Throwing here stops the singleton from being copied through clone.
   */
  protected Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  } // end method

  private void initializeInteractionPolicies()
  {
    AppMapDefaultInteractionPolicy appMapInteractionPolicy = new AppMapDefaultInteractionPolicy();
    fInteractionPolicies.put(kDEFAULT_INTERACTION_POLICY, appMapInteractionPolicy);
    fInteractionPolicies.put(kNO_INTERACTION_POLICY, new AppMapNoInteractionPolicy());
    // The default and app-map keys hold the same object, so a lookup by either key returns one
    // shared instance.
    fInteractionPolicies.put(kAPP_MAP_INTERACTION_POLICY, appMapInteractionPolicy);
    fInteractionPolicies.put(kAPP_MAP_FADE_INTERACTION_POLICY, new AppMapFadeInteractionPolicy());
    fInteractionPolicies.put(kAPP_MAP_NO_ANIMATION_INTERACTION_POLICY,new AppMapNoAnimationInteractionPolicy()); 
  } // end method

  public AInteractionPolicy getInteractionPolicy(String typeName)
  {
    AInteractionPolicy policy = fInteractionPolicies.get(typeName);
    // With assertions enabled, an unknown or null key fails here with an AssertionError. Without
    // them, the lookup falls through to the default policy below.
    assert (policy != null);

    if (policy == null)
      policy = fInteractionPolicies.get(kDEFAULT_INTERACTION_POLICY);
    return policy;
  } // end method 

  } // end class InteractionPolicyManager
