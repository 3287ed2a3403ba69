package com.dorratra.introscope.soa.ttracefilters.common;

import com.dorratra.introscope.spec.server.transactiontrace.ACustomTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Locale;
import java.util.Map;

/**
 * A trace session filter on a field of the SOA components (a parameter of a trace component, such
 * as the service or operation name): a transaction passes when one of its components has the field
 * and its value matches. The operations are those of {@link ParameterValueTransactionTraceFilter}
 * (equals, starts with, ends with, contains, exists, which takes no value). The settings are the
 * filter's parameters, so they travel with it: "fieldname", "operation" (an Integer or its text),
 * "value" and "casesensitivity" ("true" or "false", or the panel's choice: "1" for its "don't ignore case", "0" for
 * "ignore case"; case sensitive where it is missing).
 */
public class SoaTransactionTraceFilter extends ACustomTransactionTraceFilter
{
    public static final String kFieldName = "fieldname";
    public static final String kOperation = "operation";
    public static final String kValue = "value";
    public static final String kCaseSensitivity = "casesensitivity";

    /**
     * For reading the filter from a stream.
     */
    public SoaTransactionTraceFilter()
    {
    }

    public SoaTransactionTraceFilter(Map parameters)
    {
        super(parameters);
    }

    public String getFieldName()
    {
        return (String) getParameters().get(kFieldName);
    }

    public int getOperationType()
    {
        Object operation = getParameters().get(kOperation);
        return operation instanceof Integer ? ((Integer) operation).intValue() : Integer.parseInt(String.valueOf(operation).trim());
    }

    public String getValue()
    {
        Object value = getParameters().get(kValue);
        return value == null ? "" : value.toString();
    }

    public boolean getCaseSensitive()
    {
        Object caseSensitivity = getParameters().get(kCaseSensitivity);
        return caseSensitivity == null || Boolean.valueOf(caseSensitivity.toString().trim()).booleanValue()
                || caseSensitivity.toString().trim().equals("1");
    }

    public static String getLocalizedOperationName(IStringLocalizer localizer, int operation)
    {
        return ParameterValueTransactionTraceFilter.getLocalizedOperationName(localizer, operation);
    }

    /**
     * The component or one of the components it called, at any depth, has the field with a
     * matching value.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        if (root == null)
        {
            return false;
        }
        if (shouldCollect(root.getParameters()))
        {
            return true;
        }
        for (int i = 0; i < root.getCalledComponentCount(); i++)
        {
            if (ITransactionTraceFilter_passesFilter(root.getCalledComponent(i)))
            {
                return true;
            }
        }
        return false;
    }

    public boolean shouldCollect(Map parameters)
    {
        Object field = parameters == null ? null : parameters.get(getFieldName());
        int operation = getOperationType();
        if (operation == ParameterValueTransactionTraceFilter.kExistsMatchType)
        {
            return field != null;
        }
        if (field == null)
        {
            return false;
        }
        String found = field.toString();
        String value = getValue();
        if (!getCaseSensitive())
        {
            found = found.toLowerCase(Locale.ROOT);
            value = value.toLowerCase(Locale.ROOT);
        }
        switch (operation)
        {
            case ParameterValueTransactionTraceFilter.kEqualsMatchType:
                return found.equals(value);
            case ParameterValueTransactionTraceFilter.kStartsWithMatchType:
                return found.startsWith(value);
            case ParameterValueTransactionTraceFilter.kEndsWithMatchType:
                return found.endsWith(value);
            case ParameterValueTransactionTraceFilter.kContainsMatchType:
                return found.contains(value);
            default:
                return false;
        }
    }

    /**
     * The field may be on any component, so the filter decides on the finished transaction.
     */
    public Boolean shouldCollectHead(Map parameters)
    {
        return shouldCollect(parameters) ? Boolean.TRUE : null;
    }

    public boolean shouldCollectFinal()
    {
        return false;
    }

    public boolean isHeadFilter()
    {
        return false;
    }

    /**
     * A parameter value filter, on the SOA components' fields.
     */
    public int ITransactionTraceFilter_getFilterType()
    {
        return KTransactionTraceConstants.kParameterValueFilterType;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message",
                ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message",
                new String[] { getFieldName(), getLocalizedOperationName(localizer, getOperationType()), getValue() });
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale)
    {
        return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Status_Bar_Parameter_Filter_Message",
                new String[] { getFieldName(), getLocalizedOperationName(localizer, getOperationType()), getValue() });
    }

    public int hashCode()
    {
        return getParameters().hashCode();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof SoaTransactionTraceFilter && getParameters().equals(((SoaTransactionTraceFilter) obj).getParameters());
    }

    public String toString()
    {
        return "[SOA " + getFieldName() + " " + getOperationType() + " " + getValue() + (getCaseSensitive() ? "" : " ignoring case") + "]";
    }
}
