package com.dorratra.ui.swing;

import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Watches a component and the components inside it for edits (typed text, checked boxes, chosen
 * items, selections) and keeps whether the state is dirty, i.e. changed since it was last reset.
 * Subclasses watch components of their own kinds by overriding
 * {@link #registerComponentListeners(Component)} and {@link #unregisterComponentListeners(Component)}.
 */
public class StateHelper
{
	/**
	 * Flag: monitoring starts when the helper is built, instead of at {@link #startMonitoring()}.
	 */
	public static final int kStartMonitoringFlag = 1;

	private final Component fComponentToMonitor;

	private final boolean fIncludeChildren;

	private final List<Component> fMonitoredComponents = new ArrayList<Component>();

	private final List<IDirtyStateListener> fDirtyStateListeners = new ArrayList<IDirtyStateListener>();

	private boolean fDirty;

	private DocumentListener fDocumentListener;
	private ItemListener fItemListener;
	private ListSelectionListener fListSelectionListener;
	private ChangeListener fChangeListener;

	public StateHelper(Component componentToMonitor)
	{
		this(componentToMonitor, 0);
	}

	public StateHelper(Component componentToMonitor, int stateMonitorFlags)
	{
		this(componentToMonitor, stateMonitorFlags, true);
	}

	/**
	 * @param includeChildren whether the components inside it are watched too
	 */
	public StateHelper(Component componentToMonitor, int stateMonitorFlags, boolean includeChildren)
	{
		fComponentToMonitor = componentToMonitor;
		fIncludeChildren = includeChildren;
		initializeDirtyStateListeners();
		if ((stateMonitorFlags & kStartMonitoringFlag) != 0)
		{
			startMonitoring();
		}
	}

	/**
	 * Builds the listeners that mark the state dirty; subclasses build theirs first and call this.
	 */
	protected void initializeDirtyStateListeners()
	{
		fDocumentListener = new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				setDirtyState(true);
			}

			public void removeUpdate(DocumentEvent e)
			{
				setDirtyState(true);
			}

			public void changedUpdate(DocumentEvent e)
			{
				setDirtyState(true);
			}
		};
		fItemListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				setDirtyState(true);
			}
		};
		fListSelectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				setDirtyState(true);
			}
		};
		fChangeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setDirtyState(true);
			}
		};
	}

	/**
	 * Starts watching the component (again: what was watched before is let go first).
	 */
	public void startMonitoring()
	{
		stopMonitoring();
		register(fComponentToMonitor);
	}

	private void register(Component component)
	{
		boolean descend = registerComponentListeners(component);
		if (descend && fIncludeChildren && component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents())
			{
				register(child);
			}
		}
	}

	/**
	 * Stops watching.
	 */
	public void stopMonitoring()
	{
		for (Component component : new ArrayList<Component>(fMonitoredComponents))
		{
			unregisterComponentListeners(component);
		}
		fMonitoredComponents.clear();
	}

	/**
	 * Watches the component if it is of a kind this helper knows.
	 *
	 * @return whether the components inside it are to be looked at too
	 */
	protected boolean registerComponentListeners(Component component)
	{
		if (component instanceof JTextComponent)
		{
			((JTextComponent) component).getDocument().addDocumentListener(fDocumentListener);
			rememberMonitoredComponent(component);
			return false;
		}
		if (component instanceof AbstractButton)
		{
			((AbstractButton) component).addItemListener(fItemListener);
			rememberMonitoredComponent(component);
			return false;
		}
		if (component instanceof JComboBox)
		{
			((JComboBox) component).addItemListener(fItemListener);
			rememberMonitoredComponent(component);
			return true;
		}
		if (component instanceof JList)
		{
			((JList) component).addListSelectionListener(fListSelectionListener);
			rememberMonitoredComponent(component);
			return false;
		}
		if (component instanceof JSpinner)
		{
			((JSpinner) component).addChangeListener(fChangeListener);
			rememberMonitoredComponent(component);
			return false;
		}
		if (component instanceof JSlider)
		{
			((JSlider) component).addChangeListener(fChangeListener);
			rememberMonitoredComponent(component);
			return false;
		}
		return true;
	}

	/**
	 * Stops watching a component watched through {@link #registerComponentListeners(Component)}.
	 *
	 * @return whether the components inside it are to be looked at too
	 */
	protected boolean unregisterComponentListeners(Component component)
	{
		if (component instanceof JTextComponent)
		{
			((JTextComponent) component).getDocument().removeDocumentListener(fDocumentListener);
		}
		else if (component instanceof AbstractButton)
		{
			((AbstractButton) component).removeItemListener(fItemListener);
		}
		else if (component instanceof JComboBox)
		{
			((JComboBox) component).removeItemListener(fItemListener);
		}
		else if (component instanceof JList)
		{
			((JList) component).removeListSelectionListener(fListSelectionListener);
		}
		else if (component instanceof JSpinner)
		{
			((JSpinner) component).removeChangeListener(fChangeListener);
		}
		else if (component instanceof JSlider)
		{
			((JSlider) component).removeChangeListener(fChangeListener);
		}
		return true;
	}

	/**
	 * Notes that the component is watched, so that stopping lets it go.
	 */
	protected void rememberMonitoredComponent(Component component)
	{
		fMonitoredComponents.add(component);
	}

	public boolean isDirty()
	{
		return fDirty;
	}

	public void setDirtyState(boolean dirty)
	{
		if (fDirty != dirty)
		{
			fDirty = dirty;
			for (IDirtyStateListener listener : new ArrayList<IDirtyStateListener>(fDirtyStateListeners))
			{
				listener.IDirtyStateListener_dirtyStateChanged();
			}
		}
	}

	public void resetDirtyState()
	{
		setDirtyState(false);
	}

	public void addDirtyStateListener(IDirtyStateListener listener)
	{
		fDirtyStateListeners.add(listener);
	}

	public void removeDirtyStateListener(IDirtyStateListener listener)
	{
		fDirtyStateListeners.remove(listener);
	}

	/**
	 * @return an action enabled only while the state is dirty, to gate e.g. Apply
	 */
	public IExtendedAction getEnforceDirtyAction()
	{
		return new EnforceDirtyAction();
	}

	/**
	 * @return an action that marks the state clean
	 */
	public IExtendedAction getResetDirtyStateAction()
	{
		return new ResetDirtyStateAction();
	}

	/**
	 * Stops watching and forgets the listeners.
	 */
	public void tearDownStateHelper()
	{
		stopMonitoring();
		fDirtyStateListeners.clear();
	}

	private class EnforceDirtyAction
		extends NullExtendedAction
		implements IDirtyStateListener
	{
		private static final long serialVersionUID = 2810372394386011227L;

		EnforceDirtyAction()
		{
			super(isDirty());
			addDirtyStateListener(this);
		}

		public void IDirtyStateListener_dirtyStateChanged()
		{
			setEnabled(isDirty());
		}

		protected void doTearDown()
		{
			removeDirtyStateListener(this);
			super.doTearDown();
		}

		public Object clone() throws CloneNotSupportedException
		{
			EnforceDirtyAction clone = (EnforceDirtyAction) super.clone();
			addDirtyStateListener(clone);
			return clone;
		}
	}

	private class ResetDirtyStateAction
		extends AOneWayExtendedAction<Object, Object>
	{
		private static final long serialVersionUID = -1466218458287683744L;

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			resetDirtyState();
		}
	}
}
