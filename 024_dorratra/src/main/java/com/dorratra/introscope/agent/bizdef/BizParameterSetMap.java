/*
 * Holds business parameters by type. Seven HTTP parameter types get dedicated fields, matched by
 * reference, and every other type goes into a HashMap. put returns the previous value for its
 * slot, just like Map.put.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.bizdef.parameters.BizParameter;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;

import java.util.HashMap;

public class BizParameterSetMap
  implements IBizParameterSet
{
  private HashMap fMap;
  private BizParameter kBizHttpHeaderValue;
  private BizParameter kBizHttpPortValue;
  private BizParameter kBizHttpPostParamValue;
  private BizParameter kBizHttpCookieValue;
  private BizParameter kBizHttpPathValue;
  private BizParameter kBizHttpServerValue;
  private BizParameter kBizHttpURLValue;
  /**
   * Set once any HTTP field is assigned, even with a null value, and never cleared. isEmpty
   * therefore stays false after that.
   */
  private boolean kHasSpecialValues;

  public BizParameterSetMap()
  {
    fMap = new HashMap();
  }

  /**
   * For the seven HTTP keys, the value is cast to BizParameter, so a value of another type throws
   * ClassCastException. Keys are compared by identity here, while the fallback map uses equals.
   */
  public Object put(Object key, Object value) {
    if (key == BizDefType.kBizHttpHeaderType) {
      Object result = kBizHttpHeaderValue;
      kBizHttpHeaderValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpPortType) {
      Object result = kBizHttpPortValue;
      kBizHttpPortValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpPostParamType) {
      Object result = kBizHttpPostParamValue;
      kBizHttpPostParamValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpCookieType) {
      Object result = kBizHttpCookieValue;
      kBizHttpCookieValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpPathType) {
      Object result = kBizHttpPathValue;
      kBizHttpPathValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpServerType) {
      Object result = kBizHttpServerValue;
      kBizHttpServerValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }
    if (key == BizDefType.kBizHttpURLType) {
      Object result = kBizHttpURLValue;
      kBizHttpURLValue = ((BizParameter)value);
      kHasSpecialValues = true;
      return result;
    }

    return putInMap(key, value);
  }

  private Object putInMap(Object key, Object value)
  {
    return fMap.put(key, value);
  }

  /**
   * The map alone cannot answer this, because values stored in the HTTP fields never enter it.
   */
  public boolean isEmpty()
  {
    if ((fMap.isEmpty()) && (!kHasSpecialValues))
    {
      return true;
    }

    return false;
  }

  /**
   * Follows the same identity checks as put. An HTTP type with no stored value returns null
   * without looking in the map.
   */
  public final IBizParameter get(IBizParameterType type)
  {
    if (type == BizDefType.kBizHttpHeaderType)
      return kBizHttpHeaderValue;
    if (type == BizDefType.kBizHttpPortType)
      return kBizHttpPortValue;
    if (type == BizDefType.kBizHttpPostParamType)
      return kBizHttpPostParamValue;
    if (type == BizDefType.kBizHttpCookieType)
      return kBizHttpCookieValue;
    if (type == BizDefType.kBizHttpPathType)
      return kBizHttpPathValue;
    if (type == BizDefType.kBizHttpServerType)
      return kBizHttpServerValue;
    if (type == BizDefType.kBizHttpURLType) {
      return kBizHttpURLValue;
    }
    return getFromMap(type);
  }

  private BizParameter getFromMap(IBizParameterType key) {
    return (BizParameter)fMap.get(key);
  }
}
