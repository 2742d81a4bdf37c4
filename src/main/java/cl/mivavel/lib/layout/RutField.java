package cl.mivavel.lib.layout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Campo RUT: numero y digito verificador.
 */
final class RutField extends LayoutField {
	private static final long serialVersionUID = 1L;

	/**
	 * Patron para distinguir el RUT numero y digitoverificador en una cadena
	 */
	private static final Pattern rutPattern = Pattern.compile("^\\s*(\\d[\\d,.]*)-([\\dKk?])\\s*$");
	private static final DecimalFormat integerFormat = new DecimalFormat("#,##0");

	private final String nullRut;
	
	RutField(Layout layout, String name, int length, String defValue) {
		super(layout, name, length, 1, defValue);
		
		if(defValue == null || defValue.trim().isBlank())
			fieldDefault = "0-0";
		
		// At least one digit plus the check character is needed, so length 1 or less is rejected.
		if(fieldLength <= 1)
			throw new IllegalArgumentException("Invalid RUT length: " + fieldLength);
		
		// Builds a string of fieldLength zeros; a stored sequence equal to it is read back as the
		// default instead of as RUT 0.
		int i = fieldLength;
		final char[] buffer = new char[i];
		--i;
		while (i >= 0) buffer[i--] = '0';
		nullRut = new String(buffer);
	}

	@Override
	public final FieldType getType() {
		return FieldType.RUT;
	}
	
	@Override
	public final void setDefault(final LayoutMessage msg, final int eid) {
		try {
			super.setDefault(msg, eid);
		} catch(final Throwable t) {
			// When the configured default cannot be stored, "0-0" is written instead so the field
			// still holds a value.
			setString(msg, eid, "0-0");
		}
	}
	
	@Override
	final String readString(LayoutMessage msg, int eid) {
		return formatRut(msg, eid, false);
	}
	
	@Override
	public final String getString(LayoutMessage msg, int eid) {
		return formatRut(msg, eid, true);
	}

	@Override
	public final void setString(final LayoutMessage msg, final int eid, String value) {
		
		if(value == null) {
			setNull(msg, eid);
			return;
		} 
		
		final Matcher matcher;
		// Accepts digits with thousand separators, a dash and a check character of a digit, K, k
		// or '?'; surrounding whitespace is allowed.
		if(!(matcher = rutPattern.matcher(value)).matches())
			throw new IllegalArgumentException("Invalid RUT: " + value);
		// el patron identifica grupo 1, el RUT. 
		// grupo 2, digitoVerificator
		
		// Either separator the pattern accepts groups thousands, so both are dropped before parsing;
		// the locale's decimal mark would otherwise make a fraction of the number.
		String rut = parseNumber(integerFormat, matcher.group(1).replaceAll("[,.]", "")).toString();
		char digitoVerificador;
		if((digitoVerificador = matcher.group(2).charAt(0)) == 'k') 
			digitoVerificador = 'K';
		// A '?' check character, or a non-strict message, skips verification and stores the
		// character as given.
		if(digitoVerificador != '?' && msg.isStrict()) {
			// digito verificador modulo 11
			int sum = 0;
			int i = rut.length() - 1;
			// Weights 2..7 repeat from the rightmost digit; e.g. 12 gives 2*2 + 1*3 = 7, 11 - 7 =
			// 4, so "12-4".
			for(int j = 2; i >= 0; --i) {
				sum += (rut.charAt(i) - 0x30) * j;
				if(++j > 7) j = 2;
			}

			// A result of 11 maps to '0' and 10 maps to 'K'; other values become their ASCII
			// digit.
			if((i = 11 - sum % 11) == 11) i = 0x30;
			else if (i == 10) i = 'K';
			else i += 0x30;
			if(digitoVerificador != i) 
				throw new IllegalArgumentException("Invalid RUT parity: " + value);
		}
		
		rut += digitoVerificador;
		
		final int l;
		if((l = rut.length()) <= fieldLength) {
			rut = HexEncoder.pad(rut, fieldLength);
		} else {
			if(msg.isStrict())
				throw new IllegalArgumentException("RUT too long: " + value);
			// In non-strict mode the leftmost characters are dropped so the check character is
			// kept.
			rut = rut.substring(l - fieldLength);
		}
		
		setSequence(msg, eid, rut);
	}

	/**
	 * Obten el Rut o su representacion textual y formatealo para mostrar
	 * @param formatted {@code true} mostrar con formato los millares, {@code false} para obtener el Rut numerico exacto
	 */
	private String formatRut(final LayoutMessage msg, final int eid, final boolean formatted) {
		final String seq;
		if((seq = getSequence(msg, eid)) == null)
			return null;
		final int rutLen;
		if((rutLen = seq.length()) == 0)
			return getDefault();
		if(seq.equals(nullRut)) 
			return getDefault();
		// All characters but the last must be digits that fit in a long, or parsing throws.
		final Long basenum = Long.parseLong(seq.substring(0, rutLen-1));
		final char dv = seq.charAt(rutLen - 1);
		// por el tema millar
		return (formatted ? SignedField.formatNumber(integerFormat, basenum) : basenum.toString()) + "-" + dv;
	}
	
	/**
	 * Parse numstr con format y retornar el Number
	 */
	private static Number parseNumber(NumberFormat format, String numstr) {
		if(format == null)
			throw new NullPointerException("number format is null");
		if(numstr == null || numstr.isEmpty())
			throw new NullPointerException("numstr is null or empty");
		
		// DecimalFormat is not thread-safe, so the shared instance is locked while parsing.
		synchronized(format) {
			try {
				return format.parse(numstr);
			} catch (final ParseException e) {
				throw new IllegalArgumentException("Invalid number: [" + numstr + "]", e);
			}
		}
	}
	
}
