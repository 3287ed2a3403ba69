package com.dorratra.util.urlgrouper;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

/*
 * Given a URL log from some source (possibly including other stuff thrown in), extract the set of URL paths,
 * and use {@link UrlGrouper} to
 * come up with a bunch of URL grouping rules for Introscope.
 */
public class Main {
	
	public static void main(String[] args) throws Exception {
	
		// Only a lone argument beginning with -h, in any case, prints usage.
		if (args.length == 1 && args[0].toLowerCase(Locale.US).startsWith("-h")) {
			System.out.println("Usage: provide a log file name or no arguments to pipe log to stdin");
			return;
		}
	
		String fileName = "<stdin>";
		Reader r = new InputStreamReader(System.in);
		
		// Only the first argument is used; any others are ignored.
		if (args.length > 0) {
			File file = new File(args[0]);
			fileName = file.getPath();
			if (!file.exists() || !file.canRead()) {
				System.out.println("Can't read file: " + args[0]);
				return;
			}
			r = new FileReader(file);
		}
		
		// slurp out the URL paths
		UrlSucker suck = new UrlSucker(r);
		// The reader is closed before getAllUrlPaths is called, so UrlSucker must finish reading
		// in its constructor.
		r.close();
		
		// give them to the URL grouper
		UrlGrouper grouper = new UrlGrouper(suck.getAllUrlPaths());
	
		// and let's see what we get...
		UrlGroup[] groups = grouper.getGroups();
	
		// suggest some stuff
		System.out.println("");
		System.out.println("# auto-configured URL groups from " + fileName);
		System.out.println("# put this in your IntroscopeAgent.profile to ");
		System.out.println("# configure URL groups for your applications");
		System.out.println("");
	
		System.out.println(makeKeysProperty(groups));
		System.out.println("");
	
		for (int i = 0; i < groups.length; i++) {
			System.out.println(groups[i].toString());
		}
	}
	
	// Generate the "introscope.agent.urlgroup.keys" property line
	private static String makeKeysProperty(UrlGroup[] groups) {
		String s = "introscope.agent.urlgroup.keys=";
		for (int i = 0; i < groups.length; i++) {
			// Keys are joined with commas and no trailing comma, so keys a and b give keys=a,b;
			// with no groups the value is empty.
			s += groups[i].getKey() + (i != groups.length - 1 ? "," : "");
		}
		return s;
	}
}
