/*
 * Builds business parameters from a raw map of request data only when a type is first requested.
 * Each result is cached in the HashMap this class extends. get is the entry point: it checks the
 * cache, and on a miss calls getBizParameterByType. That method reads the needed entries from
 * lazyMap and wraps them in a BizParameter. A type with nothing to build is cached as kNullResult,
 * so it is not computed again. Verbose logging is decided once, when the object is built.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LazyBizParameterSetMap extends HashMap
  implements IBizParameterSet {
  // Cached marker for types that have no parameter, so the lookup is not repeated
  IBizParameter kNullResult = new IBizParameter() {
    public String getName() { return "null"; }

    public IBizParameterType getType() {
      return null;
    }

    public String getValue() {
      return null;
    }

    public String getValue(String key) {
      return null;
    }

    public CaseSensitiveMap getValues() {
      return null;
    }
  };
  /**
   * Raw request data keyed by strings such as "URL", "Server Name", "Server Port", "URL Query" and
   * the tracer's parameter-map keys. The single-value entries are cast to String and the map
   * entries to Map.
   */
  private final Map lazyMap;
  private final IAgent fAgent;
  private final IStringLocalizer fLocalizer;
  private final IModuleFeedbackChannel fFeedback;
  private final IBizDefSupportBean fSupport;
  private final boolean fIsVerboseEnabled;

  public LazyBizParameterSetMap(IBizDefSupportBean support, Map lazyMap, IAgent agent)
  {
    fSupport = support;
    this.lazyMap = lazyMap;
    fAgent = agent;
    fFeedback = fAgent.IAgent_getModuleFeedback();
    fLocalizer = fAgent.IAgent_getStringLocalizer();
    // Read only once, so turning verbose on or off later has no effect on this instance.
    fIsVerboseEnabled = fFeedback.isVerboseEnabled(KBizConstants.kBizDefModule);
  }

  public void put(IBizParameterType type, IBizParameter parameter)
  {
  }

  /**
   * Example: the first get(PORT) with "Server Port" set to "8080" builds a Port parameter, caches
   * it and returns it. A second call returns it from the cache. If the port is absent, the first
   * call caches kNullResult and returns null, and later calls return null without reading lazyMap.
   */
  public IBizParameter get(IBizParameterType type)
    throws UnsupportedEncodingException
  {
    // HashMap's own get reads the cache. kNullResult is stored there as a value, so a plain null
    // here always means "never looked up".
    IBizParameter result = (IBizParameter)super.get(type);

    if (result == null) {
      result = getBizParameterByType(type);

      if (result == null) {
        result = kNullResult;
        // The marker is stored, but the caller gets null, so kNullResult never escapes this class.
        super.put(type, result);
        return null;
      }

      super.put(type, result);
      return result;
    }

    if (result == kNullResult) {
      return null;
    }

    return result;
  }

  /**
   * Types are compared by reference, so a branch matches only when type is the exact instance
   * BizDefType.getInstance returns for that name. An unknown type, or a missing entry, returns
   * null.
   */
  private IBizParameter getBizParameterByType(IBizParameterType type)
    throws UnsupportedEncodingException
  {
    if (type == BizDefType.getInstance("PATH")) {
      String result = (String)lazyMap.get("URL");

      if (result != null) {
        IBizParameter parameter = new BizParameter("Path", result, type);
        String s = (String)lazyMap.get("Server Name");

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("HOST")) {
      String result = (String)lazyMap.get("Server Name");

      if (result != null) {
        IBizParameter parameter = new BizParameter("Host", result, type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("PORT")) {
      String result = (String)lazyMap.get("Server Port");

      if (result != null) {
        IBizParameter parameter = new BizParameter("Port", result, type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("QUERY")) {
      String result = (String)lazyMap.get("URL Query");

      if (result != null) {
        Map queryMap = new HashMap();
        // The raw query string is decoded as US-ASCII into a fresh map, which is then wrapped as a
        // multi-value parameter.
        TomcatUtil.parseParameters(queryMap, result, "US-ASCII");
        // Map-valued parameters are given a null name. Callers read individual entries through
        // getValue(key) or getValues.
        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(queryMap), type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("POST")) {
      Object servletURI = lazyMap.get("URL");

      // This check comes before reading the post parameters, so a vetoed URI returns null even
      // when post data exists. get then caches that null as kNullResult for this instance.
      if (fSupport.isVetoedPostURI(servletURI)) {
        return null;
      }

      Map result = (Map)lazyMap.get("introscope.agent.HttpServletTracer.postParameters");

      if (result != null) {
        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("COOKIE")) {
      Map result = (Map)lazyMap.get("introscope.agent.HttpServletTracer.cookieParameters");

      if (result != null) {
        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("HTTP")) {
      Map result = (Map)lazyMap.get("introscope.agent.HttpServletTracer.headerParameters");

      if (result != null) {
        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }
    else if (type == BizDefType.getInstance("XWTG")) {
      Map result = (Map)lazyMap.get("XWTG");

      if (result != null) {
        IBizParameter parameter = new BizParameter(null, CaseSensitiveMap.getInstance(result), type);

        if (fIsVerboseEnabled) {
          fFeedback.verbose(KBizConstants.kBizDefModule, fLocalizer.IStringLocalizer_getLocalizedString("BizDef_Added_BizParameterSet"));
          fFeedback.verbose(KBizConstants.kBizDefModule, parameter.toString());
        }

        return parameter;
      }
    }

    return null;
  }

  /**
   * The count covers cached lookups only, including kNullResult markers, not the number of entries
   * in lazyMap.
   */
  public int size()
  {
    return super.size();
  }
}
