/*
 * Holds the settings of an alert as a module-owned descriptor: the evaluation frequency, trigger
 * mode, per-level action delays, the caution and danger action ID lists, and a broadcast flag.
 * Constructors that take explicit settings run validateAndInitialize after the superclass has set
 * the name and module. Copy-style constructors pass a source alert to initializeClone, which
 * copies its values without re-checking them. Both routes end in initialize, the one place that
 * assigns the settings. writeExternal and readExternal stream the superclass state, then a
 * subclass hook, then these fields in one fixed order.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AESEAlertDescriptor extends AESEBundledDescriptor
{
	private static final long serialVersionUID = -5559794561827330641L;
	private Frequency fFrequency;

	/**
	 * Meant to hold one of the kAlertTriggerMode constants below, but constructors store whatever
	 * int they are given without a range check.
	 */
	private int fAlertTriggerMode;
	private boolean fComponentLevelNotification;
	private int fCautionActionDelayInSeconds;
	private int fDangerActionDelayInSeconds;
	/**
	 * When set through validateAndInitialize, both arrays are non-null and free of null entries,
	 * and a zero-length array means no actions; clones hold the same array objects as their source
	 * because initialize assigns references without copying.
	 */
	private ESEAlertActionID[] fCautionAlarms;
	private ESEAlertActionID[] fDangerAlarms;

	public static final int kAlertTriggerModeEachPeriod = 1;
	public static final int kAlertTriggerModeEscalatingEdges = 2;
	public static final int kAlertTriggerModeResolution = 3;
	public static final int kAlertTriggerModeResolutionFinalStateOnly = 4;

	/**
	 * Status codes that getStringFromStatus turns into text keys; no field of this class stores
	 * them.
	 */
	public static final int kAlertStatusNoData = 0;
	public static final int kAlertStatusOK = 1;
	public static final int kAlertStatusCaution = 2;
	public static final int kAlertStatusDanger = 3;
	
	/**
	 * No constructor sets this, so clones made through initializeClone start at false whatever the
	 * source holds; only setBroadcast or readExternal change it.
	 */
	private boolean fBroadcast = false;

	/**
	 * Takes an explicit item type and activation flag, then copies the alert settings from toClone
	 * without checking them; the superclass still validates the name and module and may throw
	 * before anything is copied.
	 */
	protected AESEAlertDescriptor(LocalizedStringMap name, AESEAlertDescriptor toClone, boolean initiallyActive, ESEModuleID moduleID, ItemType itemType) 
									throws BadlyFormedNameException,
									       ESEDescriptorException
	{
		super(name, initiallyActive, moduleID, itemType);
		initializeClone(toClone);
	}
	
	protected AESEAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
								  Frequency frequency,
								  boolean componentLevelNotification,
								  int alertTriggerMode,
								  int cautionActionDelayInSeconds,
								  int dangerActionDelayInSeconds,
								  ESEAlertActionID[] cautionAlarms,
								  ESEAlertActionID[] dangerAlarms)
								  throws ESEDescriptorException
	{
		// The alert settings are checked after the superclass constructor returns and may throw
		// ESEDescriptorException.
		super(bootstrapDescriptor);
		validateAndInitialize(frequency,
							  componentLevelNotification,
							  alertTriggerMode,
							  cautionActionDelayInSeconds,
							  dangerActionDelayInSeconds,
							  cautionAlarms,
							  dangerAlarms);
	}
	
	protected AESEAlertDescriptor(LocalizedStringMap name,
			  					  ESEModuleID moduleID,
								  Frequency frequency,
								  boolean componentLevelNotification,
								  int alertTriggerMode,
								  int cautionActionDelayInSeconds,
								  int dangerActionDelayInSeconds,
								  ESEAlertActionID[] cautionAlarms,
								  ESEAlertActionID[] dangerAlarms)
						   	  throws BadlyFormedNameException,
								     ESEDescriptorException
	{
		// Always active and typed as a simple alert item; the superclass validates the name and
		// module before the alert settings are checked.
		super(name, true, moduleID, SimpleAlertItemType.kSimpleAlertItemType);
		validateAndInitialize(frequency,
							  componentLevelNotification,
							  alertTriggerMode,
							  cautionActionDelayInSeconds,
							  dangerActionDelayInSeconds,
							  cautionAlarms,
							  dangerAlarms);
	}


	protected AESEAlertDescriptor(String name,
								  ESEModuleID moduleID,
								  Frequency frequency,
								  boolean componentLevelNotification,
								  int alertTriggerMode,
								  int cautionActionDelayInSeconds,
								  int dangerActionDelayInSeconds,
								  ESEAlertActionID[] cautionAlarms,
								  ESEAlertActionID[] dangerAlarms)
							   	  throws BadlyFormedNameException,
										 ESEDescriptorException
	{
		// Same path as the LocalizedStringMap form, except that the base descriptor wraps the
		// plain name in a new map.
		super(name, true, moduleID, SimpleAlertItemType.kSimpleAlertItemType);
		validateAndInitialize(frequency,
							  componentLevelNotification,
							  alertTriggerMode,
							  cautionActionDelayInSeconds,
							  dangerActionDelayInSeconds,
							  cautionAlarms,
							  dangerAlarms);
	}

	/**
	 * Each copy constructor gets its name and module through the superclass copy path and its
	 * alert settings from toClone, and none of them runs the alert checks.
	 */
	protected AESEAlertDescriptor(AESEAlertDescriptor toClone)
	{
		super(toClone);
		initializeClone(toClone);
	}

	protected AESEAlertDescriptor(LocalizedStringMap newName, AESEAlertDescriptor toClone)
						  		  throws BadlyFormedNameException
	{
		super(newName, toClone);
		initializeClone(toClone);
	}

	protected AESEAlertDescriptor(String newName, AESEAlertDescriptor toClone)
						 		  throws BadlyFormedNameException
	{
		super(newName, toClone);
		initializeClone(toClone);
	}
	/**
	 * The new owning module replaces the source's module, and every other setting comes from
	 * toClone.
	 */
	protected AESEAlertDescriptor(ESEModuleID newOwningModuleID, AESEAlertDescriptor toClone)
	{
		super(newOwningModuleID, toClone);
		initializeClone(toClone);
	}

	/**
	 * Leaves every field at its default value; readExternal fills them for an object restored from
	 * a stream.
	 */
	protected AESEAlertDescriptor()
	{
	}

	/**
	 * Decided by the runtime class, so any subclass of ESESimpleAlertDescriptor also answers true.
	 */
	public boolean isSimpleAlert()
	{
		return this instanceof ESESimpleAlertDescriptor;
	}

	public boolean isSummaryAlert()
	{
		return this instanceof ESESummaryAlertDescriptor;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#getTypeNameSingularLocalizationKey()
	 */
	public String getTypeNameSingularLocalizationKey()
	{
		return "Alert_Noun";
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#getTypeNamePluralLocalizationKey()
	 */
	public String getTypeNamePluralLocalizationKey()
	{
		return "Alert_Plural_Noun";
	}
	
	public Frequency getFrequency()
	{
		return fFrequency;
	}
	
	public int getAlertTriggerMode()
	{
		return fAlertTriggerMode;
	}

	public boolean getComponentLevelNotification()
	{
		return fComponentLevelNotification;
	}

	public int getCautionActionDelayInSeconds()
	{
		return fCautionActionDelayInSeconds;
	}

	public int getDangerActionDelayInSeconds()
	{
		return fDangerActionDelayInSeconds;
	}	
	
	public ESEAlertActionID[] getCautionAlertActions()
	{
		return fCautionAlarms;
	}

	public ESEAlertActionID[] getDangerAlertActions()
	{
		return fDangerAlarms;
	}
	
	/**
	 * Maps the kAlertStatus codes 0 to 3 to their text keys; for example, 2 gives statusCaution,
	 * while any other value, such as -1 or 7, gives statusUNKNOWN.
	 */
	public static String getStringFromStatus(int status)
	{
		switch(status)
		{
		case 0:
			return "statusNoData";
		case 1:
			return "statusOK";
		case 2:
			return "statusCaution";
		case 3:
			return "statusDanger";
		}
		
		return "statusUNKNOWN";
	}

	/**
	 * Checks run in this order, and the first failure throws: a null frequency, then a negative
	 * caution delay, then a negative danger delay, then a null alarm array or a null entry in one.
	 * Zero delays and empty arrays pass. The localized messages use getName(), so the superclass
	 * constructor must already have set the name. Nothing is assigned unless every check passes.
	 */
	private void validateAndInitialize(Frequency frequency,
									   boolean componentLevelNotification,
									   int alertTriggerMode,
									   int cautionActionDelayInSeconds,
									   int dangerActionDelayInSeconds,
									   ESEAlertActionID[] cautionAlarms,
									   ESEAlertActionID[] dangerAlarms)
							   			throws ESEDescriptorException
	{
		if (frequency == null)
		{
			ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_No_Frequency_Error",
																		  getName(),
																		  false);
			throw new ESEDescriptorException("no frequency", message);
		}

		if (cautionActionDelayInSeconds < 0)
		{
			ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_Negative_Caution_Delay_Error",
																		  getName(),
																		  false);
			throw new ESEDescriptorException("alert must nonnegative caution delay", message);
		}

		if (dangerActionDelayInSeconds < 0)
		{
			ILocalizableMessage message = new FormattedLocalizableMessage("Alert_Has_Negative_Danger_Delay_Error",
																		  getName(),
																		  false);
			throw new ESEDescriptorException("alert must nonnegative danger delay", message);
		}

		// The loop below walks the array, so the null check must come before it.
		validateOrThrow(cautionAlarms != null, "caution alarm list must not be null (use a 0-length array)");
		for (ESEAlertActionID element : cautionAlarms)
			validateOrThrow(element != null, "caution alarm list entries must not be null");

		validateOrThrow(dangerAlarms != null, "danger alarm list must not be null (use a 0-length array)");
		for (ESEAlertActionID element : dangerAlarms)
			validateOrThrow(element != null, "danger alarm list entries must not be null");

		initialize(frequency,
				   componentLevelNotification,
				   alertTriggerMode,
				   cautionActionDelayInSeconds,
				   dangerActionDelayInSeconds,
				   cautionAlarms,
				   dangerAlarms);
	}

	private void initialize(Frequency frequency,
							boolean componentLevelNotification,
							int alertTriggerMode,
							int cautionActionDelayInSeconds,
							int dangerActionDelayInSeconds,
							ESEAlertActionID[] cautionAlarms,
							ESEAlertActionID[] dangerAlarms)
	{
		fFrequency = frequency;
		fComponentLevelNotification = componentLevelNotification;
		fAlertTriggerMode = alertTriggerMode;
		fCautionActionDelayInSeconds = cautionActionDelayInSeconds;
		fDangerActionDelayInSeconds = dangerActionDelayInSeconds;
		fCautionAlarms = cautionAlarms;
		fDangerAlarms = dangerAlarms;
	}
	
	/**
	 * Reads through the public getters, so a subclass that overrides a getter changes what a clone
	 * receives.
	 */
	private void initializeClone(AESEAlertDescriptor toClone)
	{
		initialize(toClone.getFrequency(),
				   toClone.getComponentLevelNotification(),
				   toClone.getAlertTriggerMode(),
				   toClone.getCautionActionDelayInSeconds(),
				   toClone.getDangerActionDelayInSeconds(),
				   toClone.getCautionAlertActions(),
				   toClone.getDangerAlertActions());
	}
	
	/**
	 * Appending an array directly prints its type and identity hash, not its elements, which is
	 * why the two element counts are added separately.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ESEAlert: ")
		.append(getName())
		.append(", frequency: (")
		.append(getFrequency())
		.append(")")
		.append(", alert trigger mode: ")
		.append(getAlertTriggerMode())
		.append(", component level notification: ")
		.append(getComponentLevelNotification())
		.append(", caution action delay: ")
		.append(getCautionActionDelayInSeconds())
		.append("sec")
		.append(", danger action delay: ")
		.append(getDangerActionDelayInSeconds())
		.append("sec");

		sb.append(", caution list : ")
		  .append(getCautionAlertActions())
		  .append(", danger list : ")
		  .append(getDangerAlertActions());

		sb.append(", caution list element count: ")
		.append(getCautionAlertActions().length)
		.append(", danger list element count: ")
		.append(getDangerAlertActions().length);


		return sb.toString();
	}
	public boolean isBroadcast() {
		return fBroadcast;
	}
	public void setBroadcast(boolean fBroadcast) {
		this.fBroadcast = fBroadcast;
	}

	/**
	 * The write order must match readExternal exactly: superclass data, the subclass hook, then
	 * frequency, notification flag, trigger mode, the two delays, the two arrays, and last the
	 * broadcast flag.
	 */
	public void writeExternal(ObjectOutput out)
					 throws IOException
	{
		super.writeExternal(out);
		writeExternalCallback1(out);
		out.writeObject(fFrequency);
		out.writeBoolean(fComponentLevelNotification);
		out.writeInt(fAlertTriggerMode);
		out.writeInt(fCautionActionDelayInSeconds);
		out.writeInt(fDangerActionDelayInSeconds);
		out.writeObject(fCautionAlarms);
		out.writeObject(fDangerAlarms);
		out.writeBoolean(fBroadcast);
	}
	
	/**
	 * Subclasses may write extra data here, between the superclass data and this class's fields;
	 * readExternalCallback1 must read whatever is written here back in the same order.
	 */
	protected void writeExternalCallback1(ObjectOutput out)
	                                      throws IOException
	{
		//Nothing -- provided for children
	}

	/**
	 * Assigns the fields straight from the stream in the order writeExternal used; the checks in
	 * validateAndInitialize are not applied here.
	 */
	public void readExternal(ObjectInput in)
					 throws IOException,
						    ClassNotFoundException
	{
		super.readExternal(in);
		readExternalCallback1(in);
		fFrequency = (Frequency)in.readObject();
		fComponentLevelNotification = in.readBoolean();
		fAlertTriggerMode = in.readInt();
		fCautionActionDelayInSeconds = in.readInt();
		fDangerActionDelayInSeconds = in.readInt();
		fCautionAlarms = (ESEAlertActionID[])in.readObject();
		fDangerAlarms = (ESEAlertActionID[])in.readObject();
		fBroadcast = in.readBoolean();
	}
	
	protected void readExternalCallback1(ObjectInput in)
	                                     throws IOException,
	                                            ClassNotFoundException
	{
		//Nothing -- provided for children
	}
}
