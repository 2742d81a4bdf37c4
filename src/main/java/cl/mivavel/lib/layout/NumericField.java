/*
 * Unsigned variant of SignedField: a negative number is refused in strict mode and otherwise
 * stored as its absolute value, so -12.50 is written as 12.50.
 */
package cl.mivavel.lib.layout;

import java.math.BigDecimal;

final class NumericField extends SignedField {

    private static final long serialVersionUID = 1L;

    NumericField(Layout layout, String name, int length, int decimals, String defValue) {
        super(layout, name, length, decimals, defValue);
    }

    @Override
    public FieldType getType() {
        return FieldType.NUMERIC;
    }

    @Override
    public void setNumber(LayoutMessage msg, int idx, BigDecimal num) {
        // Null and non-negative values reach SignedField unchanged.
        if (num != null && num.signum() < 0) {
            // en modo estricto se rechaza negativo; si no, se graba valor absoluto
            if (msg.isStrict()) {
                throw new IllegalArgumentException("Number is negative: " + num);
            }
            num = num.negate();
        }
        super.setNumber(msg, idx, num);
    }

}
