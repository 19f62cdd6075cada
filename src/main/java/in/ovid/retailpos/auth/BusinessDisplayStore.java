package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Properties;

/**
 * The shop name and city as registered on Central, kept in the installation settings; the main
 * window shows them over the local business row.
 */
public final class BusinessDisplayStore {
    public record BusinessDisplay(String name, String city) {}

    private BusinessDisplayStore() {
    }

    /** Saves a Central business's name and city (a missing city is saved empty). */
    public static void saveDisplay(JsonNode business) {
        LocalSettings settings = new LocalSettings();
        Properties properties = settings.load();
        // path() never returns null and a missing field reads as "" through asText, so both keys
        // are always written.
        properties.setProperty("businessName", business.path("name").asText());
        properties.setProperty("businessCity", business.path("city").asText());
        settings.save(properties);
    }

    /** The saved display, or null when none was saved yet. */
    public static BusinessDisplay loadDisplay() {
        Properties properties = new LocalSettings().load();
        // saveDisplay always writes businessName, so its presence marks a saved display.
        if (!properties.containsKey("businessName")) return null;
        return new BusinessDisplay(properties.getProperty("businessName"), properties.getProperty("businessCity", ""));
    }

    /** Reloads the linked business (the saved businessId) from Central's context and saves its display. */
    public static void refreshDisplay(CentralClient central) {
        String businessId = new LocalSettings().load().getProperty("businessId", "");
        // With no linked business there is nothing to look up, and Central is not called.
        if (businessId.isBlank()) return;
        // Without a matching entry nothing is saved and the previous display stays.
        for (JsonNode business : central.get("/desktop/context")) {
            if (businessId.equals(business.path("businessId").asText())) {
                saveDisplay(business);
                return;
            }
        }
    }
}
