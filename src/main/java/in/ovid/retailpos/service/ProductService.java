/*
 * Maintains the product catalog in two ways. searchProducts with a services flag, quotePrice and
 * updateProductPrice work on the database directly to list active sellable items and change one
 * item's price and tax group, guarding the change with the values the user last saw. The other
 * methods go through repository objects held as fields: saveProduct and createProductCopy first
 * run validateProduct, which checks and normalises the Product in place, then fill in generated
 * SKU and barcode codes and check both for uniqueness before writing. copyProduct prepares an
 * unsaved copy for createProductCopy.
 */
package in.ovid.retailpos.service;

import static in.ovid.retailpos.database.RetailDatabase.openConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.model.Product;
import in.ovid.retailpos.model.ProductType;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.repository.BrandRepository;
import in.ovid.retailpos.repository.CategoryRepository;
import in.ovid.retailpos.repository.ProductRepository;
import in.ovid.retailpos.repository.ProductTypeRepository;
import in.ovid.retailpos.repository.UnitRepository;

/** Lists sellable products or services and updates their price and tax group. */
public final class ProductService {
    /**
     * Row shown by searchProducts; taxGroupId and taxGroup are null when the product has no tax
     * group, and receiptTracked is true when the product has any product_detail rows.
     */
    public record ProductSummary(long id,String name,String sku,String barcode,BigDecimal price,
                                 Long taxGroupId,String taxGroup,boolean taxInclusive,boolean receiptTracked){}

    /**
     * Requires the SETTINGS permission. The services flag selects items whose product type code is
     * SERVICE, or all other items when false. The trimmed query is matched case-insensitively
     * anywhere in name, SKU or barcode, and a null query matches everything. Only active, sellable
     * products are returned, sorted by name ignoring case, then by id.
     */
    public List<ProductSummary> searchProducts(boolean services,String query,Long userId) throws SQLException{try(var c=openConnection()){
        CatalogService.requirePermission(c,userId,"SETTINGS");try(var s=c.prepareStatement("""
            SELECT p.product_id,p.name,p.sku,p.barcode,p.selling_price,p.tax_group_id,
                g.name tax_group,g.price_includes_tax,
                EXISTS(SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id) receipt_tracked
            FROM product p JOIN product_type t USING(product_type_id)
            LEFT JOIN tax_group g USING(tax_group_id)
            WHERE p.active=1 AND p.is_sellable=1 AND ((t.code='SERVICE')=?)
                AND (p.name LIKE ? COLLATE NOCASE OR COALESCE(p.sku,'') LIKE ? COLLATE NOCASE
                     OR COALESCE(p.barcode,'') LIKE ? COLLATE NOCASE)
            ORDER BY p.name COLLATE NOCASE,p.product_id
            """)){String p="%"+(query==null?"":query.trim())+"%";s.setBoolean(1,services);
            s.setString(2,p);s.setString(3,p);s.setString(4,p);try(var r=s.executeQuery()){
                // tax_group_id is read through getObject first because getLong would turn a
                // missing tax group into 0.
                var out=new ArrayList<ProductSummary>();while(r.next())out.add(new ProductSummary(
                    r.getLong("product_id"),r.getString("name"),r.getString("sku"),r.getString("barcode"),
                    r.getBigDecimal("selling_price"),r.getObject("tax_group_id")==null?null:r.getLong("tax_group_id"),
                    r.getString("tax_group"),r.getBoolean("price_includes_tax"),r.getBoolean("receipt_tracked")));
                return out;}}}}

    /**
     * Previews tax for one unit at the given price with no discount and today's date; unlike
     * updateProductPrice it checks no permission and writes nothing.
     */
    public TaxCalculator.TaxResult quotePrice(BigDecimal selling,Long taxGroupId)throws SQLException{
        if(selling==null||selling.signum()<0)throw new IllegalArgumentException("Selling price must be zero or greater.");
        try(var c=openConnection()){return TaxCalculator.calculateTaxForGroup(c,taxGroupId,selling,BigDecimal.ONE,
            BigDecimal.ZERO,java.time.LocalDate.now());}}

