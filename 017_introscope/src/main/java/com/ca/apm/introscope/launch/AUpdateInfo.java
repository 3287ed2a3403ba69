package com.ca.apm.introscope.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class AUpdateInfo {
	final String coreDirectory;
	final String updateDirectory;
	final String backupDirectory;
	final String osgiFileName;
	final String fileName;
	final String updateFileName;
	
	public AUpdateInfo(String coreDirectory, String updateDirectory, String backupDirectory, String updateFileName, String currentFileName, String osgiFileName) {
		this.coreDirectory = coreDirectory;
		this.updateDirectory = updateDirectory;
		this.backupDirectory = backupDirectory;
		this.updateFileName = updateFileName;
		this.fileName = currentFileName;
		this.osgiFileName = osgiFileName;
	}
	
	/**
	 * Checks if an update has been requested.
	 * 
	 * @return Update request status
	 */
	public boolean isRequestingUpdate()
	{
		// The update file's existence alone counts as a request; its content is not checked.
		File f = new File(this.updateDirectory + File.separator + this.updateFileName);
		
		return (f.exists());
	}
	
	/**
	 * Backs current file up
	 * 
	 * @return true on success, false on failure
	 */
	public boolean backupCurrent()
	{
		// The backup keeps the current name plus ".backup", e.g. "agent.jar" becomes
		// "agent.jar.backup", the same path restoreBackup reads.
		return copyfile(this.coreDirectory + File.separator + this.fileName, this.backupDirectory + File.separator + this.fileName + ".backup");
	}
	
	/**
	 * Copies update over the current file
	 * 
	 * @return true on success, false on failure
	 */
	public boolean copyUpdate()
	{
		// The update is written under the current file name, so updateFileName may differ from
		// fileName.
		return copyfile(this.updateDirectory + File.separator + this.updateFileName, this.coreDirectory + File.separator + this.fileName);
	}
	
	/**
	 * Restores backup
	 * 
	 * @return true on success, false on failure
	 */
	public boolean restoreBackup()
	{
		return copyfile(this.backupDirectory  + File.separator + this.fileName + ".backup", this.coreDirectory + File.separator + this.fileName);
	}
	
	/** 
	 * Returns a classloader of the jar file
	 * 
	 * @return classloader for the AUpdate object
	 * @throws MalformedURLException
	 *  
	 */
	public URLClassLoader getClassLoader() throws MalformedURLException
	{
		// The main jar is listed first, so a class found in both jars is loaded from it. With an
		// OSGi jar, the default parent (system loader) is used. Otherwise the parent is the system
		// loader's parent, so application classpath classes are not delegated to.
		String url = "file:" + this.coreDirectory + File.separator + fileName;
		if(osgiFileName!=null){
			String urlOsgi = "file:" + this.coreDirectory + File.separator + osgiFileName;
			return new URLClassLoader(new URL[] { new URL(url) , new URL(urlOsgi)});
		}
		return new AgentClassLoader(new URL[] { new URL(url) }, ClassLoader.getSystemClassLoader().getParent());
	}
	
	/**
	 * Copies a file from the source path to the destination path
	 * 
	 * @param srFile source file path
	 * @param dtFile destination file path
	 * @return true on success, false on failure
	 */
	private static boolean copyfile(String srFile, String dtFile){
		
		try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  //For Overwrite the file.
		  try (InputStream in = new FileInputStream(f1);
		       OutputStream out = new FileOutputStream(f2)) {
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0){
		      out.write(buf, 0, len);
		    }
		  }
		  System.out.println("File copied.");
		  return true;
		}
		catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		}
		catch(IOException e){
		  System.out.println(e.getMessage()); 
		}
		
		return false;
	}
}
