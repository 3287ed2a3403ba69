package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>
 * This class represents an Alert Threshold. It is a part of the metric alert conditions tree
 * within an alert bundle.
 * </p>
 * 
 * 
 */
public class AlertThresholdDescriptor implements Externalizable {
  private static final long serialVersionUID = -1L;

  /**
   * The operator is held both as the enum and as its int value. The main constructor derives the
   * int from the enum, and the copy constructor and readExternal take each separately from their
   * source. A no-arg instance has 0 and null until readExternal runs.
   */
  private int fComparisonOperatorValue;
  private ComparisonOperator fComparisonOperator;
  private Long fCautionTargetValue, fDangerTargetValue;

  /**
   * Enumeration for the comparison operator for an alert threshold
   */
  public enum ComparisonOperator {
    /**
     * These numbers travel through getValue, the int field and fromValues. Changing them changes
     * the meaning of stored values.
     */
    LESS_THAN(1), GREATER_THAN(2), EQUAL_TO(3), NOT_EQUAL_TO(4);

    private final int fValue;

    ComparisonOperator(int value) {
      fValue = value;
    }

    /**
     * Method to fetch the value for this comparator
     * 
     * @return The value for this comparator
     */
    public int getValue() {
      return fValue;
    }

    /**
     * @param val The value to lookup to find a corresponding ComparisonOperator
     * @return The corresponding ComparisonOperator
     */
    public static ComparisonOperator fromValues(int val) {
      // Maps 1 to 4 back to constants. Any other value, including 0, gives null.
      if (val == 1) {
        return LESS_THAN;
      } else if (val == 2) {
        return GREATER_THAN;
      } else if (val == 3) {
        return EQUAL_TO;
      } else if (val == 4) {
        return NOT_EQUAL_TO;
      } else {
        return null;
      }
    }
  }

  // default values for the alert period and number fields
  private int fCautionAlertPeriod = 1, fCautionMinNumPerPeriod = 1, fDangerAlertPeriod = 1,
      fDangerMinNumPerPeriod = 1;

  /**
   * @param operator A valid comparison operator
   * @param cautionTargetValue The value at which the caution alert should go off
   * @param dangerTargetValue The value at which the danger alert should go off
   * @param cautionAlertPeriod The period for the caution number of evaluations that can go by before an alert goes off
   * @param cautionMinNumPerPeriod The number of the caution evaluations that must be true before an alert goes off
   * @param dangerAlertPeriod The period for the danger number of evaluations that can go by before an alert goes off
   * @param dangerMinNumPerPeriod The number of the danger evaluations that must go by before an alert goes off
   * @throws ESEDescriptorException the bad sustained alert values - danger at least x out of z and caution at least y
   *     out of z
   */
  public AlertThresholdDescriptor(ComparisonOperator operator, Long cautionTargetValue,
      Long dangerTargetValue, int cautionAlertPeriod, int cautionMinNumPerPeriod,
      int dangerAlertPeriod, int dangerMinNumPerPeriod) throws ESEDescriptorException {
    // The enum is stored first, and validateAndInitialize then sets the int from
    // operator.getValue(). A null operator throws NullPointerException at that call.
    this.fComparisonOperator = operator;
    validateAndInitialize(operator.getValue(), cautionAlertPeriod, cautionMinNumPerPeriod, dangerAlertPeriod,
        dangerMinNumPerPeriod, cautionTargetValue, dangerTargetValue);
  }

  /**
   * Constructor to use when this object is a copy of toClone
   * 
   * @param toClone the AlertThresholdDescriptor to clone
   */
  public AlertThresholdDescriptor(AlertThresholdDescriptor toClone) {
    // Copies the enum and every value from toClone without re-running the range checks.
    this.fComparisonOperator = toClone.getComparisonOperator();
    initializeClone(toClone);
  }

  /**
   * Default, no-arg constructor for externalization
   */
  public AlertThresholdDescriptor() {
    super();
  }

  /**
   * Performs a validation on some of the values and initializes them
   * 
   * @param comparisonOperator A valid comparison operator
   * @param cautionAlertPeriod The period for the caution number of evaluations that can go by before an alert goes off
   * @param cautionMinNumPerPeriod The number of the caution evaluations that must be true before an alert goes off
   * @param dangerAlertPeriod The period for the danger number of evaluations that can go by before an alert goes off
   * @param dangerMinNumPerPeriod The number of the danger evaluations that must go by before an alert goes off
   * @param cautionTargetValue The value at which the caution alert should go off
   * @param dangerTargetValue The value at which the danger alert should go off
   * @throws ESEDescriptorException if the bad sustained alert values - danger at least x out of z and caution at least y
   *     out of z
   */
  private void validateAndInitialize(int comparisonOperator, int cautionAlertPeriod,
      int cautionMinNumPerPeriod, int dangerAlertPeriod, int dangerMinNumPerPeriod,
      Long cautionTargetValue, Long dangerTargetValue) throws ESEDescriptorException {
    // Rules: operator ≥ 1, each period ≥ 1, each minimum ≥ 1 and no larger than its own period.
    // For example, danger 3 out of 5 with caution 2 out of 4 passes, but caution 6 out of 5 fails.
    // There is no upper bound on the operator value here.
    if (comparisonOperator < 1 || cautionAlertPeriod < 1 || dangerAlertPeriod < 1
        || cautionMinNumPerPeriod < 1 || dangerMinNumPerPeriod < 1
        || cautionMinNumPerPeriod > cautionAlertPeriod || dangerMinNumPerPeriod > dangerAlertPeriod) {
      // The order is danger minimum, danger period, caution minimum, caution period. The English
      // text and the localized message arguments both rely on it.
      String[] errMsgVals =
          new String[] { Integer.toString(dangerMinNumPerPeriod), Integer.toString(dangerAlertPeriod),
              Integer.toString(cautionMinNumPerPeriod), Integer.toString(cautionAlertPeriod), };
      ILocalizableMessage message =
          new FormattedLocalizableMessage("Alert_Has_Bad_Period_Numbers_Error", errMsgVals);
      throw new ESEDescriptorException(new StringBuilder()
          .append("bad sustained alert values - danger at least ").append(errMsgVals[0])
          .append(" out of ").append(errMsgVals[1]).append(" and caution at least ")
          .append(errMsgVals[2]).append(" out of ").append(errMsgVals[3]).toString(),
          message);
    }

    // Fields are assigned only after every check has passed.
    initialize(comparisonOperator, cautionAlertPeriod, cautionMinNumPerPeriod, dangerAlertPeriod,
        dangerMinNumPerPeriod, cautionTargetValue, dangerTargetValue);
  }

