/*
 * Builds the local billing settings form, fills it from BillingSettingsService when constructed,
 * and lets the user preview or save the settings. Combo boxes store codes such as "IN", "INR" or
 * "HALF_UP", and their converters turn codes into readable labels and back, so collectSettings
 * always reads codes. The preview and save handlers both build a BillingSettings record through
 * collectSettings. Picking a new valid country clears the state field. Picking a currency resets
 * the decimal places to that currency's default.
 */
package in.ovid.retailpos.component;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import in.ovid.retailpos.service.BillingSettingsService;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** Local billing settings of this POS: country, currency, number format, fiscal year and tax labels. */
public final class BillingSettingsView extends VBox {
    /**
     * Last valid ISO country code seen by syncStateWithCountry. The state field is cleared only
     * when the country differs from this value; it starts empty, so the first valid country always
     * counts as a change.
     */
    private String lastCountryCode = "";
    /**
     * Holds ISO two-letter region codes and is editable, so the user can type either a code or its
     * display text.
     */
    private final ComboBox<String> countryBox = choiceBox("country", List.of(Locale.getISOCountries()), true);
    private final TextField stateField = new TextField();
    /**
     * Currencies whose default fraction digits are -1 (pseudo-currencies in java.util.Currency)
     * are left out, and the rest are sorted by code.
     */
    private final ComboBox<String> currencyBox = choiceBox("currency", Currency.getAvailableCurrencies().stream().filter(c -> c.getDefaultFractionDigits() >= 0).map(Currency::getCurrencyCode).sorted().toList(), true);
    /**
     * Only locales with both a language and a country are listed, as language tags, without
     * duplicates and in sorted order.
     */
    private final ComboBox<String> localeBox = choiceBox("locale", Arrays.stream(Locale.getAvailableLocales()).filter(locale -> !locale.getLanguage().isBlank() && !locale.getCountry().isBlank()).map(Locale::toLanguageTag).distinct().sorted().toList(), true);
    private final TextField symbolField = new TextField();
    /**
     * Offers 0 to 6 decimal places with 2 preselected.
     */
    private final ComboBox<Integer> fractionDigitsBox = integerChoices(0, 6, 2);
    private final ComboBox<String> roundingBox = choiceBox("rounding", List.of("HALF_UP", "HALF_EVEN", "DOWN", "UP"), false);
    private final ComboBox<String> groupingBox = choiceBox("grouping", List.of("LOCALE", "SOUTH_ASIAN", "NONE"), false);
    private final ComboBox<String> symbolPositionBox = choiceBox("symbol-position", List.of("BEFORE", "AFTER"), false);
    /**
     * Months 1 to 12 and days 1 to 31 both default to 1. The day list has the same 31 entries for
     * every month.
     */
    private final ComboBox<Integer> fiscalMonthBox = integerChoices(1, 12, 1);
    private final ComboBox<Integer> fiscalDayBox = integerChoices(1, 31, 1);
    private final TextField taxLabelField = new TextField();
    private final TextField registrationLabelField = new TextField();
    private final Label previewLabel = new Label();
    private final Label messageLabel = new Label();

