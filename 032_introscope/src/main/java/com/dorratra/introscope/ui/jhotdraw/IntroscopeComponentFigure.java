/*
 * Stores a hyperlink list and a locale on a drawing figure as named attributes. These two values
 * live in fields of their own, and every other attribute name goes to the inherited figure code.
 * isHyperlinked reads the link list back through getAttribute.
 */
package com.dorratra.introscope.ui.jhotdraw;

import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.ui.CustomLinksHelper;
import com.dorratra.ui.jhotdraw.ComponentFigure;

import java.awt.Container;
import java.io.Serializable;
import java.util.Locale;

public class IntroscopeComponentFigure
extends ComponentFigure
implements Serializable {
	private static final long serialVersionUID = 5281779292285909233L;
	
	private CustomLinks fESECustomLinks;
	/**
	 * Starts as the JVM default locale until the "Locale" attribute is set.
	 */
	private Locale fLocale = Locale.getDefault();
	
	public IntroscopeComponentFigure() {
	}
	
	public IntroscopeComponentFigure(Container FigureComponent) {
		super(FigureComponent);
	}

	public boolean isHyperlinked() {
		// Goes through getAttribute rather than the field, so an override of getAttribute decides
		// what counts as the link list.
		CustomLinks customLinks = (CustomLinks)getAttribute("LinkList");
		if ( customLinks != null ) {
			// True only when a link list is set and the helper finds a default link in it.
			Object defaultLink = CustomLinksHelper.getDefaultCustomLinkObject(customLinks);
			if ( defaultLink != null ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public Object getAttribute(String name) {
		if ( "LinkList".equals(name) ) {
			return fESECustomLinks;
		} else if ( "Locale".equals(name) ) {
			return fLocale;
		} else {
			return super.getAttribute(name);
		}
	}
	
	public void setAttribute(String name, Object value) {
		if ( "LinkList".equals(name) ) {
			// Null is accepted and clears the list; any other non-CustomLinks value fails before
			// the field, changed() or setCursor() are touched.
			if ( (value != null) && !(value instanceof CustomLinks) ) {
				throw new IllegalArgumentException("LinkList  attribute must be an instance of "+CustomLinks.class.getName());
			}
			fESECustomLinks = (CustomLinks)value;
			changed();
			setCursor();
		} else if ( "Locale".equals(name) ) {
			// There is no type check here: a non-Locale value fails with ClassCastException, and
			// null is stored as is.
			fLocale = (Locale)value;
		} else {
			super.setAttribute(name,value);
		}
	}
}
