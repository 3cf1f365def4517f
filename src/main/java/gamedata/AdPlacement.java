/*
 * Each placement carries its UTM medium, and getUtmParams wraps it. build then adds the source,
 * which depends on whether the list is in the game folder.
 */
package gamedata;

/**
 * Where in the game list an ad was seen or clicked; its UTM parameters name the placement and the
 * screen the list is on.
 */
public enum AdPlacement {
    SLIDER_CLICK("slider_click"),
    SLIDER_VIEW("slider_view"),
    LIST_VIEW("list_view");

    private final String medium;

    AdPlacement(String medium) {
        this.medium = medium;
    }

    public UtmParams getUtmParams() {
        return new UtmParams(medium);
    }

    public static class UtmParams {
        private final String medium;

        UtmParams(String medium) {
            this.medium = medium;
        }

        /**
         * For example "utm_source=game_folder&utm_medium=slider_click".
         */
        public String build(boolean isFolder) {
            // On the home screen, LIST_VIEW gives "utm_source=home&utm_medium=list_view".
            return "utm_source=" + (isFolder ? "game_folder" : "home") + "&utm_medium=" + medium;
        }
    }
}
