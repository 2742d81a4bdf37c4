/*
 * Carries the JAXB elements built by ElementAdapter, and @XmlAnyElement writes each one directly
 * as a child element named by its own QName.
 */
package cl.mivavel.lib.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAnyElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ElementList implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @XmlAnyElement
    public final List<JAXBElement<String>> elements = new ArrayList<>();
}
