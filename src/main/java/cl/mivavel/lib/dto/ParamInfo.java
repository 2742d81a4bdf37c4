/*
 * Holds parameters as a name-sorted map whose public parameters field points back to the object
 * itself, so serializers emit the entries under a parameters element, with ElementAdapter applied
 * for XML.
 */
package cl.mivavel.lib.dto;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Comparator;

@XmlRootElement(name = "paramInfo")
public final class ParamInfo extends ElementMap {
    private static final long serialVersionUID = 1L;

    @JsonbProperty("parameters")
    @XmlElement(name = "parameters")
    @XmlJavaTypeAdapter(ElementAdapter.class)
    public final ParamInfo parameters = this;

    public ParamInfo() {
    }

    public ParamInfo(Comparator<String> comparator) {
        super(comparator);
    }
}
