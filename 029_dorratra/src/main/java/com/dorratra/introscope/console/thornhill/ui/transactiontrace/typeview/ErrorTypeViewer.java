package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.ui.IGenericServices;

public class ErrorTypeViewer extends AEventTypeViewer
{
    /**
     * Field initializers run after the AEventTypeViewer constructor, so this lookup happens after
     * createContent. The result stays fixed for the life of the viewer. It is true when the
     * feature lookup returns non-null.
     */
    private boolean fErrorDectectorIsLicensed = getThornhillUserInterface().getAllManagersHandle().getFeatureManager().lookupFeature("introscope.enterprisemanager.errordetector.available") != null;
    
    /**
     * Constructor for ErrorTypeViewer
     * @param ui The ThornhillUserInterface 
     */
    public ErrorTypeViewer(ThornhillUserInterface ui, IGenericServices genericServices)
    {
        super(ui, genericServices);
    }

    /**
     * This one type is used both in the event query and in the live subscription filter.
     */
    protected String[] getEventTypes() {
        return new String[] { "ErrorSnapshot" };
    }

	/**
	 * Get the name of this ErrorTypeViewer.
	 * @return the localized title of the error view
	 */
	public String getName()
	{
	    return getStringLocalizer().IStringLocalizer_getLocalizedString("typeviewer.error.Title");
	}

	/**
	 * Create the content of the ErrorTypeViewer.
	 * @return a ErrorTypeViewContent that represents the content of the ErrorTypeViewer.
	 */
    protected VisualizationWindowContent createContent(ThornhillUserInterface ui, TransactionTraceDataModel dataModel)
    {
        return new ErrorTypeViewContent(ui, dataModel);
    }

	/**
	 * Is the ErrorTypeViewer supported for the given item.
	 * @param item The given item.
	 * @return true if the ErrorTypeViewer is supported for the given item.
	 */
	public boolean isSupported(IThornhillItem item)
	{
		// Without the licensed feature the view is never offered; otherwise the base class rules
		// decide.
		if(fErrorDectectorIsLicensed)
			return super.isSupported(item);
		else
			return false;
	}
    
    public boolean isEnabled() {
	return true;
    }

	
	/**
	 * Get the order of this ErrorTypeViewer in the Tabbed Pane.
	 * @return order=70
	 */
	public float getTabOrder() {
		return 70.0f;
	}


}
