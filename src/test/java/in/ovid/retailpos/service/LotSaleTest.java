/*
 * Sets up a fashion shop, buys two shirts so that an inventory lot exists, and grades that lot B
 * with a tear directly in the quality and defect tables. It then finds the lot through channel
 * search and sells one unit. The check is that the sales line stores the same disclosure text and
 * lot id that search returned.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The condition text a tag carries from billing search must be the one the sale checks again. */
class LotSaleTest {
    @Test
    void aTagFoundBySearchIsSoldWithItsConditionDisclosed() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Style House", "PURCHASE", "FASHION");
        long product, supplier;
        try (Connection c = RetailDatabase.openConnection()) {
            // The value returned here is used as the new row's id for the product and purchase
            // that follow.
            supplier = Jdbc.executeUpdate(c, "INSERT INTO supplier(name) VALUES('Mill Co')");
            product = Jdbc.executeUpdate(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,perishability_mode,purchase_price,selling_price)
                    VALUES('Linen Shirt','LS-1',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),'NON_PERISHABLE',100,250)""");
            // Links the product to the shop's business.
            Jdbc.executeUpdate(c, "INSERT INTO product_detail(product_id,business_id) VALUES(?,?)", product, shop.business());
        }
        PurchaseService purchases = new PurchaseService();
        var summary = purchases.listProducts().stream().filter(p -> p.productId() == product).findFirst().orElseThrow();
        // One purchase line of 2 units at 100 each, with a fresh random key per call, creates the
        // single lot that the updates below find.
        purchases.savePurchase(supplier, LocalDate.now(), null, null, shop.location(), BigDecimal.ZERO, null,
                List.of(new PurchaseService.PurchaseLine(summary, new BigDecimal(2), new BigDecimal("100"), BigDecimal.ZERO)),
                shop.user(), UUID.randomUUID().toString());
        try (Connection c = RetailDatabase.openConnection()) {
            // Graded B with a tear, as Stock Exceptions leaves an assessed tag.
            Jdbc.executeUpdate(c, "UPDATE inventory_lot_quality SET grade_code='B',assessed=1 WHERE lot_id=(SELECT lot_id FROM inventory_lot WHERE product_id=?)", product);
            Jdbc.executeUpdate(c, "INSERT INTO inventory_lot_defect(lot_id,defect_code) SELECT lot_id,'TEAR' FROM inventory_lot WHERE product_id=?", product);
        }

        BillingService billing = new BillingService();
        BillingService.SellableProduct tag = billing.searchProductsForChannel("Linen", shop.location(), null).getFirst();
        // The disclosure joins the grade and the defect codes as "B / SALE: TEAR".
        assertEquals("B / SALE: TEAR", tag.conditionDisclosure());
        long cash = billing.listPaymentMethods().getFirst().paymentMethodId();
        // Sells one unit of the tag found by search, using the first listed payment method.
        billing.completeSale("LOT-1", null, cash, shop.user(), shop.location(),
                List.of(new BillingService.CartLine(tag, BigDecimal.ONE)));
        try (Connection c = RetailDatabase.openConnection()) {
            // Exactly one sales row must carry both the disclosure text and the lot id.
            assertEquals(1, Jdbc.queryForLong(c, "SELECT COUNT(*) FROM sales_item WHERE condition_disclosure=? AND inventory_lot_id=?",
                    tag.conditionDisclosure(), tag.inventoryLotId()));
        }
    }
}
