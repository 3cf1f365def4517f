/*
 * Maps one link entry of a consent text block from JSON, with the event name read from the key
 * "event"; the fields are set by reflection and read through getters only.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link in a text block: the part of the text that opens {@code url}, and the analytics event
 * logged when it is clicked.
 */
public class LinkSpan {
    @Expose
    private String text;

    @Expose
    private String url;

    @Expose
    @SerializedName("event")
    private String eventName;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getEventName() {
        return eventName;
    }
}
