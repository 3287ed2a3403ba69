package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * 
 * This class implements support for EPA alignment attributes
 *
 */
 class LabelDecorator {

	/**
	 * Apply alignment attribute to the label in the position on the canvas
	 * 
	 */
	public static void applyAttributesToLabel(JLabel label, Element element) {
		// A missing attribute reads as an empty string, so no branch matches and the alignment
		// stays unchanged.
		String justification = element.getAttribute("justify"); 
		
		// Matching is case-sensitive: only "Center", "Left" and "Right" are recognized.
		if (justification.equals("Center")) { //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.CENTER); 
		} else if (justification.equals("Left")) { //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.LEFT); 
		} 
		
		// This check stands apart from the chain above but cannot conflict with it, since one
		// string matches at most one value.
		if (justification.equals("Right")) { //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.RIGHT); 
		}
		
		String verticalJustification = element.getAttribute("vertical-alignment"); //$NON-NLS-1$
		
		// Only "Top", "Bottom" and "Center" are recognized; any other value leaves the vertical
		// alignment unchanged.
		if (verticalJustification.equals("Top")) { //$NON-NLS-1$
			label.setVerticalAlignment(SwingConstants.TOP); 
		} else if (verticalJustification.equals("Bottom")) { //$NON-NLS-1$
			label.setVerticalAlignment(SwingConstants.BOTTOM); 
		} else if (verticalJustification.equals("Center")) { //$NON-NLS-1$
			label.setVerticalAlignment(SwingConstants.CENTER); 
		} 

				
	}

}
