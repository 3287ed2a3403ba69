package com.ca.apm.introscope.upgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metadata information for an installable unit. Contains a files list with name
 * and size for each entry in the installable unit. Also contains information
 * such as name and provider of the upgrade.
 * 
 */
public class InstallableUnitMetadata {

	/**
	 * One file of an installable unit: its entry name inside the zip and its size in bytes.
	 * Equality uses both fields, so a file with the right name but a different size fails
	 * validation.
	 */
	public static class Unit {
		private String fName;
		private long fSize;

		/**
		 * Default Constructor
		 * 
		 */
		public Unit() {

		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            name of the unit
		 * @param size
		 *            size of the unit
		 */
		public Unit(String name, long size) {
			fName = name;
			fSize = size;
		}

		@Override
		public int hashCode() {
			final int kPrime = 31;
			int result = 17;

			// Combines the same two fields that equals compares, so equal units hash alike in sets
			// and maps.
			int hash = (fName == null) ? 0 : fName.hashCode();
			result = kPrime * result + hash;
			result = kPrime * result + (int) (fSize ^ (fSize >>> 32));

			return result;
		}

		@Override
		public boolean equals(Object obj) {
			boolean retValue = false;

			if (this == obj) {
				retValue = true;
			} else if (obj instanceof Unit) {
				Unit otherObj = (Unit) obj;

				// A unit with a null name equals only itself, so a units.N.size line with no
				// matching name line never validates.
				if (fName != null && fName.equals(otherObj.fName)
						&& (fSize == otherObj.fSize)) {

					retValue = true;
				}
			}

			return retValue;
		}

		@Override
		public String toString() {
			StringBuilder strBldr = new StringBuilder("Class: Unit");
			strBldr.append("\n\tName: ").append(fName).append("\n\tSize: ")
					.append(fSize);

			return strBldr.toString();
		}
	}

	private String fName;
	private String fProvider;
	private String fVersion;

	private String fCreatedBy;
	private String fCreatedOn;

	/**
	 * Keys are order numbers as strings, kept in insertion order so toString writes units in the
	 * order they were added or read.
	 */
	private Map<String, Unit> fOrderToUnitMap = new LinkedHashMap<String, Unit>();
	/**
	 * Lookup by entry name, used when validating. A repeated name keeps only the last unit.
	 */
	private Map<String, Unit> fNametoUnitMap = new HashMap<String, Unit>();
	private int fOrder;

	/**
	 * Agent jar names are stored in lower case, so hasAgentJar matches case-insensitively.
	 */
	private Set<String> fAgentJars = new HashSet<String>();

	/**
	 * Empty Constructor. Used when reading the data from an existing file.
	 */
	public InstallableUnitMetadata() {

	}

	/**
	 * Constructs an instance of the InstallableUnitMetadata.
	 * 
	 * @param name
	 *            Name of the installable unit
	 * @param provider
	 *            Provider or Vendor for the installable unit
	 * @param version
	 *            Version of the installable unit
	 */
	public InstallableUnitMetadata(String name, String provider, String version) {
		fName = name;
		fProvider = provider;
		fVersion = version;

		// Falls back to "unknown user" when the user.name property is not set.
		fCreatedBy = System.getProperty("user.name", "unknown user");
		fCreatedOn = (new Date()).toString();
	}

	/**
	 * Adds an entry representing <b>all</b> the information about a unit of
	 * the installable unit. This is used only when creating an installable unit
	 * from an existing directory.
	 * 
	 * @param name
	 *            Name of the unit
	 * @param size
	 *            Size of the unit
	 */
	public void addUnit(String name, long size) {
		// Incremented before use, so the first unit gets order 1.
		fOrder++;
		Unit unit = new Unit(name, size);
		fOrderToUnitMap.put(Integer.toString(fOrder), unit);
		fNametoUnitMap.put(name, unit);
	}

