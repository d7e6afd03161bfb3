/*
 * Checks that Configuration.initialize answers false while only IpasEDocHandler.properties exists
 * in the working directory, and true once WIPOScan.ini is written too. After that it serves the
 * keys of each file. The test writes both files itself, is skipped when either is already there,
 * and deletes both after the test.
 */
package org.dalritix.edms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Writes both settings files in the working directory, and removes them afterwards. */
public class ConfigurationTest {
    private final File props = new File("IpasEDocHandler.properties");
    private final File wipoScan = new File("WIPOScan.ini");

    @Before
    public void leaveOwnFilesAlone() {
        assumeFalse(props.exists() || wipoScan.exists());
    }

    @After
    public void removeFiles() {
        props.delete();
        wipoScan.delete();
    }

    @Test
    public void readsBothFilesAndAnswersFalseWhenOneIsMissing() throws Exception {
        assertNull(Configuration.getWipoScanProperty("ScanDir"));
        Files.write(props.toPath(), "edms.host=localhost\n".getBytes());
        // Only the properties file exists at this point, so initialize has to report failure.
        assertFalse(Configuration.initialize());
        Files.write(wipoScan.toPath(), "ScanDir=scans\n".getBytes());
        assertTrue(Configuration.initialize());
        assertEquals("localhost", Configuration.getProperty("edms.host"));
        assertEquals("scans", Configuration.getWipoScanProperty("ScanDir"));
    }
}
