/*
 * Carries customisations from an older install's PBL and PBD files into a newer install's files.
 * For each PBL and then each PBD file in the old directory, it merges the file into the new
 * directory's copy or copies it in whole when the new directory lacks it. A PBL merge restores the
 * old commented or uncommented state of each .pbd line, while a PBD merge appends old directives
 * the new file does not already cover. Every file that is rewritten is first backed up through
 * Undo, and every copied file is recorded as new, so the changes can be rolled back. Only when
 * both loops finish does Undo.commit drop the backups; if an IOException escapes, the backups and
 * records stay in place.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MergePBDs is a utility class that is used to transfer the changes found in the old EM's PBLs and PBDs into the
 * new EM's PBLs and PBDs.
 * 
 *
 */
public class MergePBDs {
    private String wilyOld;
    private String wilyNew;
    /**
     * Both directory views are built once in the constructor, and every file list and full-path
     * lookup goes through them.
     */
    private DirState oldState;
    private DirState newState;

    public MergePBDs(String wilyOld, String wilyNew) {
        this.wilyOld = wilyOld;
        this.wilyNew = wilyNew;
        oldState = new DirState(wilyOld);
        newState = new DirState(wilyNew);
    }

    public void merge() throws IOException {
        // Merge the commented state of PBLs; PBLs missing in the new directory are copied over
        for (String pblFile: oldState.getPBLFiles()) {
            if (newState.hasPBL(pblFile)) {
                mergePBL(pblFile);
            } else {
                copyFile(oldState.getFullPath(pblFile), newState.getFullPath(pblFile));
                // The file is recorded only after the copy succeeds, so a copy that throws leaves
                // no record for this path.
                Undo.markNewFile(newState.getFullPath(pblFile));
            }
        }

        // Merge the directives in the PBD files
        for (String pbdFile: oldState.getPBDFiles()) {
            if (newState.hasPBD(pbdFile)) {
                mergePBD(pbdFile);
            } else {
                copyFile(oldState.getFullPath(pbdFile), newState.getFullPath(pbdFile));
                Undo.markNewFile(newState.getFullPath(pbdFile));
            }
        }

        // commit the merge changes
        Undo.commit();
    }

