/*
 * Validates and normalizes master-data records before handing them to MasterRepository, and each
 * public operation first asks BusinessFeatureService whether the screen is enabled. saveRecord
 * walks the screen's field definitions to enforce required, choice and numeric rules, trimming
 * strings and converting numbers in the record itself. It then fills defaults, generates codes for
 * new party records, applies screen-specific rules, and only then saves. Stock locations
 * additionally have their parent chain walked in the database to reject self-parenting, cycles,
 * and missing or inactive ancestors.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.master.MasterField;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.PropertyBag;
import in.ovid.retailpos.repository.MasterRepository;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MasterDataService {
    private final MasterRepository repository = new MasterRepository();

    public List<PropertyBag> listRecords(MasterScreen screen) throws SQLException {
        new BusinessFeatureService().requireScreen(screen.getSlug());
        return repository.findAll(screen);
    }

    public void saveRecord(MasterScreen screen, PropertyBag record) throws SQLException {
        new BusinessFeatureService().requireScreen(screen.getSlug());
        if (record == null) {
            throw new IllegalArgumentException("A record is required.");
        }
        for (MasterField field : screen.getFields()) {
            Object value = record.getAttribute(field.key());
            // A new party-master record gets its code generated after validation, so an empty code
            // is allowed only in that case; edited records still require one.
            boolean generatedCode = screen.isPartyMaster() && record.getId() == null
                    && field.key().equals("code");
            boolean missing = field.required() && !generatedCode && (value == null
                    || value.toString().isBlank());
            if (missing) {
                throw new IllegalArgumentException(field.label() + " is required.");
            }
            // The choice check runs before trimming, so the value must match a choice exactly as
            // entered.
            if (field.type() == MasterField.FieldType.CHOICE && value != null
                    && !field.choices().contains(value.toString())) {
                throw new IllegalArgumentException("Select a valid " + field.label() + ".");
            }
            if (value instanceof String) {
                value = ((String) value).trim();
                record.setAttribute(field.key(), value);
            }
            // Numeric fields are converted in place: a string like "12.50" becomes a BigDecimal,
            // and "7.00" for an INTEGER field becomes the int 7, while "7.5" is rejected. A
            // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
            if (field.type() == MasterField.FieldType.DECIMAL || field.type() == MasterField.FieldType.INTEGER) {
                if (value == null) {
                    continue;
                }
                // After trimming, a blank optional number is stored as null rather than parsed.
                if (value instanceof String text && text.isEmpty()) {
                    record.setAttribute(field.key(), null);
                    continue;
                }
                BigDecimal amount = value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
                if (amount.signum() < 0) {
                    throw new IllegalArgumentException(field.label() + " cannot be negative.");
                }
                if (field.type() == MasterField.FieldType.INTEGER && amount.stripTrailingZeros().scale() > 0) {
                    throw new IllegalArgumentException(field.label() + " must be a whole number.");
                }
                // intValueExact throws ArithmeticException when a whole number does not fit in an
                // int.
                record.setAttribute(field.key(), field.type() == MasterField.FieldType.INTEGER
                        ? amount.intValueExact() : amount);
            }
        }
        // The code is generated here, only after all field checks pass, and the generator is keyed
        // by the screen's enum name.
        if (screen.isPartyMaster() && record.getId() == null) {
            record.setAttribute("code", new DocumentNumberService().nextNumber(screen.name()));
        }
        // Codes are stored upper-case whether generated or typed. A missing display order, and
        // missing supplier or vendor payment terms, default to 0.
        if (record.getAttribute("code") instanceof String code) record.setAttribute("code", code.toUpperCase());
        if (record.getAttribute("display_order") == null) record.setAttribute("display_order", 0);
        if ((screen == MasterScreen.SUPPLIER || screen == MasterScreen.VENDOR)
                && record.getAttribute("payment_terms_days") == null) record.setAttribute("payment_terms_days", 0);
        // Loyalty rules default both minimums to zero first, so a maximum of 10 with no minimum is
        // compared against 0 and passes.
        if (screen == MasterScreen.LOYALTY_RULE) {
            if (record.getAttribute("minimum_sale_amount") == null)
                record.setAttribute("minimum_sale_amount", BigDecimal.ZERO);
            if (record.getAttribute("minimum_redeem_points") == null)
                record.setAttribute("minimum_redeem_points", BigDecimal.ZERO);
            if (record.getAttribute("amount_per_point") instanceof BigDecimal value && value.signum() <= 0)
                throw new IllegalArgumentException("Amount per point must be greater than zero.");
            if (record.getAttribute("points_expiry_days") instanceof Number days && days.intValue() == 0)
                throw new IllegalArgumentException("Points expiry must be greater than zero days.");
            Object maximum = record.getAttribute("maximum_redeem_points");
            Object minimum = record.getAttribute("minimum_redeem_points");
            if (maximum instanceof BigDecimal max && minimum instanceof BigDecimal min
                    && max.compareTo(min) < 0)
                throw new IllegalArgumentException("Maximum redeem points cannot be less than minimum redeem points.");
        }
        if (screen == MasterScreen.STOCK_LOCATION) {
            checkStockLocationHierarchy(record);
        }
        if (screen == MasterScreen.RESTAURANT_TABLE) {
            if (record.getAttribute("capacity") instanceof Number capacity && capacity.intValue() < 1)
                throw new IllegalArgumentException("Capacity must be at least 1.");
        }
        repository.save(screen, record);
    }

    /**
     * Walks upward from the chosen parent one row at a time until a location with no parent is
     * reached. For example, saving location 3 with parent 5, whose parent is 3, stops when current
     * becomes 3, because the record would then sit under its own descendant. A chain that loops
     * without passing through the record is caught by the seen set instead.
     */
    private void checkStockLocationHierarchy(PropertyBag record) throws SQLException {
        if (!(record.getAttribute("parent_stock_location_id") instanceof Number number)) {
            // Parent is optional.
        } else {
        long parentId = number.longValue();
        if (record.getId() != null && record.getId() == parentId)
            throw new IllegalArgumentException("A stock location cannot be its own parent.");
        Set<Long> seen = new HashSet<>();
        Long current = parentId;
        try (Connection connection = RetailDatabase.openConnection()) {
            while (current != null) {
                if (!seen.add(current))
                    throw new IllegalArgumentException("The selected parent already belongs to a cyclic location hierarchy.");
                if (record.getId() != null && record.getId().equals(current))
                    throw new IllegalArgumentException("A stock location cannot be placed under one of its descendants.");
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT parent_stock_location_id, active FROM stock_location WHERE stock_location_id = ?")) {
                    statement.setLong(1, current);
                    try (ResultSet row = statement.executeQuery()) {
                        if (!row.next())
                            throw new IllegalArgumentException("Select a valid parent location.");
                        if (row.getInt("active") != 1)
                            throw new IllegalArgumentException("The parent location must be active.");
                        long parent = row.getLong("parent_stock_location_id");
                        // getLong returns 0 for SQL NULL, so wasNull is what marks the top of the
                        // hierarchy.
                        current = row.wasNull() ? null : parent;
                    }
                }
            }
        }
        }
    }

    /**
     * Only an already saved record can be activated or deactivated, since the repository call
     * needs its id.
     */
    public void setRecordActive(MasterScreen screen, PropertyBag record, boolean active) throws SQLException {
        new BusinessFeatureService().requireScreen(screen.getSlug());
        if (record == null || record.getId() == null) {
            throw new IllegalArgumentException("Select a record first.");
        }
        repository.setActive(screen, record.getId(), active);
    }
}
