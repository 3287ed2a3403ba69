/*
 * Parses one PBD directive line into a command name and an argument list, and reports which
 * argument holds the group or the tracer for known commands. The command is the trimmed text
 * before the first colon. The rest is split on single spaces, and a run between double quotes is
 * kept as one argument with its quotes. getGroup and getTracer each map the command to an argument
 * position and return that argument, or null when the command is not listed or the argument is
 * missing.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbd;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a PBD directive
 *
 */
public class Directive {

	/**
	 * Stays null when the line has no colon; getGroup and getTracer then throw
	 * NullPointerException, since switching on a null String throws.
	 */
	private String command;
	private List<String> arguments = new ArrayList<String>();

	/**
	 * Only the first colon splits, so later colons stay inside arguments. For example, SetFlag:
	 * Foo gives command SetFlag and the single argument Foo, because the empty chunk before Foo is
	 * skipped.
	 */
	public Directive(String line) {
		int colonPos = line.indexOf(':');
		if (colonPos != -1) {
			this.command = line.substring(0, colonPos).trim();
			this.parseArgs(line.substring(colonPos + 1));
		}
	}

	/**
	 * Sample run: splitting gives ApacheHTTPClientBackend, the executeMethod signature,
	 * ApacheHTTPCommonsClientDetailErrorTracer and one quoted metric string.
	 * TraceOneMethodWithParametersIfFlagged takes its tracer from index 2, so
	 * ApacheHTTPCommonsClientDetailErrorTracer is printed; the colon inside the quotes does not
	 * affect the command split.
	 */
	public static void main(String[] args) {
		String cmd = "TraceOneMethodWithParametersIfFlagged: ApacheHTTPClientBackend executeMethod(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I; ApacheHTTPCommonsClientDetailErrorTracer \"Backends|WebService at {protocol}_//{host}_{port}|Paths|{path}:Errors Per Interval\"";
		Directive d = new Directive(cmd);
		System.out.println(d.getTracer());
	}

	/**
	 * An index at or past the list size gives null, while a negative index throws from List.get.
	 */
	public String getArg(int index) {
		if (index < this.arguments.size()) {
			return this.arguments.get(index);
		}
		return null;
	}

	/**
	 * Commands not listed in any case, such as SetTracerParameter, return null. A listed command
	 * with too few arguments also returns null through getArg.
	 */
	public String getGroup() {
		switch (this.command) {
		// group = 1st arg
		case "SkipMethodForFlag":
		case "SkipStaticMethodsForFlag":
		case "SetFlag":
		case "TurnOn":
		case "TurnOff":
		case "MarkNotToggled":
		case "IdentifyCorbaAs":
		case "IdentifyAllClasses":
		case "SubstituteClassIfFlagged":
		case "SubstituteStaticFieldIfFlagged":
		case "SubstituteStaticMethodIfFlagged":
		case "SubstituteResultIfFlagged":
		case "NoticeConstructorCompletionIfFlagged":
		case "NoticeObjectCreationIfFlagged":
		case "NoticeFieldAssignmentIfFlagged":
		case "NoticeScopedObjectCreationIfFlagged":
		case "NoticeScopedFieldAssignmentIfFlagged":
		case "TraceAllMethodsIfFlagged":
		case "TraceAllComplexMethodsIfFlagged":
		case "TraceAllComplexMethodsWithThresholdIfFlagged":
		case "TraceComplexMethodsIfFlagged":
		case "TraceComplexMethodsWithParametersIfFlagged":
		case "TraceComplexMethodsWithThresholdIfFlagged":
		case "TraceRemoteMethodsIfFlagged":
		case "TraceOneMethodIfFlagged":
		case "TraceOneMethodWithParametersIfFlagged":
		case "TraceAllMethodsWithThresholdIfFlagged":
		case "TraceOneMethodWithThresholdIfFlagged":
		case "TraceAnnotatedMethodsIfFlagged":
		case "TraceAttributeMarkedMethodsIfFlagged":
		case "TraceAnnotatedMethodsWithParametersIfFlagged":
		case "TraceAttributeMarkedMethodsWithParametersIfFlagged":
		case "TraceMatchingMethodsWithParametersIfFlagged":
		case "TraceAllMethodsWithParametersIfFlagged":
			// For the sample line in main, this returns ApacheHTTPClientBackend.
			return this.getArg(0);

			// group = 2nd arg
		case "SkipAssemblyPrefixForFlag":
		case "SkipAssemblyForFlag":
		case "IdentifyClassAs":

		case "IdentifyInheritedAs":
		case "IdentifyDeepInheritedAs":
		case "IdentifyMatchingClassesAs":
		case "IdentifyFlagAs":
		case "IdentifyAnnotatedClassAs":
		case "IdentifyAttributeMarkedClassAs":
		case "IdentifyInheritedAnnotatedClassAs":
		case "IdentifyInheritedAttributeMarkedClassAs":
		case "IdentifyDeepInheritedAnnotatedClassAs":
		case "IdentifyDeepInheritedAttributeMarkedClassAs":

		case "SkipAnnotatedForFlag":
		case "SkipIfInheritedForFlag":
		case "SkipClassForFlag":
		case "SkipPackageForFlag":
		case "SkipNamespaceForFlag":
		case "SkipPackagePrefixForFlag":
		case "SkipNamespacePrefixForFlag":
			return this.getArg(1);

			// group: IdentifyTwoFlagUnionAsAggregateFlag 3rd arg if exists
		case "IdentifyTwoFlagUnionAsAggregateFlag":
		case "IdentifyTwoFlagIntersectionAsAggregateFlag":
			return this.getArg(2);

			// group: TraceOneMethodWithLabelOfClass 4th
		case "TraceOneMethodWithLabelOfClass":
		case "ConditionallyTraceOneMethodWithLabelOfClass":
		case "TraceOneMethodWithLabelIfInherits":
		case "ConditionallyTraceOneMethodWithLabelIfInherits":
			// These four commands also appear in getTracer, with the tracer one position later at
			// index 4.
			return this.getArg(3);
		}
		// not a directive with a group argument
		return null;
	}

