/*
 * Command-line tool that reads four key=value arguments (name, provider, version, location),
 * checks that each is present and that location is an existing directory, then hands them to
 * InstallableUnit.create. A malformed or unknown argument, a missing value or a bad location
 * prints a message and the usage text, then exits with status 0. With no arguments, or with
 * "usage" as the first argument, it only prints the usage text.
 */
package com.ca.apm.introscope.upgrade;

import java.io.File;

/**
 * <code>CreateInstallableUnit</code> creates a installable unit which can be used to provide
 * upgrades to the Agent.
 */
public class CreateInstallableUnit {

	/**
	 * Platform line separator, so the usage text breaks lines the way the host system expects.
	 */
	public static final String kLine = System.getProperty("line.separator");
	public static final String kTab = "    ";
	
	public static final String kNameParam = "name";
	public static final String kProviderParam = "provider";
	public static final String kVersionParam = "version";
	public static final String kLocationParam = "location";

	/**
	 * Displays the usage information for the application.
	 */
	private static void usage() {
		StringBuffer usageBuffer = new StringBuffer();
		usageBuffer.append(kLine + kLine + 
				"Usage: java -jar CreateIU.jar name=<name> provider=<provider> version=<version> location=<location>");
		
		usageBuffer.append(kLine + kLine + "Where:")
					.append(kLine + kTab + kTab + "name=<name>           informative description/name about the installable ")
					.append(kLine + kTab + kTab + "                      unit that is being created")
					.append(kLine + kTab + kTab + "provider=<provider>   provider of the upgrade")
					.append(kLine + kTab + kTab + "version=<version>     upgrade version number")
					.append(kLine + kTab + kTab + "location=<location>   location of the directory containing contents ")
					.append(kLine + kTab + kTab + "                      including core/config and core/ext sub-directories");
		
		usageBuffer.append(kLine + kLine + "Example:")
					.append(kLine + "java -jar CreateIU.jar name=\"Patch for Memory Leak\" " +
							"provider=\"Acme Labs\" version=1.0 location=\"C:/mydir\"");
		
		System.out.println(usageBuffer);
	}
	
	/**
	 * Creates the installable unit based on the parameters provided.
	 * @param args the arguments that have to be a collection of context
	 * 		independent "name=value" pairs. 
	 */
	private static void create(String[] args) {
		String name = null;
		String provider = null;
		String version = null;
		String location = null;
		
		for (String arg : args) {
			// Splits on every '=', so a value that itself contains '=' (for example "name=a=b"
			// gives three tokens) is rejected here.
			String[] tokens = arg.split("=");
			if (tokens.length != 2) {
				System.out.println("Invalid parameter: " + arg);
				usage();
				System.exit(0);
			}
			
			// Keys match case-insensitively, and a repeated key overwrites its earlier value, so
			// the last one wins.
			if (kNameParam.equalsIgnoreCase(tokens[0])) {
				name = tokens[1];
				
			} else if (kProviderParam.equalsIgnoreCase(tokens[0])) {
				provider = tokens[1];
				
			} else if (kVersionParam.equalsIgnoreCase(tokens[0])) {
				version = tokens[1];
				
			} else if (kLocationParam.equalsIgnoreCase(tokens[0])) {
				location = tokens[1];
			
			} else {
				System.out.println("Invalid parameter: " + arg);
				usage();
				System.exit(0);
			}
		}
		
		// Checks run in this order and each exits, so only the first missing parameter is
		// reported.
		if (name == null) {
			System.out.println("Missing name");
			usage();
			System.exit(0);
		}
		if (provider == null) {
			System.out.println("Missing provider");
			usage();
			System.exit(0);
		}
		if (version == null) {
			System.out.println("Missing version");
			usage();
			System.exit(0);
		}
		if (location == null) {
			System.out.println("Missing location");
			usage();
			System.exit(0);
		}
		
		File locationDir = new File(location);
		// A path that names a plain file rather than a directory is rejected just like a path that
		// does not exist.
		if (!locationDir.exists() || !locationDir.isDirectory()) {
			System.out.println("Invalid location: " + location);
			usage();
			System.exit(0);
		}

		InstallableUnit unit = new InstallableUnit();
		unit.create(name, provider, version, location);
	}
	
	/**
	 * @param args command line arguments.<br>
	 * Run 'java -jar CreateIU.jar usage' to see all the command line arguments.
	 */
	public static void main(String[] args) {
		// The "usage" check is case-sensitive, so "USAGE" goes to create, where it fails as an
		// invalid parameter because it has no '='.
		if ((args.length == 0) || 
				((args[0] != null) && args[0].equals("usage"))) {
			usage();
		} else {
			create(args);
		}
	}
}
