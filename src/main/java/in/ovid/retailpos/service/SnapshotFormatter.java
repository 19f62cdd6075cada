/*
 * Captures billing details as JSON when a sale is made, and later rebuilds a plain-text customer
 * invoice from that stored snapshot. billingSnapshot records the billing settings, the first
 * active business, its tax registration number and the optional customer. invoiceTextForCustomer
 * reads the sale, its snapshot and its sales_item rows. It uses the snapshot's settings for
 * currency, labels and rounding, so the invoice follows the settings saved with the sale. Each
 * invoice read requires the BILLING permission and accepts only completed or returned sales.
 */
package in.ovid.retailpos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.TaxCalculator.TaxResult;
import lombok.SneakyThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;

public final class SnapshotFormatter {
  private static final ObjectMapper mapper = new ObjectMapper();


    @SneakyThrows
    public static String billingSnapshot(Connection c, Long customerId) {
  var root = mapper.createObjectNode();
  root.set("settings", mapper.valueToTree(BillingSettingsService.loadConfiguredSettings(c)));
  try (var st = c.createStatement();
      var r = st.executeQuery(
      "SELECT name,legal_name,address,phone,email FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
    if (!r.next())
      throw new IllegalArgumentException("Set up your local business before billing customers.");
    for (String f : new String[]{"name", "legal_name", "address", "phone", "email"})
      root.put(f, r.getString(f));
  }
  try (var st = c.createStatement();
      var r = st.executeQuery(
      "SELECT taxRegistrationNumber FROM business_print_settings WHERE settings_id=1")) {
    if (r.next())
      root.put("registration", r.getString(1));
  }
  // Without a customer id the customer fields are omitted, and the invoice text then prints no
  // customer line.
  if (customerId != null) {
    try (var st = c.prepareStatement("SELECT name,phone FROM customer WHERE customer_id=?")) {
      st.setLong(1, customerId);
      try (var r = st.executeQuery()) {
        if (!r.next())
          throw new IllegalArgumentException("Select an existing customer.");
        root.put("customer", r.getString(1));
        root.put("customerPhone", r.getString(2));
      }
    }
  }
  return root.toString();
    }

    /**
     * Only the components of the tax result are serialized.
     */
    public static String taxBreakdownJson(TaxResult taxes) {
  try {
    return mapper.writeValueAsString(taxes.components());
  } catch (Exception e) {
    throw new IllegalArgumentException("Cannot save the customer invoice tax breakdown.", e);
  }
    }

    @SneakyThrows
    public String businessNameForInvoice(String invoice, Long userId) {
  try (Connection c = RetailDatabase.openConnection();
      PreparedStatement st = c.prepareStatement(
      "SELECT billing_snapshot FROM sales WHERE invoice_number=? AND status IN ('COMPLETED','RETURNED','PARTIALLY_RETURNED')")) {
    // The permission is checked before the query runs.
    Jdbc.requirePermission(c, userId, "BILLING");
    st.setString(1, invoice);
    try (var r = st.executeQuery()) {
      if (!r.next())
        throw new IllegalArgumentException("Choose a completed customer invoice.");
      try {
        // A snapshot without a name yields an empty string rather than an error.
        return mapper.readTree(r.getString(1)).path("name").asText();
      } catch (IOException e) {
        throw new SQLException("The saved customer invoice cannot be read.", e);
      }
    }
  }
    }

    public static BillingSettingsService.BillingSettings settingsFromSnapshot(String snapshot) {
  try {
    // Only the "settings" node is converted. An unreadable snapshot, or settings that do not map
    // to BillingSettings, becomes an IllegalStateException.
    return mapper.treeToValue(mapper.readTree(snapshot).path("settings"),
        BillingSettingsService.BillingSettings.class);
  } catch (Exception e) {
    throw new IllegalStateException("The customer invoice settings snapshot is invalid.", e);
  }
    }

    public String invoiceText(String invoice) {
  // Uses the current session's user for the permission check.
  return invoiceTextForCustomer(invoice, UserSession.getInstance().getUserId());
    }

    @SneakyThrows
    public String invoiceTextForCustomer(String invoice, Long userId) {
  try (Connection c = RetailDatabase.openConnection();
      PreparedStatement st = c.prepareStatement(
      "SELECT * FROM sales WHERE invoice_number=? AND status IN ('COMPLETED','RETURNED','PARTIALLY_RETURNED')")) {
    Jdbc.requirePermission(c, userId, "BILLING");
    st.setString(1, invoice);
    try (var r = st.executeQuery()) {
      if (!r.next())
        throw new IllegalArgumentException("Choose a completed customer invoice.");
      try {
        JsonNode snapshot = mapper.readTree(r.getString("billing_snapshot"));
        // The snapshot text is parsed twice: once as a tree for the business fields and once for
        // its settings.
        BillingSettingsService.BillingSettings s = settingsFromSnapshot(r.getString("billing_snapshot"));
        var b = new StringBuilder();
        b.append(snapshot.path("name").asText()).append('\n');
        // Optional business fields are printed only when they are non-blank.
        for (String f : new String[]{"address", "phone", "email"})
          if (!snapshot.path(f).asText("").isBlank())
            b.append(snapshot.path(f).asText()).append('\n');
        if (!snapshot.path("registration").asText("").isBlank())
          b.append(s.registrationLabel()).append(": ")
              .append(snapshot.path("registration").asText()).append('\n');
        b.append(LanguageManager.translateMultiline("\nCustomer invoice: ")).append(invoice).append(
            LanguageManager.translateMultiline("\nDate: "))
            .append(r.getString("sales_date")).append(LanguageManager.translateMultiline("\nCurrency: "))
            .append(s.currencyCode()).append('\n');
        if (snapshot.hasNonNull("customer"))
          b.append(LanguageManager.translateMultiline("Customer: ")).append(
              snapshot.path("customer").asText()).append('\n');
        try (var items = c.prepareStatement(
            "SELECT * FROM sales_item WHERE sales_id=? ORDER BY sales_item_id")) {
          items.setLong(1, r.getLong("sales_id"));
          try (var line = items.executeQuery()) {
            while (line.next()) {
              // The unit price uses at least the currency's fraction digits, and more when the
              // stored price has them. For example, with two digits a price of 0.125 prints with
              // three, so it is not rounded. Line totals use the currency digits.
              b.append('\n').append(line.getString("product_name")).append("\n  ").append(
                  formatQuantity(s, line.getBigDecimal("quantity"))).append(" × ").append(
                  s.withFractionDigits(Math.max(s.fractionDigits(),
                  line.getBigDecimal("unit_price").stripTrailingZeros().scale()))
                  .money(line.getBigDecimal("unit_price"))).append(" = ").append(
                  s.money(line.getBigDecimal("line_total"))).append('\n');
              var options = ItemOptions.fromJson(line.getString("food_options"));
              for (var option : options.choices())
                b.append("  ").append(option.name()).append(" (+").append(
                    s.money(option.charge()))
                    .append(LanguageManager.translateMultiline(" per unit)\n"));
              // Every line's food_options is parsed through ItemOptions.fromJson, so null or blank
              // stored text becomes NONE and prints nothing.
              if (!options.instructions().isBlank())
                b.append(LanguageManager.translateMultiline("  Instructions: ")).append(
                    options.instructions()).append('\n');
              // The printed line discount is discount_amount minus the line's share of the bill
              // discount. For example, 10 with a share of 4 prints a line discount of 6 and a bill
              // share of 4.
              if (line.getBigDecimal("discount_amount").signum() > 0) {
                var apportioned = line.getBigDecimal("bill_discount_amount");
                b.append(LanguageManager.translateMultiline("  Line discount: ")).append(
                    s.money(
                    line.getBigDecimal("discount_amount").subtract(apportioned))).append(
                    LanguageManager.translateMultiline(" · Bill discount share: "))
                    .append(
                    s.money(apportioned)).append('\n');
              }
              // Each stored tax component prints its name, then its rate: a percentage for
              // PERCENTAGE, otherwise an amount per unit. Its amount follows.
              for (var e : mapper.readTree(line.getString("tax_snapshot"))) {
                b.append("  ").append(e.path("name").asText()).append(
                    e.path("method").asText().equals("PERCENTAGE") ? " (" + formatQuantity(s,
                    e.path("rate").decimalValue()) + "%)" : " (" + s.money(
                    e.path("rate").decimalValue()) + " per unit)").append(": ").append(
                    s.money(e.path("amount").decimalValue())).append('\n');
              }
            }
          }
        }
        // The totals come from the sale row as saved, not recomputed from the lines.
        b.append(LanguageManager.translateMultiline("\nItems at list price: ")).append(
            s.money(r.getBigDecimal("subtotal"))).append(
            LanguageManager.translateMultiline("\nTotal discounts: "))
            .append(
            s.money(r.getBigDecimal("discount_amount"))).append(
            LanguageManager.translateMultiline("\nAmount before tax: "))
            .append(
            s.money(r.getBigDecimal("taxable_amount"))).append('\n').append(
            s.taxLabel()).append(": ").append(s.money(
            r.getBigDecimal("tax_amount"))).append(
            LanguageManager.translateMultiline("\nTOTAL: "))
            .append(
            s.money(r.getBigDecimal("total_amount"))).append('\n');
        return b.toString();
      } catch (IOException e) {
        // JSON read failures become SQLException, which @SneakyThrows lets escape without a throws
        // clause.
        throw new SQLException("The saved customer invoice cannot be read.", e);
      }
    }
  }
    }

    /**
     * Uses the settings locale without grouping and up to six decimals, so in an English locale
     * 1234.5 prints "1234.5" and 2.000 prints "2".
     */
    public static String formatQuantity(BillingSettingsService.BillingSettings settings,
      BigDecimal quantity) {
  var format = NumberFormat.getNumberInstance(settings.locale());
  format.setGroupingUsed(false);
  format.setMaximumFractionDigits(6);
  return format.format(quantity);
    }
}
