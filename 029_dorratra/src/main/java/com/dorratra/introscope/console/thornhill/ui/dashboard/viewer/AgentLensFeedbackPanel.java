/*
 * Shows, right-aligned in a strip above a dashboard, one label that names the agent lens now
 * applied, or blank text when there is none. The owning viewer panel calls setAgentLens whenever
 * the lens changes, and can give the label a focus border or move keyboard focus onto it.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.viewer;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJPanel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.StringUtils;

import java.awt.FlowLayout;

import javax.swing.JLabel;

public class AgentLensFeedbackPanel extends ExtendedJPanel
{
    private static final long serialVersionUID = -1680863347014872781L;
    private final JLabel fOutput;
    private final IGenericServices fGenericServices;
    /**
     * Line length handed to StringUtils.htmlWordWrap when the localized lens text is wrapped.
     */
    private final int fTextWrapLength = 200; // chars...
    
    public AgentLensFeedbackPanel(IGenericServices genericServices, ThornhillDashboard db)
    {
        super();
        this.fGenericServices = genericServices;
        this.setBackground(db.getCurrentESEDashboardDescriptor().getBackground());
        this.setLayout( new FlowLayout( FlowLayout.RIGHT ));
        fOutput = new JLabel();
        this.add(fOutput);
    }
    
    private void setText(String txt)
    {
        fOutput.setText(txt);
    }

    public void setAgentLens(AgentLens agentLens)
    {
        // With no lens the label is emptied and made unfocusable, so keyboard traversal skips a
        // blank label. With a lens it becomes focusable so that the text can be reached.
        if (agentLens == null)
        {
            fOutput.setFocusable(false);
            this.setText("");
        }
        else
        {
            fOutput.setFocusable(true);
            String name = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "FormattedDashboardLensAppliedTextKey", agentLens.getName());
            String wrappedName = StringUtils.htmlWordWrap(name, fTextWrapLength);            
            this.setText(wrappedName);
        }
    }
    
    public void setBorderToLabel()
    {
    	AccessibilityUtils.setWilyOnFocusBorder(fOutput);
	}

	public void setFocusToLabel()
	{
		fOutput.requestFocus();
	}
}
