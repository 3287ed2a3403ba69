package com.dorratra.introscope.api.webstart;

import com.dorratra.introscope.console.thornhill.ConsoleCommandLine;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUIConsole;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.commandline.ParsingException;
import org.quadevex.jxutil.io.StreamCopier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Bootstraps a Workstation inside of JavaWebstart, by unpacking a workplace,
 * and setting needed properties.
 * </p>
 *<p>
 *  State: none 
 *</p>
 */
public class WebstartWorkstation {
	
	
	private final String[] commandLineArgs;
	final File installDir;

	/**
	 * Hook for deleting the newly created installation directory on exit.
	 */
	private class ShutdownHook implements Runnable {

		private void delete(File f) {
			if (!f.delete())
				log(Messages.getString("WebstartWorkstation.DeleteErrorMessage_Log", f)); //$NON-NLS-1$

		}
		
		/**
		 * Files and subdirectories are removed first because File.delete fails on a directory that
		 * still has contents. Failures are only logged, so one stuck file does not stop the rest.
		 */
		private void deleteDir(File dir){
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) 
					deleteDir(files[i]);
				else
					delete(files[i]);
			}
			delete(dir);
		}
		
		public void run() {
			deleteDir(installDir);
		}
	}

	/**
	 * Print message to output.
	 */
	public static void log(String msg) {
		System.out.println("Workstation WebStart Wrapper: " + msg); //$NON-NLS-1$
	}

	/**
	 * Create WebstartWrapper out of arguments and run through rest of lifecycle
	 */
	public static void main(String[] args) throws Exception {
		new WebstartWorkstation(args).init();
	}

	public WebstartWorkstation(String[] args) throws IOException {
		this.commandLineArgs = args;
		// Check in the Application Data directory to see
		// if the installation directory already exists. If it does reuse that
		// installation,
		// otherwise create a new one that is removed on exit.
		File tempDir = new File(System.getProperty("user.home") + File.separator + "Application Data");  //$NON-NLS-1$ //$NON-NLS-2$
		final String installPath = (("Wily" + File.separator) + "Introscope" + File.separator) + "product/workstation"; //$NON-NLS-1$
		installDir = new File(tempDir, installPath);
		if (!installDir.exists()) {
			log(Messages.getString("WebstartWorkstation.CreateNewDirStructureMessage_Log")); //$NON-NLS-1$
			installDir.delete();
			installDir.mkdirs();
			// The hook is registered only when this run created the directory, so an existing
			// installation is reused and kept, while a new one is deleted when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
		}
		else { 
			log(Messages.getString("WebstartWorkstation.UseExistingDirStructureMessage_Log"));
		}
	}


	private void createConfigInstallation() throws IOException, FileNotFoundException {
		Bundle configBundle = Platform.getBundle("com.dorratra.introscope.workstation.webstartAppConfig");
		URL bundleconfigResourceURL = configBundle.getEntry("config.zip");
		InputStream configResourceStream = bundleconfigResourceURL.openStream();
		ZipInputStream configZipInputStream = new ZipInputStream(configResourceStream);
		
		for (ZipEntry entry = configZipInputStream.getNextEntry(); entry != null; entry = configZipInputStream.getNextEntry()) {
			File file = new File(installDir, entry.getName());
			
			if (entry.isDirectory()) {
				file.mkdirs();
			}
			else {				
				// A file entry may come before its directory entry, or with no directory entry at
				// all, so its parent directories are created here.
				file.getParentFile().mkdirs();
				
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				try{
					// Only the output stream is closed per entry. The zip stream must stay open
					// for the next getNextEntry call and is closed after the loop.
					StreamCopier.copy(configZipInputStream, fileOutputStream);
				}
				finally {
					fileOutputStream.close();
				}
			}
		}

		configZipInputStream.close();
		log(Messages.getString("WebstartWorkstation.CreateConfigInstallationEndMessage_Log"));
	}

	/**
	 * Initialization step, bootstrap the workplace. Set security manager to
	 * null, adjust system properties, unpack the configuration and start the
	 * console with the installation directory as install base.
	 */
	public void init() throws ParsingException, IOException {
		
		System.setSecurityManager(null);
		Properties properties = new Properties();
		properties.putAll(System.getProperties());
		properties.setProperty("sun.java2d.noddraw","true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("javaws.whenInstall", "3"); 
		// setProperties replaces the whole property set, so the current properties are copied in
		// first to keep them alongside the two overrides.
		System.setProperties(properties);
		System.getProperties().list(System.out);
		
		createConfigInstallation();
		
		try {
			// The install base option and its value are always appended last. For example,
			// arguments {"-a"} become {"-a", option, installDir path}.
			String[] args = new String[commandLineArgs.length + 2];
			System.arraycopy(commandLineArgs, 0, args, 0, commandLineArgs.length);
			args[args.length - 2] = ConsoleCommandLine.kInstallBaseOptions[0];
			args[args.length - 1] = installDir.getPath();
			ThornhillUIConsole.main(args);
			return;
		}
		catch (Throwable t) {
			t.printStackTrace(System.out);
			// Anything the console throws, even an Error, is printed to stdout and rethrown
			// unchecked.
			throw new RuntimeException(t);
		}
	}
}
