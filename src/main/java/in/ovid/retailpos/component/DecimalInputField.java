package in.ovid.retailpos.component;

import java.math.BigDecimal;

import in.ovid.retailpos.service.BillingSettingsService;
import javafx.scene.control.TextField;

/**
 * Text field for a decimal number with a fixed number of fraction digits. The text is read in the
 * configured number format through {@link BillingSettingsService#parseAmount(String)}.
 */
public class DecimalInputField extends TextField {
    private final int fractionDigits;

    public DecimalInputField(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    /**
     * Never returns null: blank or badly formed text, or more fraction digits than the field
     * allows, throw IllegalArgumentException with a message for the user.
     */
    public BigDecimal getDecimalValue() {
        BigDecimal value = BillingSettingsService.parseAmount(getText());
        // 2.500 strips to 2.5, so trailing zeros never count against the limit.
        if (value.stripTrailingZeros().scale() > fractionDigits)
            throw new IllegalArgumentException("Enter at most " + fractionDigits + " decimal places.");
        // The value keeps its parsed scale: "2.500" with 1 allowed digit passes and returns 2.500,
        // not 2.5.
        return value;
    }
}
