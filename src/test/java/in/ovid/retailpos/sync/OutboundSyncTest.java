/*
 * Checks that a business subcategory change is queued in outbound_sync when the installation has
 * no verified permission. After both a retry and a drain it should still be PENDING with no
 * attempts, and describeStatus should report that sync needs payment and activation.
 */
package in.ovid.retailpos.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BusinessSubcategoryService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class OutboundSyncTest {
    /**
     * Adding business subcategories queues a device sync; with no verified permission it is never sent, the
     * status says so, and Retry keeps it queued.
     */
    @Test
    void queuedSubcategoryChangeStaysQueuedWithoutPermission() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Asha Rice Mart");
        // Removes any installation.properties in the home folder so the run does not pick up one
        // saved earlier. It then writes a random businessId into fresh settings.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        LocalSettings settings = new LocalSettings();
        settings.prepare();
        Properties properties = settings.load();
        properties.setProperty("businessId", UUID.randomUUID().toString());
        settings.save(properties);
        // The server started here is closed when the block ends, after the checks inside have run.
        try (CentralStandInServer central = CentralStandInServer.start()) {
            new BusinessSubcategoryService().addSubcategories(shop.business(), "RETAIL", List.of("RICE"));
            // Both a retry and a drain are run; attempts staying 0 afterwards shows neither sent
            // the queued row.
            OutboundSyncService.getInstance().retryNow();
            OutboundSyncService.getInstance().drainQueue();

            try (Connection c = RetailDatabase.openConnection(); var s = c.createStatement();
                 ResultSet queued = s.executeQuery("SELECT state,attempts,payload FROM outbound_sync WHERE step='business-subcategories'")) {
                queued.next();
                assertEquals("PENDING", queued.getString(1));
                assertEquals(0, queued.getInt(2));
                // The queued payload carries the added codes as the subcategoryCodes array, here
                // just RICE.
                assertEquals("[\"RICE\"]", new ObjectMapper().readTree(queued.getString(3)).path("subcategoryCodes").toString());
            }
            // The status is looked up by the local business id as text.
            assertEquals("Saved locally. Central data sync is available after payment and paid POS activation.",
                    OutboundSyncService.describeStatus(Long.toString(shop.business())));
        }
    }
}
