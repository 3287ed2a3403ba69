/*
 * Serves file-system and system-property requests on the local machine for a command-line service
 * reached through a PostOffice. The constructor registers the instance against the
 * ICommandLineClientService interface. After that, getFile, writeFile, getProperty and isDirectory
 * act on the local disk and JVM. writeFile either stores the bytes as one file or, for the zip
 * content type, expands the archive into the target file's directory. In the zip case,
 * resolveEntry checks that each entry's canonical path stays within that directory.
 */
package com.dorratra.introscope.clws;

import com.dorratra.introscope.spec.server.beans.clw.ACommandLineClientService;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;
import org.quadevex.jxutil.io.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CLWClientService extends ACommandLineClientService
{
    /**
     * Lazily filled cache of the ICommandLineClientService Class, shared by all instances and set
     * by the first construction.
     */
    static Class clientServiceClass;

    public CLWClientService( PostOffice po )
    {
        super( po );

        try
        {
            Class c = clientServiceClass;
            if ( c == null )
            {
                try
                {
                    c = Class.forName( "com.dorratra.introscope.spec.server.beans.clw.ICommandLineClientService" );
                }
                catch ( ClassNotFoundException cnfe )
                {
                    throw new NoClassDefFoundError( cnfe.getMessage() );
                }
                clientServiceClass = c;
            }
            // Registration must follow super(po). An InvalidIsengardInterface here means the
            // interface and this class do not match, so it is rethrown as an unchecked error
            // instead of being declared.
            super.initialize( c, this );
        }
        catch ( InvalidIsengardInterface e )
        {
          // Should never happen - programming error
            throw new UnexpectedExceptionError(e);
        }
    }

    public byte[] getFile( String fileName ) throws IOException
    {
        File file = new File( fileName );
        // Directories are rejected up front, so the caller gets a message naming the path instead
        // of a failure from FileInputStream.
        if ( file.isDirectory() ){
        	throw new IOException( MessageFormat.format( "{0} is a directory", fileName ) );
        }

        FileInputStream fileIn = new FileInputStream( file );
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        
        try
        {
            // The whole file is buffered in memory, and the input stream is closed in finally even
            // if copying fails.
            StreamCopier.copy( fileIn, oStream );
        }
        finally
        {
            fileIn.close();
        }
        return oStream.toByteArray();
    }
    public void writeFile( String fileName, byte[] bytes, String contentType ) throws IOException { 
    	
       // The parent directory is resolved to a canonical path first. A missing one is created with
       // its ancestors, and an existing one that is not writable stops the call before any bytes
       // are written.
       String dirStr = getDirectory( fileName );
       File dir = new File ( dirStr ); 
       if ( !dir.exists() ){
    	   dir.mkdirs();
       } else if ( !dir.canWrite() ){
    	   throw new IOException( new StringBuffer("Cannot write the file to ")
    	                          .append(dir.getCanonicalPath()).toString() );
       }
       // The match ignores case, so "APPLICATION/ZIP" also unpacks. In that case the archive is
       // expanded into dirStr and no file named fileName is created.
       if ( contentType.compareToIgnoreCase("application/zip" ) == 0  ){
    	   unzip( bytes, dirStr );
       } else {
    	   File file = new File( fileName );
           ByteArrayInputStream iStream = new ByteArrayInputStream( bytes );
           FileOutputStream oStream = new FileOutputStream( file );
           try {
           StreamCopier.copy( iStream, oStream );
           } finally {
              oStream.close();
           }
       }
    }

    public String getProperty( String propertyKey )
    {
        return System.getProperty( propertyKey );
    }
    public boolean isDirectory( String path){
    	  File dir = new File( path );
    	  return dir.isDirectory();
      }
        
    /**
     * Splits off the last name element by length. For "out/report.txt" the name is "report.txt"
     * (10 of 14 chars), leaving "out/". A bare "report.txt" keeps "./", so the result is the
     * canonical current working directory.
     */
    private String getDirectory( String destination ) throws IOException{
    	String directory  = "./";
    	File file = new File ( destination );
    	String fileName = file.getName();
    	if ( destination.length() > fileName.length() ) {
    		directory = destination.substring(0, destination.length()-fileName.length() );
        }
    	
    	file = new File ( directory );
    	directory = file.getCanonicalPath();
    	return directory;
    }
	private void unzip(final byte[] bytes, final String directory) throws IOException {
		
		final int bufferSize= 2048;
		ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
		ZipInputStream zis = new ZipInputStream( new BufferedInputStream( bais ) );
	    BufferedOutputStream bos = null;
	    ZipEntry entry = null;
        String separator = System.getProperty("file.separator");   
        String path = directory;
        // A trailing slash is trimmed so that joining with the separator does not double it; for
        // example "/tmp/" becomes "/tmp".
        if ( path.endsWith("\\") || path.endsWith("/") ){
        	 path = directory.substring(0, directory.length()-1 );
        }
        while( ( entry = zis.getNextEntry() ) != null) {

        	String name = entry.getName();
            if( entry.isDirectory()) { // Assume directories are stored parents first then children.

                // Directory entry names end with "/", which is dropped here: "sub/" under "/tmp"
                // gives "/tmp" + separator + "sub".
                String newDirStr = new StringBuffer(path).append(separator)
                				.append(name.substring(0, name.length()-1)).toString();
               File newDir = resolveEntry( newDirStr, directory );
               newDir.mkdir();
               continue;
            }
            byte data[] = new byte[bufferSize];
           // Write the file to the disk.
           File outFile = resolveEntry( new StringBuffer( path )
        		   				  .append(separator).append( entry.getName()).toString(), directory );
           // Parent directories are also created here, so a file entry still writes when its
           // directory entry is absent or comes later.
           outFile.getParentFile().mkdirs();
           FileOutputStream fos = new FileOutputStream( outFile );
           bos = new BufferedOutputStream( fos, bufferSize);
           
           int count = 0;
           // read returns -1 at the end of the current entry, not of the whole archive. Each loop
           // therefore copies one entry in chunks of up to 2048 bytes.
           while( (count = zis.read(data, 0, bufferSize)) != -1) {
        	   
        	   bos.write(data, 0, count);          
           }
           // Close the file and set to the next one.
          bos.flush();
          bos.close();
        }
        zis.close();  
	}

	/**
	 * Canonicalizes both paths, resolving ".." and symbolic links, then requires the target to
	 * start with the base plus a separator. The added separator stops "/tmp/outx" from matching
	 * the base "/tmp/out". Any entry outside the base raises IOException.
	 */
	private File resolveEntry( final String entryPath, final String directory ) throws IOException {
		File target = new File( entryPath ).getCanonicalFile();
		String basePath = new File( directory ).getCanonicalPath();
		if ( !basePath.endsWith( File.separator ) ) {
			basePath = basePath + File.separator;
		}
		if ( !target.getPath().startsWith( basePath ) ) {
			throw new IOException( MessageFormat.format( "{0} is outside of {1}", entryPath, directory ) );
		}
		return target;
	}
}
