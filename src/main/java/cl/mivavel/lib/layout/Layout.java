package cl.mivavel.lib.layout;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application message layout.
 * <br><br>The Layout class provides the metadata required to handle an application message, used together
 * with {@link LayoutMessage} instances. Refer to {@link LayoutLoader} for a way of obtaining layouts.
 * <br><br>The layout includes the set of {@link LayoutField fields} that are defined for the message. These fields represent
 * instructions on how to locate and extract the value for a specific field on the message.
 * <br><br>A layout is created either by adding its fields and completing it, or by compiling its text definition.
 */
public final class Layout implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");

    /**
     * The map gives lookup by normalized name, and the list keeps the order fields were added,
     * which toString() relies on to rebuild the specification.
     */
    private final Map<String, LayoutField> fieldMap = new HashMap<>(32);
    private final List<LayoutField> fieldList = new ArrayList<>(32);
    /**
     * Read-only view of fieldList, created once in the constructor and handed out by fields().
     */
    private final Collection<LayoutField> fieldCol;

    /**
     * The list currently open for new fields; null outside a list. Only one list can be open at a
     * time.
     */
    private ListField layoutParent;
    /**
     * A non-null signature is what marks the layout as complete.
     */
    private String layoutSignature;
    private Locale layoutLocale;
    private String layoutName;
    /**
     * Running length while fields are added; inside an open list it counts only that list's
     * fields.
     */
    private int layoutLength;

    public Layout() {
        this.fieldCol = Collections.unmodifiableCollection(this.fieldList);
        this.layoutLocale = Locale.getDefault();
    }

    /**
     * Returns the layout name. If the layout is not complete, returns null.
     */
    public final String getName() {
        // The name is hidden until complete, even though setName() stores it earlier.
        return isComplete() ? layoutName : null;
    }

    /**
     * Defines the layout name. Cannot be called once the layout is complete.
     */
    public final void setName(final String name) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("layout name is null or empty");
        } else if (isComplete()) {
            throw new IllegalStateException("Layout definition is complete");
        } else {
            // Stored upper-cased, so "abc" and "ABC" name the same layout.
            this.layoutName = name.toUpperCase();
        }
    }

    /**
     * Returns the layout length. If the layout is not complete, the method returns zero.
     */
    public final int getLength() {
        return isComplete() ? layoutLength : 0;
    }

    /**
     * Returns the layout signature. If the layout is not complete, the method returns null.
     */
    public final String getSignature() {
        return layoutSignature;
    }

    /**
     * Returns the locale to be used for formatting numeric and date field values.
     */
    public final Locale getLocale() {
        return this.layoutLocale;
    }

    /**
     * Sets the locale to be used for formatting numeric and date field values.
     */
    public final void setLocale(final Locale locale) {
        // Unlike most setters, this one is allowed only after completion, because the locale is
        // pushed to fields taken from fields(), which is empty before then.
        if (locale == null) {
            throw new NullPointerException("layout locale is null");
        } else if (!isComplete()) {
            throw new IllegalStateException("Layout definition is not complete");
        } else {
            this.layoutLocale = locale; // store it
            // now pass it on to the layout fields, if any
            for (LayoutField field : this.fields()) {
                field.applyLocale(locale);
            }
        }
    }

    /**
     * Returns the layout field identified by the specified name. If the layout is not complete, returns null.
     */
    public final LayoutField getField(final String name) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("Field name is null or empty");
        } else {
            // The caller must pass the normalized name; no normalization is applied here, so "a-b"
            // will not find "A_B".
            return this.isComplete() ? this.fieldMap.get(name) : null;
        }
    }

    /**
     * Checks if a field with the given name exists within this layout. Returns false if the layout is not complete.
     */
    public final boolean exists(final String name) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("Field name is null or empty");
        } else {
            return this.isComplete() && this.fieldMap.containsKey(name);
        }
    }

    /**
     * Returns the collection of fields defined for this layout. If the layout is not complete, returns an empty collection.
     */
    public final Collection<LayoutField> fields() {
        return this.isComplete() ? this.fieldCol : Collections.emptyList();
    }

    /**
     * Adds a new field to the layout. Cannot be called once the layout is complete.
     * <br><br>Note that in order to define a list, you need to add two special fields. If the fields
     * represents the opening of a list, the field will be of List[LB] type. If it represents the
     * closing of a list, the field is of List-EOL[LE] type.
     * @param type Layout field type.
     * @param name Layout field name.
     * @param size The size to assign to the field.
     * @param scale Number of decimals. If zero, the number is interpreted as an integer.
     * @param value The layout field default value.
     * @return The layout field that was added to the layout, or null if the field is
     * a list-end delimiter.
     */
    public final LayoutField addField(final FieldType type, final String name, final int size, final int scale, final String value) {
        if (type == null) {
            throw new NullPointerException("Field type is null");
        }
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("Field name is null or empty");
        }
        if (this.isComplete()) {
            throw new IllegalStateException("Layout definition is complete");
        }
        final String fixedName = Layout.normalizeName(name);
        final LayoutField field;
        switch (type) {
            case ALPHA:
                field = new AlphaField(this, fixedName, size, value);
                // Each plain field starts at the current length and then extends it by its own
                // length. For example, fields of 4 and 6 get offsets 0 and 4, and the length
                // becomes 10.
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case DATE:
                field = new DateField(this, fixedName, size, value);
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case NUMERIC:
                field = new NumericField(this, fixedName, size, scale, value);
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case SIGNED:
                field = new SignedField(this, fixedName, size, scale, value);
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case TEXT:
                field = new TextField(this, fixedName, size, value);
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case RUT:
                field = new RutField(this, fixedName, size, value);
                this.layoutLength += field.attachParent(this.layoutParent, this.layoutLength);
                break;
            case LIST: {
                // Lists cannot be nested; opening a second list before closing the first is
                // rejected.
                if (this.layoutParent != null) {
                    throw new IllegalStateException("Missing end of list: " + this.layoutParent.getName());
                }
                this.layoutParent = new ListField(this, fixedName, size, scale, value);
                // The list's own offset is taken in the enclosing layout before the length is
                // reset.
                this.layoutParent.attachParent(null, this.layoutLength);
                field = this.layoutParent;
                // Reset so that fields inside the list get offsets relative to the start of the
                // list.
                this.layoutLength = 0;
                break;
            }
            case LISTEND:
                if (this.layoutParent == null) {
                    throw new IllegalStateException("Missing start of list: " + fixedName);
                }
                // configureLength() receives the total length of the list's fields and returns the
                // new running length of the layout.
                this.layoutLength = this.layoutParent.configureLength(fixedName, this.layoutLength);
                this.layoutParent = null;
                // The list-end marker is never stored as a field, so callers get null here.
                return null;
            default:
                throw new IllegalArgumentException("Unknown field type code: " + type);
        }
        // we now have a "field" reference, store it in our collections
        if (this.fieldMap.put(fixedName, field) != null) {
            throw new IllegalArgumentException("Field " + fixedName + " already defined");
        }
        this.fieldList.add(field);
        return field;
    }

    /**
     * Checks if this layout is complete. A complete layout is one in which the definition has
     * been accepted by calling the {@linkplain #complete(String) complete} method.
     */
    public final boolean isComplete() {
        return this.layoutSignature != null;
    }

    /**
     * Marks the layout as complete. Once complete, the layout definition cannot be changed anymore.
     * @param signature The layout signature. This is normally the value of the checksum field defined
     * on the layout, but it can be provided separately.
     */
    public final void complete(final String signature) {
        if (this.isComplete()) {
            throw new IllegalStateException("Layout definition is complete");
        }
        if (this.layoutParent != null) {
            throw new IllegalStateException("Missing end of list " + this.layoutParent.getName());
        }
        // A missing or empty signature is replaced by a fixed placeholder, because completion is
        // keyed on the signature being non-null.
        this.layoutSignature = signature != null && !signature.isEmpty() ? signature : "0000000000000000000000";

    }

    /**
     * {@inheritDoc}
     * <br><br>The description for the layout is printed in the format accepted by the compiler.
     * <br><br><strong>Note:</strong> toString() cannot be called on an incomplete layout, it throws an exception.
     */
    @Override
    public final String toString() {
        if (!isComplete()) {
            throw new IllegalStateException("Layout definition is not complete");
        }
        final StringBuilder sb = new StringBuilder(4000);
        // add the descriptive version line
        sb.append("VR:").append("1.0").append(':').append(getName()).append(':');
        // append the timestamp (date and time)
        final String timestamp = DateField.formatDate(timestampFormat, new Date());
        sb.append(timestamp).append('\n');

        // prepare to iterate over all fields in this layout
        LayoutField activeParent = null;

        for (LayoutField field : this.fields()) {
            // check if we need to close a parent field
            if (activeParent != null && field.getParent() == null) {
                Layout.appendField(sb, FieldType.LISTEND, activeParent);
                activeParent = null;
            }

            FieldType type;
            if ((type = field.getType()) == FieldType.LIST) {
                activeParent = field;
            }

            Layout.appendField(sb, type, field);
        }

        // check if we still have an open parent
        if (activeParent != null) {
            Layout.appendField(sb, FieldType.LISTEND, activeParent);
        }

        // add the checksum field
        sb.append("CS:").append(this.getLength());
        sb.append(':').append(this.getName());
        // ...along with the layout signature
        sb.append(':').append(this.getSignature());
        // add line-break
        sb.append('\n');
        // return the completed string value
        return sb.toString();
    }

    /**
     * Appends a field to a StringBuilder. Used for creating the layout representation string.
     * For lists, the occurs are written in place of the scale.
     * @param sb The StringBuilder where to append.
     * @param type The layout field type.
     * @param field The layout field which will be appended.
     */
    private static void appendField(final StringBuilder sb, final FieldType type, final LayoutField field) {
        // add field type
        sb.append(type.getAlias());
        // compute length and scale
        int len, dec = field.getScale(), size = field.getLength();
        switch (type) {
            case LIST:
                dec = field.getOccurs();
                len = size * dec;
                break;
            case LISTEND:
                // The list-end line never shows a scale.
                dec = 0;
                len = size * field.getOccurs();
                break;
            default:
                len = size;
        }
        // append size and scale (scale only when > 0)
        sb.append(':').append(len);
        if (dec > 0) {
            sb.append('.').append(dec);
        }
        // append field name
        sb.append(':').append(field.getName());
        // append default value (when defined)
        String value;
        // The default is printed as originally defined, not trimmed and not changed by later code.
        if ((value = field.getDefinedDefault()) != null) {
            sb.append(':').append(value);
        }
        sb.append('\n');
    }

    /**
     * Normalizes a name: converts it to upper-case and replaces hyphens with underscores.
     * @return A normalized field name, or null if the name is null.
     */
    public static String normalizeName(final String name) {
        if (name != null) {
            // Layout names and field names go through this, so "my-field" and "MY_FIELD" resolve
            // to the same key.
            return name.toUpperCase().replace('-', '_');
        } else {
            return null;
        }
    }

    /**
     * Pattern used to parse a layout field specification.
     */
    private static final Pattern linePattern = Pattern.compile("^(\\w+):(\\d+)(?:\\.(\\d+))?:([\\w-]+)(?::(.*))?$");

    /**
     * Obtains a layout instance from its text format.
     * @see #toString
     */
    public static Layout compile(final String specification, final boolean validate) {
        if (specification == null || specification.isEmpty()) {
            throw new NullPointerException("specification is null or empty");
        }

        final MessageDigest digest;
        try {
            // create the message digest
            digest = MessageDigest.getInstance("MD5");
        } catch (Throwable t) {
            throw new IllegalStateException("Could not obtain MD5 digest", t);
        }

        // start the layout definition
        String signature = null;
        final Layout layout = new Layout();

        // iterate over the specification lines
        final String[] lines = specification.split("\n");
        // Labelled so that the checksum case can leave the loop from inside the switch.
        scan: for (String line : lines) {
            // remove trailing CR, if any
            int pos = line.length();
            // Tolerates CRLF line endings, because the split is on LF only.
            if (pos > 0 && line.charAt(pos - 1) == '\r') {
                line = line.substring(0, pos - 1);
            }

            // attempt to match the line against our pattern
            final Matcher matcher;
            if (!(matcher = Layout.linePattern.matcher(line)).matches()) {
                // Any line that does not match, including a blank line, fails the whole
                // specification.
                throw new IllegalArgumentException("Invalid layout field: [" + line + "]");
            }

            final String alias = matcher.group(1);
            final String fsize = matcher.group(2);
            final String fscal = matcher.group(3);
            final String fname = matcher.group(4);
            final String fdval = matcher.group(5);

            // figure-out the field type
            final FieldType type = FieldType.fromAlias(alias);

            // either interpret the type or add a field to this layout
            switch (type) {
                case VERSION:
                    // The digest restarts at every version line, so only the text from the last
                    // version line onward is covered by the signature.
                    digest.reset();
                    digest.update(("VR:1.0:" + fname).getBytes(StandardCharsets.ISO_8859_1));
                    // A second version line calls setName() again, which is allowed because the
                    // layout is not yet complete.
                    layout.setName(fname);
                    break;
                case CHECKSUM:
                    // For the checksum line, only the size and name are hashed; the recorded
                    // signature itself is excluded.
                    digest.update(("CS:" + fsize + ":" + fname).getBytes(StandardCharsets.ISO_8859_1));
                    signature = fdval;
                    // Lines after the checksum line are neither parsed nor hashed.
                    break scan; // lines after the checksum are ignored
                default:
                    digest.update(line.getBytes(StandardCharsets.ISO_8859_1));
                    final int size = Integer.parseInt(fsize);
                    final int scale = fscal != null ? Integer.parseInt(fscal) : 0;
                    // Fields before any version line are still added and hashed, but the next
                    // version line resets the digest.
                    layout.addField(type, fname, size, scale, fdval);
            }
        }

        // make sure the signature could be obtained from the given specification
        if (signature == null) {
            // Reaching the end without a checksum line is an error, even when validation is off.
            throw new IllegalArgumentException("Missing signature in layout specification");
        }

        // compute the signature digest and encode it as a string
        final String digestString = HexEncoder.encode(digest.digest());
        // The MD5 result of the hashed lines must equal the signature text exactly, in the case
        // produced by HexEncoder.
        if (validate && !digestString.equals(signature)) {
            throw new IllegalArgumentException("Invalid signature in layout specification");
        }

        // finally, complete the layout definition
        layout.complete(signature);
        return layout;
    }
}
