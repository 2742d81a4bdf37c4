/*
 * Stores signed decimal numbers as fixed-width digit text whose last character carries the sign as
 * an overpunch. setNumber scales the value into an unsigned integer, overpunches its last digit
 * when negative and pads it; getNumber reverses those steps, decoding either the ANSI letters or
 * the high-bit form. A default of "*" stands for the current time.
 */
package cl.mivavel.lib.layout;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Signed numeric with scale.
 * Positive numbers contain only number digits.
 * The last digit carries the sign overpunch, either ANSI style or with the high bit set.
 * Digitos
 * 	Marcamos decimales con FieldScale
 * 
 * Marcamos signo con puerta
 * 		{ 0
 * 		} -0
 */
class SignedField extends LayoutField {
	private static final long serialVersionUID = 1L;

	private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HHmm");
	private static final SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HHmmss");
	private final BigDecimal defaultNumber;
	// default "*" means the current time
	private final boolean isSpecialDefault;
	/**
	 * Chosen once from the field length so the current time fits the digits: length 2 gives HH, 3
	 * or 4 gives HHmm, longer gives HHmmss.
	 */
	private final SimpleDateFormat hhmmss;
	/**
	 * Volatile because applyLocale can swap it after construction; readers copy it to a local
	 * before locking.
	 */
	private volatile DecimalFormat decimalFormat;

	SignedField(Layout layout, String name, int length, int decimals, String defValue) {
		super(layout, name, length, decimals, defValue);

		if(defValue == null || defValue.trim().isBlank())
			this.fieldDefault = "0";

		isSpecialDefault = "*".equals(fieldDefault);

		// Must run before parseDecimal below, which reads decimalFormat.
		applyLocale(layout.getLocale());

		if(fieldLength <= 2)
			hhmmss = hourFormat;
		else if(fieldLength <= 4)
			hhmmss = hourMinuteFormat;
		else
			hhmmss = hourMinuteSecondFormat;

		// For a current-time default, getDefaultNumber recomputes the time instead of reading this
		// zero.
		if(isSpecialDefault)
			this.defaultNumber = new BigDecimal(0);
		else
			this.defaultNumber = parseDecimal(fieldDefault);
	}

	@Override
	public FieldType getType() {
		return FieldType.SIGNED;
	}

