/*
 * Checks the Get Started checklist as a product is added and then priced. It expects six steps in
 * a fixed order. Each buildProgress call recounts the score from the current database. The percent
 * is the share of done steps with the fraction dropped: 4 of 6 gives 66, not 67.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The Get Started checklist score, as GetStartedController.refresh recounts it. */
class SetupChecklistServiceTest {

    /**
     * Keeps the checklist's own order, so the expected lists below read in step order and not
     * sorted.
     */
    static List<String> pending(SetupChecklistService.SetupProgress progress) {
        return progress.steps().stream().filter(step -> !step.done()).map(SetupChecklistService.ChecklistStep::id).toList();
    }

    @Test
    void theScoreCountsDoneStepsTruncatedAndRecountsAsTheCatalogueIsFilled() throws Exception {
        TestDatabase.shop("Lake Stores");
        SetupChecklistService checklist = new SetupChecklistService();
        var start = checklist.buildProgress();
        assertEquals(List.of("business", "billing-settings", "catalog", "prices", "payments", "first-sale"),
                start.steps().stream().map(SetupChecklistService.ChecklistStep::id).toList());
        assertEquals(List.of("catalog", "prices", "first-sale"), pending(start));
        // At the start three of six steps are done: 3 × 100 / 6 = 50.
        assertEquals(50, start.percent());

        long product;
        try (Connection c = RetailDatabase.openConnection()) {
            // The selling price of 0 is deliberate. Adding the product should close the catalog
            // step while prices stays pending, so the score moves by exactly one step.
            product = TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,selling_price)
                    VALUES('Notebook','NB',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),0)""");
        }
        // Four of six steps are now done: 400 / 6 = 66.67, which shows as 66 because the fraction
        // is dropped.
        assertEquals(66, checklist.buildProgress().percent());
        try (Connection c = RetailDatabase.openConnection()) {
            // A non-zero price should close the prices step, leaving first-sale as the only
            // pending step.
            Jdbc.executeUpdate(c, "UPDATE product SET selling_price=40 WHERE product_id=?", product);
        }
        var priced = checklist.buildProgress();
        assertEquals(List.of("first-sale"), pending(priced));
        // Five of six steps: 500 / 6 = 83.33, shown as 83.
        assertEquals(83, priced.percent());
    }
}
