/*
 * Describes a threshold alert over a metric grouping: a comparison operator, an any/all
 * combination operator, caution and danger target values, and "at least N out of M"
 * sustained-alert windows for each level. The value constructors let the superclass constructor
 * set the name, activity and alarm settings, then pass the alert fields through
 * validateAndInitialize. The cloning constructors copy the fields from another instance through
 * initializeClone, with no checks. The per-class fields go to and from streams in
 * writeExternalCallback1 and readExternalCallback1, which must use the same field order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESESimpleAlertDescriptor
    extends AESEAlertDescriptor
    implements ISimpleAlertDescriptor
{
    private static final long serialVersionUID = -3994192562132029573L;


    ////////////////////////////


    private static final IBundledDescriptorFactory<ESESimpleAlertDescriptor> sDescriptorFactory =
        new SimpleAlertDescriptorFactory();


    ////////////////////////////


    private ESEMetricGroupingID fMetricGroupingID;
    /**
     * Holds one of the kCombinationOperatorIf* values; only the value constructors check the
     * range, while the clone and stream paths copy it unchecked.
     */
    private int fCombinationOperatorCookie;
    /**
     * Holds one of the kComparisonOperator* values, checked under the same rules as the
     * combination cookie.
     */
    private int fComparisonOperatorCookie;
    /**
     * May be null, because validation only requires a danger target.
     */
    private Long fCautionTargetValue;
    /**
     * Non-null after any value constructor, since validateAndInitialize rejects a null danger
     * target.
     */
    private Long fDangerTargetValue;

    // sustained alert settings default to 1
    private int fCautionAlertPeriod = 1;
    /**
     * Each level fires only when at least the minimum count of samples out of its period match,
     * for example caution at least 2 out of 3.
     */
    private int fCautionMinNumPerPeriod = 1;
    private int fDangerAlertPeriod = 1;
    private int fDangerMinNumPerPeriod = 1;

    
    ////////////////////////////


    public static final int kCombinationOperatorIfAny = 1;
    /**
     * The two legal combination cookies; validateAndInitialize rejects any other int.
     */
    public static final int kCombinationOperatorIfAll = 2;

    /**
     * The four legal comparison cookies, 1 to 4; validateAndInitialize rejects any other int.
     */
    public static final int kComparisonOperatorLessThan = 1;
    public static final int kComparisonOperatorGreaterThan = 2;
    public static final int kComparisonOperatorEqualTo = 3;
    public static final int kComparisonOperatorNotEqualTo = 4;


    ///////////////////////


    public ESESimpleAlertDescriptor(
        ESEBootstrapDescriptor bootstrapDescriptor,
        ESEMetricGroupingID metricGroupingID,
        Frequency frequency,
        int combinationOperatorCookie,
        int comparisonOperatorCookie,
        Long cautionTargetValue,
        Long dangerTargetValue,
        int cautionActionDelayInSeconds,
        int dangerActionDelayInSeconds,
        int cautionAlertPeriod,
        int cautionMinNumPerPeriod,
        int dangerAlertPeriod,
        int dangerMinNumPerPeriod,
        boolean metricLevelNotification,
        int alertTriggerMode,
        ESEAlertActionID[] cautionAlarms,
        ESEAlertActionID[] dangerAlarms)
        throws ESEDescriptorException
    {
        // The superclass must be set up first, because validateAndInitialize reads
        // isIndividuallyActive() and getName(), which depend on the bootstrap descriptor.
        super(
            bootstrapDescriptor,
            frequency,
            metricLevelNotification,
            alertTriggerMode,
            cautionActionDelayInSeconds,
            dangerActionDelayInSeconds,
            cautionAlarms,
            dangerAlarms);

        // The alert fields are assigned only if every check passes; otherwise
        // ESEDescriptorException escapes the constructor.
        validateAndInitialize(
            metricGroupingID,
            combinationOperatorCookie,
            comparisonOperatorCookie,
            cautionAlertPeriod,
            cautionMinNumPerPeriod,
            dangerAlertPeriod,
            dangerMinNumPerPeriod,
            cautionTargetValue,
            dangerTargetValue);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(
        LocalizedStringMap name,
        ESEModuleID moduleID,
        ESEMetricGroupingID metricGroupingID,
        Frequency frequency,
        int combinationOperatorCookie,
        int comparisonOperatorCookie,
        Long cautionTargetValue,
        Long dangerTargetValue,
        int cautionActionDelayInSeconds,
        int dangerActionDelayInSeconds,
        int cautionAlertPeriod,
        int cautionMinNumPerPeriod,
        int dangerAlertPeriod,
        int dangerMinNumPerPeriod,
        boolean metricLevelNotification,
        int alertTriggerMode,
        ESEAlertActionID[] cautionAlarms,
        ESEAlertActionID[] dangerAlarms)
        throws BadlyFormedNameException, ESEDescriptorException
    {
        // Name, module and activity come from the superclass constructor, which can throw
        // BadlyFormedNameException before any alert field is checked.
        super(
            name,
            moduleID,
            frequency,
            metricLevelNotification,
            alertTriggerMode,
            cautionActionDelayInSeconds,
            dangerActionDelayInSeconds,
            cautionAlarms,
            dangerAlarms);

        // The checks run under the same rules as in the bootstrap constructor.
        validateAndInitialize(
            metricGroupingID,
            combinationOperatorCookie,
            comparisonOperatorCookie,
            cautionAlertPeriod,
            cautionMinNumPerPeriod,
            dangerAlertPeriod,
            dangerMinNumPerPeriod,
            cautionTargetValue,
            dangerTargetValue);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(
        String name,
        ESEModuleID moduleID,
        ESEMetricGroupingID metricGroupingID,
        Frequency frequency,
        int combinationOperatorCookie,
        int comparisonOperatorCookie,
        Long cautionTargetValue,
        Long dangerTargetValue,
        int cautionActionDelayInSeconds,
        int dangerActionDelayInSeconds,
        int cautionAlertPeriod,
        int cautionMinNumPerPeriod,
        int dangerAlertPeriod,
        int dangerMinNumPerPeriod,
        boolean metricLevelNotification,
        int alertTriggerMode,
        ESEAlertActionID[] cautionAlarms,
        ESEAlertActionID[] dangerAlarms)
        throws BadlyFormedNameException, ESEDescriptorException
    {
        // This is the String-name form of the constructor above, with the same order of super
        // setup followed by validation.
        super(
            name,
            moduleID,
            frequency,
            metricLevelNotification,
            alertTriggerMode,
            cautionActionDelayInSeconds,
            dangerActionDelayInSeconds,
            cautionAlarms,
            dangerAlarms);

        validateAndInitialize(
            metricGroupingID,
            combinationOperatorCookie,
            comparisonOperatorCookie,
            cautionAlertPeriod,
            cautionMinNumPerPeriod,
            dangerAlertPeriod,
            dangerMinNumPerPeriod,
            cautionTargetValue,
            dangerTargetValue);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(
        ESEBootstrapDescriptor bootstrapDescriptor,
        ESEMetricGroupingID metricGroupingID)
        throws ESEDescriptorException
    {
        // Default settings: a 15-second frequency, if-any, greater-than, zero caution and danger
        // targets, no action delays, 1-out-of-1 windows, no metric-level notification, trigger
        // mode 2 and empty alarm lists. The periods and the danger target pass validation, but an
        // active bootstrap descriptor with a null metricGroupingID still throws.
        this(
            bootstrapDescriptor,
            metricGroupingID,
            Frequency.getFrequencyInSeconds(15),
            kCombinationOperatorIfAny,
            kComparisonOperatorGreaterThan,
            new Long(0),
            new Long(0),
            0,
            0,
            1,
            1,
            1,
            1,
            false,
            2,
            new ESEAlertActionID[0],
            new ESEAlertActionID[0]);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(
        ESEBootstrapDescriptor bootstrapDescriptor,
        ESESimpleAlertDescriptor toClone,
        ESEMetricGroupingID metricGroupingID,
        boolean setInitiallyActiveFromClone)
        throws ESEDescriptorException, BadlyFormedNameException
    {
        // Names and module come from the bootstrap descriptor. Activity comes from the clone when
        // setInitiallyActiveFromClone is true, and from the bootstrap otherwise. Nothing here is
        // validated.
        super(bootstrapDescriptor.getNames(),
                  toClone,
                  (setInitiallyActiveFromClone) ? toClone.isIndividuallyActive()
                                                : bootstrapDescriptor.isIndividuallyActive(),
                  bootstrapDescriptor.getModuleID(),
                  SimpleAlertItemType.kSimpleAlertItemType);

        // This copies every alert field from toClone, including its metric grouping.
        initializeClone(toClone);

        // This must run after initializeClone so that the given grouping replaces the copied one;
        // it is stored even when it is null.
        fMetricGroupingID = metricGroupingID;
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(ESESimpleAlertDescriptor toClone)
    {
        // A plain copy: the superclass copies its own state and initializeClone copies the alert
        // fields by reference, with no validation.
        super(toClone);

        initializeClone(toClone);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(
        ESEModuleID newOwningModuleID,
        ESESimpleAlertDescriptor toClone)
    {
        // The copy takes a different owning module; the alert fields stay the same as toClone's.
        super(newOwningModuleID, toClone);

        initializeClone(toClone);
    }


    ////////////////////////////////


    public ESESimpleAlertDescriptor(
        LocalizedStringMap newName,
        ESESimpleAlertDescriptor toClone)
    throws BadlyFormedNameException
    {
        // The superclass applies and checks the new name; the alert fields are copied unchanged.
        super(newName, toClone);

        initializeClone(toClone);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor(String newName, ESESimpleAlertDescriptor toClone)
    throws BadlyFormedNameException
    {
        super(newName, toClone);

        initializeClone(toClone);
    }


    ///////////////////////


    public ESESimpleAlertDescriptor()
    {
    }


    ///////////////////////


    public AESEDescriptor generateSafeClone()
    {
        // Each generateSafeClone variant delegates to the matching copy constructor, so clones
        // skip validation and share the Long target values, which are immutable, and the grouping
        // ID reference.
        return new ESESimpleAlertDescriptor(this);
    }


    ///////////////////////


    public AESEDescriptor generateSafeClone(LocalizedStringMap newName)
    throws BadlyFormedNameException
    {
        return new ESESimpleAlertDescriptor(newName, this);
    }


    ///////////////////////


    public AESEDescriptor generateSafeClone(String newName)
    throws BadlyFormedNameException
    {
        return new ESESimpleAlertDescriptor(newName, this);
    }


    ////////////////////////////////


    public AESEBundledDescriptor generateSafeClone(ESEModuleID owningModuleID)
    {
        return new ESESimpleAlertDescriptor(owningModuleID, this);
    }


    ///////////////////////


    public ESEMetricGroupingID getMetricGroupingID()
    {
        return fMetricGroupingID;
    }


    ///////////////////////


    public int getCombinationOperatorCookie()
    {
        return fCombinationOperatorCookie;
    }


    ///////////////////////


    public int getComparisonOperatorCookie()
    {
        return fComparisonOperatorCookie;
    }


    ///////////////////////


    public Number getCautionTargetValue()
    {
        // This returns the same Long field widened to Number, and may be null.
        return fCautionTargetValue;
    }


    ///////////////////////


    public Number getDangerTargetValue()
    {
        return fDangerTargetValue;
    }


    ////////////////////////////


    public Long getCautionTargetValueAsLong()
    {
        // The Long-typed form is what initializeClone uses, since initialize takes Long
        // parameters.
        return fCautionTargetValue;
    }


    ///////////////////////


    public Long getDangerTargetValueAsLong()
    {
        return fDangerTargetValue;
    }


    ///////////////////////


    public int getCautionAlertPeriod()
    {
        return fCautionAlertPeriod;
    }


    ///////////////////////


    public int getCautionMinNumPerPeriod()
    {
        return fCautionMinNumPerPeriod;
    }


    ///////////////////////


    public int getDangerAlertPeriod()
    {
        return fDangerAlertPeriod;
    }


    ///////////////////////


    public int getDangerMinNumPerPeriod()
    {
        return fDangerMinNumPerPeriod;
    }


    ///////////////////////


    public boolean getMetricLevelNotification()
    {
        // No separate field is kept; the value is the superclass component-level flag, which the
        // constructors set from metricLevelNotification.
        return getComponentLevelNotification();
    }


    ///////////////////////


    public String toString()
    {
        // Appends the alert fields to the superclass description; null targets print as "null".
        return super.toString() +
               ", caution period: " + getCautionAlertPeriod() +
               ", caution minimum per period: " + getCautionMinNumPerPeriod() +
               ", danger period: " + getDangerAlertPeriod() +
               ", danger minimum per period: " + getDangerMinNumPerPeriod() +
               ", metric grouping id: (" + getMetricGroupingID() + ")" +
               ", combination operator: " + getCombinationOperatorCookie() +
               ", comparison operator: " + getComparisonOperatorCookie() +
               ", caution value: " + getCautionTargetValue() +
               ", danger value: " + getDangerTargetValue() +
               ", metric level notification: " + getMetricLevelNotification();
    }


    ///////////////////////


    private void validateAndInitialize(
        ESEMetricGroupingID metricGroupingID,
        int combinationOperatorCookie,
        int comparisonOperatorCookie,
        int cautionAlertPeriod,
        int cautionMinNumPerPeriod,
        int dangerAlertPeriod,
        int dangerMinNumPerPeriod,
        Long cautionTargetValue,
        Long dangerTargetValue)
        throws ESEDescriptorException
    {
        // The period and grouping checks apply only to individually active alerts, so an inactive
        // one may carry, say, a period of 0. The operator and danger-target checks apply in every
        // case.
        if (isIndividuallyActive())
        {
            // Rejects non-positive counts and a minimum above its period; for example, caution 3
            // out of 2 fails, while 2 out of 2 passes.
            if ((cautionAlertPeriod <= 0) ||
                (dangerAlertPeriod <= 0) ||
                (cautionMinNumPerPeriod <= 0) ||
                (dangerMinNumPerPeriod <= 0) ||
                (cautionMinNumPerPeriod > cautionAlertPeriod) ||
                (dangerMinNumPerPeriod > dangerAlertPeriod))
            {
                // The position order (name, danger minimum, danger period, caution minimum,
                // caution period) is what the localized message and the English text below index
                // into.
                String[] errMsgVals =
                    { getName(),
                      Integer.toString(dangerMinNumPerPeriod),
                      Integer.toString(dangerAlertPeriod),
                      Integer.toString(cautionMinNumPerPeriod),
                      Integer.toString(cautionAlertPeriod) };
                ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_Bad_Period_Numbers_Error", errMsgVals);

                throw new ESEDescriptorException(
                    "bad sustained alert values - danger at least " + errMsgVals[1] +
                        " out of " + errMsgVals[2] +
                        " and caution at least " + errMsgVals[3] +
                        " out of " + errMsgVals[4], message);
            }
    
            // An active alert cannot run without an input grouping.
            if (metricGroupingID == null)
            {
                ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_No_Input_Metric_Grouping_Error",
                    getName(), false);

                throw new ESEDescriptorException("active alert must have non-null metric grouping", message);
            }
        }

        // Only 1 and 2 are accepted.
        if ((combinationOperatorCookie != kCombinationOperatorIfAny) &&
            (combinationOperatorCookie != kCombinationOperatorIfAll))
        {
            ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_Illegal_Combination_Operator_Cookie_Error",
                getName(), false);
 
            throw new ESEDescriptorException("out of range combination operator", message);
        }
        // Only 1 through 4 are accepted; any other value, such as 0 from a default int, is
        // rejected.
        if ((comparisonOperatorCookie != kComparisonOperatorLessThan) &&
            (comparisonOperatorCookie != kComparisonOperatorGreaterThan) &&
            (comparisonOperatorCookie != kComparisonOperatorEqualTo) &&
            (comparisonOperatorCookie != kComparisonOperatorNotEqualTo))
        {
            ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_Illegal_Comparison_Operator_Cookie_Error",
                getName(), false);
 
            throw new ESEDescriptorException("out of range comparison operator", message);
        }
        // The danger target is required even for inactive alerts; a null caution target is
        // allowed.
        if (dangerTargetValue == null)
        {
            ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_No_Danger_Target_Level_Error",
                getName(), false);

            throw new ESEDescriptorException("alert must have a danger target", message);
        }

        // This is reached only after all checks pass.
        initialize(
            metricGroupingID,
            combinationOperatorCookie,
            comparisonOperatorCookie,
            cautionAlertPeriod,
            cautionMinNumPerPeriod,
            dangerAlertPeriod,
            dangerMinNumPerPeriod,
            cautionTargetValue,
            dangerTargetValue);
    }


    ///////////////////////


    private void initialize(
        ESEMetricGroupingID metricGroupingID,
        int combinationOperatorCookie,
        int comparisonOperatorCookie,
        int cautionAlertPeriod,
        int cautionMinNumPerPeriod,
        int dangerAlertPeriod,
        int dangerMinNumPerPeriod,
        Long cautionTargetValue,
        Long dangerTargetValue)
    {
        // Assigns the fields with no checks; callers either validate first or copy an instance
        // that already exists.
        fMetricGroupingID = metricGroupingID;
        fCombinationOperatorCookie = combinationOperatorCookie;
        fComparisonOperatorCookie = comparisonOperatorCookie;
        fCautionAlertPeriod = cautionAlertPeriod;
        fCautionMinNumPerPeriod = cautionMinNumPerPeriod;
        fDangerAlertPeriod = dangerAlertPeriod;
        fDangerMinNumPerPeriod = dangerMinNumPerPeriod;
        fCautionTargetValue = cautionTargetValue;
        fDangerTargetValue = dangerTargetValue;
    }


    ///////////////////////


    private void initializeClone(ESESimpleAlertDescriptor toClone)
    {
        // Copies through the getters, so it copies whatever a subclass returns from them.
        initialize(
            toClone.getMetricGroupingID(),
            toClone.getCombinationOperatorCookie(),
            toClone.getComparisonOperatorCookie(),
            toClone.getCautionAlertPeriod(),
            toClone.getCautionMinNumPerPeriod(),
            toClone.getDangerAlertPeriod(),
            toClone.getDangerMinNumPerPeriod(),
            toClone.getCautionTargetValueAsLong(),
            toClone.getDangerTargetValueAsLong());
    }


    ////////////////////////////////


    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Adds nothing; any per-class data goes through writeExternalCallback1.
        super.writeExternal(out);
    }


    ////////////////////////////////


    protected void writeExternalCallback1(ObjectOutput out) throws IOException
    {
        // The write order is grouping, two cookies, caution minimum, caution period, danger
        // minimum, danger period, caution target, danger target. The minimums come before the
        // periods, unlike the constructor parameter order, and readExternalCallback1 must match
        // this order exactly.
        out.writeObject(fMetricGroupingID);
        out.writeInt(fCombinationOperatorCookie);
        out.writeInt(fComparisonOperatorCookie);
        out.writeInt(fCautionMinNumPerPeriod);
        out.writeInt(fCautionAlertPeriod);
        out.writeInt(fDangerMinNumPerPeriod);
        out.writeInt(fDangerAlertPeriod);
        out.writeObject(fCautionTargetValue);
        out.writeObject(fDangerTargetValue);
    }


    ////////////////////////////////


    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
    }


    ////////////////////////////////


    protected void readExternalCallback1(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Mirrors the write order field for field. The values read back are not validated, so
        // out-of-range cookies or periods are kept as read.
        fMetricGroupingID = (ESEMetricGroupingID)in.readObject();
        fCombinationOperatorCookie = in.readInt();
        fComparisonOperatorCookie = in.readInt();
        fCautionMinNumPerPeriod = in.readInt();
        fCautionAlertPeriod = in.readInt();
        fDangerMinNumPerPeriod = in.readInt();
        fDangerAlertPeriod = in.readInt();
        // Both targets are written with writeObject, so a null caution target comes back as null.
        fCautionTargetValue = (Long)in.readObject();
        fDangerTargetValue = (Long)in.readObject();
    }


    ////////////////////////////////


    public ItemType getType()
    {
        // Fixed for every instance, matching the type the bootstrap-clone constructor passes to
        // the superclass.
        return SimpleAlertItemType.kSimpleAlertItemType;
    }


    ////////////////////////////////


    public static IBundledDescriptorFactory<ESESimpleAlertDescriptor> getDescriptorFactory()
    {
        // A single static factory instance is shared by all callers.
        return sDescriptorFactory;
    }
}