    /**
     * Saves a new price and tax group only when the stored row still matches itemShown. Example:
     * the list showed price 50.00 with no tax group; if the price has since become 55.00, the
     * WHERE clause matches no row, and the save fails and rolls back.
     */
    public void updateProductPrice(boolean services,ProductSummary itemShown,BigDecimal selling,Long taxGroupId,
                                   Long userId)throws SQLException{
        if(itemShown==null)throw new IllegalArgumentException("Select an item first.");
        if(selling==null||selling.signum()<0)throw new IllegalArgumentException("Selling price must be zero or greater.");
        try(var c=openConnection()){c.setAutoCommit(false);try{
            // Lock first, then the SETTINGS permission, both inside the transaction.
            InventoryService.acquireWriteLock(c);CatalogService.requirePermission(c,userId,"SETTINGS");
            // The result is discarded; the calculation runs so anything it throws for this group
            // and price aborts the save before any write.
            TaxCalculator.calculateTaxForGroup(c,taxGroupId,selling,BigDecimal.ONE,BigDecimal.ZERO,
                java.time.LocalDate.now());
            // A non-null tax group must exist and be active; null clears the product's tax group.
            if(taxGroupId!=null)try(var s=c.prepareStatement(
                    "SELECT 1 FROM tax_group WHERE tax_group_id=? AND active=1")){s.setLong(1,taxGroupId);
                    try(var r=s.executeQuery()){if(!r.next())throw new IllegalArgumentException(
                            "Choose an active tax group or leave tax empty.");}}
            // 'tax_group_id IS ?' matches NULL as well as a value, so a product shown with no
            // group still passes the comparison. The product-type subquery keeps the update within
            // the kind of item being edited, services or not.
            try(var s=c.prepareStatement("""
                UPDATE product SET selling_price=?,tax_group_id=?,updated_at=CURRENT_TIMESTAMP
                WHERE product_id=? AND selling_price=? AND tax_group_id IS ? AND active=1 AND is_sellable=1
                  AND product_type_id IN (SELECT product_type_id FROM product_type WHERE ((code='SERVICE')=?))
                """)){s.setBigDecimal(1,selling);s.setObject(2,taxGroupId);s.setLong(3,itemShown.id());
                s.setBigDecimal(4,itemShown.price());s.setObject(5,itemShown.taxGroupId());
                // Any count other than one means the product is gone, inactive, unsellable, of the
                // other kind, or changed since it was listed.
                s.setBoolean(6,services);if(s.executeUpdate()!=1)throw new IllegalArgumentException(
                    "The item changed. Refresh and select it again before saving.");}
            c.commit();}catch(SQLException|RuntimeException e){c.rollback();throw e;}}}

    /**
     * The repositories and the code generator are created per service instance and used by the
     * catalog methods below.
     */
    private final ProductRepository productRepository = new ProductRepository();
    private final CategoryRepository categoryRepository = new CategoryRepository();
    private final BrandRepository brandRepository = new BrandRepository();
    private final UnitRepository unitRepository = new UnitRepository();
    private final ProductTypeRepository productTypeRepository = new ProductTypeRepository();
    private final DocumentNumberService codeGenerator = new DocumentNumberService();

    public List<Product> listProducts() throws SQLException {
        return productRepository.findAll();
    }

    public List<SettingsEntry> listCategories() throws SQLException {
        return categoryRepository.findActive();
    }

    public List<Outlet> listActiveBrands() throws SQLException {
        return brandRepository.findActive();
    }

    public List<Customer> listActiveUnits() throws SQLException {
        return unitRepository.findActive();
    }

    /**
     * A null or blank keyword falls back to the full list; otherwise the trimmed keyword goes to
     * the repository.
     */
    public List<Product> searchProducts(String keyword) throws SQLException {
        if (keyword == null || keyword.isBlank()) {
            return listProducts();
        }
        return productRepository.search(keyword.trim());
    }

    public List<ProductType> listProductTypes() throws SQLException {
        return productTypeRepository.findAll();
    }

