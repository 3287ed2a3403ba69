package com.dorratra.reporting.common;

import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A report template: its name and its elements, the report element (cover page and the default
 * time range) first. It knows whether it changed since it was last saved and tells its update
 * listeners of each change. An element whose class is not known where the template is read (a
 * kind that a plug-in adds) stays a placeholder until substitutePlaceholders finds its provider.
 */
public class SmartReportsTemplate implements Externalizable
{
	private static final long serialVersionUID = 1L;

	private String fName;
	private List<AElement> fElements = new ArrayList<AElement>();
	private boolean fDirty;
	private final List<ActionListener> fUpdateListeners = new ArrayList<ActionListener>();
	private final Runnable fElementListener = new Runnable()
	{
		public void run()
		{
			changed();
		}
	};

	/**
	 * A new template with a report element alone.
	 */
	public SmartReportsTemplate(String name)
	{
		fName = name;
		addElement(new ReportDefaultsElement(), 0);
		fDirty = false;
	}

	/**
	 * For reading a template that was written (readExternal).
	 */
	public SmartReportsTemplate()
	{
	}

	private SmartReportsTemplate(String name, List<AElement> elements)
	{
		fName = name;
		for (AElement element : elements)
		{
			addElement(element, fElements.size());
		}
		fDirty = false;
	}

	public String getName()
	{
		return fName;
	}

	/**
	 * @return the elements, the report element first (the list itself)
	 */
	public List<AElement> getElements()
	{
		return fElements;
	}

	public Iterator<AElement> getElementsIterator()
	{
		return fElements.iterator();
	}

	/**
	 * Replaces the elements (the first must be a report element).
	 */
	public void setElements(ArrayList<AElement> elements)
	{
		for (AElement element : fElements)
		{
			element.removeElementListener(fElementListener);
		}
		fElements = new ArrayList<AElement>();
		for (AElement element : elements)
		{
			addElement(element, fElements.size());
		}
		changed();
	}

	public AElement getElement(int index)
	{
		return fElements.get(index);
	}

	public ReportDefaultsElement getReportElement()
	{
		return (ReportDefaultsElement) fElements.get(0);
	}

	/**
	 * Adds the element with the title at the position (-1: at the end).
	 */
	public void insertElement(AElement element, String title, int position)
	{
		element.setTitle(title);
		addElement(element, position < 0 ? fElements.size() : position);
	}

	public void addElement(AElement element, int position)
	{
		element.setDefaults(element instanceof ReportDefaultsElement ? null : (ReportDefaultsElement) fElements.get(0));
		element.addElementListener(fElementListener);
		fElements.add(position, element);
		changed();
	}

	public AElement removeElement(int index)
	{
		AElement element = fElements.remove(index);
		element.removeElementListener(fElementListener);
		element.setDefaults(null);
		changed();
		return element;
	}

	/**
	 * Moves the elements at the indexes one place up (-1) or down (1), the report element never.
	 *
	 * @return false (and nothing moved) when one of them cannot move that way
	 */
	public boolean moveElements(int[] indexes, int direction)
	{
		int[] sorted = indexes.clone();
		java.util.Arrays.sort(sorted);
		for (int index : sorted)
		{
			if (index < 1 || index + direction < 1 || index + direction >= fElements.size())
			{
				return false;
			}
		}
		if (direction > 0)
		{
			for (int i = sorted.length - 1; i >= 0; i--)
			{
				fElements.add(sorted[i] + direction, fElements.remove(sorted[i]));
			}
		}
		else
		{
			for (int i = 0; i < sorted.length; i++)
			{
				fElements.add(sorted[i] + direction, fElements.remove(sorted[i]));
			}
		}
		changed();
		return true;
	}

	public boolean isDirty()
	{
		return fDirty;
	}

	public void clearDirtyFlag()
	{
		fDirty = false;
	}

	public void addUpdateListener(ActionListener listener)
	{
		fUpdateListeners.add(listener);
	}

	public void removeUpdateListener(ActionListener listener)
	{
		fUpdateListeners.remove(listener);
	}

