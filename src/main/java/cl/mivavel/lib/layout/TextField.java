/*
 * Text field of the given length with no scale; reporting its type is its only behaviour beyond
 * LayoutField.
 */
package cl.mivavel.lib.layout;

/**
 * Campo de texto
 */
final class TextField extends LayoutField {
	private static final long serialVersionUID = 1L;

	TextField(Layout layout, String name, int length, String defValue) {
		super(layout, name, length, 0, defValue);
	}

	@Override
	public final FieldType getType() {
		return FieldType.TEXT;
	}
}
