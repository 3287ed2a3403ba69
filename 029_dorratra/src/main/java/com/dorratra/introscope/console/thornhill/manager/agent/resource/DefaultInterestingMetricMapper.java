/*
 * Loads pairs of resource-path regex and metric regex from a properties-style resource or stream.
 * For an agent path, it returns a metric specifier built from the first pair whose resource regex
 * matches that path. Parsing happens once in the constructor and fills an ordered spec list, and
 * each lookup walks that list in file order. The path's own text is escaped into a regex and the
 * stored metric regex is appended to it, so each result is scoped to that path.
 */
package com.dorratra.introscope.console.thornhill.manager.agent.resource;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaultInterestingMetricMapper
{
	private static final String kInterestingMetricMapConfigResource = "com/dorratra/introscope/console/thornhill/manager/agent/resource/InterestingMetricMap.properties";
	private Vector fInterestingSpecs;
	
	/**
	 * The returned mapper has an empty spec list, so every lookup on it returns null.
	 */
	public static DefaultInterestingMetricMapper buildSafeInterestingMetricMapper()
	{
		return new DefaultInterestingMetricMapper(true); //true means don't read in the file for interesting metrics
	}

	private DefaultInterestingMetricMapper(boolean unused)
	{
		fInterestingSpecs = new Vector();
	}
	
	public DefaultInterestingMetricMapper() throws IOException, BadlyFormedNameException
	{
		// Reads the bundled classpath resource through this class's loader and hands the stream to
		// the parsing constructor.
		this(DefaultInterestingMetricMapper.class.getClassLoader().getResourceAsStream(kInterestingMetricMapConfigResource));
	}

	public DefaultInterestingMetricMapper(InputStream input) throws IOException, BadlyFormedNameException
	{
		Assertion.wilyAssert(input != null);
		fInterestingSpecs = new Vector();
		parseFile(input);
	}
	
	private void parseFile(InputStream input) throws IOException, BadlyFormedNameException
	{
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(input));
		String line = reader.readLine();
		while(line != null)
		{
			line = line.trim();
			// After trimming, blank lines and lines starting with '#' are skipped.
			if(line.length() != 0 && !line.startsWith("#"))
				parseLine(line);
			line = reader.readLine();
		}
	}
	
	private void parseLine(String line) throws BadlyFormedNameException
	{
		// Each remaining line must contain '='. The key is the text before the first '=' and the
		// value is all the text after it, so any later '=' signs stay in the metric regex.
		int equalsSign = line.indexOf('=');
		String resourceString = line.substring(0, equalsSign);
		String metricString = line.substring(equalsSign + 1);
		try
		{
			Pattern resourcePattern = Pattern.compile(resourceString);
			Pattern.compile(metricString);//precheck, we'll want to compile it later...
		
			fInterestingSpecs.addElement(new InterestingMetricSpecification(resourcePattern, metricString));
		}
		catch(PatternSyntaxException e)
		{
			// A bad regex on either side aborts the whole parse, so the constructor throws and no
			// mapper is built.
			throw new BadlyFormedNameException(
				Messages.getString("DefaultInterestingMetricMapper.InvalidRegex", e.getPattern()));
		}
	}
	
	public AgentMetricSpecifier getInterestingMetricsForPath(AgentMetricPrefix path)
	{
		// Specs are tried in file order and the first match wins, so more specific resource
		// patterns must come earlier in the file.
		for(int i=0; i<fInterestingSpecs.size(); i++)
		{
			InterestingMetricSpecification spec = (InterestingMetricSpecification)fInterestingSpecs.elementAt(i);
			if(spec.matchesPath(path))
				return spec.composeSpecifierForPath(path);
		}
		return null;
	}	
	
	public TopNFilter getTopNFilterForInterestingPath()
	{
		return TopNFilter.getESETopNFilter(true, true, 10);
	}
	
	private class InterestingMetricSpecification
	{
		private Pattern fResourcePattern;
		private String fMetricString;
		
		public InterestingMetricSpecification(Pattern resourcePattern, String metricString)
		{
			fResourcePattern = resourcePattern;
			fMetricString = metricString;
		}
		
		public boolean matchesPath(AgentMetricPrefix path)
		{
			// matches() requires the whole path URL to match the pattern, not just a part of it.
			return fResourcePattern.matcher(path.getPathURL()).matches();
		}

		public String getMetricString()
		{
			return fMetricString;
		}

		public AgentMetricSpecifier composeSpecifierForPath(AgentMetricPrefix path)
		{
			try
			{
				// Escaping makes the path's characters literal, so the specifier covers only
				// metrics under exactly this path followed by text matching the stored metric
				// regex.
				String pathStart = RegularExpressionBuilder.convertClearTextToRegExp(path.getPathURL());
				String wholeRegex = pathStart + fMetricString;
				return new AgentMetricSpecifier(wholeRegex);				
			}
			catch(BadlyFormedNameException bfne)
			{
				//should never happen since this is copied from the path passed into this method
				//and it should already be well formed.
				Assertion.wilyAssert(bfne.getMessage());
			}
			
			return null;
		}
	}
}
