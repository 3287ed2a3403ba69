package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * This exception indicates that the user deleted some metrics that cannot be purged.
 */
public class MetricCannotBePurgedException extends ESEException {

  private static final long serialVersionUID = 5572127052528898883L;

  /**
   * Uses the fixed message key "Metric_Cannot_Be_Purged_Error" when no detail is given.
   */
  public MetricCannotBePurgedException() {
    super(new SimpleLocalizableMessage("Metric_Cannot_Be_Purged_Error"));
  }

  /**
   * Creates an instance with the given technical description and localized description.
   */
  public MetricCannotBePurgedException(String technicalMessage, ILocalizableMessage localizedMessage) {
    super(technicalMessage, localizedMessage);
  }

  /**
   * Creates an instance with the given technical description, cause and a localized description.
   */
  public MetricCannotBePurgedException(String technicalMessage, Throwable cause, ILocalizableMessage localizedMessage) {
    // Use this form when the purge failed because of another exception, so that cause is passed
    // on.
    super(technicalMessage, cause, localizedMessage);
  }
}
