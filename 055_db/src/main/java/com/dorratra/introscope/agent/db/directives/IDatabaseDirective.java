package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.IDirective;

import java.util.List;

/**
 * A directive read from the dynamic instrumentation database.
 */
public interface IDatabaseDirective extends IDirective
{
	/**
	 * @return the directive in the text form of a directives file
	 */
	public String getText();

	/**
	 * @return the text form as lines of a directives file
	 */
	public List getTextLines();

	/**
	 * @return the label the directive was stored under
	 */
	public String getLabel();
}