    public BillingSettingsView() {
        setSpacing(12);
        setStyle("-fx-padding:16;");
        Label title = new Label("Local customer billing settings");
        title.getStyleClass().add("page-title");
        Label notice = new Label("Choose your country, currency and number format before completing customer sales. Preview the result before saving. New customer, supplier and vendor addresses start with this country and state. These settings belong to this POS and are not imported from Central.");
        notice.setWrapText(true);
        // These three boxes keep the code as their value and show only the mapped label; a code
        // missing from a map is shown as it is.
        applyLabelConverter(roundingBox, Map.of("HALF_UP", "Round half up", "HALF_EVEN", "Round half to even", "DOWN", "Truncate", "UP", "Round away from zero"));
        applyLabelConverter(groupingBox, Map.of("LOCALE", "Use number format's grouping", "SOUTH_ASIAN", "3-digit group, then 2-digit groups", "NONE", "No grouping separators"));
        applyLabelConverter(symbolPositionBox, Map.of("BEFORE", "Before amount", "AFTER", "After amount"));
        // Shows the month number as its full English name, so 4 is shown as "April". The String
        // methods delegate to toText and toValue.
        fiscalMonthBox.setConverter(new StringConverter<Integer>() {
            public String toText(Integer value) { return value == null ? "" : Month.of(value).getDisplayName(TextStyle.FULL, Locale.ENGLISH); }
            public Integer toValue(String text) { return Integer.valueOf(text); }
            @Override public Integer fromString(String text) { return toValue(text); }
            @Override public String toString(Integer value) { return toText(value); }
        });
        // Display text joins the English name and the code, so "IN" is shown as "India (IN)".
        applyDisplayConverter(countryBox, value -> new Locale.Builder().setRegion(value).build().getDisplayCountry(Locale.ENGLISH));
        applyDisplayConverter(currencyBox, value -> Currency.getInstance(value).getDisplayName(Locale.ENGLISH));
        applyDisplayConverter(localeBox, value -> Locale.forLanguageTag(value).getDisplayName(Locale.ENGLISH));
        fractionDigitsBox.setId("billing-fraction-digits");
        fiscalMonthBox.setId("billing-fiscal-month");
        fiscalDayBox.setId("billing-fiscal-day");
        symbolField.setId("billing-symbol");
        taxLabelField.setId("billing-tax-label");
        registrationLabelField.setId("billing-registration-label");
        stateField.setId("billing-business-state");
        stateField.setPromptText("State / province / region of this local business");
        // Both the selected value and the typed editor text trigger the sync, so typing a valid
        // code clears the state just as picking it from the list does.
        countryBox.valueProperty().addListener((source, oldValue, newValue) -> syncStateWithCountry());
        countryBox.getEditor().textProperty().addListener((source, oldValue, newValue) -> syncStateWithCountry());
        symbolField.setPromptText("Blank: use the currency's locale-specific symbol");

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(10);
        int row = 0;
        // The controls and labels arrays are paired by index, and the loop runs over
        // labels.length. Keep both arrays the same length and in the same order when adding a
        // field.
        Node[] controls = {countryBox, stateField, currencyBox, localeBox, symbolField, symbolPositionBox, fractionDigitsBox, roundingBox, groupingBox, fiscalMonthBox, fiscalDayBox, taxLabelField, registrationLabelField};
        String[] labels = {"Country", "State / province / region", "Currency", "Number format", "Currency symbol (optional)", "Currency symbol position", "Money decimal places", "Rounding mode", "Digit grouping", "Financial-year start month", "Financial-year start day (1–31)", "Tax total label", "Tax registration label"};
        for (int index = 0; index < labels.length; index++) {
            Label label = new Label(labels[index]); label.setLabelFor(controls[index]);
            grid.add(label, 0, row); grid.add(controls[index], 1, row++); GridPane.setHgrow(controls[index], Priority.ALWAYS);
        }
        Button preview = new Button("Preview format"); Button save = new Button("Save local billing settings");
        preview.setId("billing-preview-format"); save.setId("billing-save-settings"); save.getStyleClass().add("button-save");
        preview.setOnAction(event -> {
            try {
                // Settings are validated before anything is formatted, so invalid input reaches
                // the message label through UserErrorHandler instead of the preview.
                BillingSettingsService.BillingSettings settings = collectSettings();
                BillingSettingsService.validateSettings(settings);
                // The fixed sample 1234567.891 has seven integer digits and three decimals, so the
                // chosen grouping, decimal places and rounding all show in it. The financial year
                // is worked out for today's date.
                previewLabel.setText(settings.money(new java.math.BigDecimal("1234567.891")) + " · Financial year: " + settings.fiscalYear(LocalDate.now()));
                messageLabel.setText("");
            } catch (Exception exception) { messageLabel.setText(UserErrorHandler.toDisplayText(exception)); }
        });
        save.setOnAction(event -> {
            try {
                // The typed state text is passed untrimmed alongside the settings. The preview is
                // fired after the save to refresh the sample. The preview handler clears the
                // message on success, so the success message must be set after that.
                new BillingSettingsService().saveWithState(collectSettings(), stateField.getText());
                preview.fire(); messageLabel.setText("Billing settings and business location saved locally. Reopen active billing screens to use the new format. Saved customer invoices retain their original settings.");
            }
            catch (Exception exception) { messageLabel.setText(UserErrorHandler.toDisplayText(exception)); }
        });
        // Setting a currency resets the decimal places to its default, for example JPY gives 0 and
        // INR gives 2. A blank or unknown code makes Currency.getInstance throw, and the exception
        // is swallowed, so the current choice stays.
        currencyBox.setOnAction(event -> { try { fractionDigitsBox.setValue(Currency.getInstance(Objects.toString(currencyBox.getValue(), "")).getDefaultFractionDigits()); } catch (Exception ignored) { } });
        Label taxNote = new Label("Configure tax names, country/jurisdiction and percentage or fixed-per-unit rates in Taxes / Tax Rates. Order taxes and enable compounding in Tax Group Components. In Tax Groups, choose whether product prices include tax. Assign a tax group to each taxable product. No country tax rates are preloaded.");
        taxNote.setWrapText(true);
        Label currencyWarning = new Label("After transactions are posted, the accounting currency cannot change on this installation. Number formatting, labels, tax rules and financial-year settings affect new documents; old invoice snapshots are retained.");
        currencyWarning.setWrapText(true);
        messageLabel.setWrapText(true); previewLabel.setWrapText(true);
        getChildren().addAll(title, notice, grid, new HBox(12, preview, save), previewLabel, messageLabel, taxNote, currencyWarning);
        // Pressing Enter in this view triggers the save button.
        EnterKeySubmit.setSubmitButton(this, save);
        // Loading runs last, after every converter, listener and currency handler is installed, so
        // the loaded values go through them.
        loadSettings();
    }

