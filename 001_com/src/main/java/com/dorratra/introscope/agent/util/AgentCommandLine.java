/*
 * Collects parsers one at a time, then installs and runs them together through the inherited
 * CommandLine parsing. Call addParser for each parser before parseCommandLine; a ParsingException
 * is kept in fException and reported as false rather than thrown.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;

import java.io.PrintWriter;
import java.util.Vector;

public class AgentCommandLine extends CommandLine {

	private Vector<ICommandLineParser> fParserVector = new Vector<ICommandLineParser>();
	protected ParsingException fException = null;
	
	public AgentCommandLine(String[] commandLineStrings) {
		super(commandLineStrings);
	}

	public void addParser(ICommandLineParser parser) {
		fParserVector.add(parser);
	}

	public boolean parseCommandLine() {
		
		// Copies the current parsers into an array for setParsers, so parsers added later need
		// another parseCommandLine call.
		ICommandLineParser[] parserArray = new ICommandLineParser[fParserVector.size()];
		this.fParserVector.copyInto(parserArray);
		setParsers(parserArray);
		try {
			parse();
		} catch (ParsingException e) {
			fException = e;
			return false;
		}
		
		return true;
	}
	
	public void printHelp(String header) {
		PrintWriter output = new PrintWriter(System.err, true);
		output.println(header);
		iterateParserHelp(output);
		output.flush();
	}
	
}
