package in.ovid.retailpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.maintenance.UpdateService;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class LauncherTest {
    private static String run(String mode) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures everything main prints. Autoflush means nothing is still buffered when the
        // output is read.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] {mode});
        } finally {
            // Restored even if main throws, so later tests print normally again.
            System.setOut(original);
        }
        // The trim drops the newline that println adds.
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /** The version mode prints the product name and the version the updater compares against. */
    @Test
    void versionLine() throws Exception {
        assertEquals("OVID POS " + UpdateService.currentVersion(), run("--version"));
    }

    /** The self-test checks the packaged resources, both keys, JSON, HTTP and SQLite and says so. */
    @Test
    void selfTestPasses() throws Exception {
        // Only the end of the line is pinned; its start is left free.
        assertTrue(run("--self-test").endsWith(
                ": packaged resources, Central key, JavaFX, HTTP, JSON and SQLite passed."));
    }
}
