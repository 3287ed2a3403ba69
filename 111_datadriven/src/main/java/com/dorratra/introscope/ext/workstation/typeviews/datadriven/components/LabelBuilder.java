package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

/**
 * This class implements a data-driven label builder component
 *
 */
public class LabelBuilder extends AComponentBuilder {

	
	public LabelBuilder(TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item) {
		super ("Label", helper, historicalRange, prefix, item); //$NON-NLS-1$
	}
	
	
	@Override
	public TypeViewTreeNode createComponent (Element element) throws BadDocumentException {

		JLabel label = new JLabel ();

		// Find the text for the label in the configuration node. If no text exists, the document is rejected
		String text = XMLAssistant.getLocalizedString (element, "Text"); //$NON-NLS-1$ 
		
		// DOM getAttribute returns an empty string when the attribute is absent, which keeps the
		// 600 pixel default.
		String size = element.getAttribute ("truncated-width"); //$NON-NLS-1$
		
		String toolTip = XMLAssistant.getLocalizedString (element,  "ToolTip"); //$NON-NLS-1$
		
		String truncated = ""; //$NON-NLS-1$
		int defaultPixelSize = 600; // longest label we have in EPA
		
		if (text == null) {
			
			// missing text -- that's a bit tricky ... let's throw a bad document exception
			throw new BadDocumentException (
					Messages.getString("LabelBuilder.LabelMissingTextError_Log"),  //$NON-NLS-1$
					Messages.getString("LabelBuilder.LabelMissingTextError"),  //$NON-NLS-1$
					element);
			
		}

		
		if (!size.equals("")) { //$NON-NLS-1$
			// A non-numeric width is reported and the label is still built with the 600 pixel
			// default.
			try {
				// see if the truncated width attribute is a valid number
				defaultPixelSize = new Integer(size);
				
			} catch (NumberFormatException nfe) {
				getHelper().getFeedback().error(MessageFormat.format (Messages.getString("LabelBuilder.LabelAttributeError"), "truncated-width", nfe));                 				
			}    			
		}
		
		String linkDestination = element.getAttribute("link-destination"); //$NON-NLS-1$
		if (!linkDestination.equals("")) { //$NON-NLS-1$
			// The underline markup is added before truncation, so the truncated text passed to
			// setText keeps the link styling.
			text = "<html><u>" + text + "</u></html>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// call the utility to use the pixel width of the label in the current font scheme to truncate the string "sensibly" 
		truncated = WilyUIUtilities.truncateString (text, label.getFontMetrics (label.getFont()), defaultPixelSize, getHelper().getStringLocalizer().IStringLocalizer_getLocalizedString ("TruncationMarker")); //$NON-NLS-1$
		
		label.setText(truncated); 
		if (!linkDestination.equals("")) { //$NON-NLS-1$
			
			// Screen readers get the visible text plus " Hyperlink" only for linked labels.
			label.getAccessibleContext().setAccessibleName(truncated + " Hyperlink"); //$NON-NLS-1$ 
		}
		
	
		if (toolTip == null || toolTip.isEmpty()) {

			// With no tooltip, the full text is used, including the HTML underline for links, so
			// truncated labels can still be read whole.
			label.setToolTipText(text);

		} else {
		
			label.setToolTipText (toolTip);
		}

        // Focusable so the label can be reached and read out; the listener below shows that focus.
        label.setFocusable(true); 
        
        // allow for fancy resize behavior
        label.setMinimumSize (new Dimension (0,0));
        
        // this will be better to handle by CSS at some point, but 
        // everything is white or gray at the moment
    	label.setBorder (BorderFactory.createEmptyBorder(1,1,1,1));
        // Foreground and background are fixed here rather than taken from the look and feel.
        label.setForeground (Color.BLACK); 
        label.setBackground (Color.WHITE); 
    	
        // labels need to get focus from click so they can read out 
        label.addFocusListener (new FocusListener () {

			@Override
			public void focusLost(FocusEvent e) {
				if (e.getSource() instanceof JComponent) {
					JComponent component = (JComponent)e.getSource();
					// Restores the same 1-pixel empty border set at creation.
					component.setBorder (BorderFactory.createEmptyBorder(1,1,1,1));
				}
				
			}

			@Override
			public void focusGained(FocusEvent e) {
				if (e.getSource() instanceof JComponent) {
					JComponent component = (JComponent)e.getSource();
					component.setBorder (WilyBorderFactory.getDefaultDarkSelectionBorder());
				}
				
			} 
        	
        });
        
    	// Alignment is applied last; attributes it does not recognize leave the JLabel defaults in
    	// place.
    	LabelDecorator.applyAttributesToLabel(label, element); 

		return  new TypeViewTreeNode(label, element);
		
	}

 
}
