package com.dorratra.apm.catalyst.common;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert that the infrastructure management reports on a system: what, how severe, when, where
 * from, and whether it is cleared.
 */
public class Alert implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The severities of alerts, by their names.
	 */
	public enum AlertSeverity
	{
		UNKNOWN("Unknown"), NORMAL("Normal"), INFORMATIONAL("Informational"), MINOR("Minor"), MAJOR("Major"), CRITICAL("Critical"), FATAL("Fatal");

		private final String fSeverity;

		private AlertSeverity(String severity)
		{
			fSeverity = severity;
		}

		/**
		 * @return the name of the severity, as alerts carry it
		 */
		public String getSeverity()
		{
			return fSeverity;
		}

		/**
		 * @return the severity of the name (case does not matter); UNKNOWN for any other
		 */
		public static AlertSeverity getSeverity(String severity)
		{
			for (AlertSeverity value : values())
			{
				if (value.fSeverity.equalsIgnoreCase(severity) || value.name().equalsIgnoreCase(severity))
				{
					return value;
				}
			}
			return UNKNOWN;
		}
	}

	private final String fMdrElementId;

	private final String fName;

	private final String fType;

	private final String fSummary;

	private final String fDescription;

	private final String fSeverity;

	private final Date fOccurrenceTime;

	private final String fAlertedMdrProdInstance;

	private final String fUrlParams;

	private final ComputerSystem fHost;

	private final boolean fCleared;

	public Alert(String mdrElementId, String name, String type, String summary, String description, String severity, Date occurrenceTime,
		String alertedMdrProdInstance, String urlParams, ComputerSystem host, boolean cleared)
	{
		fMdrElementId = mdrElementId;
		fName = name;
		fType = type;
		fSummary = summary;
		fDescription = description;
		fSeverity = severity;
		fOccurrenceTime = occurrenceTime == null ? null : new Date(occurrenceTime.getTime());
		fAlertedMdrProdInstance = alertedMdrProdInstance;
		fUrlParams = urlParams;
		fHost = host;
		fCleared = cleared;
	}

	/**
	 * @return the id of the alert in the management data repository, or null for a notice that all
	 *         alerts of the host are cleared
	 */
	public String getMdrElementId()
	{
		return fMdrElementId;
	}

	public String getName()
	{
		return fName;
	}

	public String getType()
	{
		return fType;
	}

	public String getSummary()
	{
		return fSummary;
	}

	public String getDescription()
	{
		return fDescription;
	}

	/**
	 * @return the name of the severity (see AlertSeverity)
	 */
	public String getSeverity()
	{
		return fSeverity;
	}

	public Date getOccurrenceTime()
	{
		return fOccurrenceTime == null ? null : new Date(fOccurrenceTime.getTime());
	}

	/**
	 * @return the product instance that reported the alert
	 */
	public String getAlertedMdrProdInstance()
	{
		return fAlertedMdrProdInstance;
	}

	/**
	 * @return the parameters of the link to the alert in the reporting product
	 */
	public String getUrlParams()
	{
		return fUrlParams;
	}

	/**
	 * @return the system the alert is on
	 */
	public ComputerSystem getHost()
	{
		return fHost;
	}

	public boolean isCleared()
	{
		return fCleared;
	}

	public String toString()
	{
		return fMdrElementId + " " + fSeverity + " " + fSummary + (fCleared ? " (cleared)" : "");
	}
}
