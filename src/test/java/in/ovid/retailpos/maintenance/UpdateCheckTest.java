package in.ovid.retailpos.maintenance;

import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class UpdateCheckTest {
    /** "Check for updates" pointed at the stand-in, which publishes no release: no newer release. */
    @Test
    void checkAgainstTheStandInFindsNoRelease() throws Exception {
        try (CentralStandInServer central = CentralStandInServer.start()) {
            TestDatabase.fresh();
            FxToolkit.registerPrimaryStage();
            WaitForAsyncUtils.asyncFx(() -> MaintenanceUi.showMaintenanceWindow(null)).get();
            FxRobot robot = new FxRobot();
            robot.clickOn("Check for updates");
            // The test passes only if that message text appears somewhere in the scene; no
            // assertion follows.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                    () -> robot.lookup("No software update release has been published yet.").tryQuery().isPresent());
        }
    }
}
