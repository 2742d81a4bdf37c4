/*
 * Repeating group: fieldLength is the width of one occurrence and fieldOccurs the count, so the
 * list spans fieldOccurs times fieldLength characters from fieldOffset. Index -1 in getString,
 * setString and setNull addresses that whole span; any other index addresses one occurrence
 * through getOffset.
 */
package cl.mivavel.lib.layout;

final class ListField extends LayoutField {

    private static final long serialVersionUID = 1L;

    ListField(Layout layout, String name, int length, int occurs, String defValue) {
        super(layout, name, length, 0, defValue);
        // A non-positive occurs falls back to the length argument: ListField(lo, "L", 3, 0, null)
        // gets 3 occurrences.
        fieldOccurs = (occurs > 0) ? occurs : length;
    }

    @Override
    public FieldType getType() {
        return FieldType.LIST;
    }

    @Override
    public final void setNull(LayoutMessage msg, int idx) {
        // marca nula la ocurrencia, o toda la lista con indice -1
        replaceValue(msg, idx, null);
    }

    @Override
    public final String getString(LayoutMessage msg, int i) {
        int start, end;
        if (i == -1) {
            start = this.fieldOffset;
            end = start + fieldOccurs * fieldLength;
        } else {
            start = getOffset(i);
            end = start + fieldLength;
        }
        // retorna valor de campo como substring
        return msg.substring(start, end);
    }

    @Override
    public void setString(LayoutMessage msg, int idx, String str) {
        replaceValue(msg, idx, str);
    }

    // fija longitud de cada ocurrencia y devuelve offset final de la lista
    final int configureLength(String listName, int length) {
        // The length given here replaces the constructor's. Example: offset 10 with 3 occurrences
        // of 20 characters returns 70, the offset just past the list.
        if (!fieldName.equals(listName)) {
            throw new IllegalArgumentException("Invalid list name: " + listName);
        }
        this.fieldLength = length;
        return this.fieldOffset + fieldOccurs * length;
    }

    private void replaceValue(LayoutMessage msg, int i, String val) {
        int start, end;
        if (i == -1) {
            start = this.fieldOffset;
            end = start + fieldOccurs * fieldLength;
        } else {
            start = getOffset(i);
            end = start + fieldLength;
        }
        msg.replace(start, end, val);
    }

}
