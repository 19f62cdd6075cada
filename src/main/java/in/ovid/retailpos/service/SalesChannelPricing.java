/*
 * Keeps per-channel price overrides and unavailability marks for products, and logs each change to
 * an event table. Every public call opens its own connection and first passes
 * requireSellableChannel: SETTINGS permission, an active shop, the enabled feature, and an active
 * channel with an active sellable product. Writes run in one transaction under the inventory write
 * lock. A request that matches the stored state commits without writing or logging. A null
 * override means the product's own selling price applies, and availability is the default,
 * recorded only as the absence of an unavailability row.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;

/** Stores optional source prices and intentional unavailability for enabled platform sources. */
public final class SalesChannelPricing {

    /** Returns a source-specific price or null for the authoritative sale price. */
    public BigDecimal getPrice(long shopId,long channelId,long productId,
                               Long actorUserId) throws SQLException {
        try(var connection=RetailDatabase.openConnection()) {
            requireSellableChannel(connection,shopId,channelId,productId,actorUserId);
            return findPrice(connection,channelId,productId);
        }
    }

    /** Persists a real override. Use {@link #clearPrice} to delete one. */
    public void setPrice(long shopId,long channelId,long productId,
                         BigDecimal price,Long actorUserId) throws SQLException {
        // Zero is a valid override; null is refused here because clearPrice is the only path that
        // deletes one.
        if(price==null||price.signum()<0)
            throw new IllegalArgumentException("Enter a price of zero or more.");
        savePrice(shopId,channelId,productId,price,actorUserId);
    }

    /** Reverts the product to its authoritative selling price. */
    public void clearPrice(long shopId,long channelId,long productId,
                           Long actorUserId) throws SQLException {
        savePrice(shopId,channelId,productId,null,actorUserId);
    }

    /** Returns whether billing should offer the product from the source. */
    public boolean isAvailable(long shopId,long channelId,long productId,
                               Long actorUserId) throws SQLException {
        try(var connection=RetailDatabase.openConnection()) {
            requireSellableChannel(connection,shopId,channelId,productId,actorUserId);
            // Available means no unavailability row exists for the pair, that is, a count of zero.
            return CatalogService.queryForLong(connection,"""
                SELECT COUNT(*) FROM sales_channel_product_unavailable
                WHERE sales_channel_id=? AND product_id=?""",channelId,productId)==0;
        }
    }

