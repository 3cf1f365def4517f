package app.model;

/**
 * Base contract of a resource; {@link app.resource.UriResource} adds a name and a URI to it.
 */
public interface Resource {
}
