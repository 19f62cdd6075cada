/*
 * Saves a customer through the generic master-data service on a fresh database. A whitespace-only
 * name is refused with a field message, while a padded name is stored trimmed, with a generated
 * code and marked active.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.PropertyBag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MasterDataServiceTest {
    private final MasterDataService masters = new MasterDataService();

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.fresh();
    }

    @Test
    void aNewCustomerGetsAGeneratedCodeAndANameIsRequired() throws Exception {
        PropertyBag blank = new PropertyBag();
        // A name made only of spaces counts as missing.
        blank.setAttribute("name", "  ");
        var refused = assertThrows(IllegalArgumentException.class, () -> masters.saveRecord(MasterScreen.CUSTOMER, blank));
        assertEquals("Customer Name is required.", refused.getMessage());

        PropertyBag customer = new PropertyBag();
        customer.setAttribute("name", "  Asha Traders ");
        // Saving fills in the bag's id, which the lookup below uses to find the stored row.
        masters.saveRecord(MasterScreen.CUSTOMER, customer);

        PropertyBag stored = masters.listRecords(MasterScreen.CUSTOMER).stream()
                .filter(row -> row.getId().equals(customer.getId())).findFirst().orElseThrow();
        assertEquals("Asha Traders", stored.getAttributeText("name"));
        // The generated code starts with CST; the record is active without the test setting it.
        assertTrue(stored.getAttributeText("code").startsWith("CST"));
        assertTrue(stored.getActive());
    }
}
