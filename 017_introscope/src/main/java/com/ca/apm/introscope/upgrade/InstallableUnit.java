package com.ca.apm.introscope.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Represents an Installable Unit. Contains logic to create, validate and
 * extract an installable unit.
 * 
 */
public class InstallableUnit {

	private static final int kBuffer = 2048;
	private InstallableUnitMetadata fMetatdata;

	/**
	 * Retrieves the metadata representing this installable unit.
	 * 
	 * @return Metadata representing the installable unit.
	 */
	public InstallableUnitMetadata getMetadata() {
		return fMetatdata;
	}

	/**
	 * Retrieves the String representation of the metadata.
	 * 
	 * @return String representation of the metadata.
	 */
	public String getFormattedMetadata() {
		String formattedData = "";
		if (fMetatdata != null) {
			formattedData = fMetatdata.getXmlFormattedMetadata();
		}

		return formattedData;
	}

	/**
	 * Checks if this installable unit contains the specified agent jar.
	 * 
	 * @param agentJarName the name of a potential agent jar.
	 * @return <code>true</code> if this installable unit has the agent, <code>false</code> otherwise.
	 */
	public boolean hasAgentJar(String agentJarName) {
		boolean success = false;
		if (fMetatdata != null) {
			success = fMetatdata.hasAgentJar(agentJarName);
		}

		return success;
	}

	/**
	 * Checks if this installable unit contains agent jars.
	 * 
	 * @return <code>true</code> if this installable unit contains agent jars, <code>false</code> otherwise.
	 */
	public boolean hasAgentJars() {
		boolean success = false;
		if (fMetatdata != null) {
			success = fMetatdata.hasAgentJars();
		}

		return success;
	}

	/**
	 * Creates a new installable unit from the directory specified as the
	 * <code>location</code> argument.
	 * 
	 * The metadata associated with the upgrade are supplied as the arguments
	 * <code>name</code>, <code>provider</code> and <code>version</code>.
	 * 
	 * The new installable unit is always created as upgrade.zip in the
	 * current working directory.
	 * 
	 * @param name
	 *            Metadata: Name of the installable unit
	 * @param provider
	 *            MetaData: Provider or vendor of the installable unit
	 * @param version
	 *            Metadata: Version of the installable unit
	 * @param location
	 *            Full directory path with the files to package
	 */
	public void create(String name, String provider, String version,
			String location) {
		if (!validateDirectory(location)) {
			return;
		}

		try {
			InstallableUnitMetadata metadata = new InstallableUnitMetadata(
					name, provider, version);
			// create zip archive
			FileOutputStream dest = new FileOutputStream("upgrade.zip");
			CheckedOutputStream checksum = new CheckedOutputStream(dest,
					new Adler32());
			ZipOutputStream zostream = new ZipOutputStream(
					new BufferedOutputStream(checksum));

			File file = new File(location);

			// add all files in the selected directory
			addZipEntry(location.length(), file, zostream, metadata);

			// add the metadata file
			ZipEntry entry = new ZipEntry("upgrade" + File.separator
					+ "au.inf");
			zostream.putNextEntry(entry);
			InputStream istream = new ByteArrayInputStream(metadata.toString()
					.getBytes("UTF-8"));

			int count = 0;
			byte data[] = new byte[kBuffer];
			while ((count = istream.read(data, 0, kBuffer)) != -1) {
				zostream.write(data, 0, count);
			}
			istream.close();

			zostream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean validateDirectory(String location) {
		File locationDir = new File(location);

		if (!locationDir.exists()) {
			System.out.println("Invalid location " + location);
			return false;
		}

		if (!locationDir.isDirectory()) {
			System.out.println(location + " is not a directory");
			return false;
		}

		// A location that holds only empty subdirectories counts as empty and is rejected.
		int count = isDirectoryEmpty(locationDir, 0);

		if (count <= 0) {
			System.out.println(location + " is empty!");
			return false;
		}
		return true;
	}

	/**
	 * The result is zero only when no regular file exists at any depth under file. Callers use
	 * only its sign.
	 */
	private int isDirectoryEmpty(File file, int numOfFiles) {
		int count = numOfFiles;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				count = count + isDirectoryEmpty(child, count);
			}
		} else {
			count++;
		}

		return count;
	}

