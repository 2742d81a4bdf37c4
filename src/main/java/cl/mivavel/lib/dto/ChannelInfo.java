/*
 * Holds a channel's attributes as a name-sorted map, which JAXB writes as a channelInfo element
 * through ElementAdapter, one child element per entry.
 */
package cl.mivavel.lib.dto;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Comparator;

@XmlRootElement(name = "channelInfo")
@XmlJavaTypeAdapter(ElementAdapter.class)
public final class ChannelInfo extends ElementMap {
    private static final long serialVersionUID = 1L;

    public ChannelInfo() {
    }

    public ChannelInfo(Comparator<String> comparator) {
        super(comparator);
    }
}
