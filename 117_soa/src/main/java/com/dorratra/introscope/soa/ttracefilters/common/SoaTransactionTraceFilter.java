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
 * and its value matches. The operations are the console panel's: those of {@link ParameterValueTransactionTraceFilter}
 * (0 equals, 1 starts with, 2 ends with, 3 contains, 4 exists, which takes no value), their "does not" forms
 * (5 does not equal, 6 does not contain, 7 does not exist), where no component may match, and 8 greater than and
 * 9 less than, on the field's number. The settings are the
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

    private static final int kExists = ParameterValueTransactionTraceFilter.kExistsMatchType;
    /** the operations that 5, 6 and 7 negate **/
    private static final int[] kNegated = { ParameterValueTransactionTraceFilter.kEqualsMatchType,
            ParameterValueTransactionTraceFilter.kContainsMatchType, kExists };
    private static final int kGreaterThan = 8;
    private static final int kLessThan = 9;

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
        switch (operation)
        {
            case kGreaterThan:
                return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Greater_Than_Text");
            case kLessThan:
                return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Less_Than_Text");
            default:
                return ParameterValueTransactionTraceFilter.getLocalizedOperationName(localizer, operation > kExists
                        ? ParameterValueTransactionTraceFilter.getOperationType(kNegated[operation - kExists - 1], true) : operation);
        }
    }

    /**
     * The component or one of the components it called, at any depth, has the field with a
     * matching value; for a "does not" operation, none has.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        return (getOperationType() > kExists && getOperationType() < kGreaterThan) != anyComponentMatches(root);
    }

    private boolean anyComponentMatches(TransactionComponentData root)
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
            if (anyComponentMatches(root.getCalledComponent(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The component's field matches; for a "does not" operation, the field matches the operation that it negates.
     */
    public boolean shouldCollect(Map parameters)
    {
        Object field = parameters == null ? null : parameters.get(getFieldName());
        int operation = getOperationType();
        if (operation > kExists && operation < kGreaterThan)
        {
            operation = kNegated[operation - kExists - 1];
        }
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
            case kGreaterThan:
            case kLessThan:
                try
                {
                    int comparison = Double.compare(Double.parseDouble(found.trim()), Double.parseDouble(value.trim()));
                    return operation == kGreaterThan ? comparison > 0 : comparison < 0;
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * The field may be on any component, so the filter decides on the finished transaction.
     */
    public Boolean shouldCollectHead(Map parameters)
    {
        return !(getOperationType() > kExists && getOperationType() < kGreaterThan) && shouldCollect(parameters) ? Boolean.TRUE : null;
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