	/**
	 * Recursively writes every regular file under file into the zip and records its name and size
	 * in metadata. Directories get no entries of their own.
	 */
	private void addZipEntry(int pathToRootDirLength, File file,
			ZipOutputStream zostream, InstallableUnitMetadata metadata)
			throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				addZipEntry(pathToRootDirLength, child, zostream, metadata);
			}
		} else {
			FileInputStream fi = new FileInputStream(file);
			BufferedInputStream origin = new BufferedInputStream(fi, kBuffer);

			// Example: with location /opt/pkg (length 8), the file /opt/pkg/lib/a.jar becomes the
			// entry upgrade/lib/a.jar.
			ZipEntry entry = new ZipEntry("upgrade"
					+ file.getPath().substring(pathToRootDirLength));

			zostream.putNextEntry(entry);

			byte[] data = new byte[kBuffer];
			int count;
			long size = 0;
			while ((count = origin.read(data, 0, kBuffer)) != -1) {
				zostream.write(data, 0, count);
				size += count;
			}

			// The size is counted while copying, so the metadata records the same byte count that
			// validate later reads back from the zip entry.
			entry.setSize(size);
			origin.close();
			metadata.addUnit(entry.getName(), entry.getSize());
		}
	}

	/**
	 * Validates the installable unit's manifest and contents and returns
	 * <code>true</code> if validation succeeds, <code>false</code> otherwise.
	 * 
	 * This will initialize the metadata as well.
	 * 
	 * @param filename
	 *            Name of the zip file containing the installable unit.
	 * @return <code>true</code> validation succeeds, <code>false</code>
	 *         otherwise.
	 */
	public boolean validate(String filename) {
		boolean success = true;

		// Metadata is reset on every call, so nothing from an earlier validate carries over.
		fMetatdata = new InstallableUnitMetadata();

		ZipFile zipFile = null;
		BufferedReader br = null;

		try {
			List<InstallableUnitMetadata.Unit> units = new ArrayList<InstallableUnitMetadata.Unit>();
			// read all files from the zip
			zipFile = new ZipFile(filename);
			for (Enumeration<?> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Both separators are accepted because create names this entry with the platform
				// File.separator.
				if (entry.getName().equalsIgnoreCase(
						"upgrade/au.inf")
						|| entry.getName().equalsIgnoreCase(
								"upgrade\\au.inf")) {
					br = new BufferedReader(new InputStreamReader(zipFile
							.getInputStream(entry)));
					String line = null;
					while ((line = br.readLine()) != null) {
						// Any line addEntry does not understand, including a blank one, fails
						// validation, but the remaining lines are still read.
						if (!fMetatdata.addEntry(line)) {
							success = false;
						}
					}

					br.close();
				} else {
					// record every other file for validation against the metadata
					if (!entry.isDirectory()) {
						entry.getName();
						InstallableUnitMetadata.Unit unit = new InstallableUnitMetadata.Unit(
								entry.getName(), entry.getSize());
						units.add(unit);
					}
				}
			}

			// An archive with no files besides au.inf fails here. One without au.inf fails in
			// fMetatdata.validate, because its name map stays empty.
			if (!(fMetatdata != null && success && units.size() > 0)) {
				success = false;
			} else {
				success = fMetatdata.validate(units);
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			try {
				if (zipFile != null)
					zipFile.close();
				if (br != null)
					br.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
		return success;
	}

	/**
	 * Extracts the installable unit contained in <code>src</code> to the
	 * directory specified by <code>dest</code>. The zip file extracted here is a
	 * standard zip file.
	 * 
	 * The set of profile names discovered in the upgrade is returned.
	 * 
	 * @param src
	 *            Name of the zip file with the installable unit
	 * @param dest
	 *            Directory where the unzipped content is added
	 * @return Set of profile names discovered in the installable unit.
	 * @throws IOException
	 *             If IO problems occur during the unzipping process.
	 */
	public Set<String> unzip(String src, String dest) throws IOException {
		Set<String> profiles = new HashSet<String>();

		InputStream istream = null;

		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(src);
			// The root is made canonical and given a trailing separator so that a sibling cannot
			// pass the prefix test below. With destRoot /opt/dest/, an entry resolving to
			// /opt/dest2/x is rejected, as is ../x.
			String destRoot = new File(dest + File.separator).getCanonicalPath();
			if (!destRoot.endsWith(File.separator)) {
				destRoot = destRoot + File.separator;
			}
			for (Enumeration<?> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String filePath = dest + File.separator + entry.getName();
				File file = new File(filePath);
				// Reject entries that would be written outside the destination directory
				if (!file.getCanonicalPath().startsWith(destRoot)) {
					throw new IOException("Invalid entry " + entry.getName());
				}
				// Add profile name to list of profile names.
				if (KLauncherConstants.sProfilePattern.matcher(entry.getName())
						.matches()) {
					profiles.add(file.getName());
				}

				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs()) {
						throw new IOException("Failed to make directory "
								+ file.getName());
					}
				} else {
					// Parent directories are created on demand because a zip need not contain
					// entries for them.
					if (!file.getParentFile().exists()
							&& !file.getParentFile().mkdirs()) {
						throw new IOException("Failed to make directory "
								+ file.getParentFile().getName());
					}

					// write closes the stream it wraps, so each entry's stream is closed before
					// the next one is opened.
					istream = zipFile.getInputStream(entry);
					write(istream, file);
				}
			}

			return profiles;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (zipFile != null)
					zipFile.close();

				if (istream != null)
					istream.close();

			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
	}

	private void write(InputStream istream, File fileToWrite)
			throws IOException {
		BufferedInputStream bistream = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			bistream = new BufferedInputStream(istream);
			fos = new FileOutputStream(fileToWrite);
			bos = new BufferedOutputStream(fos);
			byte[] data = new byte[kBuffer];
			int count;
			while ((count = bistream.read(data, 0, kBuffer)) != -1) {
				bos.write(data, 0, count);
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				if (bos != null)
					bos.close();

				if (fos != null)
					fos.close();

				if (bistream != null)
					bistream.close();

			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
	}
}