    private void loadSettings() {
        try {
            BillingSettingsService.BillingSettings settings = BillingSettingsService.loadSettings();
            // The country is set before the state text. The country change runs
            // syncStateWithCountry, which clears the state, so setting the state first would wipe
            // the loaded value.
            countryBox.setValue(settings.countryCode()); stateField.setText(BillingSettingsService.loadBusinessState()); currencyBox.setValue(settings.currencyCode()); localeBox.setValue(settings.localeTag());
            // The decimal places are set after the currency. Setting the currency can fire the
            // currency box's action, which resets the digits to the currency default, and setting
            // them afterwards keeps the saved value.
            symbolField.setText(settings.currencySymbol()); fractionDigitsBox.setValue(settings.fractionDigits()); roundingBox.setValue(settings.roundingMode()); groupingBox.setValue(settings.groupingStyle());
            symbolPositionBox.setValue(settings.symbolPosition());
            fiscalMonthBox.setValue(settings.fiscalStartMonth()); fiscalDayBox.setValue(settings.fiscalStartDay());
            taxLabelField.setText(settings.taxLabel()); registrationLabelField.setText(settings.registrationLabel());
            // The loaded values are still shown when the settings are not configured; only a
            // prompt is added.
            if (!settings.configured()) messageLabel.setText("Billing settings have not been configured. Choose your local country, currency and number format.");
        } catch (Exception exception) { messageLabel.setText(UserErrorHandler.toDisplayText(exception)); }
    }

    private void syncStateWithCountry() {
        // Reads the text through the country converter and upper-cases it, so "india (in)" and
        // "in" both become "IN".
        String country = textOf(countryBox).toUpperCase(Locale.ROOT);
        // Partial input such as "I" is not a valid code and changes nothing. Re-entering the
        // current code also leaves the typed state alone.
        if (Set.of(Locale.getISOCountries()).contains(country) && !country.equals(lastCountryCode)) {
            stateField.clear(); lastCountryCode = country;
        }
    }
    private BillingSettingsService.BillingSettings collectSettings() {
        // Country and currency are upper-cased, the symbol and both labels are trimmed, and the
        // locale tag and option codes pass through as read. The integer boxes give their selected
        // values directly.
        return new BillingSettingsService.BillingSettings(textOf(countryBox).toUpperCase(Locale.ROOT), textOf(currencyBox).toUpperCase(Locale.ROOT), textOf(localeBox), symbolField.getText().trim(), fractionDigitsBox.getValue(), textOf(roundingBox), textOf(groupingBox), textOf(symbolPositionBox), fiscalMonthBox.getValue(), fiscalDayBox.getValue(), taxLabelField.getText().trim(), registrationLabelField.getText().trim());
    }

    private static String textOf(ComboBox<String> comboBox) {
        // Editable boxes read the live editor text, which may not be committed to the value yet,
        // and map it back to a code with the converter. Non-editable boxes return their value, or
        // an empty string when nothing is selected.
        return comboBox.isEditable() ? comboBox.getConverter().fromString(comboBox.getEditor().getText().trim()) : Objects.toString(comboBox.getValue(), "");
    }
    private static void applyDisplayConverter(ComboBox<String> comboBox, Function<String, String> display) {
        comboBox.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                if (code == null || code.isBlank()) return "";
                // When the display function throws for a code, the bare code is shown instead.
                try { return display.apply(code) + " (" + code + ")"; } catch (Exception exception) { return code; }
            }
            // Matches an item either by its code or by its full display text, ignoring case, so
            // "India (IN)" gives "IN". Text that matches nothing is returned unchanged for
            // validation to reject.
            @Override public String fromString(String text) { return comboBox.getItems().stream().filter(item -> item.equalsIgnoreCase(text) || toString(item).equalsIgnoreCase(text)).findFirst().orElse(text); }
        });
    }

    private static ComboBox<Integer> integerChoices(int minimum, int maximum, int selected) {
        ComboBox<Integer> combo = new ComboBox<>();
        for (int value = minimum; value <= maximum; value++) combo.getItems().add(value);
        combo.setValue(selected); combo.setMaxWidth(Double.MAX_VALUE); return combo;
    }
    private static void applyLabelConverter(ComboBox<String> comboBox, Map<String, String> labels) {
        comboBox.setConverter(new StringConverter<>() {
            @Override public String toString(String value) { return labels.getOrDefault(value, value); }
            @Override public String fromString(String text) {
                // Reverse lookup by exact label match. Unmatched text is returned as it is, which
                // also passes raw codes through.
                return labels.entrySet().stream().filter(entry -> entry.getValue().equals(text)).map(Map.Entry::getKey).findFirst().orElse(text);
            }
        });
    }
    private static ComboBox<String> choiceBox(String id, java.util.List<String> values, boolean editable) {
        // Every box gets the id "billing-" followed by the given name, for example
        // "billing-country".
        ComboBox<String> comboBox = new ComboBox<>(); comboBox.getItems().setAll(values); comboBox.setEditable(editable); comboBox.setId("billing-" + id); comboBox.setMaxWidth(Double.MAX_VALUE); return comboBox;
    }
}
