/*
 * Gives grid cells a text field for money amounts, where empty text reads back as null rather than
 * zero.
 */
package in.ovid.retailpos.component.editor;

import java.math.BigDecimal;

import in.ovid.retailpos.service.BillingSettingsService;
import javafx.scene.Node;
import javafx.scene.control.TextField;

/**
 * Editor for decimal fields.
 *
 * The entered text is parsed with
 * {@link BillingSettingsService#parseAmount(String)} and BigDecimal values are
 * shown using {@link BillingSettingsService#formatAmount(BigDecimal)}.
 */
public class DecimalEditor<T> implements Editor<T> {

    private final TextField textField = new TextField();

    public DecimalEditor() {
        textField.getStyleClass().add("grid-editor");
    }

    @Override
    public Node getNode() {
        return textField;
    }

    @Override
    public Object getValue() {
        String text = textField.getText();

        // Blank or whitespace-only text means no amount, so null is returned without calling
        // parseAmount.
        if (text == null || text.isBlank()) {
            return null;
        }

        return BillingSettingsService.parseAmount(text);
    }

    @Override
    public void setValue(Object value) {
        // Only BigDecimal values go through formatAmount; any other non-null value is shown with
        // toString, and null as empty text.
        textField.setText(
            value == null
                ? ""
                : value instanceof BigDecimal decimalValue
                    ? BillingSettingsService.formatAmount(decimalValue)
                    : value.toString()
        );
    }

    @Override
    public void focus() {
        textField.requestFocus();
        // All text is selected on focus so the first typed digit replaces the old amount.
        textField.selectAll();
    }

    @Override
    public void clear() {
        textField.clear();
    }
}
