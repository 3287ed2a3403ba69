/*
 * Packs a directory into a tar file and unpacks one, gzips and gunzips single files, and computes
 * cached MD5 checksums. A .tar.gz is handled in two steps: tar then compress to build it,
 * uncompress to a temporary tar then unTar to extract it. All methods are static and share the
 * module and feedback channel set by setFeedback. That call must come before tar, unTar or
 * getMD5Checksum, which use the channel without a null check. Extraction and checksum failures
 * also set DeploymentManager.fDeploymentFailed.
 */
package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;

public class JTarCompressionUtils {
	private static Module kModule = null;
    private static IModuleFeedbackChannel fFeedback = null;

    /**
     * Stores the logging target in static fields shared by every caller of this class.
     */
    public static void setFeedback(Module module, IModuleFeedbackChannel feedback) {
    	kModule = module;
        fFeedback = feedback;
    }

	private static void copyFileToStream(File file, TarOutputStream out) throws IOException {
		BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file));
		byte[] data = new byte[2048];
		int count;
		while ((count = origin.read(data)) != -1) {
			out.write(data, 0, count);
		}
		origin.close();
	}


	/**
	 * Relies on the tar stream signalling end at the end of the current entry, so each call writes
	 * that entry's bytes only.
	 */
	private static void copyStreamToFile(TarInputStream in, File file) throws IOException {
		byte[] data = new byte[2048];
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream dest = new BufferedOutputStream(fos);
		int count;
		while ((count = in.read(data)) != -1) {
			dest.write(data, 0, count);
		}
		dest.flush();	
		dest.close();
	}


	/**
	 * Walks the tree depth first and adds only regular files; directories get no entries of their
	 * own and appear only as path prefixes, so empty directories are not archived.
	 */
	private static void tarDirectory(File root, File directory, TarOutputStream out) throws IOException {
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				tarDirectory(root, file, out);
			} else {
				// Entry names become relative by cutting the root path plus a separator: root /x
				// and file /x/lib/a.jar give lib/a.jar.
				String name = file.getAbsolutePath().replace(root.getAbsolutePath() + File.separator, "");
				
				// Only a top-level .deployment file matches here; one in a subdirectory has a
				// longer name and is archived.
				if(name.equals(".deployment")){
					// do not tar the deployment file
					continue;
				}
					
				TarEntry entry = new TarEntry(file, name);
				out.putNextEntry(entry);
				copyFileToStream(file, out);
				out.flush();
			}
		}
	}


	public static void tar(ExtendedFile tarFile, ExtendedFile directory) {
		try {
			OutputStream inputStream = new FileOutputStream(tarFile.getFile());
			TarOutputStream out = new TarOutputStream(inputStream);
			tarDirectory(directory.getFile(), directory.getFile(), out);
			out.close();
		} catch (IOException e) {
			fFeedback.error(kModule, "Cannot create the tar file " + tarFile.getAbsolutePath() + " : " + e.getMessage());
			if(fFeedback.isDebugEnabled(kModule)){
				fFeedback.debug(kModule, "Cannot create the tar file: ", e);
			}
		}
	}


	/**
	 * Creates missing ancestors from the top down so each new directory gets its permissions
	 * fixed. For base/a/b/c.txt with a missing, a is created first, then b.
	 */
	private static void makeSureParentExists(File file) {
		File parent = file.getParentFile();
		if(parent == null){
			return;
		}
		if(!parent.exists()){
			makeSureParentExists(parent);
			parent.mkdirs();
			AgentFileUtil.fixGroupPermissionsAndOwner(parent);
		}
	}


	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and throws when an entry
	 * lands outside the base: name ../x under /opt/ext resolves to /opt/x and is rejected. The
	 * separator in the prefix keeps /opt/ext2 from passing as a child of /opt/ext.
	 */
	private static File resolveEntry(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Tar entry is outside of the target directory: " + name);
		}
		return target;
	}


	/**
	 * Extracts each entry under the directory, creating parents and fixing permissions on every
	 * created file and directory. On any I/O error it returns false and sets the shared failure
	 * flag, and entries written before the error stay on disk.
	 */
	public static boolean unTar(ExtendedFile tarFile, ExtendedFile directory, boolean deleteSource) {
		boolean result = true;
		TarInputStream in = null;
		try {
			InputStream inputStream = new FileInputStream(tarFile.getFile());
			in = new TarInputStream(inputStream);

			TarEntry entry = in.getNextEntry();
			while (entry != null) {
				if (entry.isDirectory()) {
					File curdir = resolveEntry(directory.getFile(), entry.getName());
					makeSureParentExists(curdir);
					curdir.mkdirs();
					AgentFileUtil.fixGroupPermissionsAndOwner(curdir);
					entry = in.getNextEntry();
					continue;
				}
				File curfile = resolveEntry(directory.getFile(), entry.getName());
				makeSureParentExists(curfile);
				copyStreamToFile(in, curfile);
				AgentFileUtil.fixGroupPermissionsAndOwner(curfile);
				entry = in.getNextEntry();
			}
			in.close();
		} catch (FileNotFoundException e) {
			result = false;
			DeploymentManager.fDeploymentFailed = true;
			fFeedback.error(kModule, "Cannot untar the file " + tarFile.getAbsolutePath() + " : " + e.getMessage());
			if(fFeedback.isDebugEnabled(kModule)){
				fFeedback.debug(kModule, "Cannot untar: ", e);
			}
		} catch (IOException e) {
			result = false;
			DeploymentManager.fDeploymentFailed = true;
			fFeedback.error(kModule, "Cannot untar the file " + tarFile.getAbsolutePath() + " : " + e.getMessage());
			if(fFeedback.isDebugEnabled(kModule)){
				fFeedback.debug(kModule, "Cannot untar: ", e);
			}
		} finally{
			try {
				if (in != null) in.close();
				// The source tar is deleted when requested even if extraction failed.
				if (deleteSource) tarFile.deleteFile();
			} catch (IOException e) {
		        fFeedback.debug(kModule, "Cannot delete temporary tar file: ", e);
			}
		}
		return result;
	}

	/**
	 * Gzips src into dest with a 1 KB buffer; nothing is returned, and errors are only logged when
	 * a feedback channel is set.
	 */
	public static void compress(ExtendedFile src, ExtendedFile dest, boolean deleteSource) {

		try {
			FileInputStream fin = new FileInputStream(src.getFile());
			BufferedInputStream in = new BufferedInputStream(fin);
			FileOutputStream out = new FileOutputStream(dest.getFile());
			GZIPOutputStream gzOut = new GZIPOutputStream(out);

			int n = 0;
			byte[] buffer = new byte[1024];

			while (-1 != (n = in.read(buffer))) {
				gzOut.write(buffer, 0, n);
			}

			in.close();
			gzOut.close();

			// The source is removed only after the whole file was written and both streams closed.
			if (deleteSource) {
				src.deleteFile();
			}
		} catch (FileNotFoundException e) {
			if(fFeedback != null){
				fFeedback.error(kModule, "Cannot compress the file " + src.getAbsolutePath() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule)){
					fFeedback.debug(kModule, "Cannot compress: ", e);
				}
			}
		} catch (IOException e) {
			if(fFeedback != null){
				fFeedback.error(kModule, "Cannot compress the file " + src.getAbsolutePath() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule)){
					fFeedback.debug(kModule, "Cannot compress: ", e);
				}
			}
		}

	}

	/**
	 * Gunzips src into dest and returns true on success; on failure it sets the shared failure
	 * flag and removes the partial dest.
	 */
	public static boolean uncompress(ExtendedFile src, ExtendedFile dest) {
		boolean result = true;
		FileOutputStream out = null;
		GZIPInputStream gzIn = null;
		try {
			FileInputStream fin = new FileInputStream(src.getFile());
			BufferedInputStream in = new BufferedInputStream(fin);
			out = new FileOutputStream(dest.getFile());
			gzIn = new GZIPInputStream(in);

			int n = 0;
			byte[] buffer = new byte[1024];

			while (-1 != (n = gzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			result = false;
			DeploymentManager.fDeploymentFailed = true;
			if(fFeedback != null){
				fFeedback.error(kModule, "Cannot uncompress the file " + src.getAbsolutePath() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule)){
					fFeedback.debug(kModule, "Cannot uncompress: ", e);
				}
			}
			if(dest.exists()){
				try {
					dest.deleteFile();
				} catch (IOException e1) {
					fFeedback.debug(kModule, "Cannot remove temporary tar file: ", e);
				}
			}
		} catch (IOException e) {
			result = false;
			DeploymentManager.fDeploymentFailed = true;
			if(fFeedback != null){
				fFeedback.error(kModule, "Cannot uncompress the file " + src.getAbsolutePath() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule)){
					fFeedback.debug(kModule, "Cannot uncompress: ", e);
				}
			}
			// Closed before deletion, since an open file may not be deletable on some platforms.
			if(out != null) {
				try {
					out.close();
					// Nulled so the finally block does not close it a second time.
					out = null;
				} catch (IOException e0) {
					// ignore
				}
			}
			if(dest.exists()){
				try {
					dest.deleteFile();
				} catch (IOException e1) {
					fFeedback.debug(kModule, "Cannot remove temporary tar file: ", e);
				}
			}
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if(gzIn != null){
				try {
					gzIn.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return result;
	}

	/**
	 * Streams the file through an MD5 digest in 1 KB chunks and returns the 16-byte hash.
	 */
	static byte[] createChecksum(ExtendedFile file) throws Exception {
		InputStream fis = new FileInputStream(file.getFile());
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		fis.close();
		return complete.digest();
	}

	private static class ChecksumCacheEntry{
		long timeStamp;
		String checksum;
	}

	/**
	 * A LinkedHashMap in insertion order; after each put the oldest entry is dropped once the size
	 * exceeds 100, so at most 100 files stay cached.
	 */
	private static class CheckSumCache<K,V> extends LinkedHashMap<K,V> {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
			return size() > 100;
		}   
	}

	private static Map<String, ChecksumCacheEntry> fChecksumCache = new CheckSumCache<String, ChecksumCacheEntry>();

	/**
	 * Synchronized on the class because the shared LinkedHashMap cache is not thread-safe.
	 */
	public static synchronized String getMD5Checksum(ExtendedFile file){

		String name = file.getAbsolutePath();
		ChecksumCacheEntry entry = fChecksumCache.get(name);

		// A cached value is reused only while the file's modification time is unchanged; a rewrite
		// that changes lastModified forces a recalculation.
		if(entry != null &&  entry.timeStamp == file.getFile().lastModified())
		{
			return entry.checksum;
		}

		try {
			if(fFeedback.isDebugEnabled(kModule)){
				fFeedback.debug(kModule, "Checksum cache size is " + fChecksumCache.size());
				fFeedback.debug(kModule, "Calculating checksum for : " + name);					
			}
			byte[] b = createChecksum(file);
			String result = "";

			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits, so dropping the first keeps a leading
				// zero: byte 0x0a gives 266, "10a", then "0a". The 16 bytes yield 32 characters.
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}

			entry = new ChecksumCacheEntry();
			entry.timeStamp = file.getFile().lastModified();
			entry.checksum = result;
			fChecksumCache.put(name, entry);

			return result;
		} catch (Exception e) {
			DeploymentManager.fDeploymentFailed = true;
			if(fFeedback != null){
				fFeedback.error(kModule, "Cannot calculate checksum  for the file " + file.getAbsolutePath() + " : " + e.getMessage());
				if(fFeedback.isDebugEnabled(kModule)){
					fFeedback.debug(kModule, "Cannot get checksum: ", e);
				}
			}
			// Null signals failure to the caller, and nothing is cached for the file.
			return null;
		}
	}

}
