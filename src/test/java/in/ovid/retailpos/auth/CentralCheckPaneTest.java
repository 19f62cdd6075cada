package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class CentralCheckPaneTest {
    /**
     * The first window's check: with the stand-in up Central counts as reachable (its refusal is an answer), so
     * the start goes to setup; with it down the check says unreachable, and an unconfigured POS goes to setup too.
     */
    @Test
    void reachableWhileTheStandInRunsAndUnreachableOnceItStops() throws Exception {
        TestDatabase.fresh();
        // Without installation.properties the POS counts as unconfigured.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        new LocalSettings().prepare();
        FxToolkit.registerPrimaryStage();
        try (CentralStandInServer central = CentralStandInServer.start()) {
            assertTrue(check());
        }
        assertFalse(check());
        assertFalse(AuthState.isConfigured());
    }

    private static boolean check() throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The pane is built on the FX thread and reports its result through the callback.
        WaitForAsyncUtils.asyncFx(() -> new CentralCheckPane(result::complete)).get();
        // The wait is bounded, so a hung check fails the test instead of stalling it.
        return result.get(20, TimeUnit.SECONDS);
    }
}
