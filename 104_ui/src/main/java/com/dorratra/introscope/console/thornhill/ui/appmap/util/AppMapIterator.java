/*
 * Filters an iterator or iterable down to the items for which the abstract isSatisfied returns
 * true. Null items are always skipped. The wrapped iterator reads one matching item ahead, so
 * hasNext and next never call the filter twice for the same item.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract public class AppMapIterator<Item>
{

	abstract public boolean isSatisfied(Item item);

	private class FilteredIterator implements Iterator<Item>
	{
		private Iterator<Item> iterator;
		private Item next;

		/**
		 * Advances the source until the next matching non-null item and stores it, or stores null
		 * at the end. A null in next therefore means the sequence is exhausted. The source
		 * iterator is locked while it is being advanced.
		 */
		private void filteredNext()
		{
			next = null;

			synchronized (iterator)
			{
				while (iterator.hasNext())
				{
					Item item = iterator.next();

					if (item != null)
					{
						if (AppMapIterator.this.isSatisfied(item))
						{
							next = item;
							break;
						}
					}
				}
			}
		}

		private FilteredIterator(Iterator<Item> sourceIterator)
		{
			this.iterator = sourceIterator;

			// Fetching ahead here lets hasNext answer at once. It also means the source is already
			// advanced when filter returns.
			filteredNext();
		}

		public boolean hasNext()
		{
			if (next != null)
			{
				return true;
			} else
			{
				return false;
			}
		}

		public Item next()
		{
			if (next == null)
			{
				throw new NoSuchElementException();
			}

			Item result = next;

			filteredNext();

			return result;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	public Iterator<Item> filter(Iterator<Item> iterator)
	{
		return new FilteredIterator(iterator);
	}

	/**
	 * Each call to iterator() wraps a fresh source iterator, so the returned Iterable can be
	 * looped over more than once.
	 */
	public Iterable<Item> iterate(final Iterable<Item> iterable)
	{
		return new Iterable<Item>()
		{
			public Iterator<Item> iterator()
			{
				return filter(iterable.iterator());
			}
		};
	}
}
