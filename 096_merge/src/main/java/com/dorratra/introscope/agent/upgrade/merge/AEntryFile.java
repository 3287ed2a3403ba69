package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list-like file models (PBL and PBD): one entry a line, kept in file order and each
 * once, with the comment lines above each entry and the comment lines after the last one.
 *
 * @param <E> the entry type
 * @param <T> the concrete file model
 */
public abstract class AEntryFile<E extends IMetadataEntry, T extends AEntryFile<E, T>> implements IMergeable<T>
{
	private IRulesEngine.MergeableType fType;
	private List<E> fEntries;
	/**
	 * Comment and blank lines after the last entry.
	 */
	private List<Line> fTrailer;

	protected AEntryFile(IRulesEngine.MergeableType type)
	{
		fType = type;
		fEntries = new ArrayList<E>();
		fTrailer = new ArrayList<Line>();
	}

	/**
	 * @return the entry of a non-blank line, or null if the line is a comment
	 */
	protected abstract E parseEntry(String line, List<Line> comments);

	protected abstract boolean isCommented(E entry);

	protected abstract List<Line> getComments(E entry);

	/**
	 * @return the entry's line as written to the file
	 */
	protected abstract String getLine(E entry);

	/**
	 * @return a copy of the entry with the given comments instead of its own
	 */
	protected abstract E withComments(E entry, List<Line> comments);

	/**
	 * @return true if both are the same entry, commented out or not
	 */
	protected abstract boolean isSameEntry(E entry, E other);

	protected abstract T newInstance();

	/**
	 * Adds an entry at the end. An entry already held is not added again, except that an active
	 * entry replaces a commented-out copy of itself in place.
	 */
	public void add(E entry)
	{
		int index = indexOf(fEntries, entry);
		if (index == -1)
		{
			fEntries.add(entry);
		}
		else if (isCommented(fEntries.get(index)) && !isCommented(entry))
		{
			fEntries.set(index, entry);
		}
	}

	/**
	 * Line numbers start at 1. Comment and blank lines are attached to the next entry read; those
	 * after the last entry are kept as the trailer.
	 */
	protected void readEntries(BufferedReader reader) throws IOException
	{
		List<Line> comments = new ArrayList<Line>();
		String line = null;
		int count = 0;
		while ((line = reader.readLine()) != null)
		{
			count++;
			E entry = UpgradeUtil.isBlank(line) ? null : parseEntry(line, comments);
			if (entry == null)
			{
				comments.add(new Line(UpgradeUtil.isBlank(line) ? "" : line, count));
			}
			else
			{
				add(entry);
				comments.clear();
			}
		}
		fTrailer.addAll(comments);
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		// The writer is flushed but left open; closing it is up to the caller.
		writer.write(getContent());
		writer.flush();
	}

	/**
	 * Merges with the existing file's entries preferred and none deleted.
	 */
	@Override
	public T merge(T other)
	{
		return merge(other, null);
	}

	/**
	 * Merges this (existing) file with the upgrade's file. Every entry of either file is kept once,
	 * in this file's order; an entry only in the upgrade follows the entry it follows there, or
	 * comes first. For an entry in both, the preferred side (the existing one unless a rule says
	 * UPGRADE) decides whether it is commented out, and the comments above it come from the
	 * upgrade. An entry of this file with a delete rule is dropped unless the upgrade has it too.
	 */
	@Override
	public T merge(T other, IRulesEngine rulesEngine)
	{
		List<E> otherEntries = ((AEntryFile<E, T>)other).fEntries;
		List<E> merged = new ArrayList<E>();
		for (E entry : fEntries)
		{
			if (rulesEngine != null && rulesEngine.isEntryDelete(fType, entry))
			{
				continue;
			}
			int otherIndex = indexOf(otherEntries, entry);
			if (otherIndex == -1)
			{
				merged.add(entry);
			}
			else
			{
				E otherEntry = otherEntries.get(otherIndex);
				boolean upgradePreferred = rulesEngine != null
						&& rulesEngine.getPreferredType(fType, entry) == IRulesEngine.PreferenceType.UPGRADE;
				merged.add(withComments(upgradePreferred ? otherEntry : entry, getComments(otherEntry)));
			}
		}

		int anchor = -1;
		for (E otherEntry : otherEntries)
		{
			int index = indexOf(merged, otherEntry);
			if (index != -1)
			{
				anchor = index;
			}
			else
			{
				anchor++;
				merged.add(anchor, otherEntry);
			}
		}

		T result = newInstance();
		for (E entry : merged)
		{
			result.add(entry);
		}
		((AEntryFile<E, T>)result).fTrailer.addAll(((AEntryFile<E, T>)other).fTrailer);
		return result;
	}

	private int indexOf(List<E> entries, E entry)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			if (isSameEntry(entries.get(i), entry))
			{
				return i;
			}
		}
		return -1;
	}

	protected String getContent()
	{
		StringBuilder strBldr = new StringBuilder();
		String newLine = KMergeConstants.kNewline;

		for (E entry : fEntries)
		{
			for (Line line : getComments(entry))
			{
				strBldr.append(line.getContent()).append(newLine);
			}
			strBldr.append(getLine(entry)).append(newLine);
		}
		for (Line line : fTrailer)
		{
			strBldr.append(line.getContent()).append(newLine);
		}
		return strBldr.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: " + getClass().getSimpleName() + "\n");
		strBldr.append(getContent());
		return strBldr.toString();
	}
}
