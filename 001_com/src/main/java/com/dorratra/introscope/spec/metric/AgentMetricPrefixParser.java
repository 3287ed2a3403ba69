/*
 * Builds and checks metric paths whose segments are split by '|', such as "Foo|Bar|Baz". Each
 * constructor that takes arguments hands the separator and the text to StringParser, then runs
 * validate(). validate() rejects a path longer than 0x5555 characters and any segment that is
 * empty or holds '|' or ':'. Joined paths are first built as strings through
 * AgentMetricPrefix.computeAggregatePathString and then checked in full.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Provides some convenient encapsulations and processes for dealing with
 * metric paths - strings that look like this: "Foo|Bar|Baz".
 *<p>
 * CONSIDER : Add in standard hooks for filtering, parsing, and managing the 
 * the metrics in a consistent fashion.
 * </p>
 */
public
final
class		AgentMetricPrefixParser
extends		StringParser
	{
	private static final long serialVersionUID = -6149192976402019754L;
	
	//TODO: split this up into the datastore independent component and the datastore dependent component
	
	public AgentMetricPrefixParser(String fullName) throws BadlyFormedNameException
		{
		super('|', fullName);
		validate();
		}


	public AgentMetricPrefixParser(String[] strings) throws BadlyFormedNameException
		{
		super('|', strings);
		validate();
		}
	
	public AgentMetricPrefixParser(String[] strings, int startIndex, int length) throws BadlyFormedNameException
		{
		super('|', strings, startIndex, length);
		validate();
		}
	
	//CONSIDER: Don't really need to check so much when constructing an esePath of two esePathes
	//          Can be expensive

	
	public AgentMetricPrefixParser(AgentMetricPrefix prefixPath, AgentMetricPrefix suffixPath)
		throws BadlyFormedNameException
		{
		// Example: prefix "A|B" with suffix "C" gives "A|B|C". If either side is empty, the other
		// side's string is used alone, so no leading or trailing separator is produced.
		super('|', AgentMetricPrefix.computeAggregatePathString(prefixPath, suffixPath));
		validate();
		}

	public AgentMetricPrefixParser(AgentMetricPrefix prefixPath, String suffixString)
		throws BadlyFormedNameException
		{
		super('|', AgentMetricPrefix.computeAggregatePathString(prefixPath, suffixString));
		validate();
		}

	public AgentMetricPrefixParser(String prefixString, AgentMetricPrefix suffixPath)
		throws BadlyFormedNameException
		{
		super('|', AgentMetricPrefix.computeAggregatePathString(prefixString, suffixPath));
		validate();
		}
	
	/**
	 * Runs no validate(); smartReadExternalESEPathParser uses it and then fills the content with
	 * readExternal.
	 */
	public AgentMetricPrefixParser()
		{
		super();
		}

	private void validate() throws BadlyFormedNameException
		{
		String name = getEntireString();
		if (name.length() > 0x5555)
		{
			// The message shows only the first 100 characters. Since the name is longer than
			// 0x5555 here, substring(0, 100) cannot run past its end.
			String shortName  = name.substring(0, 100) + "<TRUNCATED>";
			ILocalizableMessage localizedMessage = new FormattedLocalizableMessage("Metric_Name_Is_Too_Long", 
									shortName,  String.valueOf(name.length()),  String.valueOf(0x5555) );
			throw new BadlyFormedNameException("Metric path too long: \""+ shortName + "...\"", localizedMessage);
		}
		
		// The first bad segment throws out of the constructor, so no parser holding an invalid
		// path is returned.
		for(int i=0;i<getSegmentCount(); i++)
			{
			validateSegment(getSegment(i));
			}
		}

	private void validateSegment(String segment) throws BadlyFormedNameException {
		// Null, empty, '|'-holding and ':'-holding segments each throw BadlyFormedNameException,
		// and the message carries the whole path. For example, a segment "host:80" fails the ':'
		// check below.
		if (segment == null || segment.length() == 0) 
			{
			ILocalizableMessage localizedMessage = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", 
					getEntireString(), false );
			throw new BadlyFormedNameException("illegal empty segment in: "+segment + " from: " + getEntireString(), localizedMessage );
			}
		if (segment.indexOf("|") != -1) 
			{
			ILocalizableMessage localizedMessage = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", 
					getEntireString(), false );
			throw new BadlyFormedNameException("illegal character in: "+segment + " from: " + getEntireString(), localizedMessage);
			
			}

		if (segment.indexOf(':') != -1) 
		{
			ILocalizableMessage localizedMessage = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", 
					getEntireString(), false );
			throw new BadlyFormedNameException("illegal character in: "+segment + " from: " + getEntireString(), localizedMessage);
			
		}
		
	}


	public boolean containsSegmentWithPrefix(String prefix)
		{
		// Returns true at the first segment that begins with prefix. An empty prefix matches any
		// path with at least one segment, because String.startsWith("") is true.
		for(int i=0;i<getSegmentCount(); i++) 
			if (getSegment(i).startsWith(prefix))
				return true;
		return false;
		}
	

	//Externalizable
	public final void smartWriteExternal(ObjectOutput out) throws IOException
		{
		super.smartWriteExternal(out);
		}

	public static AgentMetricPrefixParser smartReadExternalESEPathParser(ObjectInput in) 
		throws IOException, ClassNotFoundException
		{
		AgentMetricPrefixParser parser = new AgentMetricPrefixParser();
		parser.readExternal(in);
		return parser;
		}


	
	}