	/**
	 * Adds an entry about an installable unit to this object. The entry is
	 * represented as a String and is of the form <code>key=value</code>.
	 * 
	 * It extracts the key by tokenizing this <code>entry</code> parameter by
	 * "=".
	 * 
	 * @param entry
	 *            String representing information about an installable unit.
	 * @return <code>true</code> if the entry was understood, <code>false</code>
	 *         otherwise
	 */
	public boolean addEntry(String entry) {
		boolean success = true;

		// Exactly two tokens are required. A value containing "=" gives three and is rejected.
		// "key=" and a blank line give one token, because split drops trailing empty strings, and
		// are rejected too.
		String[] tokens = entry.split("=");
		if (tokens.length == 2) {
			if (tokens[0].equalsIgnoreCase("installable.unit.name")) {
				fName = tokens[1];
			} else if (tokens[0].equalsIgnoreCase("installable.unit.provider")) {
				fProvider = tokens[1];
			} else if (tokens[0].equalsIgnoreCase("installable.unit.version")) {
				fVersion = tokens[1];
			} else if (tokens[0].equalsIgnoreCase("installable.unit.created.by")) {
				fCreatedBy = tokens[1];
			} else if (tokens[0].equalsIgnoreCase("installable.unit.created.on")) {
				fCreatedOn = tokens[1];
			} else {
				// Unit lines look like units.<order>.name or units.<order>.size. The name and size
				// lines for one order share a single Unit, whichever line comes first.
				String[] keys = tokens[0].split("\\.");
				if (keys.length >= 3
						&& keys[0].equalsIgnoreCase("units")) {
					String order = keys[1];
					Unit unit = fOrderToUnitMap.get(order);
					if (unit == null) {
						unit = new Unit();
						fOrderToUnitMap.put(order, unit);
					}

					if (keys[2].equalsIgnoreCase("name")) {
						unit.fName = tokens[1];
						fNametoUnitMap.put(tokens[1], unit);
						String name = unit.fName;
						// Strips "upgrade" plus the one separator after it, so upgrade/lib/x.jar
						// becomes lib/x.jar before it is matched against sPattern.
						if (name.startsWith("upgrade")) {
							name = name
									.substring("upgrade"
											.length() + 1);
						}

						if (KLauncherConstants.sPattern.matcher(name)
								.matches()) {
							fAgentJars.add(name.toLowerCase());
						}
					} else if (keys[2].equalsIgnoreCase("size")) {
						try {
							// A size that does not parse as a long fails the entry, and the unit
							// keeps its previous size, 0 by default.
							long size = Long.parseLong(tokens[1]);
							unit.fSize = size;
						} catch (NumberFormatException e) {
							success = false;
						}
					}
				} else {
					success = false;
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * @return the name of the installable unit
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return the installable unit's provider
	 */
	public String getProvider() {
		return fProvider;
	}

	/**
	 * return the installable unit version
	 */
	public String getVersion() {
		return fVersion;
	}

	/**
	 * Returns the person who created the installable unit
	 */
	public String getCreatedBy() {
		return fCreatedBy;
	}

	/**
	 * Returns the date when the installable unit was created
	 */
	public String getCreatedOn() {
		return fCreatedOn;
	}

	/**
	 * Validates a package based on the information about it in this metadata.
	 * 
	 * @param other
	 *            Unit to validate against metadata
	 * @return <code>true</code> if installable unit is valid, <code>false</code>
	 *         otherwise
	 */
	public boolean validate(Unit other) {
		boolean success = false;
		Unit unit = fNametoUnitMap.get(other.fName);
		if (unit != null && unit.equals(other)) {
			success = true;
		} else {
			System.err.println(other);
		}

		return success;
	}

	/**
	 * Validates the package represented by names and sizes provided as the input
	 * list <code>units</code> based on information about it in this metadata.
	 * 
	 * @param units
	 *            List of unit names and sizes to validate against metadata
	 * @return <code>true</code> is all units in the package are valid,
	 *         <code>false</code> otherwise.
	 */
	public boolean validate(List<InstallableUnitMetadata.Unit> units) {
		boolean success = true;
		// Counts must match first. Even then, a duplicate name in units can leave a metadata name
		// unvisited, which the keys check below catches.
		if (fNametoUnitMap.isEmpty()
				|| fNametoUnitMap.size() != units.size()) {
			System.err
					.println("Number of artifacts in installable unit doesn't match the metadata.");
			return false;
		}

		Set<String> keys = new HashSet<String>(fNametoUnitMap.keySet());
		for (Unit otherUnit : units) {
			// Stops at the first unit whose name is unknown or whose size differs.
			Unit unit = fNametoUnitMap.get(otherUnit.fName);
			keys.remove(otherUnit.fName);
			if (unit == null || !unit.equals(otherUnit)) {
				success = false;
				System.err.println("Problem with: " + unit);
				break;
			}
		}

		if (success && !keys.isEmpty()) {
			success = false;
			System.err.println("Missing artifact(s).");
		}

		return success;
	}

	/**
	 * Checks if this installable unit contains the specified agent jar.
	 * 
	 * @param agentJarName the name of a potential agent jar.
	 * @return <code>true</code> if this installable unit has the agent, <code>false</code> otherwise.
	 */
	public boolean hasAgentJar(String agentJarName) {
		return fAgentJars.contains(agentJarName.toLowerCase());
	}

	/**
	 * Checks if this installable unit contains agent jars.
	 * 
	 * @return <code>true</code> if this installable unit contains agent jars, <code>false</code> otherwise.
	 */
	public boolean hasAgentJars() {
		return !fAgentJars.isEmpty();
	}

	/**
	 * Returns an XML formatted representation of the metadata.
	 * 
	 * @return XML formatted representation of the metadata
	 */
	public String getXmlFormattedMetadata() {
		StringBuilder strBldr = new StringBuilder();

		strBldr.append("<installable-unit>\n")
				.append("\t<").append("name").append(">")
				.append(fName).append("</").append("name")
				.append(">\n")
				.append("\t<").append("provider").append(">")
				.append(fProvider).append("</")
				.append("provider").append(">\n")
				.append("\t<").append("version").append(">")
				.append(fVersion).append("</")
				.append("version").append(">\n")
				.append("\t<").append("created-by").append(">")
				.append(fCreatedBy).append("</")
				.append("created-by").append(">\n")
				.append("\t<").append("created-on").append(">")
				.append(fCreatedOn).append("</")
				.append("created-on").append(">\n")
				.append("</installable-unit>");

		return strBldr.toString();
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder();

		// This key=value text is what create writes to au.inf, and addEntry reads it back line by
		// line.
		strBldr.append("installable.unit.name").append("=").append(fName)
				.append("\n").append("installable.unit.provider")
				.append("=").append(fProvider).append("\n")
				.append("installable.unit.version").append("=")
				.append(fVersion).append("\n")
				.append("installable.unit.created.by").append("=")
				.append(fCreatedBy).append("\n")
				.append("installable.unit.created.on").append("=")
				.append(fCreatedOn).append("\n");

		// Produces lines such as units.1.name=upgrade/lib/a.jar and units.1.size=1024.
		for (String order : fOrderToUnitMap.keySet()) {
			Unit unit = fOrderToUnitMap.get(order);
			strBldr.append("units").append(".")
					.append(order).append(".").append("name")
					.append("=").append(unit.fName).append("\n")
					.append("units").append(".").append(order)
					.append(".").append("size").append("=")
					.append(unit.fSize).append("\n");
		}

		return strBldr.toString();
	}
}
