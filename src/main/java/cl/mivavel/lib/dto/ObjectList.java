/*
 * Wraps a list of ObjectInfo maps, which JSON-B writes under "objects" and JAXB writes as an
 * objects root with one object element per entry.
 */
package cl.mivavel.lib.dto;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "objects")
public final class ObjectList implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @JsonbProperty("objects")
    @XmlElement(name = "object")
    public List<ObjectInfo> objects;
}
