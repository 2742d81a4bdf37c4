/*
 * Checks Beans against small beans, as the assertions expect it to behave. Beans.copy moves a
 * value only where the getter and the setter share a name and an exact type. Beans.toXML and
 * Beans.toYAML write one entry per no-argument, non-static get getter, sorted by capitalised name
 * and tagged with the value's simple type name, and they recurse into nested beans. Null
 * properties are left out unless the second argument is true. Arrays print as {length:elements}.
 */
package cl.mivavel.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class BeansTest {

    /**
     * Bean fixture with strings, primitives, a nested Item, an int array and a boolean read
     * through an is getter.
     */
    public static class Item {
        private String name;
        private String color;
        private int prices;
        private float weight;
        private Item inner;
        private int[] sizes;
        private boolean sold;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }
        public int getPrices() { return prices; }
        public void setPrices(int prices) { this.prices = prices; }
        public float getWeight() { return weight; }
        public void setWeight(float weight) { this.weight = weight; }
        public Item getInner() { return inner; }
        public void setInner(Item inner) { this.inner = inner; }
        public int[] getSizes() { return sizes; }
        public void setSizes(int[] sizes) { this.sizes = sizes; }
        public boolean isSold() { return sold; }
        public void setSold(boolean sold) { this.sold = sold; }
        /**
         * Takes an argument, so it is no property: no Label entry appears in any expected output.
         */
        public String getLabel(int i) { return "no"; }
    }

    /** Same property names, some with other types. */
    public static class Other {
        /**
         * These starting values let the test tell copied properties from skipped ones: prices
         * keeps 7, while color goes from old to null.
         */
        private String name = "keep";
        private long prices = 7;
        private String color = "old";
        private boolean sold;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public long getPrices() { return prices; }
        public void setPrices(long prices) { this.prices = prices; }
        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }
        public boolean isSold() { return sold; }
        public void setSold(boolean sold) { this.sold = sold; }
    }

    /**
     * Place implements this with String, so through erasure Place also gets a synthetic getName
     * returning Object, which must not become a second Name entry.
     */
    public interface Named<T> {
        T getName();
    }

    /** A generic getter, and a property whose type has a static getter of its own type, as Locale.getDefault(). */
    public static class Place implements Named<String> {
        public String getName() { return "Santiago"; }
        /**
         * Locale has the static Locale.getDefault(), which must not be read as a Default property.
         */
        public Locale getLocale() { return Locale.of("es", "CL"); }
    }

    private static Item item() {
        Item item = new Item();
        item.setName("T-shirt");
        // Holds &, quotes and angle brackets: XML must write them as numeric entities, while YAML
        // prints them raw inside brackets.
        item.setColor("Red & \"<b>\"");
        item.setPrices(10000);
        item.setWeight(0.2f);
        return item;
    }

    @Test
    void copyMatchesGetterTypeToSetter() {
        Item src = item();
        src.setColor(null);
        src.setSold(true);
        Other dst = new Other();
        Beans.copy(src, dst);
        assertEquals("T-shirt", dst.getName());
        assertNull(dst.getColor()); // nulls are copied too
        assertEquals(7, dst.getPrices()); // int getter, long setter: skipped
        // The source's is getter returned true, yet the target stays false.
        assertFalse(dst.isSold()); // "is" getters are not copied
        Item back = new Item();
        Beans.copy(item(), back);
        assertEquals(10000, back.getPrices());
        assertEquals(0.2f, back.getWeight());
        // A null source fails at once instead of being skipped.
        assertThrows(NullPointerException.class, () -> Beans.copy(null, back));
    }

    @Test
    void xml() {
        Item item = item();
        // Inner and Sizes are null, so they are left out. Sold is also missing, though its value
        // is false and not null.
        assertEquals("<Object type=\"Item\"><Color type=\"String\">Red &#38; &#34;&#60;b&#62;&#34;</Color>"
                + "<Name type=\"String\">T-shirt</Name><Prices type=\"int\">10000</Prices>"
                + "<Weight type=\"float\">0.2</Weight></Object>", Beans.toXML(item));
        Item outer = new Item();
        outer.setInner(item);
        outer.setSizes(new int[] { 1, 2, 3 });
        // True writes null properties as the text null, as in the outer Color here.
        String xml = Beans.toXML(outer, true);
        assertTrue(xml.startsWith("<Object type=\"Item\"><Color type=\"String\">null</Color>"
                + "<Inner type=\"Item\"><Color type=\"String\">Red"), xml);
        // The nested Item is expanded with the same rules, down to its own null Inner.
        assertTrue(xml.contains("<Inner type=\"Item\">") && xml.contains("<Inner type=\"Item\">null</Inner>"), xml);
        // The int array 1,2,3 becomes {3:1,2,3}. Weight prints 0.0 because the outer float was
        // never set.
        assertTrue(xml.endsWith("<Sizes type=\"int[]\">{3:1,2,3}</Sizes><Weight type=\"float\">0.0</Weight></Object>"), xml);
        assertEquals("<null/>", Beans.toXML(null));
        // A String root is written as a value, escaped, and not expanded as a bean.
        assertEquals("<Object type=\"String\">a&#60;b</Object>", Beans.toXML("a<b"));
        // Arrays nest: {7} gives {1:7}, and a null element prints as null.
        assertEquals("<Object type=\"int[][]\">{2:{1:7},null}</Object>", Beans.toXML(new int[][] { { 7 }, null }));
    }

    @Test
    void yaml() {
        Item outer = new Item();
        outer.setName("box");
        outer.setInner(item());
        outer.setSizes(new int[0]);
        // Each level indents four spaces. Strings are bracketed, numbers bare, and an empty array
        // prints {0:}.
        assertEquals("Object (Item): \n"
                + "    Inner (Item): \n"
                + "        Color (String): [Red & \"<b>\"]\n"
                + "        Name (String): [T-shirt]\n"
                + "        Prices (int): 10000\n"
                + "        Weight (float): 0.2\n"
                + "    Name (String): [box]\n"
                + "    Prices (int): 0\n"
                + "    Sizes (int[]): {0:}\n"
                + "    Weight (float): 0.0\n", Beans.toYAML(outer));
        assertTrue(Beans.toYAML(outer, true).contains("    Color (String): null\n"));
        // Boxed elements print bare, just like primitives.
        assertEquals("Object (Integer[]): {5:1,2,3,4,5}\n", Beans.toYAML(new Integer[] { 1, 2, 3, 4, 5 }, true));
        assertEquals("Object (String): [x]\n", Beans.toYAML("x"));
        assertEquals("Null\n", Beans.toYAML(null));
    }

    @Test
    void onlyTheObjectsOwnGettersAreProperties() {
        String xml = Beans.toXML(new Place());
        // Locale is expanded through its instance getters, so Country shows up but Default does
        // not.
        assertTrue(xml.contains("<Country type=\"String\">CL</Country>") && !xml.contains("<Default"), xml);
        assertTrue(xml.endsWith("</Locale><Name type=\"String\">Santiago</Name></Object>"), xml);
        String yaml = Beans.toYAML(new Place());
        assertTrue(yaml.contains("        Country (String): [CL]\n") && !yaml.contains("Default"), yaml);
        // Locale sorts before Name. Only the String getName is listed.
        assertTrue(yaml.endsWith("\n    Name (String): [Santiago]\n") && !yaml.contains("Name (Object)"), yaml);
    }
}