    /** Persists only the requested change; the default is available. */
    public void setAvailability(long shopId,long channelId,long productId,
                                boolean available,Long actorUserId) throws SQLException {
        try(var connection=RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireSellableChannel(connection,shopId,channelId,productId,actorUserId);
                // Read inside the lock, so the comparison and the write see the same state.
                var currentlyAvailable=CatalogService.queryForLong(connection,"""
                    SELECT COUNT(*) FROM sales_channel_product_unavailable
                    WHERE sales_channel_id=? AND product_id=?""",channelId,productId)==0;
                // A no-op request still commits to close the transaction and writes no event;
                // marking an already available product available logs nothing.
                if(currentlyAvailable==available) {
                    connection.commit();
                    return;
                }
                // The state differs at this point, so becoming available deletes the marker row
                // and becoming unavailable inserts one.
                if(available)
                    CatalogService.executeSingleUpdate(connection,
                            "DELETE FROM sales_channel_product_unavailable WHERE sales_channel_id=? AND product_id=?",
                            channelId,productId);
                else
                    CatalogService.executeUpdate(connection,
                            "INSERT INTO sales_channel_product_unavailable(sales_channel_id,product_id) VALUES(?,?)",
                            channelId,productId);
                // Each real change adds one event with the new state and the acting user, in the
                // same transaction as the change.
                CatalogService.executeUpdate(connection,"""
                    INSERT INTO sales_channel_availability_event(
                        sales_channel_id,product_id,available,user_id) VALUES(?,?,?,?)""",
                        channelId,productId,available,actorUserId);
                connection.commit();
            } catch(SQLException|RuntimeException exception) {
                // Any failure undoes both the marker change and its event before the exception is
                // rethrown.
                connection.rollback();
                throw exception;
            }
        }
    }

    private void savePrice(long shopId,long channelId,long productId,
                           BigDecimal requested,Long actorUserId) throws SQLException {
        try(var connection=RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireSellableChannel(connection,shopId,channelId,productId,actorUserId);
                // The scaled copy, not the caller's value, is what gets compared, stored and
                // logged.
                BigDecimal requestedPrice=requested;
                if(requestedPrice!=null) {
                    var settings=BillingSettingsService.loadConfiguredSettings(connection);
                    try {
                        // With 2 fraction digits, 40 becomes 40.00, while 39.999 throws and
                        // surfaces as a precision error.
                        requestedPrice=requestedPrice.setScale(
                                settings.fractionDigits(),RoundingMode.UNNECESSARY);
                    } catch(ArithmeticException exception) {
                        throw new IllegalArgumentException(
                                "Enter a price using the configured currency precision.");
                    }
                }
                var oldPrice=findPrice(connection,channelId,productId);
                // compareTo, not equals, so 40 and 40.00 count as the same price; an equal
                // request, or clearing a missing override, commits with no event.
                if((oldPrice==null&&requestedPrice==null)
                        ||(oldPrice!=null&&requestedPrice!=null
                        &&oldPrice.compareTo(requestedPrice)==0)) {
                    connection.commit();
                    return;
                }
                // A null request deletes the override; a value inserts it or replaces price,
                // updated_by and updated_at on an existing row.
                if(requestedPrice==null)
                    try(var delete=connection.prepareStatement(
                        "DELETE FROM sales_channel_product_price WHERE sales_channel_id=? AND product_id=?")) {
                        delete.setLong(1,channelId);
                        delete.setLong(2,productId);
                        delete.executeUpdate();
                    }
                else
                    try(var upsert=connection.prepareStatement("""
                        INSERT INTO sales_channel_product_price(sales_channel_id,product_id,price,updated_by)
                        VALUES(?,?,?,?)
                        ON CONFLICT(sales_channel_id,product_id)
                        DO UPDATE SET price=excluded.price,updated_by=excluded.updated_by,
                            updated_at=CURRENT_TIMESTAMP
                        """)) {
                        upsert.setLong(1,channelId);
                        upsert.setLong(2,productId);
                        upsert.setBigDecimal(3,requestedPrice);
                        // actorUserId must be non-null here, because setLong unboxes it.
                        upsert.setLong(4,actorUserId);
                        upsert.executeUpdate();
                    }
                // Old and new price may each be null, so a clear logs a null new_price and a first
                // override logs a null old_price.
                try(var event=connection.prepareStatement("""
                    INSERT INTO sales_channel_price_event(
                        sales_channel_id,product_id,old_price,new_price,user_id)
                    VALUES(?,?,?,?,?)
                    """)) {
                    event.setLong(1,channelId);
                    event.setLong(2,productId);
                    event.setBigDecimal(3,oldPrice);
                    event.setBigDecimal(4,requestedPrice);
                    event.setLong(5,actorUserId);
                    event.executeUpdate();
                }
                connection.commit();
            } catch(SQLException|RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    private static void requireSellableChannel(Connection connection,long shopId,
                                               long channelId,long productId,
                                               Long actorUserId) throws SQLException {
        CatalogService.requirePermission(connection,actorUserId,"SETTINGS");
        CatalogService.requireActiveBusiness(connection,shopId,false);
        // The feature check follows the permission and active-shop checks, so those errors come
        // first.
        if(!new BusinessFeatures().isEnabled(connection,shopId))
            throw new IllegalArgumentException(
                    "Enable Sales Sources & Platform Earnings first.");
        // One query answers both existence checks; EXISTS always yields exactly one row, so the
        // result of next() is not tested.
        try(var check=connection.prepareStatement("""
            SELECT EXISTS(SELECT 1 FROM sales_channel WHERE sales_channel_id=? AND active=1),
                   EXISTS(SELECT 1 FROM product WHERE product_id=? AND active=1 AND is_sellable=1)
            """)) {
            check.setLong(1,channelId);
            check.setLong(2,productId);
            try(var result=check.executeQuery()) {
                result.next();
                if(!result.getBoolean(1)||!result.getBoolean(2))
                    throw new IllegalArgumentException(
                            "Select an active source and sellable item.");
            }
        }
    }

    /**
     * Returns null when no override row exists, which callers read as the product's own selling
     * price.
     */
    private static BigDecimal findPrice(Connection connection,long channelId,
                                        long productId) throws SQLException {
        try(var statement=connection.prepareStatement("""
            SELECT price FROM sales_channel_product_price
            WHERE sales_channel_id=? AND product_id=?
            """)) {
            statement.setLong(1,channelId);
            statement.setLong(2,productId);
            try(var result=statement.executeQuery()) {
                return result.next() ? result.getBigDecimal(1) : null;
            }
        }
    }
}
