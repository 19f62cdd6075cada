/*
 * Runs each master-data job (brands, categories, units, taxes and tax groups, variant attributes,
 * products, prices, reference masters and document sequences) through the services and
 * repositories that the screens call. All methods share one test shop, created once with food
 * features, and one database. Data saved by one method, such as a tax group, can therefore be seen
 * by another. Helpers build unsaved categories, products and a GST group so that other classes,
 * including MasterRulesTest, can reuse them.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.master.MasterField;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.model.Discount;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.model.Product;
import in.ovid.retailpos.model.PropertyBag;
import in.ovid.retailpos.model.RegisterBatch;
import in.ovid.retailpos.model.SaleLine;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.model.Supplier2;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxGroupComponentRepository;
import in.ovid.retailpos.repository.TaxGroupRepository;
import in.ovid.retailpos.repository.TaxRateRepository;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per master-data job, through the services and repositories the screens call. */
class MasterJobsTest {
    private static TestDatabase.Shop shop;
    /**
     * The one product service is used by several tests.
     */
    private final ProductService products = new ProductService();

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Corner Store", "FOOD_ORDERS", "FOOD_TABLES", "FOOD_WAITERS");
    }

    @Test
    void brandsAreAddedRenamedAndDisabledAndABlankNameIsRefused() throws Exception {
        BrandService brands = new BrandService();
        // A brand is held in an Outlet object.
        Outlet brand = new Outlet();
        brand.setName("  Acme ");
        brand.setActive(true);
        brands.saveBrand(brand);
        brand.setName("Acme Foods");
        // The second save updates the same row, because the first save gave the brand an id.
        brands.saveBrand(brand);
        brands.deactivateBrand(brand);
        Outlet stored = brands.listBrands().stream().filter(b -> b.getId().equals(brand.getId())).findFirst().orElseThrow();
        assertEquals("Acme Foods", stored.getName());
        assertFalse(stored.getActive());
        brands.activateBrand(brand);
        // After reactivation, this brand is expected to be the only active one.
        assertEquals(List.of("Acme Foods"), brands.listActiveBrands().stream().map(Outlet::getName).toList());

        Outlet blank = new Outlet();
        blank.setName(" ");
        assertEquals("Brand name is required.",
                assertThrows(IllegalArgumentException.class, () -> brands.saveBrand(blank)).getMessage());
    }

    @Test
    void categoriesKeepParentOrderAndPerishabilityForTheTree() throws Exception {
        CategoryService categories = new CategoryService();
        // Food inherits its perishability and has no shelf life; Dairy sits under Food as
        // perishable for 7 days.
        SettingsEntry food = category("Food", null, 2, "INHERIT", null);
        SettingsEntry dairy = category("Dairy", food.getId(), 1, "PERISHABLE", 7);
        SettingsEntry stored = categories.findById(dairy.getId());
        assertEquals(food.getId(), stored.getParentId());
        // findById resolves the parent's name as well as its id.
        assertEquals("Food", stored.getParentName());
        assertEquals(1, stored.getDisplayOrder());
        assertEquals("PERISHABLE", stored.getPerishabilityMode());
        assertEquals(7, stored.getShelfLifeDays());

        categories.deactivate(dairy);
        assertFalse(categories.findById(dairy.getId()).getEnabled());
        // With Dairy disabled, only Food remains in the active list.
        assertEquals(List.of("Food"), categories.findActive().stream().map(SettingsEntry::getName).toList());
    }

    /**
     * Saves the category and returns it with its new id; MasterRulesTest also uses it for its
     * duplicate and cycle checks.
     */
    static SettingsEntry category(String name, Long parent, int order, String mode, Integer shelfLife) throws Exception {
        SettingsEntry category = new SettingsEntry();
        category.setName(name);
        category.setParentId(parent);
        category.setDisplayOrder(order);
        category.setPerishabilityMode(mode);
        category.setShelfLifeDays(shelfLife);
        new CategoryService().save(category);
        return category;
    }

    @Test
    void unitsStoreTheirCodeInCapitalsAndWhetherDecimalsAreAllowed() throws Exception {
        UnitService units = new UnitService();
        // A unit is held in a Customer object.
        Customer unit = new Customer();
        unit.setCode(" tub ");
        unit.setName("Tub");
        unit.setDecimalAllowed(true);
        units.saveUnit(unit);
        Customer stored = units.findUnit(unit.getId());
        // The code is trimmed and upper-cased, so " tub " is stored as "TUB".
        assertEquals("TUB", stored.getCode());
        assertTrue(stored.isDecimalAllowed());
        units.deactivateUnit(unit);
        // Lookup by code still finds the unit after it is disabled.
        assertFalse(units.findUnitByCode("TUB").isActive());
    }

    /** Two taxes, a group, dated rates and components; the group's label and the price preview use them. */
    static PriceBook gstGroup() throws Exception {
        // The group is saved first so that its id exists for the components added below.
        PriceBook group = new PriceBook();
        group.setCode("GST18");
        group.setName("GST 18");
        group.setTaxTreatment("STANDARD");
        group.setActive(true);
        new TaxGroupRepository().save(group);
        // Each tax gets one 9% rate that starts on the given day and has no end date, and is then
        // added to the group, so the group totals 9 + 9 = 18.
        for (String code : List.of("CGST", "SGST")) {
            TaxRule tax = new TaxRule();
            tax.setCode(code);
            tax.setName(code + " 9");
            tax.setTaxType("GST");
            tax.setScope("national");
            tax.setCountryCode("in");
            tax.setCalculationMethod("percentage");
            new TaxService().saveTax(tax);
            Discount rate = new Discount();
            rate.setTaxId(tax.getId());
            rate.setRate(new BigDecimal("9"));
            rate.setValidFrom("2020-04-01");
            rate.setEnabled(true);
            new TaxRateRepository().save(rate);
            RegisterBatch component = new RegisterBatch();
            component.setTaxGroupId(group.getId());
            component.setTaxId(tax.getId());
            new TaxGroupComponentRepository().save(component);
        }
        return group;
    }

    @Test
    void taxesGroupsDatedRatesAndComponentsDriveThePricePreview() throws Exception {
        PriceBook group = gstGroup();
        PriceBook listed = new TaxGroupRepository().findActive().stream()
                .filter(g -> g.getId().equals(group.getId())).findFirst().orElseThrow();
        // The label joins the group name, the summed component rate and the treatment wording.
        assertEquals("GST 18 (18, added)", listed.toString());
        assertEquals(List.of("CGST 9", "SGST 9"), new TaxGroupComponentRepository().findAll().stream()
                .filter(c -> c.getTaxGroupId().equals(group.getId())).map(RegisterBatch::getTaxName).toList());

        // 100 at 18% gives tax 18 and total 118; compareTo ignores differences of scale such as
        // 18.00.
        TaxCalculator.TaxResult preview = products.quotePrice(new BigDecimal("100"), group.getId());
        assertEquals(0, new BigDecimal("18").compareTo(preview.tax()));
        assertEquals(0, new BigDecimal("118").compareTo(preview.total()));
    }

    @Test
    void variantAttributesAndTheirValuesAreSavedAndColourValuesHaveSwatches() throws Exception {
        AttributeService attributes = new AttributeService();
        Supplier2 fit = new Supplier2();
        fit.setCode("fit");
        fit.setName("Fit");
        fit.setActive(true);
        // Saving upper-cases the attribute code: "fit" is listed as "FIT".
        attributes.saveAttribute(fit);
        SaleLine slim = new SaleLine();
        slim.setAttributeId(fit.getId());
        slim.setCode("slim");
        slim.setValue("Slim");
        slim.setActive(true);
        attributes.saveValue(slim);
        // The value is disabled after it is saved; it is still listed, but as inactive.
        attributes.setValueActive(slim, false);
        SaleLine stored = attributes.listAttributeValues(fit.getId()).get(0);
        assertEquals("SLIM", stored.getCode());
        assertFalse(stored.getActive());
        assertTrue(attributes.listAttributes().stream().anyMatch(a -> "FIT".equals(a.getCode())));

        // The COLOUR attribute and its values are expected to exist already; the name of its first
        // value must map to a swatch starting with "#".
        Supplier2 colour = attributes.listAttributes().stream().filter(a -> "COLOUR".equals(a.getCode())).findFirst().orElseThrow();
        String red = attributes.listAttributeValues(colour.getId()).get(0).getValue();
        assertTrue(new GarmentColourService().listColours().get(red).startsWith("#"));
    }

    /** A goods product of the seeded type with the first active unit. */
    static Product goods(String name, String price) throws Exception {
        // Only builds the product; the caller saves it, which is when the SKU and barcode are
        // assigned.
        Product product = new Product();
        product.setName(name);
        product.setProductTypeId(new ProductService().listProductTypes().stream().filter(t -> t.code().equals("GOODS")).findFirst().orElseThrow().productTypeId());
        // Uses the first active unit.
        product.setUnitId(new UnitService().listActiveUnits().get(0).getId());
        product.setSellingPrice(new BigDecimal(price));
        product.setSellable(true);
        product.setActive(true);
        product.setPerishabilityMode("INHERIT");
        return product;
    }

    @Test
    void productsGetCodesFromTheSequencesAndAreCopiedDisabledAndGivenAScaledPhoto() throws Exception {
        Product tea = goods("Tea", "40");
        products.saveProduct(tea);
        // The SKU is capital letters followed by six digits, and the barcode is a fixed prefix
        // followed by six digits.
        assertTrue(tea.getSku().matches("[A-Z]+\\d{6}"), tea.getSku());
        assertTrue(tea.getBarcode().matches("OVID\\d{6}"), tea.getBarcode());
        tea.setName("Green Tea");
        products.saveProduct(tea);

        // The copy comes back without a SKU, so creating it draws a new one, different from the
        // original's.
        Product copy = products.copyProduct(tea.getId());
        assertNull(copy.getSku());
        copy.setName("Green Tea 2");
        products.createProductCopy(copy);
        assertNotEquals(tea.getSku(), copy.getSku());
        products.deactivateProduct(copy);
        assertFalse(products.findProduct(copy.getId()).getActive());
        // Disabling the copy leaves the original's name and state untouched.
        assertEquals("Green Tea", products.findProduct(tea.getId()).getName());

        Path png = Files.createTempFile("photo", ".png");
        // A 1000 × 500 image comes back 480 × 240, so the width is cut to 480 and the 2:1 shape is
        // kept.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        new ProductPhotoService().savePhoto(tea.getId(), shop.user(), png);
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(
                new ProductPhotoService().loadPhotos(List.of(tea.getId())).get(tea.getId())));
        assertArrayEquals(new int[]{480, 240}, new int[]{stored.getWidth(), stored.getHeight()});
    }

    @Test
    void aSellingPriceAndTaxGroupAreSetForProductsAndServicesSeparately() throws Exception {
        // Uses the first active tax group; none is created in this method, so it depends on data
        // already in the database.
        PriceBook group = new TaxGroupRepository().findActive().get(0);
        Product soap = goods("Soap", "25");
        products.saveProduct(soap);
        Product repair = goods("Repair", "300");
        // The second product is switched to the SERVICE type before it is saved.
        repair.setProductTypeId(products.listProductTypes().stream().filter(t -> t.code().equals("SERVICE")).findFirst().orElseThrow().productTypeId());
        products.saveProduct(repair);

        // The false flag searches goods and the true flag searches services; with an empty filter,
        // only the repair service is expected.
        var shown = products.searchProducts(false, "soap", shop.user()).get(0);
        products.updateProductPrice(false, shown, new BigDecimal("30"), group.getId(), shop.user());
        var saved = products.searchProducts(false, "soap", shop.user()).get(0);
        assertEquals(0, new BigDecimal("30").compareTo(saved.price()));
        assertEquals(group.getId(), saved.taxGroupId());
        assertEquals(List.of("Repair"), products.searchProducts(true, "", shop.user()).stream().map(ProductService.ProductSummary::name).toList());
    }

    @Test
    void everyReferenceMasterIsAddedEditedAndDisabled() throws Exception {
        MasterDataService masters = new MasterDataService();
        // Every screen is filled only in its required or boolean fields that are editable, using a
        // value matched to the field type: the first choice, 2, 1, false, or "New " followed by
        // the key.
        for (MasterScreen screen : MasterScreen.values()) {
            PropertyBag row = new PropertyBag();
            for (MasterField field : screen.getFields())
                if ((field.required() || field.type() == MasterField.FieldType.BOOLEAN) && field.editable())
                    row.setAttribute(field.key(), switch (field.type()) {
                        case CHOICE -> field.choices().get(0);
                        case INTEGER -> 2;
                        case DECIMAL -> BigDecimal.ONE;
                        case BOOLEAN -> false;
                        default -> "New " + field.key();
                    });
            masters.saveRecord(screen, row);
            // The rename assumes every screen has a "name" field.
            row.setAttribute("name", "Renamed");
            masters.saveRecord(screen, row);
            masters.setRecordActive(screen, row, false);
            PropertyBag stored = masters.listRecords(screen).stream()
                    .filter(r -> r.getId().equals(row.getId())).findFirst().orElseThrow();
            assertEquals("Renamed", stored.getAttributeText("name"), screen.name());
            assertFalse(stored.getActive(), screen.name());
        }
        PropertyBag supplier = masters.listRecords(MasterScreen.SUPPLIER).get(0);
        // The first supplier listed carries the code SUP000001, a prefix with its number padded to
        // six digits.
        assertEquals("SUP000001", supplier.getAttributeText("code"));
    }

    @Test
    void anEditedSkuSequenceNumbersTheNextProduct() throws Exception {
        DocumentNumberService numbers = new DocumentNumberService();
        var sku = numbers.listSequences().stream().filter(s -> s.getCode().equals("SKU")).findFirst().orElseThrow();
        // The prefix is stored in capitals and the current value is 41, so the next product gets
        // "ITM000042".
        sku.setPrefix("itm");
        sku.setCurrentValue(41);
        numbers.updateSequence(sku);
        Product pen = goods("Pen", "10");
        products.saveProduct(pen);
        assertEquals("ITM000042", pen.getSku());
    }
}
