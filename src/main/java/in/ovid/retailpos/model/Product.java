/*
 * Holds one product as plain getters and setters with no logic, so each field is only what the
 * last setter stored. The ids of linked rows and the names shown for them are separate fields.
 * Nothing here keeps brandId with brandName, unitId with unitCode and unitName, or taxGroupId with
 * taxGroupName and taxRate in step, so whoever fills the object must set both sides. Flags are
 * primitives that start false. Ids, money and quantity values and the shelf life are objects that
 * start null.
 */
package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One product row with its joined type, brand, category, unit and tax-group names; each field's
 * comment names its column.
 */
public class Product {
    /**
     * These seven flags are primitive booleans, so an object whose flags were never set reads as
     * not purchasable, not sellable and inactive, never as unknown.
     */
    private boolean purchasable; // is_purchasable
    private boolean sellable; // is_sellable
    private boolean rawMaterial; // is_raw_material
    private boolean consumable; // is_consumable
    private boolean packaging; // is_packaging
    private boolean trackInventory; // track_inventory
    private boolean active; // active
    /**
     * A Long rather than a long, so it starts null and can hold null; the five linked-row ids
     * below behave the same way.
     */
    private Long id; // product_id
    private Long productTypeId; // product_type_id
    private Long brandId; // brand_id
    private Long categoryId; // category_id
    private Long unitId; // unit_id
    private Long taxGroupId; // tax_group_id
    private String sku; // sku
    private String barcode; // barcode
    private String name; // name
    private String description; // description
    /**
     * These seven text fields carry display values for the linked rows; setting one never changes
     * the matching id above, and setting an id never refreshes its names.
     */
    private String productTypeCode; // product-type code
    private String productTypeName; // product-type name
    private String brandName; // brand name
    private String categoryName; // category name
    private String unitCode; // unit code
    private String unitName; // unit name
    private String taxGroupName; // tax-group name
    /**
     * Plain text here; this class checks no value set on it.
     */
    private String perishabilityMode; // perishability_mode
    /**
     * BigDecimal keeps the rate and the stock and price values below exact; this class sets no
     * scale and does no rounding, and each starts null.
     */
    private BigDecimal taxRate; // current tax rate
    private BigDecimal minimumStockLevel; // minimum_stock_level
    private BigDecimal reorderQuantity; // reorder_quantity
    private BigDecimal purchasePrice; // purchase_price
    private BigDecimal sellingPrice; // selling_price
    /**
     * Boxed, so null stays distinct from zero days.
     */
    private Integer shelfLifeDays; // shelf_life_days

    /**
     * Boolean accessors use the get prefix rather than is, so callers reach them as
     * getPurchasable() and the like. Every setter stores its argument as given, with no trimming,
     * copying or null check.
     */
    public boolean getPurchasable() { return purchasable; }
    public void setPurchasable(boolean purchasable) { this.purchasable = purchasable; }
    public boolean getSellable() { return sellable; }
    public void setSellable(boolean sellable) { this.sellable = sellable; }
    public boolean getRawMaterial() { return rawMaterial; }
    public void setRawMaterial(boolean rawMaterial) { this.rawMaterial = rawMaterial; }
    public boolean getConsumable() { return consumable; }
    public void setConsumable(boolean consumable) { this.consumable = consumable; }
    public boolean getPackaging() { return packaging; }
    public void setPackaging(boolean packaging) { this.packaging = packaging; }
    public boolean getTrackInventory() { return trackInventory; }
    public void setTrackInventory(boolean trackInventory) { this.trackInventory = trackInventory; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getProductTypeId() { return productTypeId; }
    public void setProductTypeId(Long productTypeId) { this.productTypeId = productTypeId; }
    public Long getBrandId() { return brandId; }
    public void setBrandId(Long brandId) { this.brandId = brandId; }
    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
    public Long getUnitId() { return unitId; }
    public void setUnitId(Long unitId) { this.unitId = unitId; }
    public Long getTaxGroupId() { return taxGroupId; }
    public void setTaxGroupId(Long taxGroupId) { this.taxGroupId = taxGroupId; }
    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getProductTypeCode() { return productTypeCode; }
    public void setProductTypeCode(String productTypeCode) { this.productTypeCode = productTypeCode; }
    public String getProductTypeName() { return productTypeName; }
    public void setProductTypeName(String productTypeName) { this.productTypeName = productTypeName; }
    public String getBrandName() { return brandName; }
    public void setBrandName(String brandName) { this.brandName = brandName; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getUnitCode() { return unitCode; }
    public void setUnitCode(String unitCode) { this.unitCode = unitCode; }
    public String getUnitName() { return unitName; }
    public void setUnitName(String unitName) { this.unitName = unitName; }
    public String getTaxGroupName() { return taxGroupName; }
    public void setTaxGroupName(String taxGroupName) { this.taxGroupName = taxGroupName; }
    public String getPerishabilityMode() { return perishabilityMode; }
    public void setPerishabilityMode(String perishabilityMode) { this.perishabilityMode = perishabilityMode; }
    public BigDecimal getTaxRate() { return taxRate; }
    public void setTaxRate(BigDecimal taxRate) { this.taxRate = taxRate; }
    public BigDecimal getMinimumStockLevel() { return minimumStockLevel; }
    public void setMinimumStockLevel(BigDecimal minimumStockLevel) { this.minimumStockLevel = minimumStockLevel; }
    public BigDecimal getReorderQuantity() { return reorderQuantity; }
    public void setReorderQuantity(BigDecimal reorderQuantity) { this.reorderQuantity = reorderQuantity; }
    public BigDecimal getPurchasePrice() { return purchasePrice; }
    public void setPurchasePrice(BigDecimal purchasePrice) { this.purchasePrice = purchasePrice; }
    public BigDecimal getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(BigDecimal sellingPrice) { this.sellingPrice = sellingPrice; }
    public Integer getShelfLifeDays() { return shelfLifeDays; }
    public void setShelfLifeDays(Integer shelfLifeDays) { this.shelfLifeDays = shelfLifeDays; }
}
