/*
 * A DecimalInputField whose only change is that its constructor passes the value 2 to the parent
 * class.
 */
package in.ovid.retailpos.component;

public class TwoDecimalField extends DecimalInputField {
    public TwoDecimalField() {
        super(2);
    }
}
