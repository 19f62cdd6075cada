package in.ovid.retailpos.model;

/** One active row of the product_type table. */
public record ProductType(long productTypeId, String code, String name, boolean trackInventoryDefault) {
}
