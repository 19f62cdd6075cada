/*
 * Checks the rules behind the master screens on one shop set up before all tests. Blank codes and
 * duplicates of names or codes are refused, with duplicates matched after trimming and without
 * regard to case. Categories may not form cycles, a tax uses the rate valid on the day, and
 * sequences refuse negative values. The generic master service checks required fields, choice
 * values and whole numbers. Each refusal must raise IllegalArgumentException with an exact
 * message.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.model.Discount;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.model.PropertyBag;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxGroupRepository;
import in.ovid.retailpos.repository.TaxRateRepository;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules under the master screens: blank and uniqueness checks, dated tax rates, sequences, master fields. */
class MasterRulesTest {
    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.shop("Corner Store");
    }

    /**
     * Asserts both the exception type and its exact message.
     */
    static void refused(String message, Executable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    @Test
    void blankAndDuplicateNamesAndCodesAreRefused() throws Exception {
        Outlet acme = new Outlet();
        acme.setName("Acme");
        new BrandService().saveBrand(acme);
        Outlet again = new Outlet();
        // " ACME " clashes with "Acme", so the name is trimmed and compared without regard to
        // case.
        again.setName(" ACME ");
        refused("A brand with this name already exists.", () -> new BrandService().saveBrand(again));

        Customer unit = new Customer();
        unit.setCode(" ");
        unit.setName("Pieces");
        refused("Unit code is required.", () -> new UnitService().saveUnit(unit));
        // " pcs" is trimmed and upper-cased to PCS, which already exists.
        unit.setCode(" pcs");
        refused("A unit with this code already exists.", () -> new UnitService().saveUnit(unit));

        SettingsEntry food = MasterJobsTest.category("Food", null, 0, "INHERIT", null);
        SettingsEntry snacks = MasterJobsTest.category("Snacks", food.getId(), 0, "INHERIT", null);
        // The same name under another parent, here the root, is allowed.
        MasterJobsTest.category("Snacks", null, 0, "INHERIT", null);
        refused("A category with this name already exists under the selected parent category.",
                () -> MasterJobsTest.category("snacks", food.getId(), 0, "INHERIT", null));
        // Making Food a child of its own child Snacks would close a loop, so it is refused.
        food.setParentId(snacks.getId());
        refused("The selected parent would create a circular category hierarchy.", () -> new CategoryService().save(food));
    }

    @Test
    void aTaxUsesTheRateValidOnTheDayAndNoRateMeansNoPrice() throws Exception {
        TaxRule vat = new TaxRule();
        vat.setCode("VAT");
        vat.setName("VAT");
        vat.setTaxType("VAT");
        vat.setScope("STATE");
        vat.setCountryCode("IN");
        vat.setCalculationMethod("PERCENTAGE");
        new TaxService().saveTax(vat);
        TaxRule twin = new TaxRule();
        // "vat" clashes with "VAT", because codes are compared without regard to case.
        twin.setCode("vat");
        twin.setName("Other");
        twin.setTaxType("VAT");
        twin.setScope("STATE");
        twin.setCountryCode("IN");
        twin.setCalculationMethod("PERCENTAGE");
        refused("A tax with this code already exists.", () -> new TaxService().saveTax(twin));

        PriceBook group = new PriceBook();
        group.setCode("VAT");
        group.setName("VAT");
        group.setTaxTreatment("STANDARD");
        group.setActive(true);
        new TaxGroupRepository().save(group);
        try (Connection c = RetailDatabase.openConnection()) {
            // The component is inserted directly in the table.
            TestDatabase.insert(c, "INSERT INTO tax_group_component(tax_group_id,tax_id) VALUES(?,?)", group.getId(), vat.getId());
        }
        // 5% applies throughout 2024 and 12% from 2025 with no end date; the order in which the
        // map yields them does not matter.
        for (Map.Entry<String, String[]> rate : Map.of("5", new String[]{"2024-01-01", "2024-12-31"},
                "12", new String[]{"2025-01-01", null}).entrySet()) {
            Discount dated = new Discount();
            dated.setTaxId(vat.getId());
            dated.setRate(new BigDecimal(rate.getKey()));
            dated.setValidFrom(rate.getValue()[0]);
            dated.setValidTo(rate.getValue()[1]);
            dated.setEnabled(true);
            new TaxRateRepository().save(dated);
        }
        try (Connection c = RetailDatabase.openConnection()) {
            // On the last day of 2024, 100 is still taxed at 5, so the end date counts as part of
            // the range; the next day gives 12.
            assertEquals(0, new BigDecimal("5").compareTo(tax(c, group, "2024-12-31")));
            assertEquals(0, new BigDecimal("12").compareTo(tax(c, group, "2025-01-01")));
            // No rate covers a day before 2024, so the tax is refused with a message naming the
            // tax code and the day.
            refused("Configure an effective tax rate for VAT on 2023-12-31", () -> tax(c, group, "2023-12-31"));
        }
    }

    /**
     * Taxes 100 through the group on the given day and returns only the tax part.
     */
    static BigDecimal tax(Connection c, PriceBook group, String day) throws Exception {
        return TaxCalculator.calculateTaxForGroup(c, group.getId(), new BigDecimal("100"), BigDecimal.ONE,
                BigDecimal.ZERO, LocalDate.parse(day)).tax();
    }

    @Test
    void aNegativeCurrentValueIsRefusedAndLongNumbersKeepEveryDigit() throws Exception {
        DocumentNumberService numbers = new DocumentNumberService();
        var vendor = numbers.listSequences().stream().filter(s -> s.getCode().equals("VENDOR")).findFirst().orElseThrow();
        // A negative current value is refused before anything is stored.
        vendor.setCurrentValue(-1);
        refused("Current value cannot be negative.", () -> numbers.updateSequence(vendor));
        // After 1,234,566 the next number is 1234567; its seven digits exceed the six-digit
        // padding and are all kept.
        vendor.setCurrentValue(1_234_566);
        numbers.updateSequence(vendor);
        assertEquals("VND1234567", numbers.nextNumber("VENDOR"));
    }

    @Test
    void referenceMastersRefuseMissingRequiredValuesBadChoicesAndFractions() throws Exception {
        MasterDataService masters = new MasterDataService();
        PropertyBag rule = new PropertyBag();
        rule.setAttribute("code", "std");
        rule.setAttribute("name", "Standard");
        rule.setAttribute("amount_per_point", BigDecimal.ONE);
        // amount_per_point is set but points_per_amount is not, so the save is refused.
        refused("Points per Amount is required.", () -> masters.saveRecord(MasterScreen.LOYALTY_RULE, rule));

        PropertyBag location = new PropertyBag();
        location.setAttribute("code", "w1");
        location.setAttribute("name", "Warehouse");
        // SHED is not one of the allowed location types.
        location.setAttribute("location_type", "SHED");
        refused("Select a valid Location Type.", () -> masters.saveRecord(MasterScreen.STOCK_LOCATION, location));

        PropertyBag method = new PropertyBag();
        method.setAttribute("code", "upi");
        method.setAttribute("name", "UPI");
        // 1.5 is not a whole number, so the display order is refused.
        method.setAttribute("display_order", new BigDecimal("1.5"));
        refused("Display Order must be a whole number.", () -> masters.saveRecord(MasterScreen.PAYMENT_METHOD, method));
    }
}
