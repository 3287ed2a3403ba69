package com.dorratra.introscope.agent.upgrade.merge.pbl;

import com.dorratra.introscope.agent.upgrade.merge.AEntryFile;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Container class for PBL (directive list) files used in the smart file merges during agent
 * upgrade. Each entry names a PBD file, possibly commented out; entries are kept in file order,
 * each name once.
 */
public class PBL extends AEntryFile<PBLKey, PBL>
{
	public PBL()
	{
		super(IRulesEngine.MergeableType.PBL);
	}

	public static PBL read(BufferedReader reader) throws IOException
	{
		PBL pbl = new PBL();
		pbl.readEntries(reader);
		return pbl;
	}

	/**
	 * A '#' line is a commented-out entry when the rest of it is one word ending in ".pbd", and a
	 * comment otherwise.
	 */
	@Override
	protected PBLKey parseEntry(String line, List<Line> comments)
	{
		String name = line.trim();
		if (!name.startsWith(KMergeConstants.kCommentChar))
		{
			return new PBLKey(name, false, comments);
		}
		name = name.replaceFirst("^#+", "").trim();
		if (name.endsWith("." + KMergeConstants.kPbdType) && !name.matches(".*\\s.*"))
		{
			return new PBLKey(name, true, comments);
		}
		return null;
	}

	@Override
	protected boolean isCommented(PBLKey entry)
	{
		return entry.isCommented();
	}

	@Override
	protected List<Line> getComments(PBLKey entry)
	{
		return entry.getComments();
	}

	@Override
	protected String getLine(PBLKey entry)
	{
		return entry.isCommented() ? KMergeConstants.kCommentChar + entry.getKey() : entry.getKey();
	}

	@Override
	protected PBLKey withComments(PBLKey entry, List<Line> comments)
	{
		return new PBLKey(entry.getKey(), entry.isCommented(), comments);
	}

	@Override
	protected boolean isSameEntry(PBLKey entry, PBLKey other)
	{
		return entry.getKey().equals(other.getKey());
	}

	@Override
	protected PBL newInstance()
	{
		return new PBL();
	}
}
