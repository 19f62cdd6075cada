/*
 * Holds the chosen options and free-text instructions for one sale item, checking them on
 * construction and converting to and from the JSON kept in sales_item.food_options. Both
 * constructors normalize nulls and trim text, so every instance, whether built or parsed, meets
 * the limits. charge sums the per-unit option charges and summary renders them for display.
 */
package in.ovid.retailpos.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record ItemOptions(List<OptionChoice> choices, String instructions) {
  public record OptionChoice(String name, BigDecimal charge, Long choiceId) {
    public OptionChoice(String name, BigDecimal charge) {
      this(name, charge, null);
    }
    public OptionChoice {
      // Names are trimmed before the checks, so " Cheese " is stored as "Cheese" and an all-space
      // name is rejected.
      name = name == null ? "" : name.trim();
      if (name.isEmpty() || name.length() > 100 || name.contains("\n")
          || name.contains("\r")) {
        throw new IllegalArgumentException(
            "Enter an option name of up to 100 characters on one line.");
      }
      // The scale is checked after stripping trailing zeros, so 1.2500000 counts as 1.25 with two
      // places.
      if (charge == null || charge.signum() < 0
          || charge.stripTrailingZeros().scale() > 6) {
        throw new IllegalArgumentException(
            "Option charges must be nonnegative and have at most six decimal places.");
      }
    }
  }

  private static final ObjectMapper JSON = new ObjectMapper();
  public static final ItemOptions NONE = new ItemOptions(List.of(), "");

  public ItemOptions {
  choices = choices == null ? List.of() : List.copyOf(choices);
  instructions = instructions == null ? "" : instructions.trim();
  if (choices.size() > 20 || instructions.length() > 500)
    throw new IllegalArgumentException(
        "Use at most 20 choices and 500 instruction characters per item.");
  // Choices with an id are compared by id, the rest by lowercased name. So "Cheese" and "cheese"
  // without ids clash, while ids 3 and 4 do not.
  long distinct = choices.stream()
      .map(choice -> choice.choiceId() == null
      ? "name:" + choice.name().toLowerCase(Locale.ROOT)
      : "id:" + choice.choiceId())
      .distinct().count();
  if (distinct != choices.size())
    throw new IllegalArgumentException(
        "Each option can be selected only once per item.");
    }

  /**
   * Sum of the per-unit charges; 0 when there are no choices.
   */
  public BigDecimal charge() {
  return choices.stream().map(OptionChoice::charge).reduce(
      BigDecimal.ZERO, BigDecimal::add);
    }
  public void validateCurrency() {
  // Stricter than the six-place limit: with two currency digits, a charge of 0.125 is rejected.
  int digits = BillingSettingsService.loadSettings().fractionDigits();
  if (choices.stream().anyMatch(choice -> choice.charge().stripTrailingZeros()
      .scale() > digits))
    throw new IllegalArgumentException(
        "Option charges must use the current currency precision.");
    }
  public boolean empty() {
  return choices.isEmpty() && instructions.isEmpty();
    }
  public String json() {
  try {
    return JSON.writeValueAsString(this);
  } catch (Exception e) {
    throw new IllegalStateException("Could not save item options", e);
  }
    }
  public static ItemOptions fromJson(String value) {
  // Null or blank text reads as NONE instead of failing.
  if (value == null || value.isBlank())
    return NONE;
  try {
    return JSON.readValue(value, ItemOptions.class);
  } catch (Exception e) {
    throw new IllegalArgumentException("Saved item options could not be read.",
        e);
  }
    }
  public String summary() {
  var parts = new ArrayList<String>();
  for (var choice : choices)
    parts.add(choice.name() + (choice.charge().signum() > 0
        ? " (+" + choice.charge().toPlainString() + " per unit)" : ""));
  if (!instructions.isEmpty())
    parts.add(
        LanguageManager.translateMultiline("Instructions: ") + instructions);
  return String.join("; ", parts);
    }
}
