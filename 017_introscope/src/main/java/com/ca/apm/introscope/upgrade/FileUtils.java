package com.ca.apm.introscope.upgrade;

import com.ca.apm.introscope.launch.CustomAgentLauncher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Logger;

/**
 * Utility class for basic file related operations.
 */
public class FileUtils {
	

	/* Returns true if the file can be read and contains at least one byte with a value of two or more */
	public static boolean validateFile(File srcFile) {
		// Each byte is shifted right by one before it is summed, so bytes 0 and 1 add nothing. A
		// file holding only 0x00 and 0x01 bytes sums to 0, while a single 0x02 byte adds 1 and
		// makes the file valid.
		InputStream istream = null;
		BufferedInputStream bistream = null;
		boolean success = false;
		
		try {
			istream = new FileInputStream(srcFile);
			byte[] data  = new byte[1024];
			int count = 0;
			bistream = new BufferedInputStream(istream);
			int x = 0;
			long total = 0;
			while ( ( count = bistream.read(data) )  > 0 )
			{
				for ( int i=0; i<count; i++ )
				{
					x = data[i] & 0xFF;
					x >>>= 1;
					total += x; 
				}
			}
			
			// total stays 0 for an empty file, and a read error is swallowed, so both cases return
			// false.
			if (total > 0) {
				success = true;
				
			}
		} catch (IOException e1) {
			
			
		} finally {
			try {
				if (bistream != null) bistream.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
			
			try {
				if (istream != null) istream.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
		
		return success;
	}

	/**
	 * Replaces the destination file with the source file.
	 * 
	 * @param srcFile
	 *            Source file
	 * @param destFile
	 *            Destination file
	 * @throws IOException
	 *             If IO problems occur while copying the file
	 */
	public static void replaceFile(File srcFile, File destFile)
			throws IOException {
		// A missing source does nothing and leaves the destination untouched.
		if (!srcFile.exists()) {
			return;
		}

		if (destFile.exists()) {
			// The result of delete is ignored, since copyFile truncates an existing destination
			// anyway.
			destFile.delete();
		}

		copyFile(srcFile, destFile);
	}

	/**
	 * Moves the file from source to target. Falls back to copying and deleting
	 * the source if renaming fails.
	 * 
	 * @param srcFile
	 *            Source file
	 * @param destFile
	 *            Target file
	 * @throws IOException
	 *             If IO problems occur while copying file
	 */
	public static void moveFile(File srcFile, File destFile) throws IOException {
		if (!srcFile.exists()) {
			return;
		}

		// The destination is cleared first because File.renameTo does not replace an existing file
		// on every platform.
		if (destFile.exists() && !destFile.delete()) {
			throw new IOException("Failed to delete destination file "
					+ destFile);
		}

		boolean rename = srcFile.renameTo(destFile);
		if (!rename) {
			// renameTo can fail, for example across file systems, so this falls back to copy plus
			// delete. If the source then cannot be deleted, both files exist when the exception is
			// thrown.
			copyFile(srcFile, destFile);
			if (!srcFile.delete()) {
				throw new IOException("Failed to delete source file " + srcFile);
			}
		}
	}

	/**
	 * Copies <code>srcFile</code> to <code>destFile</code>. If destFile exists,
	 * then this method overwrites it. Copy is performed using the traditional
	 * streaming approach. For the NIO based mechanism, use
	 * <code>copyFileNew</code> method.
	 * 
	 * @param srcFile
	 *            Source file to copy
	 * @param destFile
	 *            Destination file
	 * @throws IOException
	 *             If IO problems occur during copying the file contents
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		InputStream istream = null;
		OutputStream ostream = null;
		BufferedInputStream bistream = null;

		try {
			istream = new FileInputStream(srcFile);
			ostream = new FileOutputStream(destFile);

			byte[] data = new byte[1024];
			int count = 0;
			bistream = new BufferedInputStream(istream);
			while ((count = bistream.read(data)) > 0) {
				ostream.write(data, 0, count);
			}
			ostream.flush();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// Close failures are only printed and never reach the caller. An exception from the
			// copy itself is rethrown.
			try {
				if (ostream != null)
					ostream.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}

			try {
				if (bistream != null)
					bistream.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}

			try {
				if (istream != null)
					istream.close();
			} catch (IOException e) {
				System.out.println("Problems during cleaning up the I/O.");
			}
		}
	}

	/**
	 * Copies <code>srcFile</code> to <code>destFile</code>. If destFile exists,
	 * then this method overwrites it. Copy is performed using the NIO
	 * channel based approach.
	 * 
	 * @param srcFile
	 *            Source file to copy
	 * @param destFile
	 *            Destination file
	 * @throws IOException
	 *             If IO problems occur during copying the file contents
	 */
	public static void copyFileNew(File srcFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileInputStream fistream = null;
		FileOutputStream fostream = null;

		FileChannel source = null;
		FileChannel destination = null;

		try {
			fistream = new FileInputStream(srcFile);
			source = fistream.getChannel();
			fostream = new FileOutputStream(destFile);
			destination = fostream.getChannel();
			// The size is read once, so bytes appended to the source after this point are not
			// copied.
			long size = source.size();
			long position = 0;
			// transferFrom may move fewer bytes than requested, so this loops until position
			// reaches the size captured above.
			while (position < size) {
				position += destination
						.transferFrom(source, position, size - position);
			}
			fostream.flush();
		} finally {
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fostream != null) {
				try {
					fostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fistream != null) {
				try {
					fistream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	public static void checkIfFileHasLock(String fileName)
	{
		File file = new File(fileName);
		FileLock lock = null;
		FileChannel channel = null;
		
		// Errors are logged and not thrown, and any lock obtained here is released before
		// returning.
		try {
			channel = new RandomAccessFile(file, "rw").getChannel();
			lock = channel.lock();
			lock = channel.tryLock();
		} 
		
		catch (Exception e) {
			Logger.getLogger(CustomAgentLauncher.class.getName()).severe(e.getMessage());	
			e.printStackTrace();
		}
		finally {
				try {
					if (lock != null)
						lock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (channel != null)
						channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return;
	}
	
	public static boolean deleteDirectory(File dir) {
		boolean success = false;
		// A plain file skips the loop and is deleted directly. A path that does not exist gets
		// false from delete.
		if (dir.exists() && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				// Stops at the first child that cannot be deleted, leaving the remaining children
				// and the directory itself in place.
				success = deleteDirectory(new File(dir, children[i]));
				if (!success) {
					return success;
				}
				
			}
			
		}
		return dir.delete();
	}
	
	
}
