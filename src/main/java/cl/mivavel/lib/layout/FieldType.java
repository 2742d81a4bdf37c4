/*
 * Field kinds of a layout definition, each tied to the short code that begins a specification
 * line; fromAlias maps a code back to its constant.
 */
package cl.mivavel.lib.layout;

public enum FieldType {
    ALPHA("A"),
    DATE("D"),
    LIST("LB"),
    LISTEND("LE"),
    NUMERIC("N"),
    RUT("R"),
    SIGNED("S"),
    TEXT("X"),
    VERSION("VR"),
    CHECKSUM("CS");

    private final String alias;

    FieldType(String alias) { this.alias = alias; }
    public final String getAlias() { return this.alias; }

    public static FieldType fromAlias(String alias) {
        if (alias == null || alias.isEmpty()) {
            throw new NullPointerException("layout alias is null or empty");
        }

        // Matching is exact and case-sensitive, so "lb" or " A" falls through to the
        // IllegalArgumentException below, while null or empty input throws NullPointerException
        // instead.
        switch (alias) {
            case "A":  return ALPHA;
            case "D":  return DATE;
            case "N":  return NUMERIC;
            case "LB": return LIST;
            case "LE": return LISTEND;
            case "S":  return SIGNED;
            case "X":  return TEXT;
            case "R":  return RUT;
            case "VR": return VERSION;
            case "CS": return CHECKSUM;
        }

        throw new IllegalArgumentException("Unknown layout alias: " + alias);
    }
}
