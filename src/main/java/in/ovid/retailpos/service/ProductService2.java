package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.SQLException;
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

public class ProductService2 {
    private final ProductRepository productRepository = new ProductRepository();
    private final CategoryRepository categoryRepository = new CategoryRepository();
    private final BrandRepository taxRepository = new BrandRepository();
    private final UnitRepository locationRepository = new UnitRepository();
    private final ProductTypeRepository productTypeRepository = new ProductTypeRepository();
    private final DocumentNumberService codeGenerator = new DocumentNumberService();

    public List<Product> listProducts() throws SQLException {
        return productRepository.findAll();
    }

    public List<SettingsEntry> listCategories() throws SQLException {
        return categoryRepository.findActive();
    }

    public List<Outlet> listTaxes() throws SQLException {
        return taxRepository.findActive();
    }

    public List<Customer> listLocations() throws SQLException {
        return locationRepository.findActive();
    }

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

    public Product findProductByBarcode(String barcode) throws SQLException {
        if (barcode == null || barcode.isBlank()) {
            return null;
        }
        return productRepository.findByBarcode(barcode.trim());
    }

    /**
     * Validates and normalises the product in place, then inserts it when it has no id yet or
     * updates it otherwise; the id is held in the categoryId field.
     */
    public void saveProduct(Product product) throws SQLException {
        validateProduct(product);
        // Runs after validateProduct, so the settings check sees the trimmed, defaulted product.
        ExpiryStockService.validatePerishabilitySettings(product.getPriceMode(), product.getPosition());

        // New products get generated codes where none were entered.
        if (product.getCategoryId() == null) {
            // Only blank-or-null codes are generated, because validateProduct has already turned
            // whitespace-only SKU and barcode into null.
            if (product.getSku() == null) {
                product.setSku(codeGenerator.nextNumber("SKU"));
            }
            if (product.getBarcode() == null) {
                product.setBarcode(codeGenerator.nextNumber("BARCODE"));
            }
        }

        // The current id is passed so an update does not count the product's own SKU as a
        // duplicate; null means every existing product counts.
        if (product.getSku() != null && productRepository.isSkuTaken(product.getSku(), product.getCategoryId())) {
            throw new IllegalArgumentException("A product with SKU '" + product.getSku() + "' already exists.");
        }
        String barcode = product.getBarcode();
        if (barcode != null && productRepository.isBarcodeTaken(barcode, product.getCategoryId())) {
            throw new IllegalArgumentException("A product with barcode '" + barcode + "' already exists.");
        }

        if (product.getCategoryId() == null) {
            // The id returned by insert is written back so a later save of the same object becomes
            // an update.
            product.setCategoryId(productRepository.insert(product));
        } else {
            productRepository.update(product);
        }
    }

    /**
     * Builds an unsaved copy with no id, SKU or barcode, so createProductCopy can give it fresh
     * codes.
     */
    public Product copyProduct(Long sourceId) throws SQLException {
        if (sourceId == null) {
            throw new IllegalArgumentException("Select a product to copy.");
        }
        Product source = productRepository.findById(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("The selected product no longer exists.");
        }
        // Products that have detail rows cannot be copied here.
        if (productRepository.hasDetails(sourceId)) {
            throw new IllegalArgumentException("Fashion variants must be created in Fashion Catalog.");
        }
        Product copy = new Product();
        copy.setName(source.getName());
        copy.setDescription(source.getDescription());
        copy.setSupplierId(source.getSupplierId());
        copy.setUnit(source.getUnit());
        copy.setBrand(source.getBrand());
        copy.setVariantOfId(source.getVariantOfId());
        copy.setImageUrl(source.getImageUrl());
        copy.setTaxId(source.getTaxId());
        copy.setColor(source.getColor());
        copy.setSizeId(source.getSizeId());
        copy.setModel(source.getModel());
        copy.setOrigin(source.getOrigin());
        copy.setWarehouseId(source.getWarehouseId());
        copy.setLocationCode(source.getLocationCode());
        copy.setPrice(source.getPrice());
        copy.setStockTracked(source.getStockTracked());
        copy.setActive(source.getActive());
        copy.setDiscontinued(source.getDiscontinued());
        copy.setPromotional(source.getPromotional());
        copy.setWeighed(source.getWeighed());
        copy.setPriceEditable(source.getPriceEditable());
        copy.setPriceMode(source.getPriceMode());
        copy.setPosition(source.getPosition());
        copy.setCostPrice(source.getCostPrice());
        copy.setWholesalePrice(source.getWholesalePrice());
        copy.setTaxAmount(source.getTaxAmount());
        copy.setWeight(source.getWeight());
        return copy;
    }

    public void createProductCopy(Product product) throws SQLException {
        // A copy must not carry an id; otherwise it would refer to an existing product.
        if (product == null || product.getCategoryId() != null) {
            throw new IllegalArgumentException("A copy must be a new product.");
        }
        validateProduct(product);
        ExpiryStockService.validatePerishabilitySettings(product.getPriceMode(), product.getPosition());

        // Unlike saveProduct, codes are always generated when missing because the product is
        // guaranteed new.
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
        // insertIfNameUnique adds a name uniqueness condition that saveProduct's plain insert does
        // not.
        product.setCategoryId(productRepository.insertIfNameUnique(product));
    }

    public void activateProduct(Product product) throws SQLException {
        if (product == null || product.getCategoryId() == null) {
            throw new IllegalArgumentException("Please select a product.");
        }
        productRepository.activate(product.getCategoryId());
        // The in-memory flag is changed only after the repository call returns, so a failed update
        // leaves it unchanged.
        product.setVisible(true);
    }

    public void deactivateProduct(Product product) throws SQLException {
        if (product == null || product.getCategoryId() == null) {
            throw new IllegalArgumentException("Please select a product.");
        }
        productRepository.deactivate(product.getCategoryId());
        product.setVisible(false);
    }

    /**
     * Mutates the product: trims the name, barcode, SKU and description, turns blank codes and
     * descriptions into null, and defaults the null amount fields to zero.
     */
    private void validateProduct(Product product) {
        if (product == null) {
            throw new IllegalArgumentException("Product cannot be null.");
        }
        if (product.getName() == null || product.getName().isBlank()) {
            throw new IllegalArgumentException("Product name is required.");
        }
        // Trimmed after the blank check, so the stored name is never empty.
        product.setName(product.getName().trim());

        if (product.getSizeId() == null) {
            throw new IllegalArgumentException("Unit is required.");
        }
        if (product.getSupplierId() == null) {
            throw new IllegalArgumentException("Product type is required.");
        }
        // This field is required and must be zero or more; the other amount fields below default
        // to zero instead of being rejected.
        if (product.getWeight() == null) {
            throw new IllegalArgumentException("Selling price is required.");
        }
        if (product.getWeight().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Selling price cannot be negative.");
        }
        if (product.getTaxAmount() == null) {
            product.setTaxAmount(BigDecimal.ZERO);
        }
        if (product.getTaxAmount().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Purchase price cannot be negative.");
        }
        if (product.getCostPrice() == null) product.setCostPrice(BigDecimal.ZERO);
        if (product.getWholesalePrice() == null) product.setWholesalePrice(BigDecimal.ZERO);
        if (product.getCostPrice().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Minimum stock level cannot be negative.");
        }
        if (product.getWholesalePrice().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Reorder quantity cannot be negative.");
        }
        if (product.getPrice() == null) {
            product.setPrice(BigDecimal.ZERO);
        }

        // Trimming here lets saveProduct treat a whitespace-only code as missing and generate one.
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
