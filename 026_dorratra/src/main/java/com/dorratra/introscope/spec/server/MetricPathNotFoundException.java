/*
 * Specializes ESEResourceNotFoundException for a metric path; the no-argument and string
 * constructors attach the Unknown_Error localizable message key, while the Throwable constructor
 * passes only the cause upward.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class MetricPathNotFoundException extends ESEResourceNotFoundException {

	  private static final long serialVersionUID = -5668566899539302316L;

	  public MetricPathNotFoundException() {

	    super(new SimpleLocalizableMessage("Unknown_Error"));
	  }

	  /**
	   * @param technicalMessage describes technical detail of type <i>technicalMessage</i>
	   */
	  public MetricPathNotFoundException(String technicalMessage) {

	    super(technicalMessage, new SimpleLocalizableMessage("Unknown_Error"));
	  }

	  public MetricPathNotFoundException(Throwable t) {

	    super(t);
	  }

	}
