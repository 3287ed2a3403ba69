/*
 * Holds one business transaction definition: a numeric id plus the process, transaction and
 * component names that form the path "Business Segment|process|transaction|component". Identity
 * rests on the id alone, because equals and hashCode read only fBizId. The main constructor passes
 * names through replaceEscapeChars, whose output depends on a BizDefAdministrator setting read at
 * call time.
 */
package com.dorratra.introscope.agent.bizdef.definition;

import com.dorratra.introscope.agent.bizdef.BizDefAdministrator;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

public final class BizTrxDef
    implements IBizTrx
{

    public BizTrxDef()
    {
        fBizProcessName = null;
        fBizTrxName = null;
        fBizTrxComponentName = null;
        fContainsPostParams = false;
        // The id defaults to 0, the same id the name-only constructor uses, so all such objects
        // compare equal.
        fBizId = Long.valueOf(0L);
    }

    public BizTrxDef(long lId, String sBizProcessName, String sBizTrxName, String sBizTrxComponentName, boolean lIsIdentifying, boolean thisIsResponseBased)
    {
        fBizProcessName = null;
        fBizTrxName = null;
        fBizTrxComponentName = null;
        fContainsPostParams = false;
        Assertion.wilyAssert(false);
        fBizId = Long.valueOf(lId);
        fBizTrxComponentName = replaceEscapeChars(sBizTrxComponentName);
        fBizProcessName = replaceEscapeChars(sBizProcessName);
        fBizTrxName = replaceEscapeChars(sBizTrxName);
        fIdentifying = lIsIdentifying;
        fisResponseBased = thisIsResponseBased;
    }

    public BizTrxDef(String name)
    {
        // Builds the three names from one, so "Order" gives "BPOrder", "BTOrder" and "BTCOrder"
        // before escaping. The result is identifying and not response-based.
        this(0L, (new StringBuilder()).append("BP").append(name).toString(), (new StringBuilder()).append("BT").append(name).toString(), (new StringBuilder()).append("BTC").append(name).toString(), true, false);
    }

    public long getId()
    {
        return fBizId.longValue();
    }

    public String getBizFullName()
    {
        return (new StringBuilder()).append("Business Segment|").append(getBizProcessName()).append("|").append(getBizTrxName()).append("|").append(getBizTrxComponentName()).toString();
    }

    public String getBizFullDescriptionName()
    {
        // Puts a label before each name: "Business
        // Segment|BusinessProcess|p|BusinessTransaction|t|BusinessTransactionComponent|c".
        return (new StringBuilder()).append("Business Segment|").append("BusinessProcess").append("|").append(getBizProcessName()).append("|").append("BusinessTransaction").append("|").append(getBizTrxName()).append("|").append("BusinessTransactionComponent").append("|").append(getBizTrxComponentName()).toString();
    }

    public String getBizProcessName()
    {
        return fBizProcessName;
    }

    /**
     * Stores the name as given, without the escaping the constructor applies; setBizTrxName
     * behaves the same.
     */
    public void setBizProcessName(String processName)
    {
        Assertion.wilyAssert(false);
        fBizProcessName = processName;
    }

    /**
     * Segment name is not kept: this getter returns null and the setter below discards its
     * argument.
     */
    public String getBizSegmentName()
    {
        return null;
    }

    public void setBizSegmentName(String segmentName)
    {
    }

    public String getBizTrxComponentName()
    {
        return fBizTrxComponentName;
    }

    public void setBizTrxComponentName(String componentName)
    {
        Assertion.wilyAssert(false);
        fBizTrxComponentName = replaceEscapeChars(componentName);
    }

    public String getBizTrxName()
    {
        return fBizTrxName;
    }

    public void setBizTrxName(String trxName)
    {
        Assertion.wilyAssert(false);
        fBizTrxName = trxName;
    }

    public String getBusinessDomain()
    {
        return "Business Segment";
    }

    public void setPostParams()
    {
        fContainsPostParams = true;
    }

    public boolean containsPostParams()
    {
        return fContainsPostParams;
    }

    /**
     * Null passes through unchanged. Only an explicit FALSE setting selects plain ':' to '%'
     * replacement, turning "a:b" into "a%b". A null or TRUE setting hands the name to
     * MetricNameUtils.
     */
    public String replaceEscapeChars(String name)
    {
        if(name == null)
            return name;
        Boolean substitute = BizDefAdministrator.isSegmentSeparatorReplacementEnabled();
        if(substitute != null && substitute.booleanValue() == false)
            return name.replace(':', '%');
        else
            return MetricNameUtils.substituteMetricSeparatorChars(name);
    }

    public String toString()
    {
        return getBizFullName();
    }

    public int hashCode()
    {
        // Starts at 17 and folds in only the id, which keeps hashCode consistent with equals.
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fBizId);
        return result;
    }

    public boolean equals(Object other)
    {
        if(other == null || !(other instanceof BizTrxDef))
            return false;
        BizTrxDef otherMT = (BizTrxDef)other;
        return safeEquals(otherMT.fBizId, fBizId);
    }

    private boolean safeEquals(Object o1, Object o2)
    {
        // Two nulls count as equal and one null as unequal, so equals is never called on null.
        return o1 != null ? o2 != null ? o1.equals(o2) : false : o2 == null;
    }

    public boolean isIdentifying()
    {
        return fIdentifying;
    }

    public boolean isResponseBased()
    {
        return fisResponseBased;
    }

    /**
     * A definition matched by this agent is never one handed on from an upstream agent.
     */
    public boolean isDownstream()
    {
        return false;
    }

    public String getBizDownStreamMetricName()
    {
        return getBizFullName();
    }

    private Long fBizId;
    private String fBizProcessName;
    private String fBizTrxName;
    private String fBizTrxComponentName;
    private boolean fContainsPostParams;
    private boolean fIdentifying;
    private boolean fisResponseBased;
}
