/*
 * Fills seven lookup tables, such as payment methods, customer groups and return reasons, with
 * fixed rows of code, name, description and display order. Each seeder builds a String array
 * table, prepares one INSERT OR IGNORE statement and sends all rows as a single batch, with
 * display order taken from the row's 1-based position in the array. Most tables go through the
 * shared insertRows helper. Expense categories and return reasons have only code and name per row,
 * so their own loops supply a fixed description. None of these statements reads another table.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class LookupDataSeeder {

    private LookupDataSeeder() {
    }

    /**
     * Each seeder closes its own statement before the next begins; a SQLException from any of them
     * stops the remaining ones.
     */
    public static void seedAll(
            Connection connection
    ) throws SQLException {

        seedPaymentMethods(connection);
        seedCustomerGroups(connection);
        seedVendorCategories(connection);
        seedExpenseCategories(connection);
        seedDeliveryMethods(connection);
        seedReturnReasons(connection);
        seedOfferTypes(connection);
    }

    private static void seedPaymentMethods(
            Connection connection
    ) throws SQLException {

        // Array order is display order: CASH gets 1 and OTHER gets 7.
        String[][] rows = {
                {"CASH",          "Cash",          "Cash payment"},
                {"UPI",           "UPI",           "UPI payment"},
                {"CARD",          "Card",          "Credit or debit card"},
                {"BANK_TRANSFER", "Bank Transfer", "Bank transfer payment"},
                {"CHEQUE",        "Cheque",        "Cheque payment"},
                {"WALLET",        "Wallet",        "Digital wallet payment"},
                {"OTHER",         "Other",         "Other payment method"}
        };

        // OR IGNORE turns a row that violates a table constraint, such as an existing code under a
        // unique key, into a no-op instead of a batch failure.
        String sql = "INSERT OR IGNORE INTO payment_method(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            insertRows(statement, rows);
        }
    }

    private static void seedCustomerGroups(
            Connection connection
    ) throws SQLException {

        // Each row has three entries because insertRows reads index 2 as the description.
        String[][] rows = {
                {
                        "WALK_IN",
                        "Walk-in Customer",
                        "Customers who do not need a named account"
                },
                {
                        "RETAIL",
                        "Retail Customer",
                        "Individual retail customers"
                },
                {
                        "WHOLESALE",
                        "Wholesale Customer",
                        "Customers purchasing for resale"
                },
                {
                        "BUSINESS",
                        "Business Customer",
                        "Business and organization customers"
                },
                {
                        "CORPORATE",
                        "Corporate Customer",
                        "Corporate account customers"
                },
                {
                        "GOVERNMENT",
                        "Government Customer",
                        "Government organization customers"
                },
                {
                        "OTHER",
                        "Other Customer",
                        "Other customer groups"
                }
        };

        String sql = "INSERT OR IGNORE INTO customer_group(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            insertRows(statement, rows);
        }
    }

    private static void seedVendorCategories(
            Connection connection
    ) throws SQLException {

        String[][] rows = {
                {
                        "MANUFACTURER",
                        "Manufacturer",
                        "Supplies goods made by the vendor"
                },
                {
                        "DISTRIBUTOR",
                        "Distributor",
                        "Distributes goods to businesses"
                },
                {
                        "WHOLESALER",
                        "Wholesaler",
                        "Supplies goods in wholesale quantities"
                },
                {
                        "DEALER",
                        "Dealer",
                        "Authorized or independent dealer"
                },
                {
                        "SERVICE_PROVIDER",
                        "Service Provider",
                        "Provides business or maintenance services"
                },
                {
                        "TRANSPORTER",
                        "Transporter",
                        "Provides transport or delivery services"
                },
                {
                        "OTHER",
                        "Other Vendor",
                        "Other vendor or supplier relationship"
                }
        };

        String sql = "INSERT OR IGNORE INTO vendor_category(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            insertRows(statement, rows);
        }
    }

    private static void seedExpenseCategories(
            Connection connection
    ) throws SQLException {

        // Rows here hold only code and name, so they cannot go through insertRows, which would
        // throw ArrayIndexOutOfBoundsException at index 2.
        String[][] rows = {
                {"RENT", "Rent"},
                {"ELECTRICITY", "Electricity"},
                {"WATER", "Water"},
                {"INTERNET", "Internet"},
                {"TELEPHONE", "Telephone"},
                {"SALARIES", "Salaries"},
                {"WAGES", "Wages"},
                {"TRANSPORT", "Transport"},
                {"FUEL", "Fuel"},
                {"REPAIRS", "Repairs and Maintenance"},
                {"OFFICE_SUPPLIES", "Office Supplies"},
                {"STATIONERY", "Stationery"},
                {"PACKAGING", "Packaging"},
                {"CLEANING", "Cleaning"},
                {"ADVERTISING", "Advertising"},
                {"MARKETING", "Marketing"},
                {"BANK_CHARGES", "Bank Charges"},
                {"PROFESSIONAL_FEES", "Professional Fees"},
                {"ACCOUNTING_FEES", "Accounting Fees"},
                {"LEGAL_FEES", "Legal Fees"},
                {"INSURANCE", "Insurance"},
                {"TAXES", "Taxes and Government Charges"},
                {"TRAVEL", "Travel"},
                {"MISCELLANEOUS", "Miscellaneous"}
        };

        String sql = "INSERT OR IGNORE INTO expense_category(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            // Same pattern as insertRows but with one shared description; display order runs from
            // 1 for RENT to 24 for MISCELLANEOUS.
            for (int i = 0; i < rows.length; i++) {

                statement.setString(1, rows[i][0]);
                statement.setString(2, rows[i][1]);
                statement.setString(
                        3,
                        "Common business expense"
                );
                statement.setInt(4, i + 1);
                statement.addBatch();
            }

            // All 24 rows reach the database in one batch once the loop ends.
            statement.executeBatch();
        }
    }

    private static void seedDeliveryMethods(
            Connection connection
    ) throws SQLException {

        // The eight rows receive display orders 1 through 8 in the order listed.
        String[][] rows = {
                {
                        "PICKUP",
                        "Customer Pickup",
                        "Customer collects the order"
                },
                {
                        "LOCAL_DELIVERY",
                        "Local Delivery",
                        "Delivery arranged locally"
                },
                {
                        "SWIGGY",
                        "Swiggy",
                        "Delivery arranged through Swiggy"
                },
                {
                        "ZOMATO",
                        "Zomato",
                        "Delivery arranged through Zomato"
                },
                {
                        "MAGICPIN",
                        "magicpin",
                        "Delivery arranged through magicpin"
                },
                {
                        "ONDC",
                        "ONDC",
                        "Delivery arranged through an ONDC network buyer app"
                },
                {
                        "COURIER",
                        "Courier or Shipping",
                        "Delivery using a courier or shipping service"
                },
                {
                        "OTHER",
                        "Other",
                        "Other delivery or collection method"
                }
        };

        String sql = "INSERT OR IGNORE INTO delivery_method(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            insertRows(statement, rows);
        }
    }

    private static void seedReturnReasons(
            Connection connection
    ) throws SQLException {

        String[][] rows = {
                {
                        "CHANGED_MIND",
                        "Customer Changed Mind"
                },
                {
                        "DAMAGED",
                        "Damaged"
                },
                {
                        "DEFECTIVE",
                        "Defective"
                },
                {
                        "INCORRECT_ITEM",
                        "Incorrect Item"
                },
                {
                        "NOT_AS_DESCRIBED",
                        "Not as Described"
                },
                {
                        "EXCESS_QUANTITY",
                        "Excess Quantity"
                },
                {
                        "ORDERED_BY_MISTAKE",
                        "Ordered by Mistake"
                },
                {
                        "OTHER",
                        "Other"
                }
        };

        // return_type is the literal 'BOTH' in the SQL, so only four placeholders remain and index
        // 3 is the description, not the return type.
        String sql = "INSERT OR IGNORE INTO return_reason(code,name,return_type,description,display_order) VALUES(?,?, 'BOTH', ?, ?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            // Like the expense loop, rows have two entries and share "General return reason" as
            // description; CHANGED_MIND gets 1 and OTHER gets 8.
            for (int i = 0; i < rows.length; i++) {

                statement.setString(1, rows[i][0]);
                statement.setString(2, rows[i][1]);
                statement.setString(
                        3,
                        "General return reason"
                );
                statement.setInt(4, i + 1);
                statement.addBatch();
            }

            statement.executeBatch();
        }
    }

    private static void seedOfferTypes(
            Connection connection
    ) throws SQLException {

        // Four offer types, given display orders 1 to 4 as listed.
        String[][] rows = {
                {
                        "PERCENTAGE_DISCOUNT",
                        "Percentage Discount",
                        "Discount expressed as a percentage"
                },
                {
                        "FIXED_DISCOUNT",
                        "Fixed Amount Discount",
                        "Discount expressed as a fixed amount"
                },
                {
                        "SPECIAL_PRICE",
                        "Special Price",
                        "Temporary or negotiated selling price"
                },
                {
                        "OTHER",
                        "Other Offer",
                        "Other offer or promotion type"
                }
        };

        String sql = "INSERT OR IGNORE INTO offer_type(code,name,description,display_order) VALUES(?,?,?,?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql)) {

            insertRows(statement, rows);
        }
    }

    /**
     * Assumes four placeholders in the order code, name, description, display order, and rows of
     * at least three entries; row i gets order i + 1. With an empty array, nothing is added before
     * executeBatch runs.
     */
    private static void insertRows(
            PreparedStatement statement,
            String[][] rows
    ) throws SQLException {

        for (int i = 0; i < rows.length; i++) {

            statement.setString(1, rows[i][0]);
            statement.setString(2, rows[i][1]);
            statement.setString(3, rows[i][2]);
            statement.setInt(4, i + 1);
            // addBatch records the current parameters, so the next pass can overwrite them.
            statement.addBatch();
        }

        // Sends the whole table at once; rows skipped by OR IGNORE are not reported as errors.
        statement.executeBatch();
    }
}
