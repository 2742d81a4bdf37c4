/*
 * Holds one fixed-width text record as a character array and reads or writes its fields through a
 * Layout, whose LayoutField objects know each field's offset and length and call back into
 * substring, replace and isNull here. Named accessors look the field up with requireField and
 * delegate to it, at occurrence 0 unless an index is given. A field is null when its first
 * character is SUB (0x1A) and blank when it holds only spaces. Writes past the current text grow
 * the array with spaces. initFields fills defaults or copies a compatible message, and toXml
 * renders the fields as a DOM tree.
 */
package cl.mivavel.lib.layout;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.XmlUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LayoutMessage implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Shared zero-length array used for null or empty text, so setText never leaves chars null.
     */
    private static final char[] EMPTY_CHARS = new char[0];

    /**
     * Read once at class load with Boolean.getBoolean, so it is true only when the system property
     * is "true", ignoring case. setDefaultStrict changes it later, but only messages built
     * afterwards see the change, because each instance copies it into strict.
     */
    private static boolean STRICT_DEFAULT = Boolean.getBoolean("cl.mivavel.layout.message.strict");
    /**
     * Same mechanism as STRICT_DEFAULT, for the sign flag copied into signANSI.
     */
    private static boolean SIGN_ANSI_DEFAULT = Boolean.getBoolean("cl.mivavel.layout.message.ansi");

    private boolean signANSI = SIGN_ANSI_DEFAULT;
    /**
     * Per-message flag that fields consult; NumericField, for example, rejects a negative number
     * when it is set and otherwise stores the absolute value.
     */
    private boolean strict = STRICT_DEFAULT;

    private Layout layout;
    /**
     * Raw record text that field offsets index directly; it grows only through ensureCapacity, and
     * setText replaces it whole.
     */
    private char[] chars;

    public LayoutMessage() {
        this(null, null);
    }

    public LayoutMessage(String str) {
        this(str, null);
    }

    public LayoutMessage(Layout layout) {
        this(null, layout);
    }

    /**
     * Text is set before the layout and is not checked against it, so the text may be shorter or
     * longer than the layout length.
     */
    public LayoutMessage(String str, Layout layout) {
        setText(str);
        setLayout(layout);
    }

    public final boolean isStrict() {
        return strict;
    }

    public final void setStrict(boolean strict) {
        this.strict = strict;
    }

    public static boolean getDefaultStrict() {
        return STRICT_DEFAULT;
    }

    public static void setDefaultStrict(boolean strict) {
        STRICT_DEFAULT = strict;
    }

    public final boolean isSignANSI() {
        return signANSI;
    }

    public final void setSignANSI(boolean signANSI) {
        this.signANSI = signANSI;
    }

    public static boolean getDefaultSignANSI() {
        return SIGN_ANSI_DEFAULT;
    }

    public static void setDefaultSignANSI(boolean signANSI) {
        SIGN_ANSI_DEFAULT = signANSI;
    }

    public final String getText() {
        return new String(chars);
    }

    public final String getTextTrim() {
        char[] arr = chars;
        int len = arr.length;
        // Drops trailing spaces only, not tabs or other whitespace: "AB C  " gives "AB C".
        while (len > 0 && arr[len - 1] == ' ') {
            len--;
        }
        return new String(arr, 0, len);
    }

    public final void setText(String text) {
        if (text == null) {
            chars = EMPTY_CHARS;
            return;
        }

        int len = text.length();
        // Empty and null text both map to the shared empty array.
        if (len == 0) {
            chars = EMPTY_CHARS;
            return;
        }

        chars = new char[len];
        text.getChars(0, len, chars, 0);
    }

    /**
     * Verifica si campo es nulo segun 1ra posicion de campo, con valor 0x1A (SUB)
     */
    public final boolean isNull(int start, int end) {
        char[] arr = chars;
        // A field that starts past the end of the text has not been written yet, so it counts as
        // not null.
        if (start >= arr.length) {
            return false;
        }
        // An empty or inverted range has no first position to test.
        if (end <= start) {
            return false;
        }
        // Only the first position decides; replace with null fills the whole range with SUB, but a
        // single SUB at the start is enough.
        if (arr[start] == 0x1a) {
            return true;
        }
        return false;
    }

    /**
     * Obtiene subcadena desde start hasta end sin considerar blancos al final
     */
    public final String substring(int start, int end) {
        // verifica si rango inicial de campo no esta en caracteres de mensaje
        char[] arr = chars;
        int len = arr.length;
        if (start >= len) {
            // no hay caracteres a obtener
            return "";
        }

        // verifica si primer caracter de campo es nulo con valor 0x1A (SUB)
        if (arr[start] == 0x1a) {
            // campo nulo no tiene contenido
            return null;
        }

        // verifica si rango final de campo esta en caracteres de mensaje
        // si no esta, se recorta la longitud para obtener menos caracteres
        if (end > len) {
            end = len;
        }

        // elimina espacios al final del campo
        while (end > start && arr[end - 1] == ' ') {
            end--;
        }

        // verifica si campo tiene contenido
        int flen = end - start;
        // Example with text "AB  X": substring(0, 4) trims to "AB", substring(2, 4) holds only
        // spaces and gives "", and substring(3, 9) is clipped to end 5 and gives " X". Callers get
        // null only for a SUB-marked field, and "" for a blank or unwritten one.
        return (flen > 0) ? new String(arr, start, flen) : ""; // se devuelve campo en blanco vacio
    }

    /**
     * Overwrites positions start to end-1 after growing the text to at least end, so the field
     * always ends up exactly end - start characters wide.
     */
    public final void replace(int start, int end, String str) {
        int len = end - start;
        // A zero or negative width writes nothing and does not grow the text.
        if (len <= 0) {
            return;
        }
        ensureCapacity(end);
        char[] arr = chars;
        if (str == null) {
            // valor nulo se marca con SUB en todo el rango
            while (start < end) {
                arr[start++] = 0x1a;
            }
            return;
        }
        int slen = str.length();
        // Longer values are cut to the field width: replace(0, 5, "ABCDEFG") stores "ABCDE", while
        // "AB" is stored as "AB" followed by three spaces.
        if (slen > len) {
            slen = len;
        }
        str.getChars(0, slen, arr, start);
        start += slen;
        while (start < end) {
            // rellena resto de contenido con blancos
            arr[start++] = ' ';
        }
    }

    /**
     * Grows to exactly minCapacity and pads the new positions with spaces, so unwritten fields
     * read back as blank through substring, not as null.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = chars.length;
        if (oldCapacity >= minCapacity) {
            return;
        }
        char[] oldValue = chars;
        char[] newValue = new char[minCapacity];
        System.arraycopy(oldValue, 0, newValue, 0, oldCapacity);
        for (int i = oldCapacity; i < minCapacity; i++) {
            newValue[i] = ' ';
        }
        chars = newValue;
    }

    public final Layout getLayout() {
        return layout;
    }

    public final void setLayout(Layout layout) {
        this.layout = layout;
    }

    /**
     * Returns the layout only when one is set and Layout.normalizeName gives equal results for
     * both names. A missing layout and a mismatched one both throw IllegalArgumentException.
     */
    public final Layout verifyLayout(String layoutName) {
        if (layoutName == null || layoutName.isEmpty()) {
            throw new NullPointerException("Layout name is null or empty");
        }
        Layout lo = this.layout;
        if (lo == null) {
            throw new IllegalArgumentException("Message layout is not " + layoutName);
        }
        if (!Layout.normalizeName(layoutName).equals(Layout.normalizeName(lo.getName()))) {
            throw new IllegalArgumentException("Message layout is not " + layoutName);
        }
        return lo;
    }

    /**
     * Pads the text to the layout length first so every offset exists, then writes each field's
     * default into every occurrence. LIST fields get no default of their own here. With no layout
     * the call does nothing.
     */
    public final void initFields() {
        Layout lo = this.layout;
        if (lo == null) {
            return;
        }
        ensureCapacity(lo.getLength());
        for (LayoutField lf : lo.fields()) {
            if (lf.getType() == FieldType.LIST) {
                continue;
            }
            int occurs = lf.getOccurs();
            for (int idx = 0; idx < occurs; idx++) {
                lf.setDefault(this, idx);
            }
        }
    }

    /**
     * Initializes from another message field by field. A field whose name exists in msg with the
     * same type is copied through the typed getter and setter, so each target field converts the
     * value to its own width and format; every other field gets its default. If msg or its layout
     * is null this falls back to initFields(); if this message has no layout it does nothing.
     */
    public final void initFields(LayoutMessage msg) {
        if (msg == null || msg.getLayout() == null) {
            initFields();
            return;
        }
        Layout lo = this.layout;
        if (lo == null) {
            return;
        }
        ensureCapacity(lo.getLength());
        for (LayoutField field : lo.fields()) {
            FieldType type = field.getType();
            if (type == FieldType.LIST) {
                continue;
            }
            // The occurrence count comes from this layout's field, so the source is read at
            // indexes 0 to occurs-1.
            int occurs = field.getOccurs();
            String name = field.getName();
            LayoutField srcField = msg.getField(name);
            if (srcField != null && type == srcField.getType()) {
                switch (type) {
                    case ALPHA:
                    case RUT:
                    case TEXT:
                        for (int idx = 0; idx < occurs; idx++) {
                            field.setString(this, idx,
                                srcField.getString(msg, idx));
                        }
                        break;
                    // Copying through Date lets a 6-character yyMMdd source fill an 8-character
                    // yyyyMMdd target, because each DateField parses and formats with its own
                    // pattern.
                    case DATE:
                        for (int idx = 0; idx < occurs; idx++) {
                            field.setDate(this, idx,
                                srcField.getDate(msg, idx));
                        }
                        break;
                    case NUMERIC:
                    case SIGNED:
                        for (int idx = 0; idx < occurs; idx++) {
                            field.setNumber(this, idx,
                                srcField.getNumber(msg, idx));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Field " + name + " has unknown type " + type);
                }
            } else {
                for (int i = 0; i < occurs; i++) {
                    field.setDefault(this, i);
                }
            }
        }
    }

    /**
     * Throws instead of returning null: IllegalStateException without a layout, and
     * IllegalArgumentException for a name the layout lacks. Every named accessor below goes
     * through it.
     */
    private LayoutField requireField(String name) {
        Layout lo = layout;
        if (lo == null) {
            throw new IllegalStateException("Message layout is not defined");
        }
        LayoutField lf = lo.getField(name);
        if (lf == null) {
            throw new IllegalArgumentException("Undefined field: " + name);
        }
        return lf;
    }

    /**
     * Lenient lookup that returns null when there is no layout or no such field.
     */
    public final LayoutField getField(String name) {
        Layout lo = layout;
        return (lo != null) ? lo.getField(name) : null;
    }

    public final boolean exists(String name) {
        Layout lo = layout;
        return (lo != null) ? lo.exists(name) : false;
    }

    public final int getOccurs(String name) {
        return requireField(name).getOccurs();
    }

    /**
     * Forms without an index address occurrence 0.
     */
    public final boolean isNull(String name) {
        return isNull(name, 0);
    }

    public final boolean isNull(String name, int index) {
        return requireField(name).isNull(this, index);
    }

    public final void setNull(String name) {
        setNull(name, 0);
    }

    public final void setNull(String name, int index) {
        requireField(name).setNull(this, index);
    }

    public final String getSequence(String name) {
        return getSequence(name, 0);
    }

    public final String getSequence(String name, int index) {
        return requireField(name).getSequence(this, index);
    }

    public final void setSequence(String name, String str) {
        setSequence(name, 0, str);
    }

    public final void setSequence(String name, int index, String str) {
        requireField(name).setSequence(this, index, str);
    }

    public final String getString(String name) {
        return getString(name, 0);
    }

    public final String getString(String name, int index) {
        return requireField(name).getString(this, index);
    }

    public final void setString(String name, String str) {
        setString(name, 0, str);
    }

    public final void setString(String name, int index, String str) {
        requireField(name).setString(this, index, str);
    }

    public final Character getChar(String name) {
        return getChar(name, 0);
    }

    public final Character getChar(String name, int index) {
        return requireField(name).getChar(this, index);
    }

    public final void setChar(String name, Character ch) {
        setChar(name, 0, ch);
    }

    public final void setChar(String name, int index, Character ch) {
        requireField(name).setChar(this, index, ch);
    }

    public final BigDecimal getNumber(String name) {
        return getNumber(name, 0);
    }

    public final BigDecimal getNumber(String name, int index) {
        return requireField(name).getNumber(this, index);
    }

    public final void setNumber(String name, BigDecimal num) {
        setNumber(name, 0, num);
    }

    public final void setNumber(String name, int index, BigDecimal num) {
        requireField(name).setNumber(this, index, num);
    }

    public final Double getDouble(String name) {
        return getDouble(name, 0);
    }

    public final Double getDouble(String name, int index) {
        return requireField(name).getDouble(this, index);
    }

    public final void setDouble(String name, Double val) {
        setDouble(name, 0, val);
    }

    public final void setDouble(String name, int index, Double val) {
        requireField(name).setDouble(this, index, val);
    }

    public final Integer getInteger(String name) {
        return getInteger(name, 0);
    }

    public final Integer getInteger(String name, int index) {
        return requireField(name).getInteger(this, index);
    }

    public final void setInteger(String name, Integer val) {
        setInteger(name, 0, val);
    }

    public final void setInteger(String name, int index, Integer val) {
        requireField(name).setInteger(this, index, val);
    }

    public final Long getLong(String name) {
        return getLong(name, 0);
    }

    public final Long getLong(String name, int index) {
        return requireField(name).getLong(this, index);
    }

    public final void setLong(String name, Long val) {
        setLong(name, 0, val);
    }

    public final void setLong(String name, int index, Long val) {
        requireField(name).setLong(this, index, val);
    }

    public final Date getDate(String name) {
        return getDate(name, 0);
    }

    public final Date getDate(String name, int index) {
        return requireField(name).getDate(this, index);
    }

    public final void setDate(String name, Date date) {
        setDate(name, 0, date);
    }

    public final void setDate(String name, int index, Date date) {
        requireField(name).setDate(this, index, date);
    }

    /**
     * Builds a DOM document with one root element named after the layout and one child per
     * non-null top-level field, then serializes it with a Transformer set up from the arguments.
     * Values come from readString, not getString, so a date appears as yyyy-MM-dd in XML although
     * getString gives dd-MM-yyyy.
     */
    public final String toXml(boolean omitXmlDeclaration, String encoding, boolean indent, int indentAmount) {
        if (encoding == null || encoding.isEmpty()) {
            throw new NullPointerException("encoding is null or empty");
        }
        if (indentAmount < 0) {
            throw new IllegalArgumentException("indentation amount is negative");
        }
        Document doc;
        Layout lo = this.layout;
        if (lo != null) {
            doc = XmlUtil.getDocument();
            Element el = doc.createElement(lo.getName());
            doc.appendChild(el);
            // recorre campos del formato
            List<LayoutField> list = new ArrayList<>(10);
            Iterator<LayoutField> it = lo.fields().iterator();
            while (it.hasNext()) {
                LayoutField lf = it.next();
                // The fields that follow a list in fields() and have a non-null parent are taken
                // as its children, collected until the next top-level field. The loop repeats
                // because that next field may itself be a list.
                while (lf instanceof ListField) {
                    ListField field = (ListField) lf;
                    int occurs = field.getOccurs();
                    String child = field.getName();
                    list.clear();
                    // Stays null when the list is the last top-level field; the check after the
                    // loop then skips it.
                    lf = null;
                    while (it.hasNext()) {
                        LayoutField grand = it.next();
                        if (grand.getParent() == null) {
                            lf = grand;
                            break;
                        }
                        list.add(grand);
                    }
                    int size = list.size();
                    for (int idx = 0; idx < occurs; idx++) {
                        // The loop uses break, not continue, so the first null occurrence ends the
                        // list and later occurrences are not written even if they hold data.
                        if (field.isNull(this, idx)) {
                            // campo nulo no se añade a mensaje
                            break;
                        }
                        // Each occurrence becomes an element named after the list, with one
                        // element per child field read at the same occurrence index.
                        Element childElement = doc.createElement(child);
                        for (int k = 0; k < size; k++) {
                            LayoutField grand = list.get(k);
                            Element grandElement = doc.createElement(grand.getName());
                            String value = grand.readString(this, idx);
                            // An empty or null value still produces the element, only without
                            // text.
                            if (value != null && value.length() > 0) {
                                grandElement.appendChild(doc.createTextNode(value));
                            }
                            childElement.appendChild(grandElement);
                        }
                        el.appendChild(childElement);
                    }
                }
                // Top-level fields are rendered from occurrence 0 only.
                if (lf == null || lf.isNull(this, 0)) {
                    // campo nulo no se añade a mensaje
                    continue;
                }
                Element childElement = doc.createElement(lf.getName());
                String value = lf.readString(this, 0);
                if (value != null && value.length() > 0) {
                    childElement.appendChild(doc.createTextNode(value));
                }
                el.appendChild(childElement);
            }
        } else {
            // Without a layout, the whole untrimmed text goes into a single MESSAGE element.
            doc = XmlUtil.getDocument();
            Element el = doc.createElement("MESSAGE");
            doc.appendChild(el);
            String text = getText();
            if (text != null && text.length() > 0) {
                el.appendChild(doc.createTextNode(text));
            }
        }
        // convierte documento xml a String
        Transformer transformer = XmlUtil.getTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        // The indent-amount property is set only when indenting, so indentAmount is otherwise
        // ignored.
        if (indent) {
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indentAmount));
        }
        StringWriter writer = new StringWriter();
        DOMSource domSource = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(writer);
        try {
            transformer.transform(domSource, streamResult);
        } catch (TransformerException e) {
            // Wrapped as unchecked so callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    /**
     * Defaults: no XML declaration, UTF-8, no indentation.
     */
    public final String toXml() {
        return toXml(true, "UTF-8", false, 0);
    }

    @Override
    public String toString() {
        // Trailing spaces are dropped, so toString differs from getText for padded records.
        return getTextTrim();
    }

    /**
     * Copies both flags and the text but shares the Layout object; after the copy, changes to
     * either message's text do not affect the other.
     */
    public final void copyFrom(LayoutMessage source) {
        if (source == null) {
            throw new NullPointerException("source is null");
        }
        this.signANSI = source.signANSI;
        this.strict = source.strict;
        this.layout = source.layout;
        this.chars = (source.chars != null) ? source.chars.clone() : null;
    }

    // Similar a metodo clone de clase Object
    @Override
    public LayoutMessage clone() {
        LayoutMessage copy;
        try {
            copy = (LayoutMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            // nunca ocurre cuando implementas Cloneable
            throw new InternalError("Could not clone LayoutMessage");
        }
        // copia arreglo de caracteres; el layout se comparte
        if (chars != null) {
            copy.chars = chars.clone();
        }
        return copy;
    }

    public final Message toMessage() {
        // The Message carries the trimmed text and, when a layout is set, its name under the
        // LayoutName label.
        Message msg = new Message(getTextTrim());
        Layout lo = this.layout;
        if (lo != null) {
            msg.putLabel(Message.Label.LayoutName, lo.getName());
        }
        return msg;
    }

}
