/*
 * Holds the settings of one table column read from a Column element: title, relative width, sort
 * direction, horizontal alignment and content type. The constructor reads all but the content
 * type, which subclasses set through determineDataType from the types they allow; the table
 * controller later scales widths and sets sorting from these values.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.Schema;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.util.xml.XMLAssistant;

import java.text.MessageFormat;
import java.util.Set;

import javax.swing.SwingConstants;

import org.w3c.dom.Element;

abstract class AColumnSpec {

	private String fTitle;
	/**
	 * Multiplies the column's default preferred width in the controller, so 2.0 turns 75 pixels
	 * into 150; 1.0 leaves it unchanged.
	 */
	private float fRelativeWidth = 1.0f;
	/**
	 * 1 for Ascending, -1 for Descending, 0 for any other or missing value; passed to the sorter
	 * as the column's sorting status.
	 */
	private int fSortType = 0;

	private Schema.ITableColumnType fDataType;

	/**
	 * Stays null unless justify is Center, Left or Right.
	 */
	Integer horizontalAlignment = null;


	
	protected AColumnSpec(final Element element) throws BadDocumentException {
		fTitle = XMLAssistant.getLocalizedString(element, "Title");
		if (fTitle == null || fTitle.isEmpty()) {
			throw new BadDocumentException(Messages.getString("AColumnSpec.MissingTitleError_Log"), //$NON-NLS-1$
					Messages.getString("AColumnSpec.MissingTitleError"), //$NON-NLS-1$
					element);
		}
		
		String relativeSize = element.getAttribute("relative-width");	//$NON-NLS-1$
		
		// Only a present, non-empty width is parsed; text that is not a float raises a
		// BadDocumentException naming that text.
		if (relativeSize != null && !relativeSize.equals("")) {	//$NON-NLS-1$
			try {
				fRelativeWidth = Float.parseFloat(relativeSize);
				
			} catch (final NumberFormatException error) {
				throw new BadDocumentException(MessageFormat.format(
						Messages.getString("AColumnSpec.MissingRelativeWidthError_Log"), //$NON-NLS-1$
							relativeSize),
						MessageFormat.format(
						Messages.getString("AColumnSpec.MissingRelativeWidthError"), //$NON-NLS-1$
							relativeSize),
						element);
			}
		}
		
		String sort = element.getAttribute("sort"); //$NON-NLS-1$
		
		if (sort.equals("Ascending")) { //$NON-NLS-1$
			fSortType = 1;
			
		} else if (sort.equals("Descending")) { //$NON-NLS-1$
			fSortType = -1;
		}
		
		/*
		 *  Store the alignment value here; it is applied to the renderers later.
		 */
		final String justification = element.getAttribute("justify");	//$NON-NLS-1$
		if (justification != null) {
			if (justification.equals("Center")) {	//$NON-NLS-1$
				horizontalAlignment = new Integer(SwingConstants.CENTER);
				
			} else if (justification.equals("Left")) { //$NON-NLS-1$
				horizontalAlignment = new Integer(SwingConstants.LEFT);
				
			} else if (justification.equals("Right")) {	//$NON-NLS-1$
				horizontalAlignment = new Integer(SwingConstants.RIGHT);
			}
		}
	}
	
	/**
	 * The default is stored first, so an empty content-type keeps it; otherwise the first allowed
	 * type with the same name wins, and a name matching none raises a BadDocumentException.
	 */
	protected void determineDataType(final Set<? extends Schema.ITableColumnType> validColumnTypes, final Element element,
			final Schema.ITableColumnType defaultDataType) throws BadDocumentException {
		// default data type
		fDataType = defaultDataType;
			
		String dataTypeName = element.getAttribute("content-type");	//$NON-NLS-1$
		if (dataTypeName.equals("")) {	//$NON-NLS-1$
			return;
		}
		
		for (final Schema.ITableColumnType type : validColumnTypes) {
			if (dataTypeName.equals(type.getName())) {
				fDataType = type;
				return;
			}
		}
		throw new BadDocumentException(MessageFormat.format(
				Messages.getString("AColumnSpec.InvalidColumnTypeError_Log"), //$NON-NLS-1$
					dataTypeName),
				MessageFormat.format(
				Messages.getString("AColumnSpec.InvalidColumnTypeError"), //$NON-NLS-1$
					dataTypeName),
				element);
	}

	protected abstract Class getClassForColumn();

	protected Schema.ITableColumnType getDataType() {
		return fDataType;
	}

	protected float getRelativeWidth() {
		return fRelativeWidth;
	}
	
	protected int getSortType() {
		return fSortType;
	}

	protected String getTitle() {
		return fTitle;
	}
	
	public Integer getHorizontalAlignment() {
		return horizontalAlignment;
	}

}