	private void changed()
	{
		fDirty = true;
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "update");
		for (ActionListener listener : new ArrayList<ActionListener>(fUpdateListeners))
		{
			listener.actionPerformed(event);
		}
	}

	/**
	 * @return a template with copies of the elements (not dirty, no listeners)
	 */
	public SmartReportsTemplate copy()
	{
		List<AElement> copies = new ArrayList<AElement>();
		for (AElement element : fElements)
		{
			copies.add(element.copy());
		}
		SmartReportsTemplate copy = new SmartReportsTemplate(fName, copies);
		copy.fDirty = fDirty;
		return copy;
	}

	/**
	 * Makes each placeholder element the element of its kind, from the provider that offers that
	 * kind; one with no provider stays (and is reported).
	 *
	 * @param providers the IReportElementUIProviders
	 */
	public void substitutePlaceholders(List providers, IModuleFeedbackChannel feedback)
	{
		for (int i = 0; i < fElements.size(); i++)
		{
			if (fElements.get(i) instanceof PlaceholderElement)
			{
				PlaceholderElement placeholder = (PlaceholderElement) fElements.get(i);
				AElement element = null;
				for (Object provider : providers)
				{
					AElement candidate = ((IReportElementUIProvider) provider).createElement();
					if (candidate.getClass().getName().equals(placeholder.fClassName))
					{
						element = candidate;
						break;
					}
				}
				if (element == null)
				{
					feedback.warn("No report element of the kind " + placeholder.fClassName + " is installed: the element \"" + placeholder.getTitle() + "\" is left out of reports");
					continue;
				}
				try
				{
					element.readFrom(new ObjectInputStream(new ByteArrayInputStream(placeholder.fState)));
				}
				catch (Exception e)
				{
					feedback.error("The report element \"" + placeholder.getTitle() + "\" could not be read", e);
					continue;
				}
				boolean dirty = fDirty;
				removeElement(i);
				addElement(element, i);
				fDirty = dirty;
			}
		}
	}

	/**
	 * Writes the name and each element (its class name and its state).
	 */
	public void writeTo(ObjectOutput out) throws IOException
	{
		out.writeUTF(fName);
		out.writeInt(fElements.size());
		for (AElement element : fElements)
		{
			if (element instanceof PlaceholderElement)
			{
				out.writeUTF(((PlaceholderElement) element).fClassName);
				out.writeObject(((PlaceholderElement) element).fState);
				continue;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream state = new ObjectOutputStream(bytes);
			element.writeTo(state);
			state.close();
			out.writeUTF(element.getClass().getName());
			out.writeObject(bytes.toByteArray());
		}
	}

	/**
	 * Reads a template that writeTo wrote.
	 */
	public static SmartReportsTemplate readFrom(ObjectInput in) throws IOException, ClassNotFoundException
	{
		String name = in.readUTF();
		List<AElement> elements = new ArrayList<AElement>();
		for (int i = in.readInt(); i > 0; i--)
		{
			String className = in.readUTF();
			byte[] state = (byte[]) in.readObject();
			AElement element = newElement(className);
			if (element == null)
			{
				element = new PlaceholderElement(className, state);
			}
			element.readFrom(new ObjectInputStream(new ByteArrayInputStream(state)));
			elements.add(element);
		}
		return new SmartReportsTemplate(name, elements);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeTo(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		SmartReportsTemplate read = readFrom(in);
		fName = read.fName;
		for (AElement element : read.fElements)
		{
			element.removeElementListener(read.fElementListener);
			addElement(element, fElements.size());
		}
		fDirty = false;
	}

	private static AElement newElement(String className)
	{
		try
		{
			Class<? extends AElement> elementClass = ReportDefaultsElement.getElementClass(className);
			if (elementClass == null)
			{
				elementClass = Class.forName(className, true, SmartReportsTemplate.class.getClassLoader()).asSubclass(AElement.class);
			}
			return elementClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}

	/**
	 * An element of a kind not known here: its title and description read, the rest kept as read.
	 */
	private static class PlaceholderElement extends AElement
	{
		private static final long serialVersionUID = 1L;

		private final String fClassName;
		private final byte[] fState;

		PlaceholderElement(String className, byte[] state)
		{
			super(className);
			fClassName = className;
			fState = state;
		}

		public AElement copy()
		{
			PlaceholderElement copy = new PlaceholderElement(fClassName, fState);
			copyTo(copy);
			return copy;
		}
	}
}
