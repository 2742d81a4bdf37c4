package cl.mivavel.lib.layout;

import cl.mivavel.lib.util.UByteArrayOutputStream;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.GZIPInputStream;

/**
 * Layout loader and caching configuration. Essentially a layout provider.
 * <br><br>The LayoutLoader manages a collection of layouts that have been
 * loaded and saved in memory. Once loaded, the layout stays cached in memory
 * so that consecutive requests for the same layout can be answered without
 * any further delays. Each cached layout is associated to the name of the
 * layout, so only a single copy of the layout can exist for each layout name.
 * <br><br>The LayoutLoader fetches the layout using an URI source, in which
 * the marker "*" is used to represent the name of the requested layout. Note
 * that the URI should begin with the protocol to use, such as '{@code file:}'
 * or '{@code http:}', etc.
 */
public final class LayoutLoader {

    /**
     * One entry per normalized layout name; a concurrent map lets several threads share one
     * loader.
     */
    private final ConcurrentMap<String, Layout> layoutCache;
    private final String baseUrl;

    /**
     * Constructor. Obtains a reference to the data source for the layout.
     * @param uri The web resource containing the specification of the layout(s).
     * The URI is filled-in with the layout name.
     */
    public LayoutLoader(final URI uri) {
        // make sure the uri was provided
        if (uri == null) {
            throw new NullPointerException("layoutURI is null");
        }
        // make sure we can obtain a valid url from the uri provided
        final URL url;
        try {
            url = uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid layout URI: " + uri, e);
        }
        // store the fully-qualified external form of this uri
        baseUrl = url.toExternalForm();
        // check if we have the layout name marker
        if (baseUrl.indexOf('*') == -1) {
            throw new IllegalArgumentException("Layout URI is missing the '*' marker: " + uri);
        }
        // create the map which will hold all loaded layouts
        this.layoutCache = new ConcurrentHashMap<>(100);
    }

    /**
     * Collection of all loaded layouts, in no particular order.
     */
    public final Collection<Layout> layouts() {
        // the collection of layout values, wrapped as an unmodifiable collection
        return Collections.unmodifiableCollection(this.layoutCache.values());
    }

    /**
     * Removes all cached layouts.
     */
    public final void clear() {
        this.layoutCache.clear();
    }

    /**
     * Obtains the layout associated with the given name. If the layout is not
     * already loaded, it will be compiled from its source.
     * @param name Layout name. May not be null or empty.
     * @return The compiled layout matching the name requested.
     * @throws Exception If there is a problem obtaining the requested layout.
     */
    public final Layout getLayout(final String name) throws Exception {
        // make sure we got a name
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("layout name is null or empty");
        } else {
            // fix the name, if it needs it
            final String layoutName = Layout.normalizeName(name);
            // we will compute the value for this layout name
            return this.layoutCache.computeIfAbsent(layoutName, this::loadLayout);
        }
    }

    /**
     * Loads the requested layout from its definition.
     * @param layoutName The name of the layout to load. This name is used to compose
     * the full URL where the data will be obtained.
     * @return The compiled layout for the name given.
     * @throws IllegalArgumentException If there is a problem reading the definition
     * for the layout requested.
     */
    private Layout loadLayout(final String layoutName) {
        String definition;
        try {
            definition = this.download(layoutName);
        } catch (Throwable t) {
            // Wrapped as unchecked because the mapping function passed to computeIfAbsent cannot
            // throw checked exceptions.
            throw new IllegalArgumentException("Error downloading layout: " + layoutName, t);
        }
        // compile the layout from its definition text
        return Layout.compile(definition, true);
    }

    /**
     * Publishes a layout instance. The layout is added to the cache. If a
     * previous layout value existed, the new layout replaces it.
     * <br><br>This method allows creating a layout specification via code, thus
     * replacing the downloading process.
     */
    public final void putLayout(final Layout layout) {
        // make sure we got a layout to work with
        if (layout == null) {
            throw new NullPointerException("layout is null");
        }
        // make sure the layout is complete
        if (!layout.isComplete()) {
            throw new IllegalStateException("layout is not complete");
        }
        // the layout name is the key to the cache
        this.layoutCache.put(Layout.normalizeName(layout.getName()), layout);
    }

    /**
     * Attempts to download a layout specification from its source.
     * This method performs no caching on the source, all requests
     * are passed-through to the server defined at constructor-time.
     * @param layoutName The name of the layout to download.
     * @return The specification text downloaded for the given name.
     * @throws Exception If the layout could not be downloaded.
     */
    public final String download(final String layoutName) throws Exception {
        // make sure we got a name to work with
        if (layoutName == null || layoutName.isEmpty()) {
            throw new NullPointerException("layout name is null or empty");
        } else {
            // prepare to download
            final String location = this.baseUrl.replace("*", Layout.normalizeName(layoutName));
            // open the connection
            final URI uri = new URI(location);
            final URL url = uri.toURL();
            final URLConnection conn = url.openConnection();

            // add the accept-encoding header
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // Caching is turned off so that each call reaches the source.
            conn.setUseCaches(false);

            // perform the download
            final byte[] binary;
            try (final UByteArrayOutputStream buffer = new UByteArrayOutputStream(512)) {
                try (final InputStream source = conn.getInputStream()) {
                    final byte[] temp = new byte[512];
                    // The body is unzipped only when the server reports gzip; any other encoding
                    // is read as is.
                    if ("gzip".equals(conn.getContentEncoding())) {
                        try (final InputStream copy = new GZIPInputStream(source)) {
                            int size;
                            while ((size = copy.read(temp)) >= 0) {
                                buffer.write(temp, 0, size);
                            }
                        }
                    } else {
                        int size;
                        while ((size = source.read(temp)) >= 0) {
                            buffer.write(temp, 0, size);
                        }
                    }
                }
                // get the buffer contents
                binary = buffer.toByteArray();
            }

            // now convert to text
            final String definition = new String(binary, StandardCharsets.ISO_8859_1);
            // search for the beginning of the specification
            final int pos = definition.indexOf("VR:1.0:");
            if (pos == -1) {
                throw new IllegalArgumentException("Missing version in layout specification");
            }
            // return the definition, minus anything that precedes it
            return definition.substring(pos);
        }
    }
}
