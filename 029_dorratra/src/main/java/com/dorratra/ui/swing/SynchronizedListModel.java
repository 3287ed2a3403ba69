package com.dorratra.ui.swing;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * A list model that is changed on the Swing thread only: the methods ending in Sync must be called
 * there, the ones ending in Async can be called from any thread and do the change later on the
 * Swing thread.
 */
public class SynchronizedListModel
	extends AbstractListModel
{
	private static final long serialVersionUID = 8207154802858120962L;

	private final List<Object> fElements = new ArrayList<Object>();

	public SynchronizedListModel()
	{
	}

	private static void runAsync(Runnable work)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			work.run();
		}
		else
		{
			SwingUtilities.invokeLater(work);
		}
	}

	public int getSize()
	{
		return fElements.size();
	}

	public Object getElementAt(int index)
	{
		return fElements.get(index);
	}

	public Object get(int index)
	{
		return fElements.get(index);
	}

	/**
	 * Reads the element on the Swing thread and waits for it.
	 */
	public Object getAsync(final int index) throws InvocationTargetException, InterruptedException
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			return get(index);
		}
		final Object[] element = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				element[0] = get(index);
			}
		});
		return element[0];
	}

	public void addElementSync(Object element)
	{
		fElements.add(element);
		fireIntervalAdded(this, fElements.size() - 1, fElements.size() - 1);
	}

	public void addElementAsync(final Object element)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				addElementSync(element);
			}
		});
	}

	/**
	 * Inserts the element in the order of the comparator, after the elements it finds equal.
	 */
	@SuppressWarnings("unchecked")
	public void sortedInsertElementSync(Object element, Comparator comparator)
	{
		int index = fElements.size();
		if (comparator != null)
		{
			int low = 0;
			int high = fElements.size();
			while (low < high)
			{
				int middle = (low + high) >>> 1;
				if (comparator.compare(fElements.get(middle), element) <= 0)
				{
					low = middle + 1;
				}
				else
				{
					high = middle;
				}
			}
			index = low;
		}
		fElements.add(index, element);
		fireIntervalAdded(this, index, index);
	}

	public void sortedInsertElementAsync(final Object element, final Comparator comparator)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				sortedInsertElementSync(element, comparator);
			}
		});
	}

	/**
	 * @return whether the element was in the list
	 */
	public boolean removeElementSync(Object element)
	{
		int index = fElements.indexOf(element);
		if (index < 0)
		{
			return false;
		}
		fElements.remove(index);
		fireIntervalRemoved(this, index, index);
		return true;
	}

	public void removeElementDisregardResultAsync(final Object element)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				removeElementSync(element);
			}
		});
	}

	/**
	 * Appends the element; call on the Swing thread.
	 */
	public void addElement(Object element)
	{
		fElements.add(element);
		fireIntervalAdded(this, fElements.size() - 1, fElements.size() - 1);
	}

	/**
	 * Removes the element at the index; call on the Swing thread.
	 */
	public void removeElementAt(int index)
	{
		fElements.remove(index);
		fireIntervalRemoved(this, index, index);
	}

	/**
	 * Empties the list; call on the Swing thread.
	 */
	public void removeAllElements()
	{
		clearSync();
	}

	public void clearSync()
	{
		int size = fElements.size();
		if (size > 0)
		{
			fElements.clear();
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public void clearAsync()
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				clearSync();
			}
		});
	}

	/**
	 * Moves a changed element to where the comparator now puts it and tells the listeners it
	 * changed; an element not in the list is ignored.
	 *
	 * @param source the source of the change event
	 */
	public void handleElementChangedSync(Object source, Object element, Comparator comparator)
	{
		int index = fElements.indexOf(element);
		if (index < 0)
		{
			return;
		}
		if (comparator != null)
		{
			fElements.remove(index);
			fireIntervalRemoved(source, index, index);
			sortedInsertElementSync(element, comparator);
		}
		else
		{
			fireContentsChanged(source, index, index);
		}
	}

	public void handleElementChangedAsync(final Object source, final Object element, final Comparator comparator)
	{
		runAsync(new Runnable()
		{
			public void run()
			{
				handleElementChangedSync(source, element, comparator);
			}
		});
	}
}