	/**
	 * Many commands, such as TraceOneMethodIfFlagged, appear in both getGroup and getTracer, so
	 * one directive can yield both a group and a tracer.
	 */
	public String getTracer() {
		switch (this.command) {
		// tracer = 1st arg
		case "SetTracerClassMapping":
		case "SetTracerOrdering":
		case "SetTracerParameter":
		case "TraceAllMethodsIfCorba":
		case "TraceRemoteMethodsIfCorba":
			return this.getArg(0);

			// tracer = 2nd arg
		case "TraceAllMethodsOfClass":
		case "TraceAllMethodsIfInherits":
		case "TraceAllMethodsIfFlagged":
		case "TraceAllComplexMethodsIfFlagged":
		case "TraceAllComplexMethodsWithThresholdIfFlagged":
		case "TraceComplexMethodsIfFlagged":
		case "TraceComplexMethodsWithParametersIfFlagged":
		case "TraceComplexMethodsWithThresholdIfFlagged":
		case "TraceRemoteMethodsOfClass":
		case "TraceRemoteMethodsIfInherits":
		case "TraceRemoteMethodsIfFlagged":
		case "TraceOneMethodIfCorba":
		case "TraceOneMethodWithParametersIfCorba":
		case "TraceAllMethodsWithThresholdIfFlagged":
		case "TraceAllMethodsWithThresholdOfClass":
		case "TraceAllMethodsWithParametersIfFlagged":
			return this.getArg(1);

			// tracer: 3rd arg
		case "TraceOneMethodOfClass":
		case "TraceOneMethodIfInherits":
		case "TraceOneMethodIfFlagged":
		case "TraceOneMethodWithParametersOfClass":
		case "TraceOneMethodWithParametersIfInherits":
		case "TraceOneMethodWithParametersIfFlagged":
		case "TraceOneMethodWithThresholdIfFlagged":
		case "TraceOneMethodWithThresholdOfClass":
		case "TraceAnnotatedMethodsIfFlagged":
		case "TraceAttributeMarkedMethodsIfFlagged":
		case "TraceAnnotatedMethodsWithParametersIfFlagged":
		case "TraceAttributeMarkedMethodsWithParametersIfFlagged":
		case "TraceMatchingMethodsWithParametersIfFlagged":
			return this.getArg(2);

			// tracers: 5th arg
		case "TraceOneMethodWithLabelOfClass":
		case "ConditionallyTraceOneMethodWithLabelOfClass":
		case "TraceOneMethodWithLabelIfInherits":
		case "ConditionallyTraceOneMethodWithLabelIfInherits":
			return this.getArg(4);
		}

		// not a directive with a tracer argument
		return null;
	}

	/**
	 * Splitting on a single space turns repeated spaces into empty chunks. Outside quotes these
	 * are skipped; inside quotes they are appended, which keeps the extra spaces. For example, the
	 * chunks "a and b" join into one argument, "a b", with its quote marks.
	 */
	private void parseArgs(String argStr) {
		String[] chunks = argStr.split(" ");
		StringBuilder quotedArg = new StringBuilder();
		boolean insideQuote = false;
		for (String chunk : chunks) {
			if (chunk.startsWith("\"")) {
				quotedArg = new StringBuilder(chunk);
				insideQuote = true;
			} else if (chunk.endsWith("\"") && insideQuote) {
				quotedArg.append(" ").append(chunk);
				this.arguments.add(quotedArg.toString());
				insideQuote = false;
			} else if (insideQuote) {
				quotedArg.append(" ").append(chunk);
			} else if (!chunk.isEmpty()) {
				this.arguments.add(chunk);
			}
		}
	}
}
