/*
 * Converts an ElementMap into an ElementList for JAXB output by making one string element per
 * value, each named after its map key. The elements come out in the map's key order.
 */
package cl.mivavel.lib.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public final class ElementAdapter extends XmlAdapter<ElementList, ElementMap> {
    @Override
    public final ElementList marshal(ElementMap v) {
        final ElementList el = new ElementList();
        QName qname;
        Object obj;
        for (Map.Entry<String, Object> e : v.entrySet()) {
            qname = new QName(e.getKey());
            // A List value expands into one element per non-null item, all sharing the key's name.
            // For example, key "tag" with ["a", null, "b"] yields two tag elements, "a" and "b".
            // Other non-null values become a single element holding their toString text, and null
            // values produce nothing.
            if ((obj = e.getValue()) instanceof List<?>) {
                for (Object o : (List<?>) obj)
                    if (o != null)
                        el.elements.add(new JAXBElement<String>(qname, String.class, o.toString()));
                continue;
            }
            if (obj != null)
                el.elements.add(new JAXBElement<String>(qname, String.class, obj.toString()));
        }
        return el;
    }

    @Override
    public final ElementMap unmarshal(ElementList v) {
        throw new IllegalStateException("ElementAdapter unmarshaller not implemented");
    }
}
