/*
 * Holds the settings of a shell command alert action: a command string, an optional user-defined
 * parameter and an ordered list of parameter kinds, each kind carrying a label taken from the
 * package's resource bundle. JAXB binds the fields directly to XML elements. Java serialization
 * goes through writeExternal and readExternal, which must handle the fields in the same order.
 */
package com.dorratra.introscope.extensions.shared.alertactions.schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data associated with the Shell Command Alert Action.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ShellCommandData")
public class ShellCommandData implements Externalizable {

	/**
	 * JAXB exposes this enum under the XML type name ScheduleType rather than its Java name.
	 */
	@XmlType(name = "ScheduleType")
	public enum ParameterType {
		/**
		 * Each label is looked up once, when the enum class is initialized; a key missing from the
		 * bundle gives the key wrapped in '!' characters instead of an exception.
		 */
		PASS_TEXT_TO_SHELL(Messages.getString("ShellCommandData.PassTextToShellLabel")), EM_NAME(Messages.getString("ShellCommandData.EMNameLabel")), EM_HOST(Messages.getString("ShellCommandData.EMHostLabel")), EM_IP_ADDRESS(Messages.getString("ShellCommandData.EMIPAddressLabel")), ALERT_NAME(Messages.getString("ShellCommandData.AlertNameLabel")), ALERT_STATUS(Messages.getString("ShellCommandData.AlertStatusLabel")), TIME(Messages.getString("ShellCommandData.TimeLabel")), AGENT_NAMES(Messages.getString("ShellCommandData.AgentNamesLabel")), METRIC_NAMES(Messages.getString("ShellCommandData.MetricNamesLabel")), PREVIOUS_ALERT_STATE(Messages.getString("ShellCommandData.PreviousAlertStateLabel")), HAS_ALERT_STATE_CHANGED(Messages.getString("ShellCommandData.HasAlertStateChangedLabel")), THRESHOLD_VALUE(Messages.getString("ShellCommandData.ThresholdValueLabel"));

		private String fLabel;

		private ParameterType(String label) {
			fLabel = label;

		}

		public String getLabel() {
			return fLabel;
		}
	}

	@XmlElement(name = "ShellCommand", required = true)
	protected String fShellCommand;

	@XmlElement(name = "UserDefinedParameter", required = false)
	protected String fUserDefinedParameter;

	/**
	 * Starts empty so the constructors and JAXB can add to it; getParameters returns this same
	 * list, so changes made through it alter this object.
	 */
	@XmlElement(name = "Parameters")
	protected List<ParameterType> fParameters = new ArrayList<ParameterType>();

	public ShellCommandData() {
		super();
	}

	/**
	 * With no parameters given the list stays empty; the given order is kept.
	 */
	public ShellCommandData(String shellCommand, ParameterType... parameters) {
		this();
		fShellCommand = shellCommand;
		fParameters.addAll(Arrays.asList(parameters));
	}

	/**
	 * Gets the value of the shellCommand property.
	 * 
	 */
	public String getShellCommand() {
		return fShellCommand;
	}

	/**
	 * @return the userDefinedParameter
	 */
	public String getUserDefinedParameter() {
		return fUserDefinedParameter;
	}

	/**
	 * @param userDefinedParameter the userDefinedParameter to set
	 */
	public void setUserDefinedParameter(String userDefinedParameter) {
		fUserDefinedParameter = userDefinedParameter;
	}

	/**
	 * Gets the value of the parameters property.
	 * 
	 */
	public List<ParameterType> getParameters() {
		return fParameters;
	}

	public void setShellCommand(String value) {
		fShellCommand = value;
	}

	/**
	 * Returns true if value has been set.
	 * 
	 * @return true if set
	 */
	public boolean isSetShellCommand() {
		if (fShellCommand != null) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fShellCommand = in.readUTF();
		fUserDefinedParameter = (String) in.readObject();
		@SuppressWarnings("unchecked")
		final List<ParameterType> parameters = (List<ParameterType>) in.readObject();
		// Replaces the empty list made by the public no-argument constructor, which serialization
		// calls before readExternal.
		fParameters = parameters;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {

		// Writes command, user parameter, then list, the order readExternal reads them in;
		// writeUTF needs a non-null command, so isSetShellCommand must be true here.
		out.writeUTF(fShellCommand);
		out.writeObject(fUserDefinedParameter);
		out.writeObject(fParameters);
	}

}
