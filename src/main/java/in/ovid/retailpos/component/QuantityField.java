package in.ovid.retailpos.component;

/** Decimal input field with three fractional digits for quantities. */
public class QuantityField extends DecimalInputField {
    public QuantityField() {
        // 3 fractional digits allow quantities down to 0.001.
        super(3);
    }
}
