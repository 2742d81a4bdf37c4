package cl.mivavel.lib.layout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date stored as 4 (yyMM), 6 (yyMMdd) or 8 (yyyyMMdd) characters; strings in and out of
 * getString/setString use dd-MM-yyyy.
 */
final class DateField extends LayoutField {

    private static final long serialVersionUID = 1L;
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are only used inside
     * synchronized blocks.
     */
    private static final SimpleDateFormat DMY_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat YYMM_FORMAT = new SimpleDateFormat("yyMM");
    private static final SimpleDateFormat YYMMDD_FORMAT = new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat YYYYMMDD_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    // String con fecha nula
    private final String nullDate;
    // Formato de fecha
    private final SimpleDateFormat dateFormat;
    // Indica si fecha por default es la fecha actual ("*")
    private final boolean isSpecialDefault;
    // Fecha por default
    private final Date defaultDate;

    DateField(Layout layout, String name, int length, String defValue) {
        super(layout, name, length, 0, defValue);
        switch (length) {
            case 4:
                // yyMM
                nullDate = "0000";
                dateFormat = YYMM_FORMAT;
                break;
            case 6:
                // yyMMdd
                nullDate = "000000";
                dateFormat = YYMMDD_FORMAT;
                break;
            case 8:
                // yyyyMMdd
                nullDate = "00000000";
                dateFormat = YYYYMMDD_FORMAT;
                break;
            default:
                throw new IllegalArgumentException("Invalid date length: " + length);
        }
        // Without a default value the default is 01-01-0001; "*" means the current time at each
        // use.
        if (defValue == null || defValue.trim().isBlank()) {
            // default 01-01-0001
            fieldDefault = "01-01-0001";
        }
        isSpecialDefault = "*".equals(fieldDefault);
        if (isSpecialDefault) {
            // toda nueva fecha es la fecha y hora actual
            defaultDate = new Date();
        } else {
            // Parsed here so an invalid default fails when the layout is built, not when a message
            // is read.
            defaultDate = parseDate(DMY_FORMAT, fieldDefault);
        }
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }

    /**
     * Obtiene fecha por default
     * 
     * @return String con fecha por default
     */
    @Override
    public String getDefault() {
        // fecha actual se toma en cada llamada, no durante la creación del layout
        return (!isSpecialDefault) ? fieldDefault : formatDate(DMY_FORMAT, new Date());
    }

    @Override
    public void setDefault(LayoutMessage msg, int idx) {
        setDate(msg, idx, currentDefault());
    }

    /**
     * XML output uses ISO yyyy-MM-dd, unlike getString's dd-MM-yyyy.
     */
    @Override
    String readString(LayoutMessage msg, int i) {
        Date date = getDate(msg, i);
        return (date != null) ? formatDate(ISO_FORMAT, date) : null;
    }

    @Override
    public String getString(LayoutMessage msg, int idx) {
        Date date = getDate(msg, idx);
        return (date != null) ? formatDate(DMY_FORMAT, date) : null;
    }

    @Override
    public void setString(LayoutMessage msg, int idx, String str) {
        if (str == null) {
            setNull(msg, idx);
            return;
        }
        if ("*".equals(str)) {
            setDate(msg, idx, new Date());
            return;
        }
        setDate(msg, idx, parseDate(DMY_FORMAT, str));
    }

    @Override
    public Date getDate(LayoutMessage msg, int idx) {
        String datestr = getSequence(msg, idx);
        if (datestr == null) {
            // campo nulo no tiene fecha
            return null;
        }
        // Blank and all-zero fields both read as the default date, never null; only a SUB field
        // reads as null.
        if (datestr.isBlank()) {
            // campo en blanco representa campo vacio o con fecha por default
            return currentDefault();
        }
        if (datestr.equals(nullDate)) {
            // campo representa fecha nula o con fecha por default
            return currentDefault();
        }
        // año de dos digitos hasta 50 se asume 20yy, sobre 50 se asume 19yy
        String dateform;
        // Years "50" and below map to 20yy, above to 19yy: "5012" gives 2050-12-01, "5112" gives
        // 1951-12-01.
        switch (fieldLength) {
            case 4:
                // yyMM, se completa con dia 01
                dateform = (datestr.substring(0, 2).compareTo("50") <= 0) ? "20" + datestr + "01" : "19" + datestr + "01";
                break;
            case 6:
                // yyMMdd
                dateform = (datestr.substring(0, 2).compareTo("50") <= 0) ? "20" + datestr : "19" + datestr;
                break;
            default:
                // se asume ya esta en formato yyyyMMdd
                dateform = datestr;
        }
        return parseDate(YYYYMMDD_FORMAT, dateform);
    }

    @Override
    public void setDate(LayoutMessage msg, int idx, Date val) {
        if (val == null) {
            setNull(msg, idx);
            return;
        }
        // Formatting with the field's own pattern truncates the year for 4 and 6 lengths, e.g.
        // 1951 stored as "51".
        setSequence(msg, idx, formatDate(this.dateFormat, val));
    }

    private Date currentDefault() {
        return !isSpecialDefault ? defaultDate : new Date();
    }

    static String formatDate(SimpleDateFormat dateFormat, Date date) {
        if (dateFormat == null) {
            throw new NullPointerException("date format is null");
        }
        if (date == null) {
            throw new NullPointerException("date is null");
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    private static Date parseDate(SimpleDateFormat dateFormat, String datestr) {
        if (dateFormat == null) {
            throw new NullPointerException("date format is null");
        }
        if (datestr == null || datestr.isEmpty()) {
            throw new NullPointerException("datestr is null or empty");
        }
        synchronized (dateFormat) {
            try {
                return dateFormat.parse(datestr);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid date: [" + datestr + "]", e);
            }
        }
    }

}
