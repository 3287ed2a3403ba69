/*
 * Static helpers for the merge utility: writing an object as JSON to a file, reading a file name's
 * extension, recognising blank lines and all-'#' delimiter lines, and checking for a file in a
 * directory by name.
 */
package com.dorratra.introscope.agent.upgrade.merge.util;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class UpgradeUtil {

	/**
	 * Created lazily on the first write and then reused by every later call.
	 */
	static Gson	gson;
	public static void WriteObjectToFileAsJson(Object obj, String fileName, String path) throws IOException  {
		if( gson == null){
			gson = new Gson();
		}
		String json = gson.toJson(obj);
		// Directory and file name are joined with '/', and an existing file is overwritten.
		writeInternal(json, path+"/"+fileName);
	}

	static void writeInternal(String text, String destination) throws IOException {
		try(BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(destination))) {
			bufferedWriter.write(text);
			bufferedWriter.flush();
		}
	}

	public static String getFileExtension(String filename) {
		String ext = null;
		int dotPos = filename.lastIndexOf(".");
		// Requires a dot that is not the first character and at least one character after it:
		// a.txt gives txt, while .profile and file. give null.
		if (0 < dotPos && dotPos <= (filename.length() - 2)) {
			ext = filename.substring(dotPos + 1);
		}
		return ext;
	}

	public static boolean isCompleteHashedLine(String content)
	{
	  if (isBlank(content)) {
	  	return false;
  	}
	  int i = 0;
	  // Returns false at the first character that is not '#'.
	  for (; i < content.length(); )
	  {
		// if character is # and not a whitespace then consider that as comment and then move to next character
		if ((content.charAt(i) == '#') && ! Character.isWhitespace(content.charAt(i)))
		{
		  i++;
		}
		else
		{
		   return false;
		}
	  }

	  // Compares the count with kHeaderDelimitDeterminer, which is 10: ten '#' characters give
	  // true, nine give false.
	  if(i >= KMergeConstants.kHeaderDelimitDeterminer)
	  {
		 return true;
	  }
	  return false;
	}
	public static boolean isBlank(String str)
	{
	  int strLen;
	  if ((str == null) || ((strLen = str.length()) == 0)) {
		return true;
	  }
	  for (int i = 0; i < strLen; ++i) {
		if (!(Character.isWhitespace(str.charAt(i)))) {
		  return false;
		}
	  }
	  return true;
	}

	public static boolean isFileAvailableAt(String dirPath, final String fileName)
	{
	  boolean fileAvailable = false;
	  File directory = new File(dirPath);
	  // A path that is not a directory gives false; a name matches regardless of case.
	  if (directory.isDirectory())
	  {
		File[] children = directory.listFiles(new FilenameFilter()
		{
		  public boolean accept(File dir, String name)
		  {
			return (name.equalsIgnoreCase(fileName));
		  }
		});
		fileAvailable = children.length > 0;
	  }
	  return fileAvailable;
	}

}
