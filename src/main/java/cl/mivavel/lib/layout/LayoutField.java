package cl.mivavel.lib.layout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * Layout field definition.
 * <br><br>The layout instance uses a LayoutField representation to obtain the
 * metadata describing a field within a message.
 * <br><br>Field definitions are part of the more complete definition of a layout.
 * The layout definition comes from a text-based specification which consists of
 * multiple lines, each one describing one field.
 * <br><br>Once a layout definition is loaded, the compiler will create one of
 * the specific field instances to represent each of the fields defined in the
 * layout. Field instances are further classified into one of the {@linkplain FieldType supported types}.
 *
 * @see Layout
 */
public abstract class LayoutField implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Layout associated with this field instance.
     */
    final Layout fieldLayout;
    /**
     * Default value requested in the layout constructor.
     */
    final String fieldDefval;
    /**
     * This field's name.
     */
    final String fieldName;
    /**
     * Scale defined for this field.
     */
    final int fieldScale;
    /*
     * Default value currently associated with this field.
     */
    String fieldDefault;
    /**
     * Field's length.
     */
    int fieldLength;
    /**
     * Relative offset to the parent field where this field begins,
     * or to the beginning of the layout if the field has no parent. */
    int fieldOffset;
    /**
     * Number of occurs for this field. The occurs are derived from
     * the field's parent, if any. Note that the layout itself is
     * not considered a parent for the purposes of this occurs.
     */
    int fieldOccurs;
    /**
     * The parent list to which this field belongs, if any.
     */
    ListField fieldParent;

    //--------------------------------------------------------------------------------
    //--- Constructors
    //--------------------------------------------------------------------------------

    /**
     * Constructs a new LayoutField.
     * @param layout Parent Layout.
     * @param name Field name.
     * @param length Field length.
     * @param scale Scale associated with this field.
     * @param value Default value for the field, blank if none.
     */
    LayoutField(final Layout layout, final String name, final int length, final int scale, final String value) {
        // Rules: length is at least 1, and scale must lie between 0 and length.
        if (layout == null) {
            throw new NullPointerException("layout is null");
        } else if (name == null || name.isBlank()) {
            throw new NullPointerException("name is null or empty");
        } else if (length <= 0) {
            throw new IllegalArgumentException("Invalid length: " + length);
        } else if (scale < 0 || scale > length) {
            throw new IllegalArgumentException("Invalid scale: " + scale);
        }
        // continue the constructor
        this.fieldLayout = layout;
        // The raw default is kept for toString(), while the trimmed copy is what gets written into
        // messages.
        this.fieldDefval = value;
        this.fieldScale  = scale;
        this.fieldName   = name;
        this.fieldDefault = value != null ? value.trim() : "";
        this.fieldLength = length;
        // these are the defaults
        this.fieldParent = null;
        this.fieldOffset = 0;
        // A field outside any list has exactly one occurrence, so occur 0 is its only valid index.
        this.fieldOccurs = 1;
    }

    //--------------------------------------------------------------------------------
    //--- Layout field attributes
    //--------------------------------------------------------------------------------

    /**
     * Returns the type of this field.
     */
    public abstract FieldType getType();

    /**
     * Returns the parent layout for this field instance.
     */
    public final Layout getLayout() { return this.fieldLayout; }
    /** Name of this field. */
    public final String getName() { return this.fieldName; }
    /** Configured length for this field. */
    public final int getLength() { return this.fieldLength; }
    /** Configured scale for this field. */
    public final int getScale() { return this.fieldScale; }
    /** Configured number of occurs for this field. */
    public final int getOccurs() { return this.fieldOccurs; }
    /** Applies a new locale settings for this field. Does nothing by default. */
    void applyLocale(final Locale locale) { }

    /**
     * Returns the default value defined for this field in the layout
     * definition.
     */
    public final String getDefinedDefault() { return this.fieldDefval; }
    /**
     * Returns the default value currently defined for this field.
     */
    public String  getDefault() { return this.fieldDefault; }
    /**
     * Writes the default value of this field into the message.
     */
    public void setDefault(final LayoutMessage message, final int occur) {
        this.setString(message, occur, this.getDefault());
    }

    /** Attaches this field to a parent list. */
    final int attachParent(final ListField parent, final int offset) {
        // A field inside a list takes the list's occurs as they are at attach time.
        if (parent != null)
            this.fieldOccurs = parent.getOccurs();
        this.fieldParent = parent;
        this.fieldOffset = offset;
        // The return value is what Layout adds to its running length.
        return this.fieldLength; // returns the length taken by this field
    }

    /**
     * Gets the parent list field which contains this one, if any.
     */
    public final LayoutField getParent() {
        return this.fieldParent;
    }

    /**
     * Returns the absolute offset for this field. When the field is part of a list,
     * the offset calculates the location for the nth {@code occur}, which must be
     * within the range 0.. number of occurs for this field.
     * @param occur List index, used to obtain the offset for the nth occur of the field.
     * @return Offset where this field, within the given occur, is located on a buffer.
     */
    public final int getOffset(final int occur) {
        LayoutField parent;
        // A field inside a list has an offset relative to the list, so its position is the start
        // of the list's occurrence plus its own offset. For example, a list at offset 10 with
        // length 8 and a child at offset 2 puts occur 1 of the child at 10 + 8 + 2 = 20. The range
        // check is left to the list.
        if ((parent = this.fieldParent) != null) {
            return parent.getOffset(occur) + this.fieldOffset;
        } else {
            // Top-level fields must be in the range 0 to occurs minus 1.
            if (occur < 0 || occur >= this.fieldOccurs) {
                throw new IndexOutOfBoundsException("Index out-of-bounds: " + occur);
            }
            return (this.fieldOffset + (this.fieldLength * occur));
        }
    }

    //--------------------------------------------------------------------------------
    //--- Common operations supported by all field types
    //--------------------------------------------------------------------------------

    /**
     * Returns the field value formatted as a string. The value is obtained from the
     * arguments passed, together with this field's offset and length.
     */
    public final String getSequence(final LayoutMessage message, final int occur) {
        if (message == null) {
            throw new NullPointerException("message is null");
        } else {
            final int start = this.getOffset(occur), end = start + this.fieldLength;
            return message.substring(start, end);
        }
    }

    /**
     * Writes the string representation for this field's value into the message.
     */
    public final void setSequence(final LayoutMessage message, final int occur, final String text) {
        if (message == null) {
            throw new NullPointerException("message is null");
        } else if (message.isStrict() && text != null && text.length() > this.fieldLength) {
            throw new IllegalArgumentException("value is too long: " + text);
        }
        // replace the string representation for this value
        final int start = this.getOffset(occur), end = start + this.fieldLength;
        message.replace(start, end, text);
    }

    /**
     * Checks if the field value is NULL.
     */
    public final boolean isNull(final LayoutMessage message, final int occur) {
        if (message == null) {
            throw new NullPointerException("message is null");
        } else {
            final int start = this.getOffset(occur), end = start + this.fieldLength;
            return message.isNull(start, end);
        }
    }

    /**
     * Sets the field value to NULL.
     */
    public void setNull(final LayoutMessage message, final int occur) {
        this.setSequence(message, occur, null);
    }

    //--------------------------------------------------------------------------------
    //--- Standardized field interface
    //--------------------------------------------------------------------------------

    /**
     * Attempts to return the field value as a string. The default implementation
     * invokes {@link #getString getString()}. Specific field types are encouraged to override this.
     */
    String readString(final LayoutMessage message, final int occur) {
        return this.getString(message, occur);
    }

    /**
     * Returns the field value as a string. The default implementation
     * invokes {@link #getSequence getSequence()}. Specific field types
     * should override this, if required.
     */
    public String getString(final LayoutMessage message, final int occur) {
        return this.getSequence(message, occur);
    }

    /**
     * Stores a string value on the layout message. The default implementation
     * invokes {@link #setSequence setSequence()}. Specific field types
     * should override this, if required.
     */
    public void setString(final LayoutMessage message, final int occur, final String value) {
        this.setSequence(message, occur, value);
    }

    /**
     * Returns the field value as a character value.
     */
    public final Character getChar(final LayoutMessage message, final int occur) {
        final String sequence = this.getString(message, occur);
        // An empty or null value reads as a space, never as null.
        return (sequence != null && sequence.length() > 0 ? sequence.charAt(0) : ' ');
    }

    /**
     * Stores a character value on the layout message.
     */
    public final void setChar(final LayoutMessage message, final int occur, final Character value) {
        this.setString(message, occur, value != null ? String.valueOf(value) : null);
    }

    /**
     * Returns the field value as a decimal number. The default implementation
     * throws an {@link UnsupportedOperationException}, so that only numeric fields
     * will override this method and then return a valid {@code java.math.BigDecimal}.
     */
    public BigDecimal getNumber(final LayoutMessage message, final int occur) {
        throw new UnsupportedOperationException("Field " + this.fieldName + " is not a NUMBER");
    }

    /**
     * Stores a BigDecimal value on the layout message. The default implementation
     * throws an {@link UnsupportedOperationException}, so that only numeric fields
     * will override this method and perform the desired store operation.
     */
    public void setNumber(final LayoutMessage message, final int occur, final BigDecimal value) {
        throw new UnsupportedOperationException("Field " + this.fieldName + " is not a NUMBER");
    }

    /**
     * Returns the field value as a double value.
     */
    public final Double getDouble(final LayoutMessage message, final int occur) {
        final BigDecimal number = this.getNumber(message, occur);
        return number != null ? number.doubleValue() : null;
    }

    /**
     * Stores a double value on the layout message.
     */
    public final void setDouble(final LayoutMessage message, final int occur, final Double value) {
        // Going through Double.toString keeps the short decimal form, so 0.1 becomes 0.1 and not
        // the long binary expansion.
        this.setNumber(message, occur, value != null ? new BigDecimal(Double.toString(value)) : null);
    }

    /**
     * Returns the field value as an integer value.
     */
    public final Integer getInteger(final LayoutMessage message, final int occur) {
        final BigDecimal number = this.getNumber(message, occur);
        // Narrowing drops any fraction and can wrap values outside the int range.
        return number != null ? number.intValue() : null;
    }

    /**
     * Stores an integer value on the layout message.
     */
    public final void setInteger(final LayoutMessage message, final int occur, final Integer value) {
        this.setNumber(message, occur, value != null ? BigDecimal.valueOf(value) : null);
    }

    /**
     * Returns the field value as a long value.
     */
    public final Long getLong(final LayoutMessage message, final int occur) {
        final BigDecimal number = this.getNumber(message, occur);
        return number != null ? number.longValue() : null;
    }

    /**
     * Stores a long value on the layout message.
     */
    public final void setLong(final LayoutMessage message, final int occur, final Long value) {
        this.setNumber(message, occur, value != null ? BigDecimal.valueOf(value) : null);
    }

    /**
     * Returns the field value as a date value.
     */
    public Date getDate(final LayoutMessage message, final int occur) {
        throw new UnsupportedOperationException("Field " + this.fieldName + " is not a DATE");
    }

    /**
     * Stores a date value on the layout message.
     */
    public void setDate(final LayoutMessage message, final int occur, final Date value) {
        throw new UnsupportedOperationException("Field " + this.fieldName + " is not a DATE");
    }
}
