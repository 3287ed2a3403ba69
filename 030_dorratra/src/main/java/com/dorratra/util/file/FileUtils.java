package com.dorratra.util.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileUtils {
	private static final Charset UTF8CHARSET = Charset.forName("UTF-8");

	/******************************************************************
	 * isExpressionInFile(String,File) @summary return true if the regular
	 * expression matches a line in the file.
	 * 
	 * @param regEx
	 *            String with the regular expression
	 * @param fileToSearch
	 *            File which keeps the search text
	 * @throws IOException
	 * @return boolean true means text is found.
	 ******************************************************************/
	public static boolean isExpressionInFile(String regEx, File fileToSearch)
			throws IOException {
		// Each line is searched with find(), so a partial match is enough, and a pattern cannot
		// span lines. Bad patterns and read errors are printed and give false, the same as no
		// match. The file is read in the platform default charset.
		boolean result = false;

		try {
			Pattern p = Pattern.compile(regEx);
			FileReader fr = new FileReader(fileToSearch);
			BufferedReader in = new BufferedReader(fr);
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				Matcher m = p.matcher(line); // Get a matcher object
				if (m.find()) {
					result = true;
					break;
				}
			}
			in.close();
			fr.close();
		} catch (PatternSyntaxException pse) { // the regEx is bad
			System.out.println("Invalid regular expression: " + regEx);
			pse.printStackTrace();
		} catch (FileNotFoundException fnfe) { // the infile is bad
			System.out.println("File not found: " + fileToSearch.toString());
			fnfe.printStackTrace();
		} catch (IOException ioe) { // the infile is bad
			System.out.println("Error accessing file: "
					+ fileToSearch.toString());
			ioe.printStackTrace();
		}
		return result;
	}

	/******************************************************************
	 * isStringInFile(String,String) @summary return true if the searchword
	 * exists in file.
	 * 
	 * @param strToSearch
	 *            String with the search string to search in the file
	 * @param filename
	 *            String specifying the filename
	 * @throws IOException
	 * @return boolean true means text is found.
	 ******************************************************************/
	public static boolean isStringInFile(String strToSearch, String filename)
			throws IOException {
		// The file is read as UTF-8. An empty search string matches any file with at least one
		// line, and an empty file always gives false.
		boolean result = false;

		try {
			Reader fr = new InputStreamReader(new FileInputStream(filename),"UTF-8");
			BufferedReader in = new BufferedReader(fr);
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				if (line.indexOf(strToSearch) >= 0) {
					result = true;
					break;
				}
			}
			in.close();
			fr.close();
		} catch (FileNotFoundException fnfe) { // the infile is bad
			System.out.println("File not found: " + filename);
			fnfe.printStackTrace();
		} catch (IOException ioe) { // the infile is bad
			System.out.println("Error accessing file: " + filename);
			ioe.printStackTrace();
		}
		return result;
	}

	/******************************************************************
	 * appendLineToFile(String,String) @summary appends the lineToAdd to the
	 * fileToAppendTo.
	 * 
	 * @param lineToAdd
	 *            String with the line to add to the file
	 * @param fileStr
	 *            String representing the file to append to
	 * @throws IOException
	 ******************************************************************/
	public static void appendLineToFile(String lineToAdd, String fileStr)
			throws IOException {
		appendLineToFile(lineToAdd, new File(fileStr));
	}

	/******************************************************************
	 * appendLineToFile(String,File) @summary appends the lineToAdd to the
	 * fileToAppendTo.
	 * 
	 * @param lineToAdd
	 *            String with the line to add to the file
	 * @param fileToAppendTo
	 *            File to append to
	 * @throws IOException
	 ******************************************************************/
	public static void appendLineToFile(String lineToAdd, File fileToAppendTo)
			throws IOException {
		// Opens in append mode and creates the file if it is absent. An open failure propagates. A
		// write failure is only printed.
		FileWriter fw = new FileWriter(fileToAppendTo, true);
		BufferedWriter out = new BufferedWriter(fw);
		try {
			out.write(lineToAdd);
			out.newLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			out.close();
			fw.close();
		}
	}

	/******************************************************************
	 * appendNewLineToFile(String) @summary appends a newline character to the
	 * fileToAppendTo.
	 * 
	 * @param fileStr
	 *            String representing the file to append to
	 * @throws IOException
	 ******************************************************************/

	public static void appendNewLineToFile(String fileStr) throws IOException {
		appendNewLineToFile(new File(fileStr));
	}

	/******************************************************************
	 * appendNewLineToFile(File) @summary appends a newline character to the
	 * fileToAppendTo.
	 * 
	 * @param fileToAppendTo
	 *            File to append to
	 * @throws IOException
	 ******************************************************************/
	public static void appendNewLineToFile(File fileToAppendTo)
			throws IOException {
		// Appends one platform line separator. A write failure is only printed.
		FileWriter fw = new FileWriter(fileToAppendTo, true);
		BufferedWriter out = new BufferedWriter(fw);
		try {
			out.newLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			out.close();
			fw.close();
		}
	}

	/******************************************************************
	 * convertFileToString(String) @summary converts the file to String.
	 * 
	 * @param fileStr
	 *            File to convert to String
	 * @throws IOException
	 * @return String
	 ******************************************************************/
	public static String convertFileToString(String fileStr) throws IOException {
		return convertFileToString(new File(fileStr));
	}

	/******************************************************************
	 * convertFileToString(File) @summary converts the file to String.
	 * 
	 * @param f
	 *            File to convert to String
	 * @throws IOException
	 * @return String
	 ******************************************************************/
	public static String convertFileToString(File f) throws IOException {
		// Reads raw characters, so line endings survive unchanged. FileReader uses the platform
		// default charset.
		StringBuffer sb = new StringBuffer();
		FileReader fr = new FileReader(f);
		BufferedReader br = new BufferedReader(fr);
		char[] buf = new char[1024];
		int num = 0;
		while ((num = br.read(buf)) != -1) {
			sb.append(String.valueOf(buf, 0, num));
			buf = new char[1024]; // clear buffer
		}
		br.close();
		fr.close();
		return sb.toString();
	}

	/******************************************************************
	 * convertStringToFile(String,String) @summary converts the String to file.
	 * 
	 * @param s
	 *            String to convert to file
	 * @param fileStr
	 *            String for fileName
	 * @throws IOException
	 ******************************************************************/
	public static void convertStringToFile(String s, String fileStr)
			throws IOException {
		convertStringToFile(s, new File(fileStr));
	}

	/******************************************************************
	 * convertStringToFile(String,File) @summary converts the String to file.
	 * 
	 * @param s
	 *            String to convert to File
	 * @param f
	 *            File
	 * @throws IOException
	 ******************************************************************/
	public static void convertStringToFile(String s, File f)
			throws IOException {
		// Overwrites f. Every line, including the last, ends with the platform separator, so
		// "a\r\nb" becomes "a", sep, "b", sep. An empty string gives an empty file.
		FileWriter fw = new FileWriter(f);
		StringReader sr = new StringReader(s);
		BufferedReader br = new BufferedReader(sr);
		BufferedWriter bw = new BufferedWriter(fw);
		String ln = null;
		while ((ln = br.readLine()) != null) {
			bw.write(ln);
			bw.newLine();
		}
		br.close();
		bw.close();
		sr.close();
		fw.close();
	}

	/******************************************************************
	 * getAbsoluteInstallPath(File,String) @summary get the absolute path of
	 * File if it is not already absolute.
	 * 
	 * @param f
	 *            File to change to abs path
	 * @param installDir
	 *            String representing the absolute path (directory) that the
	 *            f(file) will be prepended with if it is not absolute to make
	 *            it absolute
	 * @return File absolute path
	 ******************************************************************/
	public static File getAbsoluteInstallPath(File f, String installDir) {
		File returnfile = null;
		// The result is absolute only if installDir is. An absolute f is returned as is.
		if (!f.isAbsolute()) {
			returnfile = new File(installDir
					+ System.getProperty("file.separator") + f);
		} else {
			returnfile = f;
		}
		return (returnfile);
	}

	/******************************************************************
	 * getAbsoluteInstallPath(String,String) @summary get the absolute path of
	 * File if it is not already absolute.
	 * 
	 * @param fileStr
	 *            String relative/abs path to change to abs path
	 * @param installDir
	 *            String representing the absolute path (directory) that the
	 *            f(file) will be prepended with if it is not absolute
	 * @return String return the absolute path (directory) as a String
	 ******************************************************************/
	public static String getAbsoluteInstallPath(String fileStr, String installDir) {
		File returnfile = getAbsoluteInstallPath(new File(fileStr),
				installDir);
		return (returnfile.toString());
	}

	/**
	 * These are instance fields, so the methods that take them need an instance. Any other value
	 * selects the native separator.
	 */
	public final int NATIVE_FILE_SEPARATOR = 0, WINDOWS_FILE_SEPARATOR = 1,
			UNIX_FILE_SEPARATOR = 2;

	/******************************************************************
	 * getRelativeParent(File,int,int) @summary get the path up the directory
	 * traversal in the file path for 'level' number of directories.
	 * 
	 * @param file
	 *            File to get the relative path for
	 * @param level
	 *            int number of directories to traverse
	 * @param fileSeparator
	 *            int representing the file separator to use
	 *            (NATIVE_FILE_SEPARATOR, WINDOWS_FILE_SEPARATOR,
	 *            UNIX_FILE_SEPARATOR)
	 * @return String return the relative path (directory) up the directory
	 *         traversal
	 ******************************************************************/
	public String getRelativeParent(File file, int level, int fileSeparator) {
		// Only the output joins use fileSeparator. The path is always split on the native
		// separator.
		String fileSep;
		if (fileSeparator == WINDOWS_FILE_SEPARATOR)
			fileSep = "\\";
		else if (fileSeparator == UNIX_FILE_SEPARATOR)
			fileSep = "/";
		else
			fileSep = System.getProperty("file.separator");
		if (level <= 0) {
			// nothing to give back for the relative dir
			return "";
		}

		// make sure we don't go beyond the file's root parent
		String fileSepRegex = System.getProperty("file.separator").replaceAll(
				"\\\\", "\\\\\\\\");
		// Example: "a/b/c/f.txt" gives 4 segments, so 3 directory levels. Level 2 returns "b/c",
		// and level 9 is clamped to 3, giving "a/b/c". A file with no parent gives 0, so the
		// result is "".
		int pathLevels = file.toString().split(fileSepRegex).length;
		pathLevels--; // subtract 1 for the file's name, the subsequent will be
						// directories
		if (level > pathLevels) {
			level = pathLevels; // make sure what's passed in does not exceed
								// the file's path
		}
		File parentDir = file.getParentFile();

		String[] dirStack = new String[level];

		// load in the dir stack
		for (int j = 0; j < level; j++) {
			dirStack[j] = parentDir.getName();
			parentDir = parentDir.getParentFile();
		}
		// reverse the dir stack while setting it to the string buffer
		StringBuffer sb = new StringBuffer();
		for (int j = level - 1; j >= 0; j--) {
			sb.append(dirStack[j]);
			if (j > 0) {
				sb.append(fileSep);
			}
		}
		return sb.toString();
	}

	/******************************************************************
	 * getRelativeParent(File,int) @summary get the path up the directory
	 * traversal in the file path for 'level' number of directories.
	 * 
	 * @param file
	 *            File to get the relative path for
	 * @param level
	 *            int number of directories to traverse
	 * @return String return the relative path (directory) up the directory
	 *         traversal
	 ******************************************************************/
	public String getRelativeParent(File file, int level) {
		return getRelativeParent(file, level, NATIVE_FILE_SEPARATOR);
	}

	/******************************************************************
	 * writeResourceToFile @summary writes the resource at the given URL to
	 * the file system. @param sourceUrl URL representing the resource to
	 * read @param fileStr String representing the destination file to write
	 * out @return File representing the file from the filesystem
	 * @throws IOException
	 ******************************************************************/
	public static File writeResourceToFile(URL sourceUrl, String fileStr)
			throws IOException {
		File dest = new File(fileStr);
		OutputStream out = null;
		InputStream in = null;
		try {
			System.out.println("target = " + fileStr);
			System.out.println("resource = " + sourceUrl.toString());

			in = sourceUrl.openStream();
			out = new FileOutputStream(dest);
			copyBufferStream(in, out);
			out.flush();
			out.close();
			in.close();

		} catch (IOException ioe) {
			System.out.println("Exception caught.");
			if (out == null) {
				System.out.println("out = null.");
			}
			if (in == null) {
				System.out.println("in == null");
			}
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new IOException(ioe.getMessage());
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return dest;
	}

	/******************************************************************
	 * copyBufferStream(InputStream, OutputStream, int) @summary copy one
	 * inputStream to another through a buffer @param is InputStream to copy
	 * from @param os OutputStream to copy to @param bufferSizeInBytes int
	 * representing the size of the buffer that is used to copy to @return long
	 * representing the number of bytes copied
	 * 
	 * @throws IOException
	 ******************************************************************/
	public static long copyBufferStream(InputStream is, OutputStream os,
			int bufferSizeInBytes) throws IOException {
		long bytes = 0;
		// bufferSizeInBytes must be positive. A negative size throws NegativeArraySizeException.
		byte[] b = new byte[bufferSizeInBytes];
		bytes = copyBufferStream(is, os, b);
		return bytes;
	}

	/******************************************************************
	 * copyBufferStream(InputStream, OutputStream) @summary copy one inputStream
	 * to another through a buffer @param is InputStream to copy from @param os
	 * OutputStream to copy to @return long representing the number of bytes
	 * copied
	 * 
	 * @throws IOException
	 ******************************************************************/
	public static long copyBufferStream(InputStream is, OutputStream os)
			throws IOException {
		long bytes = 0;
		// Fixed 64 KiB buffer.
		byte[] BUFFER = new byte[65536];
		bytes = copyBufferStream(is, os, BUFFER);
		return bytes;
	}

	/******************************************************************
	 * copyBufferStream(InputStream, OutputStream, byte[]) @summary copy one
	 * inputStream to another through a buffer @param is InputStream to copy
	 * from @param os OutputStream to copy to @param b (buffer byte array) used
	 * as a buffer when copying @return long representing the number of bytes
	 * copied
	 * 
	 * @throws IOException
	 ******************************************************************/
	public static long copyBufferStream(InputStream is, OutputStream os,
			byte[] b) throws IOException {
		// b must have at least one element. With an empty array, read returns 0, never -1, and the
		// loop never ends. Neither stream is closed, so the caller owns both.
		long bytes = 0;
		int read = is.read(b, 0, b.length);
		while (read != -1) {
			os.write(b, 0, read);
			bytes += read;
			read = is.read(b, 0, b.length);
		}

		os.flush();
		return bytes;
	}

	/******************************************************************
	 * rename(String,String) @summary Renames a file to the new fully qualified
	 * name
	 * 
	 * @param origFileStr
	 *            String representing the orig file to rename
	 * @param newFileStr
	 *            String representing the new file name
	 * @return boolean representing if the new file was successfully created
	 ******************************************************************/
	public boolean rename(String origFileStr, String newFileStr) {
		// Missing parent directories of the target are created even when the rename then fails.
		// The result is whatever renameTo reports.
		File origFile = new File(origFileStr);
		File newFile = new File(newFileStr);
		String newFileParentStr = newFile.getParent();

		// see if the parent dir exists for the new file, if not, create it
		if (newFileParentStr != null) {
			File newFileParent = new File(newFileParentStr);
			if (!newFileParent.exists())
				newFileParent.mkdirs();
		}

		boolean success = origFile.renameTo(new File(newFileStr));
		return success;
	}

	/******************************************************************
	 * renameInPlace(String,String) @summary Renames a file to the name in the
	 * same dir (in place)
	 * 
	 * @param origFileStr
	 *            String representing the orig file to rename
	 * @param newName
	 *            String representing the new file name in the same dir as
	 *            origFileStr
	 * @return boolean representing if the new file was successfully created
	 ******************************************************************/
	public boolean renameInPlace(String origFileStr, String newName) {
		// A bare file name has no parent, so the target is just newName, relative to the working
		// directory.
		File origFile = new File(origFileStr);
		boolean success = origFile.renameTo(new File(origFile.getParent(),
				newName));

		return success;
	}
	
	/**
	 * A null charset falls back to UTF-8. Each line is written with "\n", so "a\r\nb" becomes
	 * "a\nb\n". Any existing file is overwritten.
	 */
	public static void convertStringToFileUtf8(String s,
			String outputFileName, Charset charset) throws IOException {

		FileOutputStream fw = new FileOutputStream(outputFileName);
		OutputStreamWriter writer = new OutputStreamWriter(fw,
				charset != null ? charset : UTF8CHARSET);

		StringReader sr = new StringReader(s);
		BufferedReader br = new BufferedReader(sr);
		try {
			String ln = null;
			while ((ln = br.readLine()) != null) {
				writer.write(ln + "\n");
			}
		}
		finally{
			if (br != null) {
				br.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * A null charset falls back to UTF-8. Line endings become "\n", and a final "\n" is added even
	 * when the file lacks one.
	 */
	public static String convertFileToStringUtf8(String inputFileName, Charset charset)
			throws IOException {

		InputStreamReader read = new InputStreamReader(new FileInputStream(
				inputFileName), charset != null ? charset : UTF8CHARSET);
		BufferedReader bufferedReader = new BufferedReader(read);
		String line = "";
		StringBuffer sb = new StringBuffer();
		try {
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		}
		finally{
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
		return sb.toString();
	}

}
