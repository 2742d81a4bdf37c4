/*
 * Holds an object's attributes as a name-sorted map, which JAXB writes as an objectInfo element
 * through ElementAdapter, one child element per entry.
 */
package cl.mivavel.lib.dto;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Comparator;

@XmlRootElement(name = "objectInfo")
@XmlJavaTypeAdapter(ElementAdapter.class)
public final class ObjectInfo extends ElementMap {
    private static final long serialVersionUID = 1L;

    public ObjectInfo() {
    }

    public ObjectInfo(Comparator<String> comparator) {
        super(comparator);
    }
}
