package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.AEntryFile;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Container class for PBD (directive) files used in the smart file merges during agent upgrade.
 * Directives are kept in file order, each once; the merge rules know them by directive name, so a
 * delete rule for "TurnOn" drops every TurnOn directive of the existing file.
 */
public class PBD extends AEntryFile<DirectiveValue, PBD>
{
	/**
	 * A commented line is a commented-out directive when, after its '#' characters, it starts with
	 * a directive name directly followed by a colon. Other '#' lines are comments.
	 */
	private static final Pattern kCommentedDirective = Pattern.compile("[A-Za-z][A-Za-z0-9]*:.*");

	public PBD()
	{
		super(IRulesEngine.MergeableType.PBD);
	}

	public static PBD read(BufferedReader reader) throws IOException
	{
		PBD pbd = new PBD();
		pbd.readEntries(reader);
		return pbd;
	}

	/**
	 * Splits "Directive: arguments" at the first colon; an active line without a colon is a
	 * directive name with no arguments.
	 */
	@Override
	protected DirectiveValue parseEntry(String line, List<Line> comments)
	{
		String text = line.trim();
		boolean commented = text.startsWith(KMergeConstants.kCommentChar);
		if (commented)
		{
			text = text.replaceFirst("^#+", "").trim();
			if (!kCommentedDirective.matcher(text).matches())
			{
				return null;
			}
		}
		int colonPos = text.indexOf(':');
		if (colonPos == -1)
		{
			return new DirectiveValue(text, "", commented, comments, line);
		}
		return new DirectiveValue(text.substring(0, colonPos).trim(), text.substring(colonPos + 1).trim(), commented, comments, line);
	}

	@Override
	protected boolean isCommented(DirectiveValue entry)
	{
		return entry.isCommented();
	}

	@Override
	protected List<Line> getComments(DirectiveValue entry)
	{
		return entry.getComments();
	}

	@Override
	protected String getLine(DirectiveValue entry)
	{
		return entry.getLine();
	}

	@Override
	protected DirectiveValue withComments(DirectiveValue entry, List<Line> comments)
	{
		return entry.withComments(comments);
	}

	@Override
	protected boolean isSameEntry(DirectiveValue entry, DirectiveValue other)
	{
		return entry.equals(other);
	}

	@Override
	protected PBD newInstance()
	{
		return new PBD();
	}
}
