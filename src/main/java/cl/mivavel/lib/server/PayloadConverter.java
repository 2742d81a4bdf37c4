package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.UByteArrayInputStream;
import cl.mivavel.lib.util.UByteArrayOutputStream;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Internal helper for request/response payload conversion.
 */
final class PayloadConverter {

	private Jsonb jsonb;
	private Map<Class<?>, JAXBContext> contextCache;

	/**
	 * Resolves the request content type used to decode inbound payloads.
	 *
	 * @param request inbound request
	 * @return normalized media type or {@code null} when no conversion should be
	 *		   attempted
	 */
	static String resolveContentType(Message request) {
		// The ContentType label is reduced to its media type. For example "text/json;
		// charset=UTF-8" becomes "application/json".
		String raw = request.getLabel(Message.Label.ContentType);
		if (raw == null || raw.isEmpty()) {
			return null;
		}
		String mediaType = raw;
		int semicolon = raw.indexOf(';');
		if (semicolon >= 0) {
			mediaType = mediaType.substring(0, semicolon).trim();
		}
		switch (mediaType) {
		case "text/json":
		case "application/json":
			return "application/json";
		case "text/xml":
		case "application/xml":
			return "application/xml";
		default:
			// Other types are returned unchanged, with any parameters. readPayload then falls back
			// to the stored object for them.
			return raw;
		}
	}

	/**
	 * Resolves the response content type used to emit outbound payloads.
	 *
	 * <p>Uses the request's {@code AcceptType} label; when it is missing, the
	 * given request content type is returned.</p>
	 *
	 * @param request inbound request
	 * @param requestContentType normalized request {@code ContentType}
	 * @return normalized media type used for response serialization
	 */
	static String resolveAcceptType(Message request, String requestContentType) {
		return normalizeMediaType(request.getLabel(Message.Label.AcceptType), requestContentType);
	}

	private static String normalizeMediaType(String raw, String fallback) {
		if(raw == null || raw.isEmpty()) {
			return fallback;
		}
		String mediaType = raw;
		// Only the first entry of a list counts. For example "text/xml;q=0.9, application/json"
		// gives "text/xml", which becomes "application/xml".
		int comma = raw.indexOf(',');
		if(comma >= 0) {
			mediaType = mediaType.substring(0, comma).trim();
		}
		int semicolon = mediaType.indexOf(';');
		if (semicolon >= 0) {
			mediaType = mediaType.substring(0, semicolon).trim();
		}
		switch(mediaType) {
			case "text/json":
			case "application/json":
				return "application/json";
			case "text/xml":
			case "application/xml":
				return "application/xml";
			default:
				// An unknown type returns the whole raw label, not the trimmed part.
				return raw;
		}
	}

	/**
	 * Materializes the typed payload from raw transport bytes when the request
	 * declares a convertible content type.
	 *
	 * @param request inbound request
	 * @param contentType normalized content type
	 * @param type target Java type
	 * @param <T> payload type
	 * @return typed payload or {@code null} when there is no payload
	 */
	final <T extends Serializable> T readPayload(Message request, String contentType, Class<T> type) {
		if(contentType == null) {
			// With no convertible type or no raw bytes, the object already held by the message is
			// used as is.
			return request.getObject(type);
		}
		byte[] payload = request.getBytes();
		if (payload == null) {
			return request.getObject(type);
		}
		T decoded;
		try {
			switch(contentType) {
				case "application/json":
					decoded = this.getJsonb().fromJson(new UByteArrayInputStream(payload), type);
					break;
				case "application/xml":
					Unmarshaller unmarshaller = this.getJaxbContext(type)
						.createUnmarshaller();
					XMLInputFactory factory = XMLInputFactory.newFactory();
					// DTD support and external entity resolution are turned off before parsing
					// inbound XML.
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					XMLStreamReader reader = factory.createXMLStreamReader(new UByteArrayInputStream(payload));
					// Unmarshalling with an explicit type lets XML whose root is not annotated be
					// read into the target class.
					JAXBElement<T> element = unmarshaller.unmarshal(
						reader,
						type
					);
					decoded = element.getValue();
					break;
				default:
					return request.getObject(type);
			}
		} catch(Throwable t) {
			throw new ServiceException(
				"Error converting [" + contentType + "] to [" + type.getName() + "]",
				t
			);
		}
		// On success the message carries only the typed object. The type label and bytes are
		// removed so the payload is not decoded twice.
		request.removeLabel(Message.Label.ContentType);
		request.setObject(decoded);
		request.setBytes(null);
		return decoded;
	}

	/**
	 * Materializes the outbound response payload from the typed response object.
	 *
	 * @param response outbound response
	 * @param contentType normalized response content type
	 */
	final void writePayload(Message response, String contentType) {
		// The response's own ContentType label wins over the requested type. Both are normalized.
		contentType = normalizeMediaType(response.getLabel(Message.Label.ContentType), contentType);
		if(contentType == null) {
			return;
		}
		Serializable payload = response.getObject(Serializable.class);
		if (payload == null) {
			return;
		}
		byte[] raw;
		try {
			switch(contentType) {
				case "application/json":
					UByteArrayOutputStream out = new UByteArrayOutputStream(1024);
					this.getJsonb().toJson(payload, out);
					raw = out.toByteArray();
					break;
				case "application/xml":
					Class<? extends Serializable> type = payload.getClass();
					Marshaller marshaller = this.getJaxbContext(type)
						.createMarshaller();
					// JAXB_FRAGMENT leaves out the XML declaration.
					marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
					UByteArrayOutputStream xml = new UByteArrayOutputStream(1024);
					Object element;
					if (type.getAnnotation(XmlRootElement.class) != null) {
						element = payload;
					} else {
						// A class without @XmlRootElement is wrapped with its simple name
						// lowercased as the root. For example OrderInfo becomes <orderInfo>.
						String name = type.getSimpleName();
						name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
						@SuppressWarnings({ "unchecked", "rawtypes" })
						JAXBElement<Serializable> wrapper = new JAXBElement(
							new QName(name),
							type,
							payload
						);
						element = wrapper;
					}
					marshaller.marshal(element, xml);
					raw = xml.toByteArray();
					break;
				default:
					return;
			}
		} catch(Throwable t) {
			throw new ServiceException(
				"Error converting [" + payload.getClass().getName() + "] to [" + contentType + "]",
				t
			);
		}
		// Conversion replaces the object with bytes and records the type actually used. Unknown
		// types return earlier with the response unchanged.
		response.putLabel(Message.Label.ContentType, contentType);
		response.setBytes(raw);
		response.setObject(null);
	}

	private Jsonb getJsonb() {
		if(this.jsonb == null) {
			this.jsonb = JsonbBuilder.create();
		}
		return this.jsonb;
	}

	/**
	 * One JAXBContext per class is created on first use and reused, since creating a context is
	 * costly.
	 */
	private JAXBContext getJaxbContext(Class<?> type) throws JAXBException {
		if(this.contextCache == null) {
			this.contextCache = new HashMap<>();
		}
		JAXBContext context = this.contextCache.get(type);
		if(context == null) {
			context = JAXBContext.newInstance(type);
			this.contextCache.put(type, context);
		}
		return context;
	}
}
