package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One product row with its joined type, brand, category, unit and tax-group names. Fields carry
 * other columns than their names say; ProductRepository.mapRow and bindProduct pair them, and each
 * field's comment names its column.
 */
public class Product {
    private boolean stockTracked; // is_purchasable
    private boolean active; // is_sellable
    private boolean discontinued; // is_raw_material
    private boolean promotional; // is_consumable
    private boolean weighed; // is_packaging
    private boolean priceEditable; // track_inventory
    private boolean visible; // active
    private Long categoryId; // product_id
    private Long supplierId; // product_type_id
    private Long variantOfId; // brand_id
    private Long taxId; // category_id
    private Long sizeId; // unit_id
    private Long warehouseId; // tax_group_id
    private String sku; // sku
    private String barcode; // barcode
    private String name; // name
    private String description; // description
    private String unit; // product-type code
    private String brand; // product-type name
    private String imageUrl; // brand name
    private String color; // category name
    private String model; // unit code
    private String origin; // unit name
    private String locationCode; // tax-group name
    private String priceMode; // perishability_mode
    private BigDecimal price; // current tax rate
    private BigDecimal costPrice; // minimum_stock_level
    private BigDecimal wholesalePrice; // reorder_quantity
    private BigDecimal taxAmount; // purchase_price
    private BigDecimal weight; // selling_price
    private Integer position; // shelf_life_days

    public boolean getStockTracked() { return stockTracked; }
    public void setStockTracked(boolean stockTracked) { this.stockTracked = stockTracked; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean getDiscontinued() { return discontinued; }
    public void setDiscontinued(boolean discontinued) { this.discontinued = discontinued; }
    public boolean getPromotional() { return promotional; }
    public void setPromotional(boolean promotional) { this.promotional = promotional; }
    public boolean getWeighed() { return weighed; }
    public void setWeighed(boolean weighed) { this.weighed = weighed; }
    public boolean getPriceEditable() { return priceEditable; }
    public void setPriceEditable(boolean priceEditable) { this.priceEditable = priceEditable; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
    public Long getSupplierId() { return supplierId; }
    public void setSupplierId(Long supplierId) { this.supplierId = supplierId; }
    public Long getVariantOfId() { return variantOfId; }
    public void setVariantOfId(Long variantOfId) { this.variantOfId = variantOfId; }
    public Long getTaxId() { return taxId; }
    public void setTaxId(Long taxId) { this.taxId = taxId; }
    public Long getSizeId() { return sizeId; }
    public void setSizeId(Long sizeId) { this.sizeId = sizeId; }
    public Long getWarehouseId() { return warehouseId; }
    public void setWarehouseId(Long warehouseId) { this.warehouseId = warehouseId; }
    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public String getLocationCode() { return locationCode; }
    public void setLocationCode(String locationCode) { this.locationCode = locationCode; }
    public String getPriceMode() { return priceMode; }
    public void setPriceMode(String priceMode) { this.priceMode = priceMode; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public BigDecimal getCostPrice() { return costPrice; }
    public void setCostPrice(BigDecimal costPrice) { this.costPrice = costPrice; }
    public BigDecimal getWholesalePrice() { return wholesalePrice; }
    public void setWholesalePrice(BigDecimal wholesalePrice) { this.wholesalePrice = wholesalePrice; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getWeight() { return weight; }
    public void setWeight(BigDecimal weight) { this.weight = weight; }
    public Integer getPosition() { return position; }
    public void setPosition(Integer position) { this.position = position; }
}