	@Override
	final void applyLocale(final Locale locale) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		// Decimales almacenables (escala):
		decimalFormat = new DecimalFormat("#,##0.##################", symbols);
		decimalFormat.setParseBigDecimal(true);
	}

	@Override
	public final String getDefault() {
		if(isSpecialDefault)
			return formatCurrentTime();
		return this.fieldDefault;
	}

	@Override
	public final void setDefault(LayoutMessage msg, final int eid) {
		setNumber(msg, eid, getDefaultNumber());
	}

	@Override
	final String readString(final LayoutMessage msg, final int eid) {
		BigDecimal number;
		if((number = getNumber(msg, eid)) != null)
			return number.toPlainString();
		return null;
	}

	@Override
	public final String getString(final LayoutMessage msg, final int eid) {
		final BigDecimal deci;
		if((deci = getNumber(msg, eid)) != null)
			return formatNumber(decimalFormat, deci);
		return null;
	}

	@Override
	public final void setString(final LayoutMessage msg, final int eid, String value) {
		if(value == null) {
			setNull(msg, eid);
			return;
		}
		
		// An asterisk stores the time of the call, so 14:05:09 in a six-digit field with no scale
		// becomes 140509.
		if("*".equals(value)) {
			value = formatCurrentTime();
			setNumber(msg, eid, parseDecimal(value));
		} else
			setNumber(msg, eid, parseDecimal(value));
	}

	@Override
	public final BigDecimal getNumber(final LayoutMessage msg, final int eid) {
		String sequence;
		if((sequence = getSequence(msg, eid)) == null)
			return null;
		final int dataEnd;
		if((dataEnd = sequence.length()) == 0)
			return getDefaultNumber();
		
		int signum = 0;
		final char c;
		if(!Character.isDigit(c = sequence.charAt(dataEnd - 1))) {
			final char y;
			// Checks to catch sign overpunch. Check table above.
			if('\u00b0' <= c && c <= '\u00b9') {
				signum = 1;
				y = (char)(c & ~128);
			} else if(c == '}') {
				signum = 1;
				y = '0';
			}  else if(c == '{') {
				y = '0';
			} else if('J' <= c && c <= 'R') {
				signum = 1;
				y = (char)(c - 'J' + '1');
			} else if('A' <= c && c <= 'I') {
				y = (char)(c - 'A' + '1');
			} else
				throw new IllegalArgumentException("Invalid overpunch sign digit: " + (int)c);
			
			sequence = sequence.substring(0, dataEnd -1) + y;
		}
		
		// Worked example with scale 2: "123N" becomes "1235", parses to 1235, shifts to 12.35 and
		// is negated to -12.35.
		BigDecimal num = parseDecimal(sequence);
		if(fieldScale > 0)
			num = num.movePointLeft(fieldScale);
		if(signum != 0)
			num = num.negate();
		
		return num;
	}

	/**
	 * Establece n con signo en puerta
	 * @param n puede ser null, negativo o positivo
	 */
	@Override
	public void setNumber(LayoutMessage msg, int eid, BigDecimal n) {
		if(n == null) {
			setNull(msg, eid);
			return;
		}
		
		boolean isNeg;
		String numseq;
		
		if((isNeg = n.signum() < 0))
			n = n.negate();
		if(fieldScale > 0)
			n = n.movePointRight(fieldScale);

		int l;
		// toBigInteger drops any digits beyond the scale, so -12.357 at scale 2 is stored as 1235.
		if((l = (numseq = n.toBigInteger().toString()).length()) > fieldLength) {
			if(msg.isStrict())
				throw new IllegalArgumentException("Number too big: " + numseq);
			numseq = numseq.substring(0, fieldLength);
			l = fieldLength;
		}
		
		if(isNeg) {
			final char y;
			final char z;
			// Without ANSI the high bit is set, '5' becoming 0xB5; with ANSI '0' becomes '}' and
			// '1'-'9' become 'J'-'R', so 1235 is stored as 123N.
			if(!msg.isSignANSI())
				y = (char)((z = numseq.charAt(l-1)) | '\u0080');
			else if((z = numseq.charAt(l - 1)) == '0')
				y = '}';
			else
				y = (char)(z + 'J' - '1');
			
			numseq = numseq.substring(0, l - 1) + y;
		}
		
		setSequence(msg, eid, HexEncoder.pad(numseq, fieldLength));
	}
	
	private BigDecimal getDefaultNumber() {
		return (!isSpecialDefault ? defaultNumber : parseDecimal(formatCurrentTime()));
	}

	private String formatCurrentTime() {
		return DateField.formatDate(hhmmss, new Date());
	}

	/**
	 * Also called by RutField; DecimalFormat is not thread-safe, so each call locks on the format
	 * instance.
	 */
	static String formatNumber(NumberFormat format, Number number) {
		if(format == null)
			throw new NullPointerException("number format is null");
		if(number == null)
			throw new NullPointerException("number is null");

		synchronized(format) {
			return format.format(number);
		}
	}
	
	private BigDecimal parseDecimal(String decimal) {
		if(decimal == null || decimal.isEmpty())
			throw new NullPointerException("decimal text is null or empty");
		
		// Copied once so a concurrent applyLocale cannot change which instance is locked and used.
		final NumberFormat format = decimalFormat;
		final ParsePosition parsePosition = new ParsePosition(0);
		final Number num;
		synchronized (format) {
			num = format.parse(decimal, parsePosition);
		}
		final int idx = parsePosition.getIndex();
		// Requires the parse to consume the whole text: "12a" stops at index 2 and is rejected
		// instead of reading as 12.
		if(num == null || idx == 0 || idx < decimal.length())
			throw new NumberFormatException("Invalid decimal [" + decimal + "]");
		
		return (BigDecimal)num;
	}
}
