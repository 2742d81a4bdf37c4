/*
 * Checks the XML and JSON forms of the dto classes by round trips through JAXB and JSON-B, with
 * helpers that write to and read from UTF-8 bytes. ExecStats and ExecStatsList are checked for
 * element order, two-decimal rounding, their text and CSV output and the limits of their setters.
 * ChannelInfo, ObjectInfo and ParamInfo are checked for how their map entries become XML elements
 * and JSON fields.
 */
package cl.mivavel.lib.dto;

import static org.junit.jupiter.api.Assertions.*;

import cl.mivavel.lib.util.UByteArrayInputStream;
import cl.mivavel.lib.util.UByteArrayOutputStream;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The XML and JSON forms as server/PayloadConverter writes and reads them. */
class DtoTest {

    /**
     * One Jsonb for all tests, closed after them.
     */
    private static final Jsonb JSONB = JsonbBuilder.create();

    @AfterAll
    static void close() throws Exception {
        JSONB.close();
    }

    static String toXml(Object o) throws Exception {
        Marshaller m = JAXBContext.newInstance(o.getClass()).createMarshaller();
        // JAXB_FRAGMENT leaves out the XML declaration, so the output starts at the root element
        // as the asserts expect.
        m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        UByteArrayOutputStream out = new UByteArrayOutputStream(256);
        m.marshal(o, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static <T> T fromXml(String xml, Class<T> type) throws Exception {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // DTD support is turned off on the StAX factory before it creates the reader.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        // unmarshal with a type returns a JAXBElement, and getValue takes the object out of it.
        return JAXBContext.newInstance(type).createUnmarshaller()
                .unmarshal(f.createXMLStreamReader(new UByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), type)
                .getValue();
    }

    static String toJson(Object o) {
        UByteArrayOutputStream out = new UByteArrayOutputStream(256);
        JSONB.toJson(o, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static <T> T fromJson(String json, Class<T> type) {
        return JSONB.fromJson(new UByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), type);
    }

    static ExecStats stats(String meta, String type, String name, String server, String exec, int n, double time, double max, double min) {
        ExecStats s = new ExecStats();
        s.setMetaName(meta);
        s.setStatsType(type);
        s.setStatsName(name);
        s.setServerName(server);
        s.setExecName(exec);
        s.setExecutions(n);
        s.setTimeMS(time);
        s.setMaxMS(max);
        s.setMinMS(min);
        return s;
    }

    static ExecStatsList list() {
        // The second entry has empty strings, a null server name and zeros, to show how empty
        // values print.
        return new ExecStatsList(new ArrayList<>(List.of(
                stats("meta", "svc", "Echo", "srv1", "exec", 3, 10, 5.555, 1.004),
                stats("", "", "Ping", null, "", 0, 0, 0, 0))));
    }

    @Test
    void execStatsListXmlAndJsonRoundTrip() throws Exception {
        ExecStatsList l = list();
        String xml = toXml(l);
        // The setters round to two decimals, so maxMS 5.555 is written as 5.56 and minMS 1.004 as
        // 1.0.
        assertTrue(xml.startsWith("<execStatsList><statsList><metaName>meta</metaName><statsType>svc</statsType>"
                + "<statsName>Echo</statsName><serverName>srv1</serverName><execName>exec</execName>"
                + "<executions>3</executions><timeMS>10.0</timeMS><maxMS>5.56</maxMS><minMS>1.0</minMS></statsList>"), xml);
        // The CSV holds all fields, so equal CSV means the round trip kept them.
        assertEquals(l.toCSV(), fromXml(xml, ExecStatsList.class).toCSV());

        String json = toJson(l);
        // JSON fields come in alphabetical order, unlike the XML, and the entries sit under
        // statsList with no execStats wrapper.
        assertTrue(json.startsWith("{\"statsList\":[{\"execName\":\"exec\",\"executions\":3,\"maxMS\":5.56,"), json);
        assertFalse(json.contains("execStats"), json);
        assertEquals(l.toCSV(), fromJson(json, ExecStatsList.class).toCSV());
        ExecStatsList read = fromJson("{\"statsList\":[{\"metaName\":\"m\",\"executions\":2,\"timeMS\":1.5}]}", ExecStatsList.class);
        // Missing fields read as empty or zero; AvgMS is 1.5 / 2 = 0.75.
        assertEquals("m: Calls=2 TimeMS=1.5 AvgMS=0.75 MinMS=0 MaxMS=0", read.toString());
        // An empty object leaves the list null.
        assertNull(fromJson("{}", ExecStatsList.class).getExecStats());
    }

    @Test
    void execStatsTextAndCsv() {
        ExecStatsList l = list();
        String nl = System.lineSeparator();
        // Lines are joined with \n and whole numbers print without decimals; AvgMS is 10 / 3 =
        // 3.33, and 0 when there are no calls.
        assertEquals("meta:svc:Echo:srv1:exec: Calls=3 TimeMS=10 AvgMS=3.33 MinMS=1 MaxMS=5.56\n"
                + ":Ping: Calls=0 TimeMS=0 AvgMS=0 MinMS=0 MaxMS=0", l.toString());
        // The CSV has a header line, and every line, the last one too, ends with the system line
        // separator.
        assertEquals("MetaServer;StatsType;StatsName;ServerName;ExecName;Count;TimeMS;AvgMS;MinMS;MaxMS" + nl
                + "meta;svc;Echo;srv1;exec;3;10;3.33;1;5.56" + nl
                + ";;Ping;;;0;0;0;0;0" + nl, l.toCSV());
        // An empty list gives an empty string in both forms, with no CSV header.
        assertEquals("", new ExecStatsList().toString());
        assertEquals("", new ExecStatsList(List.of()).toCSV());
    }

    @Test
    void execStatsSettersRoundAndCheck() {
        ExecStats s = new ExecStats();
        assertThrows(IllegalArgumentException.class, () -> s.setExecutions(-1));
        assertThrows(IllegalArgumentException.class, () -> s.setTimeMS(-0.01));
        // -0.004 rounds to 0 and is accepted while -0.01 is refused, so the check applies to the
        // rounded value.
        s.setTimeMS(-0.004);
        assertEquals(0.0, s.getTimeMS());
        assertThrows(IllegalArgumentException.class, () -> s.setMinMS(5)); // above maxMS 0
        s.setMaxMS(10);
        // minMS must lie between 0 and maxMS; with maxMS 10, 1.236 is kept as 1.24.
        s.setMinMS(1.236);
        assertEquals(1.24, s.getMinMS());
        // maxMS can't go below the current minMS of 1.24.
        assertThrows(IllegalArgumentException.class, () -> s.setMaxMS(1.2));
        assertThrows(IllegalArgumentException.class, () -> s.setMinMS(-1));
        assertThrows(IllegalArgumentException.class, () -> s.setMinMS(10.01));
        assertEquals(10.0, s.getMaxMS());
    }

    @Test
    void elementMapsXmlAndJson() throws Exception {
        ChannelInfo ci = new ChannelInfo();
        ci.put("name", "c1");
        ci.put("ip", Arrays.asList("a", null, "b"));
        ci.put("port", 5);
        ci.put("port", null); // kept
        ChannelInfo rev = new ChannelInfo(Comparator.reverseOrder());
        rev.put("a", "1");
        rev.put("b", "2");
        ChannelList cl = new ChannelList();
        cl.channels = List.of(ci, rev);
        // XML writes keys in sorted order, skips the null inside the list, and keeps the earlier
        // port 5 after the null put; the reverse comparator puts b before a.
        assertEquals("<channels><channel><ip>a</ip><ip>b</ip><name>c1</name><port>5</port></channel>"
                + "<channel><b>2</b><a>1</a></channel></channels>", toXml(cl));
        String json = toJson(cl);
        // JSON keeps the null inside the list.
        assertEquals("{\"channels\":[{\"ip\":[\"a\",null,\"b\"],\"name\":\"c1\",\"port\":5},{\"b\":\"2\",\"a\":\"1\"}]}", json);
        ChannelList back = fromJson(json, ChannelList.class);
        assertEquals("c1", back.channels.get(0).get("name"));
        // The second entry reads back as a ChannelInfo.
        assertInstanceOf(ChannelInfo.class, back.channels.get(1));

        ObjectInfo oi = new ObjectInfo();
        oi.put("x", "y<");
        ObjectList ol = new ObjectList();
        ol.objects = List.of(oi);
        // The < is escaped in XML and written as is in JSON.
        assertEquals("<objects><object><x>y&lt;</x></object></objects>", toXml(ol));
        assertEquals("{\"objects\":[{\"x\":\"y<\"}]}", toJson(ol));

        ParamInfo p = new ParamInfo();
        p.put("a", "1");
        p.put("b", 2);
        // ParamInfo writes its entries inside a parameters element.
        assertEquals("<paramInfo><parameters><a>1</a><b>2</b></parameters></paramInfo>", toXml(p));
        // An empty key is refused with a NullPointerException.
        assertThrows(NullPointerException.class, () -> p.put("", "v"));
        assertThrows(IllegalStateException.class, () -> new ElementAdapter().unmarshal(new ElementList()));
    }
}
