/*
 * Keeps transaction traces where some component's parameters hold a transaction processor value
 * equal, ignoring case, to a stored name. That name is the only state. A constructor or
 * readExternal sets it, and writeExternal and ITransactionTraceFilter_write both write it as one
 * UTF string. The two passesFilter overloads walk the trace tree and apply shouldCollect to each
 * node's parameter map. The walk stops at the first node that matches.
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

public class TransactionProcessorTracerFilter extends ATransactionTraceFilter
    implements Externalizable, SysViewConstants
{
    /**
     * The name is compared ignoring case in shouldCollect, but with case in equals and hashCode.
     * So filters named "ABC" and "abc" accept the same traces yet are not equal.
     */
    private String mName;

    public String getMName() {
        return mName;
    }

    public TransactionProcessorTracerFilter() {
        // This default holds until readExternal fills in the name. An empty name never matches,
        // because shouldCollect rejects empty parameter values before comparing.
        mName = "";
    }

    public TransactionProcessorTracerFilter(String name) {
        mName = name;
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // Reads exactly the one string that writeInternal writes, so reader and writer must keep
        // this single-field layout in step.
        mName = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException {
        writeInternal(out);
    }

    /**
     * Shared by writeExternal and ITransactionTraceFilter_write, so both kinds of stream carry the
     * same format.
     */
    private void writeInternal(DataOutput out)
        throws IOException {
        out.writeUTF(mName);
    }

    public int ITransactionTraceFilter_getFilterType() {
        // A fixed type code that differs from the one the web service name filter returns.
        return 188;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        // The status message fills the argument of the generic description message, so an empty
        // name yields that description with an empty argument.
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        // Stays empty for a null or empty name. The localizer argument is unused, and the text
        // comes from Messages in its default locale.
        String statusMessage = "";

        if ((mName != null) && (!mName.equalsIgnoreCase(""))) {
            statusMessage = Messages.getString("SysviewFilter.TransactionProcessorFilterStatusMessage", mName);
        }
        return statusMessage;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        String statusMessage = "";
        if ((mName != null) && (!mName.equalsIgnoreCase(""))) {
            statusMessage = Messages.getString(locale, "SysviewFilter.TransactionProcessorFilterStatusMessage", mName);
        }
        return statusMessage;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        writeInternal(out);
    }

    /**
     * Reported as a head filter, and its shouldCollect does the real matching.
     */
    public boolean isHeadFilter() {
        return true;
    }

    public boolean shouldCollect(Map params) {
        // The parameter key is looked up through Messages on every call.
        String SysviewTransactionProcessorValue = (String)params.get(Messages.getString("TT_SysViewTransactionProcessorFilter_Key"));

        // A missing or empty value never matches, even when the name is empty. With name
        // "PAYROLL", the value "payroll" returns true and the value "" returns false.
        if ((SysviewTransactionProcessorValue != null) && (SysviewTransactionProcessorValue.length() != 0)) {
            if (SysviewTransactionProcessorValue.equalsIgnoreCase(mName)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean ITransactionTraceFilter_passesFilter(IEventDataNode root) {
        boolean passes = false;
        // A null root fails. The root's own parameters are checked first. After that, children go
        // from the last index to the first, each searched depth first. With children A, B, C, the
        // whole C subtree is searched before B, and the loop ends at the first match.
        if (root != null) {
            Map params = root.getParameters();
            passes = shouldCollect(params);

            if (!passes) {
                // search the sub nodes, last first, until one matches
                for (int indexc = root.getSubNodeCount() - 1; (!passes) && (indexc >= 0); indexc--)
                    passes = ITransactionTraceFilter_passesFilter(root.getSubNode(indexc));
            }
        }
        return passes;
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        boolean passes = false;
        // Same walk as the IEventDataNode overload, applied to TransactionComponentData trees.
        if (root != null) {
            Map params = root.getParameters();
            passes = shouldCollect(params);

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
        if (obj instanceof TransactionProcessorTracerFilter) {
            TransactionProcessorTracerFilter filter = (TransactionProcessorTracerFilter)obj;
            // A case-sensitive comparison, which agrees with hashCode on the same field.
            return mName.equals(filter.mName);
        }
        return false;
    }
}
