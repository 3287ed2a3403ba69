/*
 * Keeps transaction traces where some component's parameters hold a web service name equal,
 * ignoring case, to a stored name. That name is the only state. It is serialized as one UTF
 * string, by writeExternal and ITransactionTraceFilter_write alike. This is not a head filter:
 * shouldCollect accepts everything. Matching instead happens in a private passesFilter(Map), which
 * the two tree-walking overloads apply node by node until one matches.
 */
package com.dorratra.introscope.ext.sysview.namefilter;

import com.dorratra.introscope.ext.sysview.common.Messages;
import com.dorratra.introscope.ext.sysview.common.SysViewConstants;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public class WebServiceNameTracerFilter extends ATransactionTraceFilter
    implements Externalizable, SysViewConstants
{
    /**
     * Compared ignoring case when matching, but with case in equals and hashCode.
     */
    private String mName;
    /**
     * The parameter key is looked up once, when the class loads, and shared by every instance.
     */
    private static String WebServiceNameParamName = Messages.getString("TT_SysViewWebServiceNameFilter_Key");

    public String getMName() {
        return mName;
    }

    public WebServiceNameTracerFilter() {
        // This default holds until readExternal fills in the name. An empty name matches nothing,
        // since empty parameter values are rejected first.
        mName = "";
    }

    public WebServiceNameTracerFilter(String name) {
        mName = name;
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads exactly the one string that writeInternal writes, so both sides must keep this
        // layout.
        mName = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        writeInternal(out);
    }

    /**
     * Shared by both write paths, so Java serialization and raw DataOutput streams carry the same
     * bytes.
     */
    private void writeInternal(DataOutput out)
        throws IOException
    {
        out.writeUTF(mName);
    }

    public int ITransactionTraceFilter_getFilterType()
    {
        // A fixed type code that differs from the one the transaction processor filter returns.
        return 182;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        // The status message fills the argument of the generic description message.
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        // Empty for a null or empty name. The localizer is unused, and the text comes from
        // Messages in its default locale.
        String statusMessage = "";

        if ((mName != null) && (!mName.equalsIgnoreCase(""))) {
            statusMessage = Messages.getString("SysviewFilter.WebServiceNameFilterStatusMessage", mName);
        }
        return statusMessage;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        String statusMessage = "";
        if ((mName != null) && (!mName.equalsIgnoreCase(""))) {
            statusMessage = Messages.getString(locale, "SysviewFilter.WebServiceNameFilterStatusMessage", mName);
        }
        return statusMessage;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }

    public boolean isHeadFilter()
    {
        // Not a head filter, so selection depends on the passesFilter overloads rather than on
        // shouldCollect.
        return false;
    }

    public boolean shouldCollect(Map params)
    {
        // Accepts any parameter map unconditionally.
        return true;
    }

    private boolean passesFilter(Map params) {
        // A missing or empty value is no match. With name "OrderService", the value "orderservice"
        // returns true and the value "" returns false.
        String SysviewWebServiceNameValue = (String)params.get(WebServiceNameParamName);

        if ((SysviewWebServiceNameValue != null) && (SysviewWebServiceNameValue.length() != 0)) {
            if (SysviewWebServiceNameValue.equalsIgnoreCase(mName))
                return true;
            return false;
        }

        return false;
    }

    public boolean ITransactionTraceFilter_passesFilter(IEventDataNode root)
    {
        boolean passes = false;
        // A null root fails. The root is tested first, then children from the last index to the
        // first, each searched depth first. The loop ends at the first match, so later-indexed
        // subtrees are searched before earlier ones.
        if (root != null) {
            Map params = root.getParameters();
            passes = passesFilter(params);

            if (!passes) {
                // search the sub nodes, last first, until one matches
                for (int indexc = root.getSubNodeCount() - 1; (!passes) && (indexc >= 0); indexc--) {
                    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
                }
            }
        }
        return passes;
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        boolean passes = false;
        // Same walk as the IEventDataNode overload, applied to TransactionComponentData trees.
        if (root != null) {
            Map params = root.getParameters();
            passes = passesFilter(params);

            if (!passes) {
                // search the sub nodes, last first, until one matches
                for (int indexc = root.getSubNodeCount() - 1;
             (!passes) && (indexc >= 0); indexc--)
                    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));

            }

        }

        return passes;
    }
    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WebServiceNameTracerFilter) {
            WebServiceNameTracerFilter filter = (WebServiceNameTracerFilter)obj;
            // A case-sensitive comparison, which agrees with hashCode on the same field.
            return mName.equals(filter.mName);
        }
        return false;
    }
}