    public Product findProduct(Long id) throws SQLException {
        return productRepository.findById(id);
    }

    /**
     * Blank input returns null without a database lookup.
     */
    public Product findProductByBarcode(String barcode) throws SQLException {
        if (barcode == null || barcode.isBlank()) {
            return null;
        }
        return productRepository.findByBarcode(barcode.trim());
    }

    /**
     * Validates and normalises the product in place, then inserts it when it has no id yet or
     * updates it otherwise.
     */
    public void saveProduct(Product product) throws SQLException {
        // Validation runs first and turns blank SKU and barcode into null, so a blank code on a
        // new product is replaced by a generated one below, while on an existing product it is
        // saved as null.
        validateProduct(product);
        ExpiryStockService.validatePerishabilitySettings(product.getPerishabilityMode(), product.getShelfLifeDays());

        // New products get generated codes where none were entered.
        if (product.getId() == null) {
            if (product.getSku() == null) {
                product.setSku(codeGenerator.nextNumber("SKU"));
            }
            if (product.getBarcode() == null) {
                product.setBarcode(codeGenerator.nextNumber("BARCODE"));
            }
        }

        // Both uniqueness checks pass the product's id, null for a new product, along with the
        // code.
        if (product.getSku() != null && productRepository.isSkuTaken(product.getSku(), product.getId())) {
            throw new IllegalArgumentException("A product with SKU '" + product.getSku() + "' already exists.");
        }
        String barcode = product.getBarcode();
        if (barcode != null && productRepository.isBarcodeTaken(barcode, product.getId())) {
            throw new IllegalArgumentException("A product with barcode '" + barcode + "' already exists.");
        }

        // The generated id is stored back on the product, so saving the same object again updates
        // instead of inserting.
        if (product.getId() == null) {
            product.setId(productRepository.insert(product));
        } else {
            productRepository.update(product);
        }
    }

    /**
     * Returns an unsaved copy with no id, SKU, barcode or active flag set, for the user to edit
     * and pass to createProductCopy. Products that have detail rows are refused.
     */
    public Product copyProduct(Long sourceId) throws SQLException {
        if (sourceId == null) {
            throw new IllegalArgumentException("Select a product to copy.");
        }
        Product source = productRepository.findById(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("The selected product no longer exists.");
        }
        if (productRepository.hasDetails(sourceId)) {
            throw new IllegalArgumentException("Fashion variants must be created in Fashion Catalog.");
        }
        Product copy = new Product();
        copy.setName(source.getName());
        copy.setDescription(source.getDescription());
        copy.setProductTypeId(source.getProductTypeId());
        copy.setProductTypeCode(source.getProductTypeCode());
        copy.setProductTypeName(source.getProductTypeName());
        copy.setBrandId(source.getBrandId());
        copy.setBrandName(source.getBrandName());
        copy.setCategoryId(source.getCategoryId());
        copy.setCategoryName(source.getCategoryName());
        copy.setUnitId(source.getUnitId());
        copy.setUnitCode(source.getUnitCode());
        copy.setUnitName(source.getUnitName());
        copy.setTaxGroupId(source.getTaxGroupId());
        copy.setTaxGroupName(source.getTaxGroupName());
        copy.setTaxRate(source.getTaxRate());
        copy.setPurchasable(source.getPurchasable());
        copy.setSellable(source.getSellable());
        copy.setRawMaterial(source.getRawMaterial());
        copy.setConsumable(source.getConsumable());
        copy.setPackaging(source.getPackaging());
        copy.setTrackInventory(source.getTrackInventory());
        copy.setPerishabilityMode(source.getPerishabilityMode());
        copy.setShelfLifeDays(source.getShelfLifeDays());
        copy.setMinimumStockLevel(source.getMinimumStockLevel());
        copy.setReorderQuantity(source.getReorderQuantity());
        copy.setPurchasePrice(source.getPurchasePrice());
        copy.setSellingPrice(source.getSellingPrice());
        return copy;
    }

