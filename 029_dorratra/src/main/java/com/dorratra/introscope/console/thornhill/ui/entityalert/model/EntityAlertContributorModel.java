/*
 * Holds one metric's alert settings: a summary thresholds model, a locations thresholds model that
 * customer-experience entities never get, a problem type, a disabled flag, plus a triage-map state
 * listener and status. Thresholds are validated and tested for being defined against the current
 * problem type, so changing the type changes what counts as defined or valid. Equality, hashing
 * and dirtiness cover the name, type, flag and both threshold models, never the listener or
 * status. Listeners added here are passed on to the threshold models so their edits reach the same
 * observers.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.manager.application.ATriageMapAlertStateListener;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AlertThresholdError;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EntityAlertThresholdError;

public class EntityAlertContributorModel extends AAlertModel
{
  private String fMetricName;
  private AlertThresholdsModel fSummaryThresholds;
  private AlertThresholdsModel fLocationsThresholds;
  private AlertProblemType fProblemType;
  private boolean fDisabled;
  private ATriageMapAlertStateListener fAlertStateListener;
  private Integer fAlertStatus;

  /**
   * Starts with the default problem type, enabled, and empty thresholds; locations stay null for
   * CUSTOMER_EXPERIENCE, and every null check below relies on that.
   */
  public EntityAlertContributorModel(String metricName, EntityAlertEntityType entityType)
  {
    fMetricName = metricName;
    fProblemType = AlertProblemType.kDefault;
    fDisabled = false;

    fSummaryThresholds = new AlertThresholdsModel();
    if (entityType != EntityAlertEntityType.CUSTOMER_EXPERIENCE)
      fLocationsThresholds = new AlertThresholdsModel();
  }

  /**
   * Deep-copies both threshold models so editing the copy leaves the source untouched; the state
   * listener and alert status are not copied and start null.
   */
  public EntityAlertContributorModel(EntityAlertContributorModel copy)
  {
    fMetricName = copy.getMetricName();
    fSummaryThresholds = ((copy.getSummaryThresholds() == null) ? null : new AlertThresholdsModel(copy.getSummaryThresholds()));

    fLocationsThresholds = ((copy.getLocationsThresholds() == null) ? null : new AlertThresholdsModel(copy.getLocationsThresholds()));

    fProblemType = copy.getProblemType();
    fDisabled = copy.isDisabled();
  }

  /**
   * Compares metric name, problem type, disabled flag and both threshold models, treating two
   * nulls as equal; listener and status are ignored, matching hashCode.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof EntityAlertContributorModel)) return false;

    EntityAlertContributorModel copy = (EntityAlertContributorModel)obj;

    if (this.fMetricName == null) {
      if (copy.getMetricName() != null)
        return false;
    }
    else if (!this.fMetricName.equals(copy.getMetricName())) return false;

    if (!this.fProblemType.equals(copy.getProblemType())) return false;

    if (this.fDisabled != copy.isDisabled()) return false;

    if (this.fSummaryThresholds == null) {
      if (copy.getSummaryThresholds() != null)
        return false;
    }
    else if (!this.fSummaryThresholds.equals(copy.getSummaryThresholds())) return false;

    if (this.fLocationsThresholds == null) {
      if (copy.getLocationsThresholds() != null)
        return false;
    }
    else if (!this.fLocationsThresholds.equals(copy.getLocationsThresholds())) return false;

    return true;
  }

  /**
   * Folds each non-null field into the usual 31-multiplier hash; a null field adds no term, which
   * stays consistent with equals because equal objects have the same null fields.
   */
  public int hashCode()
  {
    int result = 1;
    if (this.fMetricName != null) {
      result = 31 * result + this.fMetricName.hashCode();
    }
    result = 31 * result + this.fProblemType.hashCode();
    result = 31 * result + Boolean.valueOf(this.fDisabled).hashCode();

    if (this.fSummaryThresholds != null) {
      result = 31 * result + this.fSummaryThresholds.hashCode();
    }
    if (this.fLocationsThresholds != null) {
      result = 31 * result + this.fLocationsThresholds.hashCode();
    }

    return result;
  }

  /**
   * Checks summary first, then locations, each against the current problem type; the first failure
   * tags the error with its category and stops. The error may be null when only the result is
   * wanted.
   */
  public boolean validate(EntityAlertThresholdError error)
  {
    if ((this.fSummaryThresholds != null) && (!this.fSummaryThresholds.validate(fProblemType, error))) {
      if (error != null) error.setMetricCategory(EntityAlertMetricCategory.SUMMARY);
      return false;
    }

    if ((this.fLocationsThresholds != null) && (!this.fLocationsThresholds.validate(fProblemType, error))) {
      if (error != null) error.setMetricCategory(EntityAlertMetricCategory.LOCATIONS);
      return false;
    }

    // When both groups exist they must agree on being defined: with summary values set but
    // locations empty, the error names LOCATIONS as missing values, and the reverse case names
    // SUMMARY.
    if ((this.fSummaryThresholds != null) && (this.fLocationsThresholds != null)) {
      boolean bSummaryDefined = this.fSummaryThresholds.isDefined(this.fProblemType);
      boolean bLocationsDefined = this.fLocationsThresholds.isDefined(this.fProblemType);
      if (bSummaryDefined != bLocationsDefined) {
        if (error != null) {
          error.setMetricCategory((bSummaryDefined) ? EntityAlertMetricCategory.LOCATIONS : EntityAlertMetricCategory.SUMMARY);
          error.setErrorType(AlertThresholdError.AlertThresholdErrorType.ERROR_MISSINGVALUES);
        }
        return false;
      }
    }
    return true;
  }

  /**
   * True when every present threshold group is defined for the problem type; with no groups at all
   * it is also true.
   */
  public boolean isAlertDefined()
  {
    if ((this.fSummaryThresholds != null) && (!this.fSummaryThresholds.isDefined(this.fProblemType))) return false;
    if ((this.fLocationsThresholds != null) && (!this.fLocationsThresholds.isDefined(this.fProblemType))) return false;
    return true;
  }

  public AlertThresholdsModel getSummaryThresholds()
  {
    return this.fSummaryThresholds;
  }

  public void setSummaryThresholds(AlertThresholdsModel summaryThresholds)
  {
    this.fSummaryThresholds = summaryThresholds;
  }

  public AlertThresholdsModel getLocationsThresholds()
  {
    return this.fLocationsThresholds;
  }

  public void setLocationsThresholds(AlertThresholdsModel locationsThresholds)
  {
    this.fLocationsThresholds = locationsThresholds;
  }

  /**
   * Fires the pre-change and changed notices only on an actual change, so setting the same type is
   * silent.
   */
  public void setProblemType(AlertProblemType problemType)
  {
    if (this.fProblemType != problemType) {
      notifyModelPreChange();
      this.fProblemType = problemType;
      notifyModelChanged();
    }
  }

  public AlertProblemType getProblemType()
  {
    return this.fProblemType;
  }

  /**
   * Same pattern as setProblemType: no notices when the flag is unchanged.
   */
  public void setDisabled(boolean disabled)
  {
    if (this.fDisabled != disabled) {
      notifyModelPreChange();
      this.fDisabled = disabled;
      notifyModelChanged();
    }
  }

  public boolean isDisabled()
  {
    return this.fDisabled;
  }

  public String getMetricName()
  {
    return this.fMetricName;
  }

  public String toString()
  {
    return getMetricName();
  }

  /**
   * Resets type, flag and both threshold groups without notifying; EntityAlertContributorsModel
   * wraps its calls in the pre-change and changed notices.
   */
  public void clearAlert(boolean disable)
  {
    this.fProblemType = AlertProblemType.kDefault;
    this.fDisabled = disable;

    if (this.fSummaryThresholds != null) {
      this.fSummaryThresholds.clear();
    }
    if (this.fLocationsThresholds != null)
      this.fLocationsThresholds.clear();
  }

  /**
   * Sets the flag without any notice, unlike setDisabled.
   */
  public void disableAlert(boolean disable)
  {
    this.fDisabled = disable;
  }

  /**
   * Registers the listener here and on each threshold model present now; models set later through
   * the setters are not registered by this call.
   */
  public void addModelListener(AAlertModelListener listener)
  {
    super.addModelListener(listener);
    if (this.fSummaryThresholds != null) {
      this.fSummaryThresholds.addModelListener(listener);
    }
    if (this.fLocationsThresholds != null)
      this.fLocationsThresholds.addModelListener(listener);
  }

  /**
   * The argument must be non-null. A change in being defined is checked first and counts as dirty
   * on its own, before the field comparison in equals.
   */
  public boolean isDirty(EntityAlertContributorModel contributingAlert)
  {
    if (isAlertDefined() != contributingAlert.isAlertDefined()) return true;

    return !equals(contributingAlert);
  }

  /**
   * Default means the default problem type and every present threshold group in its default state
   * for that type.
   */
  public boolean isDefaultState()
  {
    if (fProblemType != AlertProblemType.kDefault) return false;

    if ((this.fSummaryThresholds != null) && (!this.fSummaryThresholds.isDefaultState(fProblemType))) return false;

    if ((this.fLocationsThresholds != null) && (!this.fLocationsThresholds.isDefaultState(fProblemType))) return false;

    return true;
  }

  public void setAlertStateListener(ATriageMapAlertStateListener listener)
  {
    this.fAlertStateListener = listener;
  }

  public ATriageMapAlertStateListener getAlertStateListener() {
    return this.fAlertStateListener;
  }

  public void setAlertStatus(Integer alertStatus) {
    this.fAlertStatus = alertStatus;
  }

  public Integer getAlertStatus()
  {
    return this.fAlertStatus;
  }

  /**
   * Tears down the state listener if one is set; the reference itself is kept.
   */
  public void unsubscribeAlertStatus()
  {
    if (this.fAlertStateListener != null)
      this.fAlertStateListener.tearDown();
  }
}
