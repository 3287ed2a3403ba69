/*
 * Copies a tracer group's line number, name, label and on/off state out of a DatabaseDirectiveInfo
 * when it is constructed. The policy and feedback channel arguments are not kept. applyToSettings
 * looks the group up in a CompilerSettingsBuilder, either enables it or locks it disabled, and
 * tags it with the "Database" source. getText and getTextLines give the same state back as one
 * directive line.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.KDiagnosDirectivesConstants;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Database directive that turns a tracer group on or off, as TurnOn: and TurnOff: do in a directives
 * file.
 */
public class GroupDatabaseDirective implements IDatabaseDirective {

	/**
	 * Message key used when the group name is rejected; the name is passed as the message
	 * argument.
	 */
	private static final String kInvalidFlag= "Diagnos_Parsing_Invalid_Flag_Name_Key";

	private final int fLineNumber;
	private final String fFlagName;
	private final String fLabelName;
	private final boolean fActive;

	public GroupDatabaseDirective(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, DatabaseDirectiveInfo element) {
		fLineNumber = element.getLineNumber();
		fFlagName = element.getGroupName();
		fLabelName = element.getLabel();
		fActive = element.isActive();
	}

	/*
	 * @see IDirective#IDirective_applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
		try {
			// The name lookup can throw DGInvalidFlagNameException, which is caught below.
			TracerGroupBuilder flag = builder.getTracerGroupBuilder(FlagName.getFlagName(fFlagName));
			// Like TurnOffFlagDirective, an inactive group is locked disabled.
			if (fActive)
				flag.setEnabled(true);
			else
				flag.lockDisabled();
			// The source is set after the state, so the group records "Database" whether it was
			// enabled or locked.
			flag.setSource(IDirective_getSource());
		} catch (DGInvalidFlagNameException e) {
			// Only the key and the group name go into the message; the caught exception is not
			// chained.
			throw new ValidationException( new FormattedLocalizableMessage(kInvalidFlag, fFlagName));
		}
	}

	/*
	 * @see IDirective#IDirective_getLineNumber()
	 */
	public int IDirective_getLineNumber() {
		return fLineNumber;
	}

	/*
	 * @see IDirective#IDirective_getSource()
	 */
	public String IDirective_getSource() {
		return "Database";
	}

	/*
	 * @see IDatabaseDirective#getText()
	 */
	public String getText() {
		// For example, an active group "G" gives the TurnOn token, a space, then "G". The label is
		// not part of the text.
		return (fActive ? KDiagnosDirectivesConstants.kToken_TurnOnFlag : KDiagnosDirectivesConstants.kToken_TurnOffFlag) + " " + fFlagName;
	}

	/*
	 * @see IDatabaseDirective#getTextLines()
	 */
	public List getTextLines() {
		// A new list on each call, always holding that one line.
		List result = new ArrayList();
		result.add(getText());
		return result;
	}

	/*
	 * @see IDatabaseDirective#getLabel()
	 */
	public String getLabel() {
		return fLabelName;
	}

}
