package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.selection.StubSelectionChangeInitiator;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;

/**
 * A table as the menus see it when it has the focus: a selectable whose object is the table.
 */
public class JTableSelectable
	extends ASelectable
{
	public static final String kJTableSelectableType = "JTableSelectable";

	public JTableSelectable(JTable table)
	{
		super(kJTableSelectableType, table);
	}

	/**
	 * @return a listener that makes the focused table the current selection of the broker
	 */
	public static FocusListener getSelectableFocusListener(final IGenericServices genericServices)
	{
		return new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				if (e.getComponent() instanceof JTable)
				{
					SelectionFactory factory = new SelectionFactory();
					factory.addTopLevelSelectable(new JTableSelectable((JTable) e.getComponent()));
					genericServices.IGenericServices_getSelectionBroker().overwriteCurrentSelection(e.getComponent(),
						genericServices.IGenericServices_getSelectionBroker().getCurrentSelection(), factory.createSelection(),
						StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
				}
			}
		};
	}
}