    /**
     * Works in two passes: it first reads the old PBL into a map from PBD name to enabled (true)
     * or disabled (false), then rewrites the new PBL from its backup using that map.
     */
    private void mergePBL(String file) throws IOException {
        Map<String, Boolean> listedPBDs = new LinkedHashMap<String, Boolean>();

        // Read the old PBL file
        try(BufferedReader reader = new BufferedReader(new FileReader(oldState.getFullPath(file)));) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming lets indented lines match, and "#  a.pbd" yields the name "a.pbd" after
                // the mark is stripped and trimmed again.
                line = line.trim();

                if (line.endsWith(".pbd")) {
                    if (line.startsWith("#")) {
                        String pbdFile = line.substring(1).trim();
                        // An uncommented line always overwrites, but a commented one only fills an
                        // empty slot, so enabled wins: "#a.pbd" then "a.pbd" gives true, and
                        // "a.pbd" then "#a.pbd" also stays true. LinkedHashMap keeps first-seen
                        // order for the trailing append.
                        if (!listedPBDs.containsKey(pbdFile)) {
                            listedPBDs.put(pbdFile, false);
                        }
                    } else {
                        listedPBDs.put(line, true);
                    }
                }
            }
        }

        // Create a checkpoint
        String newFile = newState.getFullPath(file);
        // Backs up the new file and reads from the returned .old copy, because opening the
        // FileWriter below truncates newFile; the backup must therefore exist before the writer
        // opens.
        String tempFile = Undo.preserveFile(newFile);

        // Now use old info to rewrite the PBLs on the fly with the restored commenting
        try (BufferedReader reader = new BufferedReader(new FileReader(tempFile));
                BufferedWriter writer = new BufferedWriter(new FileWriter(newFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.endsWith(".pbd")) {
                    String pbdFile = trimmed;
                    boolean isDisabled = false;
                    if (pbdFile.startsWith("#")) 
                    {
                        pbdFile = pbdFile.substring(1).trim();
                        isDisabled = true;
                    }
                    // Lines for PBDs the old file never named are copied unchanged, keeping their
                    // indentation and comment mark.
                    if (!listedPBDs.containsKey(pbdFile)) {
                        // pbd not listed in the old PBL, keep the line as it is
                        writer.write(line);
                        writer.newLine();
                        continue;
                    }
                    // The old state replaces the new one, for example a new "#x.pbd" becomes
                    // "x.pbd" when the old file enabled it, and the line is written trimmed,
                    // without its indentation.
                    if (listedPBDs.get(pbdFile) == true) {
                        // write the line uncommented
                        writer.write(pbdFile);
                        writer.newLine();
                    } else {
                        // write the line commented
                        writer.write("#" + pbdFile);
                        writer.newLine();
                    }
                    // since processed once, remove this pbd file
                    listedPBDs.remove(pbdFile);

                } else {
                    // just echo the line in to new file
                    writer.write(line);
                    writer.newLine();
                }
            }
            
            // write the remaining pbd files
            for(Map.Entry<String, Boolean> entry : listedPBDs.entrySet())
            {
                if(entry.getValue() == true) //if enabled uncomment it while written
                {
                    writer.write(entry.getKey());
                }
                else
                {
                    writer.write("#"+entry.getKey());
                }
                writer.newLine();
            }
            
        }
    }

    /**
     * Compares whole trimmed lines, plus the groups and tracers that Directive reports, against
     * the new file, then appends old lines not covered by them.
     */
    private void mergePBD(String file) throws IOException {
        Set<String> groups = new HashSet<String>();
        Set<String> tracers = new HashSet<String>();
        Set<String> directives = new HashSet<String>();

        // Find registered groups and tracers in the new file
        try (BufferedReader reader = new BufferedReader(new FileReader(newState.getFullPath(file)));) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }

                directives.add(line);

                Directive directive = new Directive(line);
                String group = directive.getGroup();
                if (group != null) groups.add(group);

                String tracer = directive.getTracer();
                if (tracer != null) tracers.add(tracer);
            }
        }

        // Create a checkpoint
        Undo.preserveFile(newState.getFullPath(file));

        // Prepare to insert the PBD additions from the older EM
        try (BufferedReader reader = new BufferedReader(new FileReader(oldState.getFullPath(file)));
                BufferedWriter writer = new BufferedWriter(new FileWriter(newState.getFullPath(file), true))) {
            String line;
            List<String> prevComments = new ArrayList<String>();

            // Makes the banner appear once per file, and only when at least one line is appended.
            boolean firstWrite = true;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();

                // Comment and blank lines are buffered so they travel with the next directive that
                // gets appended.
                if (trimmed.startsWith("#") || trimmed.isEmpty()) {
                    prevComments.add(line);
                    continue;
                }
                if (directives.contains(trimmed)) {
                    // An exact duplicate discards its buffered comments.
                    prevComments.clear();
                    continue;
                }

                Directive directive = new Directive(trimmed);
                String group = directive.getGroup();
                String tracer = directive.getTracer();

                // A line is appended if it has neither group nor tracer, if its group is unknown
                // to the new file, or if its tracer is unknown to it. A line whose known group has
                // a null tracer matches no branch, so its buffered comments are kept for the next
                // appended line.
                if (group == null && tracer == null) {
                    appendNew(writer, line, prevComments, firstWrite);
                    firstWrite = false;
                } else if (group != null && !groups.contains(group)) {
                    appendNew(writer, line, prevComments, firstWrite);
                    firstWrite = false;
                } else if (tracer != null && !tracers.contains(tracer)) {
                    appendNew(writer, line, prevComments, firstWrite);
                    firstWrite = false;
                }
            }
        }
    }

    /**
     * Writes the banner on the first call, then the buffered comments in their original form, then
     * the untrimmed line, and clears the buffer so each comment is written once.
     */
    private void appendNew(BufferedWriter writer, String line, List<String> prevComments, boolean firstWrite) throws IOException {
        if (firstWrite) {
            writer.write("#############################\n");
            writer.write("# Merged new directives below\n");
            writer.write("#############################\n\n");
        }

        for (String comment: prevComments) {
            writer.write(comment);
            writer.newLine();
        }

        writer.write(line);
        writer.newLine();
        prevComments.clear();
    }

    /**
     * Copies raw bytes and overwrites any file already at dst; the loop ends when read returns -1
     * at end of stream.
     */
    private void copyFile(String src, String dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }
}
