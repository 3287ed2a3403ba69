package com.dorratra.introscope.agent.upgrade.merge.pbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The merge's undo records: a revert restores what was backed up and leaves the rest.
 */
public class UndoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void revertKeepsAFileWhoseBackupCouldNotBeMade() throws Exception {
        File pbd = tmp.newFile("toggles-typical.pbd");
        Files.write(pbd.toPath(), "TurnOn: ServletTracing\n".getBytes(StandardCharsets.UTF_8));
        // A folder with a file in it stands where the backup goes, so the copy fails.
        new File(tmp.newFolder("toggles-typical.pbd.old"), "x").createNewFile();
        try {
            Undo.preserveFile(pbd.getPath());
            fail("the backup was made");
        } catch (IOException expected) {
        }
        Undo.revert();
        assertEquals("TurnOn: ServletTracing\n", new String(Files.readAllBytes(pbd.toPath()), StandardCharsets.UTF_8));
    }
}
