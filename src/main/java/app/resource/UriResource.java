/*
 * A Resource that also exposes a name and a URI.
 */
package app.resource;

import java.net.URI;

import app.model.Resource;

public interface UriResource extends Resource {
    String getName();
    URI getUri();
}
