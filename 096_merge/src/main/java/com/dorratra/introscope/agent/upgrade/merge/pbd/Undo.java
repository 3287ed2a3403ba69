/*
 * Keeps a static, JVM-wide record of files backed up before a rewrite and files created by a copy,
 * so one batch of merge changes can be kept or rolled back. preserveFile copies a path to path +
 * ".old", and markNewFile records a created path. revert deletes created files and moves each
 * backup over its original, while commit deletes the backups. Both clear the records, which ends
 * the batch.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Undo is a utility class used for undoing changes done during the merge process.
 * 
 *
 */
public class Undo {
     /**
      * Appended to the original path, so "a.pbd" is backed up as "a.pbd.old".
      */
     private static final String OLD_SUFFIX  = ".old";
     private static final Set<String> newFiles = new HashSet<String>();
     private static final Set<String> preservedFiles = new HashSet<String>();
     
     /**
      * REPLACE_EXISTING overwrites any earlier .old file, and preserving the same path twice
      * leaves one set entry whose backup holds the second copy.
      */
     public static String preserveFile(String path) throws IOException 
     {
        String oldFile = path + OLD_SUFFIX;
        Files.copy(Paths.get(path), Paths.get(oldFile), StandardCopyOption.REPLACE_EXISTING);
        preservedFiles.add(path);
        return oldFile;
     }
     
     public static void markNewFile(String path) 
     {
        newFiles.add(path);
     }

     public static void revert() 
     {
         for (String file : new HashSet<String>(newFiles)) 
         {
             try 
             {
                 // Each IOException is swallowed per file so one failure does not stop the
                 // remaining deletions.
                 Files.deleteIfExists(Paths.get(file));
             } 
             catch (IOException e) {}
         }
         newFiles.clear();

         for (String file : new HashSet<String>(preservedFiles)) 
         {
             try 
             {
                 Files.deleteIfExists(Paths.get(file));
                 Files.move(Paths.get(file + OLD_SUFFIX), 
                         Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
             } 
             catch (IOException e) {}
         }
         preservedFiles.clear();
     }

     /**
      * Deleting the backups makes the merged content final, and because both records are cleared a
      * later revert has nothing to undo.
      */
     public static void commit() 
     {
         for (String file : new HashSet<String>(preservedFiles)) 
         {
             try 
             {
                 Files.deleteIfExists(Paths.get(file + OLD_SUFFIX));
             } 
             catch (IOException e) {}
         }
         preservedFiles.clear();
         newFiles.clear();
     }
}