    /**
     * Accepts only new products with a null id. Missing codes are generated and both are checked
     * for uniqueness; the insert goes through insertIfNameUnique and the returned id is set on the
     * product.
     */
    public void createProductCopy(Product product) throws SQLException {
        if (product == null || product.getId() != null) {
            throw new IllegalArgumentException("A copy must be a new product.");
        }
        validateProduct(product);
        ExpiryStockService.validatePerishabilitySettings(product.getPerishabilityMode(), product.getShelfLifeDays());

        if (product.getSku() == null) {
            product.setSku(codeGenerator.nextNumber("SKU"));
        }
        if (product.getBarcode() == null) {
            product.setBarcode(codeGenerator.nextNumber("BARCODE"));
        }
        if (productRepository.isSkuTaken(product.getSku(), null)) {
            throw new IllegalArgumentException("That SKU already exists.");
        }
        if (productRepository.isBarcodeTaken(product.getBarcode(), null)) {
            throw new IllegalArgumentException("That barcode already exists.");
        }
        product.setId(productRepository.insertIfNameUnique(product));
    }

    /**
     * The in-memory flag changes only after the repository call returns, so a failed call leaves
     * the object as it was; deactivateProduct follows the same order.
     */
    public void activateProduct(Product product) throws SQLException {
        if (product == null || product.getId() == null) {
            throw new IllegalArgumentException("Please select a product.");
        }
        productRepository.activate(product.getId());
        product.setActive(true);
    }

    public void deactivateProduct(Product product) throws SQLException {
        if (product == null || product.getId() == null) {
            throw new IllegalArgumentException("Please select a product.");
        }
        productRepository.deactivate(product.getId());
        product.setActive(false);
    }

    /**
     * Checks and normalises in place: trims the name, defaults null purchase price, minimum stock,
     * reorder quantity and tax rate to zero, rejects negative prices and stock values, and turns
     * blank barcode, SKU or description into null. Example: a null purchase price and a barcode of
     * spaces become 0 and null.
     */
    private void validateProduct(Product product) {
        if (product == null) {
            throw new IllegalArgumentException("Product cannot be null.");
        }
        if (product.getName() == null || product.getName().isBlank()) {
            throw new IllegalArgumentException("Product name is required.");
        }
        // The trimmed name replaces the original, so saved names carry no surrounding spaces.
        product.setName(product.getName().trim());

        if (product.getUnitId() == null) {
            throw new IllegalArgumentException("Unit is required.");
        }
        if (product.getProductTypeId() == null) {
            throw new IllegalArgumentException("Product type is required.");
        }
        if (product.getSellingPrice() == null) {
            throw new IllegalArgumentException("Selling price is required.");
        }
        if (product.getSellingPrice().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Selling price cannot be negative.");
        }
        if (product.getPurchasePrice() == null) {
            product.setPurchasePrice(BigDecimal.ZERO);
        }
        if (product.getPurchasePrice().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Purchase price cannot be negative.");
        }
        if (product.getMinimumStockLevel() == null) product.setMinimumStockLevel(BigDecimal.ZERO);
        if (product.getReorderQuantity() == null) product.setReorderQuantity(BigDecimal.ZERO);
        if (product.getMinimumStockLevel().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Minimum stock level cannot be negative.");
        }
        if (product.getReorderQuantity().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Reorder quantity cannot be negative.");
        }
        if (product.getTaxRate() == null) {
            product.setTaxRate(BigDecimal.ZERO);
        }

        // The blank-to-null step here is what lets saveProduct and createProductCopy generate
        // codes for fields left empty.
        if (product.getBarcode() != null) {
            String trimmedBarcode = product.getBarcode().trim();
            product.setBarcode(trimmedBarcode.isEmpty() ? null : trimmedBarcode);
        }
        if (product.getSku() != null) {
            String trimmedSku = product.getSku().trim();
            product.setSku(trimmedSku.isEmpty() ? null : trimmedSku);
        }
        if (product.getDescription() != null && product.getDescription().isBlank()) {
            product.setDescription(null);
        } else if (product.getDescription() != null) {
            product.setDescription(product.getDescription().trim());
        }
    }
}
