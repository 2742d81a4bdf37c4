/*
 * Wraps a list of ChannelInfo maps, which JSON-B writes under "channels" and JAXB writes as a
 * channels root with one channel element per entry.
 */
package cl.mivavel.lib.dto;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "channels")
public final class ChannelList implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @JsonbProperty("channels")
    @XmlElement(name = "channel")
    public List<ChannelInfo> channels;
}
