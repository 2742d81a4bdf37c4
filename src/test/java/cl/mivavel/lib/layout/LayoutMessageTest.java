/*
 * Exercises LayoutMessage, a fixed-width text record shaped by the CLIENTE layout. Typed setters
 * write a field's characters into the 98-char text and getters parse them back. Lax mode pads,
 * truncates or drops what does not fit, while strict mode throws IllegalArgumentException. The
 * tests also cover null fields, clones, occurrence indexes, XML output and wrapping the record in
 * a Message.
 */
package cl.mivavel.lib.layout;

import static org.junit.jupiter.api.Assertions.*;

import cl.mivavel.lib.message.Message;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class LayoutMessageTest {

    /**
     * The layout is compiled once with its signature checked; each test builds its own message
     * from it.
     */
    static final Layout CLIENTE = Layout.compile(LayoutLoaderTest.CLIENTE, true);
    /**
     * GregorianCalendar uses the default time zone at midnight, and its month constant is
     * zero-based.
     */
    static final Date MAY_17 = new GregorianCalendar(2024, Calendar.MAY, 17).getTime();

    static LayoutMessage message() {
        LayoutMessage msg = new LayoutMessage(CLIENTE);
        // initFields fills every field with its default, such as TIPO's CL01; FECHA_ALTA's '*'
        // default reads back as today's date.
        msg.initFields();
        return msg;
    }

    @Test
    void setsAndReadsEachFieldType() {
        LayoutMessage msg = message();
        assertEquals(98, msg.getText().length());
        assertEquals("CL01", msg.getString("TIPO"));
        assertEquals(new BigDecimal("0.00"), msg.getNumber("SALDO"));
        // A zero RUT reads as number 0 and check digit 0.
        assertEquals("0-0", msg.getString("RUT"));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()), msg.getSequence("FECHA_ALTA"));

        msg.setString("NOMBRE", "Juan Perez");
        assertEquals("Juan Perez", msg.getString("NOMBRE"));
        msg.setStrict(true);
        msg.setString("RUT", "12345678-5");
        // The stored form is ten digits, zero-padded on the left, with the dash dropped and the
        // check digit last.
        assertEquals("0123456785", msg.getSequence("RUT"));
        // RutField groups thousands with the JVM's default locale.
        assertEquals(new DecimalFormat("#,##0").format(12345678) + "-5", msg.getString("RUT"));
        // either separator groups its thousands, whatever mark the locale uses for decimals
        for (String grouped : new String[] {"12.345.678-5", "12,345,678-5"}) {
            msg.setString("RUT", grouped);
            assertEquals("0123456785", msg.getSequence("RUT"));
        }

        msg.setDouble("SALDO", 1234.5);
        // SALDO has two implied decimals: 1234.5 becomes 123450, padded to nine digits as
        // 000123450, and reads back with scale 2.
        assertEquals("000123450", msg.getSequence("SALDO"));
        assertEquals(new BigDecimal("1234.50"), msg.getNumber("SALDO"));
        msg.setNumber("AJUSTE", new BigDecimal("-12.34"));
        // AJUSTE is signed: -12.34 gives digits 0001234, and the last digit and the sign share the
        // final character.
        assertEquals("000123\u00b4", msg.getSequence("AJUSTE"));
        assertEquals(new BigDecimal("-12.34"), msg.getNumber("AJUSTE"));
        msg.setSignANSI(true);
        msg.setNumber("AJUSTE", new BigDecimal("-12.34"));
        // In ANSI mode the last negative digit takes the usual overpunch letter, so 4 becomes M.
        assertEquals("000123M", msg.getSequence("AJUSTE"));
        assertEquals(new BigDecimal("-12.34"), msg.getNumber("AJUSTE"));
        msg.setLong("AJUSTE", -10L);
        // -10 at scale 2 is -10.00, stored as 0001000 with the final negative 0 written as }.
        assertEquals("000100}", msg.getSequence("AJUSTE"));
        assertEquals(-10, msg.getInteger("AJUSTE"));

        // Dates are stored with ASCII digits and Gregorian years whatever the default locale.
        for (String date : new String[] {"FECHA_ALTA", "FECHA_CORTA", "PERIODO"}) {
            msg.setDate(date, MAY_17);
        }
        // An 8-digit date is stored as yyyyMMdd and getString shows it as dd-MM-yyyy; a 6-digit
        // date is yyMMdd.
        assertEquals("20240517", msg.getSequence("FECHA_ALTA"));
        assertEquals("17-05-2024", msg.getString("FECHA_ALTA"));
        assertEquals("240517", msg.getSequence("FECHA_CORTA"));
        assertEquals(MAY_17, msg.getDate("FECHA_CORTA"));
        // PERIODO keeps only yyMM, so reading it back gives the first day of that month.
        assertEquals("2405", msg.getSequence("PERIODO"));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 1).getTime(), msg.getDate("PERIODO"));

        assertEquals(3, msg.getOccurs("CANT"));
        msg.setInteger("CANT", 2, 7);
        msg.setString("CODIGO", 2, "C3");
        // Occurrence 2 starts at 68 + 2×10 = 88: "C3" is space-padded to six chars and 7 is
        // zero-padded to four digits.
        assertEquals("C3    0007", msg.getText().substring(88));
        assertEquals(7, msg.getInteger("CANT", 2));
        // Occurrences are 0 to 2, so index 3 is out of range on both read and write.
        assertThrows(IndexOutOfBoundsException.class, () -> msg.getInteger("CANT", 3));
        assertThrows(IndexOutOfBoundsException.class, () -> msg.setString("CODIGO", 3, "X"));
    }

    @Test
    void strictModeRefusesWhatLaxModeStores() {
        LayoutMessage msg = message();
        // Lax mode stores the wrong check digit as given, drops the sign a CANT field cannot hold,
        // and cuts TIPO to its four chars.
        msg.setString("RUT", "12345678-4");
        msg.setNumber("CANT", new BigDecimal(-5));
        msg.setString("TIPO", "CL0123");
        assertEquals("0123456784", msg.getSequence("RUT"));
        assertEquals(5, msg.getInteger("CANT"));
        assertEquals("CL01", msg.getString("TIPO"));

        msg.setStrict(true);
        assertThrows(IllegalArgumentException.class, () -> msg.setString("RUT", "12345678-4"));
        assertThrows(IllegalArgumentException.class, () -> msg.setNumber("CANT", new BigDecimal(-5)));
        assertThrows(IllegalArgumentException.class, () -> msg.setString("TIPO", "CL0123"));
        // 10,000,000 at scale 2 needs ten digits, but SALDO has nine.
        assertThrows(IllegalArgumentException.class, () -> msg.setLong("SALDO", 10_000_000L));
    }

    @Test
    void nullFieldsReadAsNullAndCloneKeepsItsOwnText() {
        LayoutMessage msg = message();
        for (String name : new String[] {"NOMBRE", "RUT", "SALDO", "FECHA_ALTA"}) {
            assertFalse(msg.isNull(name));
            // setNull is tried on a text, a RUT, a number and a date field; each getter then
            // returns null.
            msg.setNull(name);
            assertTrue(msg.isNull(name), name);
        }
        assertNull(msg.getString("NOMBRE"));
        assertNull(msg.getString("RUT"));
        assertNull(msg.getNumber("SALDO"));
        assertNull(msg.getDate("FECHA_ALTA"));

        // The clone has its own text, so setting NOMBRE on it leaves the original still null.
        LayoutMessage copy = msg.clone();
        copy.setString("NOMBRE", "Otro");
        assertTrue(msg.isNull("NOMBRE"));
        assertEquals("Otro", copy.getString("NOMBRE"));
    }

    @Test
    void toXmlAndToMessage() {
        LayoutMessage msg = message();
        msg.setString("NOMBRE", "Ana");
        msg.setString("RUT", "12345678-5");
        msg.setDouble("SALDO", 1234.5);
        msg.setNumber("AJUSTE", new BigDecimal("-0.07"));
        msg.setDate("FECHA_ALTA", MAY_17);
        msg.setNull("FECHA_CORTA");
        msg.setDate("PERIODO", MAY_17);
        msg.setString("CODIGO", 0, "C1");
        msg.setInteger("CANT", 0, 3);
        msg.setNull("CUENTAS", 1);
        // The XML leaves out null fields and all CUENTAS occurrences but the one that was filled.
        // Numbers keep their scale, and dates are written year-month-day.
        assertEquals("<CLIENTE><TIPO>CL01</TIPO><NOMBRE>Ana</NOMBRE><RUT>12345678-5</RUT><SALDO>1234.50</SALDO>"
            + "<AJUSTE>-0.07</AJUSTE><FECHA_ALTA>2024-05-17</FECHA_ALTA><PERIODO>2024-05-01</PERIODO>"
            + "<CUENTAS><CODIGO>C1</CODIGO><CANT>3</CANT></CUENTAS></CLIENTE>", msg.toXml());

        Message message = Message.valueOf(msg);
        // The wrapped Message carries the trimmed text and is labelled with the layout name.
        assertEquals(msg.getTextTrim(), message.getText());
        assertEquals("CLIENTE", message.getLabel(Message.Label.LayoutName));
    }

    /** Issue slip 3: toXml writes numbers in plain form, not as 0E-8. */
    @Test
    void toXmlWritesPlainNumbers() throws Exception {
        LayoutMessage msg = new LayoutMessage(Layout.compile(LayoutLoaderTest.define("Z", 10, "N:10.8:Z"), true));
        msg.initFields();
        // A zero at scale 8 prints as 0E-8 through BigDecimal.toString but as 0.00000000 in plain
        // form, and the latter is expected.
        assertEquals("<Z><Z>0.00000000</Z></Z>", msg.toXml());
    }
}