  /**
   * Simply sets the values for all of the fields. Should not be called directly. Use validateAndInitialize() instead.
   * 
   * @param comparisonOperator The comparison operator
   * @param cautionAlertPeriod The period for the caution number of evaluations that can go by before an alert goes off
   * @param cautionMinNumPerPeriod The number of the caution evaluations that must be true before an alert goes off
   * @param dangerAlertPeriod The period for the danger number of evaluations that can go by before an alert goes off
   * @param dangerMinNumPerPeriod The number of the danger evaluations that must go by before an alert goes off
   * @param cautionTargetValue The value at which the caution alert should go off
   * @param dangerTargetValue The value at which the danger alert should go off
   */
  private void initialize(int comparisonOperator, int cautionAlertPeriod, int cautionMinNumPerPeriod,
      int dangerAlertPeriod, int dangerMinNumPerPeriod, Long cautionTargetValue, Long dangerTargetValue) {
    this.fComparisonOperatorValue = comparisonOperator;
    this.fCautionAlertPeriod = cautionAlertPeriod;
    this.fCautionMinNumPerPeriod = cautionMinNumPerPeriod;
    this.fDangerAlertPeriod = dangerAlertPeriod;
    this.fDangerMinNumPerPeriod = dangerMinNumPerPeriod;
    // Both targets are copied into new Long instances. A null target throws NullPointerException
    // here.
    this.fCautionTargetValue = new Long(cautionTargetValue.longValue());
    this.fDangerTargetValue = new Long(dangerTargetValue.longValue());
  }

  /**
   * Initializes this object based off of toClone
   * 
   * @param toClone The object to base this one off of
   */
  private void initializeClone(AlertThresholdDescriptor toClone) {
    // Reuses initialize directly, so the copy holds whatever toClone holds, unchecked.
    initialize(toClone.getComparisonOperatorValue(), toClone.getCautionAlertPeriod(),
        toClone.getCautionMinNumPerPeriod(), toClone.getDangerAlertPeriod(),
        toClone.getDangerMinNumPerPeriod(), toClone.getCautionTargetValue(), toClone.getDangerTargetValue());
  }

  /**
   * @return The value used for the caution target
   */
  public Long getCautionTargetValue() {
    return this.fCautionTargetValue;
  }

  /**
   * @return The value used for the danger target
   */
  public Long getDangerTargetValue() {
    return this.fDangerTargetValue;
  }

  /**
   * @return The integer comparison operator value
   */
  public int getComparisonOperatorValue() {
    return this.fComparisonOperatorValue;
  }

  /**
   * @return The comparison operator
   */
  public ComparisonOperator getComparisonOperator() {
    return this.fComparisonOperator;
  }

  /**
   * @return The number of caution evaluations to include in the overall alert period
   */
  public int getCautionAlertPeriod() {
    return this.fCautionAlertPeriod;
  }

  /**
   * @return The number of caution evaluations that have to be true within the period before a caution alert goes off
   */
  public int getCautionMinNumPerPeriod() {
    return this.fCautionMinNumPerPeriod;
  }

  /**
   * @return The number of danger evaluations to include in the overall alert period
   */
  public int getDangerAlertPeriod() {
    return this.fDangerAlertPeriod;
  }

  /**
   * @return The number of danger evaluations that have to be true within the period before a danger alert goes off
   */
  public int getDangerMinNumPerPeriod() {
    return this.fDangerMinNumPerPeriod;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Stream layout: four period ints, caution target, danger target, operator enum, operator int.
    // readExternal must read in exactly this order.
    out.writeInt(fCautionAlertPeriod);
    out.writeInt(fCautionMinNumPerPeriod);
    out.writeInt(fDangerAlertPeriod);
    out.writeInt(fDangerMinNumPerPeriod);
    out.writeObject(fCautionTargetValue);
    out.writeObject(fDangerTargetValue);
    out.writeObject(fComparisonOperator);
    out.writeInt(fComparisonOperatorValue);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    fCautionAlertPeriod = in.readInt();
    fCautionMinNumPerPeriod = in.readInt();
    fDangerAlertPeriod = in.readInt();
    fDangerMinNumPerPeriod = in.readInt();
    fCautionTargetValue = (Long) in.readObject();
    fDangerTargetValue = (Long) in.readObject();
    // The enum is restored by serialization, independently of the int that follows. The two are
    // not checked against each other.
    fComparisonOperator = (ComparisonOperator) in.readObject();
    fComparisonOperatorValue = in.readInt();
  }
}
