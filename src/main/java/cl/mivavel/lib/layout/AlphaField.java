/*
 * Alphanumeric field: the given length with zero decimals; all value handling is inherited from
 * LayoutField.
 */
package cl.mivavel.lib.layout;

final class AlphaField extends LayoutField {

    private static final long serialVersionUID = 1L;

    AlphaField(Layout layout, String name, int length, String defValue) {
        super(layout, name, length, 0, defValue);
    }

    @Override
    public FieldType getType() {
        return FieldType.ALPHA;
    }

}
