/*
 * Matches constructs whose name as a whole fits a regular expression. The pattern is compiled once
 * in the constructor and serialized as a Pattern object, so it is not recompiled on each match.
 */
package com.dorratra.introscope.spec.server.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.regex.Pattern;

/**
 * This class matches constructs whose whole name matches a regular expression.
 *
 */
public class MatchNameConstructSpecifier implements IConstructSpecifier,
		Externalizable
{
	private Pattern fMatchPattern;

	public MatchNameConstructSpecifier() {
	}

	/**
	 * @param regExp A regular expression
	 */
	public MatchNameConstructSpecifier(String regExp)
	{
		// Pattern.compile throws PatternSyntaxException here for an invalid expression, so a bad
		// regex fails when the specifier is built.
		fMatchPattern = Pattern.compile(regExp);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fMatchPattern);						
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fMatchPattern=(Pattern)in.readObject();
	}

	public boolean matchesTrackedConstruct(IConstruct construct)
	{
		// matches() needs the entire name to fit: "foo.*" matches "foobar", but "oo" does not.
		return fMatchPattern.matcher(construct.getName()).matches();
	}

}
