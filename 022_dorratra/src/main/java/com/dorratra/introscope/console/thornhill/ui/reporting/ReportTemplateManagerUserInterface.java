/*
 * Connects the report template manager to the console UI. It builds the actions that lead to
 * report generation, with a database-availability check first, then a template that is chosen or
 * produced, then a non-modal generation dialog. It also opens creation prompts and builds editor
 * panels for templates. Construction registers an adapter factory for report templates and copies
 * a PDF line-break preference into a global setting.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.reporting.ReportTemplateManager;
import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.ActiveConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructDialog;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.reporting.common.SaveContributor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NonModalDialogAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.IObjectFactory;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.eclipse.core.runtime.Platform;

/**
 * User interface adapter for report templates.
 * <p/>
 * @see ReportTemplateManager
 */
public class ReportTemplateManagerUserInterface extends ABundledConstructManagerUserInterface {
    public ReportTemplateManagerUserInterface(
        IGenericServices genericServices,
        ThornhillUserInterface userInterface,
        ReportTemplateManager reportTemplateManager)
    {
        super(genericServices, userInterface, reportTemplateManager);

        // Lets ThornhillReportTemplate objects be adapted, through Eclipse's adapter manager, into
        // selectables built by ReportAdapterFactory.
        Platform.getAdapterManager().registerAdapters(
            new ReportAdapterFactory(),
            ThornhillReportTemplate.class);

        setPDFForceLineBreak( userInterface.getConsole());

    }

    private void setPDFForceLineBreak(ThornhillConsole thornhillConsole) {
        // Defaults to false when the property is absent; the feedback and localizer are handed to
        // the safe read.
        boolean forceLineBreak = thornhillConsole.getPreferences().getPersistentProperties().safeGetBooleanProperty(
                "introscope.workstation.reporting.pdf.forcelinebreak",
                false,
                thornhillConsole.getApplicationFeedback(),
                thornhillConsole.getStringLocalizer()
        );
        thornhillConsole.getApplicationFeedback().info("PDF Force Line Break Policy is " + forceLineBreak);
        // A static setting, so it applies to every PDF save in the process, not just this
        // manager's.
        SaveContributor.setPDFForceLineBreak( forceLineBreak );
    }

    public ReportTemplateManager getReportTemplateManager() {
        // The cast relies on the ReportTemplateManager passed to the constructor being the tracked
        // manager.
        return (ReportTemplateManager) getBundledConstructTrackingConsoleManager();
    }

    // Actions
    public IExtendedAction getGenerateReportFromReportTemplateAction(Component parentComponent,
                                                                     ThornhillReportTemplate reportTemplate) {
        String truncatedReportTemplateName =
            reportTemplate.getTruncatedName(35, getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
        String actionName =
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Generate_Report_From_Report_Template_Action_Name", truncatedReportTemplateName);
        CompoundExtendedAction generateReportFromReportTemplateAction = new CompoundExtendedAction(actionName);
        // The database check runs before the template descriptor is produced or the dialog opens.
        generateReportFromReportTemplateAction.addExtendedAction(getReportTemplateManager().getDatabaseAvailableEnforcementAction());
        // Disabled for templates that are not effectively active.
        generateReportFromReportTemplateAction.setEnabled(reportTemplate.isEffectivelyActive());
        // Produce the template's current descriptor, then prompt for generation parameters:
        generateReportFromReportTemplateAction.addExtendedAction(reportTemplate.getProduceCurrentESEDescriptorAction());
        generateReportFromReportTemplateAction.addExtendedAction(getPromptForReportGenerationAction(parentComponent));

        return generateReportFromReportTemplateAction;
    }

    // Prompts for a report template first, then for generation parameters.
    public AbstractAction getGenerateReportAction(Component parentComponent) {
        CompoundExtendedAction generateReportAction =
            new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Generate_Report_Command"));
        generateReportAction.addExtendedAction(getReportTemplateManager().getDatabaseAvailableEnforcementAction());
        // The chooser dialog's selection feeds the generation prompt that follows.
        generateReportAction.addExtendedAction(getPromptForReportTemplateAction(parentComponent));
        generateReportAction.addExtendedAction(getPromptForReportGenerationAction(parentComponent));
        return generateReportAction;
    }

    public IExtendedAction getPromptForReportTemplateAction(final Component parentComponent) {

        final String localizedSubTitle =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Report_Template_Chooser_Sub_Title");
        // The factory delays creating the dialog until the action runs, so each run gets a new
        // chooser limited to active report templates.
        IObjectFactory dialogInstantiator = new IObjectFactory() {
            public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
                return new ConstructDialog(getGenericServices(),
                                           getThornhillUserInterface(),
                                           parentComponent,
                                           new ActiveConstructFilter(),
                                           ReportTemplateItemType.kReportTemplateType,
                                           localizedSubTitle, Boolean.FALSE, Boolean.FALSE);
            }
        };
        ProducingModalDialogAction promptForReportTemplateAction =
            new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator);
        return promptForReportTemplateAction;
    }

    public IExtendedAction getPromptForReportGenerationAction(final Component parentComponent) {
        IObjectFactory dialogCreator = new IObjectFactory() {
            public Object instantiate() {
                // Each run builds a new generation dialog tied to this manager and the given
                // parent.
                return new GenerateReportDialog(ReportTemplateManagerUserInterface.this, getGenericServices(), getConsole(), parentComponent);
            }
        };
        return new NonModalDialogAction(getStringLocalizer(), dialogCreator, true);
    }

    public IExtendedAction getPromptAndCreateNewConstructAction(JFrame hostingFrame, ItemType itemType) {
        // The item type only picks the localized action name, which also serves as the dialog
        // title; creation always uses the report template type.
        String actionName = getNewActionLocalizedName(itemType);
        String dialogTitle = actionName;
        try {
            BundledConstructSimpleCreationParameters initialCreationParams =
                getBundledConstructTrackingConsoleManager().getInitialSimpleCreationParams(ReportTemplateItemType.kReportTemplateType, actionName,
                                                                            1);
            return getPromptAndCreateAction(hostingFrame, ReportTemplateItemType.kReportTemplateType, actionName, initialCreationParams, dialogTitle);
        }
        catch (UnknownItemTypeException theUnknownItemTypeException) {
            // The helper reports the unknown-type failure, and the exception it returns is thrown
            // here.
            throw reportAndThrowUnknownItemTypeException(hostingFrame, theUnknownItemTypeException);
        }
    }

    private class ReportAdapterFactory extends AThornhillItemAdapterFactory {

        /**
         * Builds a selectable for each adapted template, wired back to this manager.
         */
        protected ASelectable getSelectable(Object adaptableObject) {
            return new ThornhillReportTemplateSelectable((ThornhillReportTemplate) adaptableObject,
                                                         ReportTemplateManagerUserInterface.this.getGenericServices(),
                                                         null,
                                                         ReportTemplateManagerUserInterface.this);
        }
    }

    /**
     * Each call builds a new panel for the item, which must be a ThornhillReportTemplate.
     */
    public AEditorPanel getEditorPanel(IThornhillItem item) {
        return new ReportTemplateEditorPanel(getGenericServices(),
                                             getThornhillUserInterface(),
                                             (ThornhillReportTemplate) item,
                                             this);
    }
}
