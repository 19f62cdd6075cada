/*
 * Turns a short symbol name into a vector icon node. The symbol is looked up in a fixed table of
 * SVG path data, and the default path is used when the name is null or unknown. The result is a
 * new SVGPath node with a shared style class, drawn at three quarters of its size. The class holds
 * only static members and cannot be instantiated.
 */
package in.ovid.retailpos.component;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

public final class NavIcons {
    /**
     * Used for null names and for any name missing from ICON_PATHS.
     */
    private static final String DEFAULT_ICON_PATH = "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 15h-2v-6h2v6zm0-8h-2V7h2v2z";

    /**
     * Map.ofEntries builds an immutable map. It rejects null keys and values, and a duplicate key
     * throws when the class initialises, so every new entry needs a distinct symbol. The ℹ and ⓘ
     * entries carry the same path string as DEFAULT_ICON_PATH.
     */
    private static final Map<String, String> ICON_PATHS = Map.ofEntries(
            Map.entry("🏪", "M4 3h16v2H4zM3 7h18l1 6H2zM4 15h2v4h4v-4h10v6H4z"),
            Map.entry("🏠", "M10 20v-6h4v6h5v-8h3L12 3 2 12h3v8z"),
            Map.entry("⚡", "M11 21h-1l1-7H7.5c-.58 0-.5-.32-.31-.66C7.38 12.62 12.1 4.4 12.1 4.4c.1-.2.2-.4.5-.4h.9l-1 7h3.2c.36 0 .53.14.33.5L11 21z"),
            Map.entry("🍽", "M2 19h20v2H2zM3 17a9 9 0 0 1 8-8.94V6h2v2.06A9 9 0 0 1 21 17z"),
            Map.entry("📥", "M19 9h-4V3H9v6H5l7 7 7-7zM5 18v2h14v-2H5z"),
            Map.entry("📋", "M19 3h-4.18C14.4 1.84 13.3 1 12 1s-2.4.84-2.82 2H5c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0a1 1 0 1 1 0 2 1 1 0 0 1 0-2zm7 18H5V5h2v3h10V5h2v16z"),
            Map.entry("▤", "M3 4h18v3H3zM3 9h18v3H3zM3 14h18v3H3zM3 19h18v2H3z"),
            Map.entry("↩", "M10 9V5l-7 7 7 7v-4.1c5 0 8.5 1.6 11 5.1-.9-5-3.8-11-11-11z"),
            Map.entry("💳", "M20 4H4c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V6c0-1.1-.9-2-2-2zm0 14H4v-7h16v7zm0-11H4V6h16v1z"),
            Map.entry("$", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 17.93V18h-2v1.93a8 8 0 0 1-6.93-6.93H6v-2H4.07A8 8 0 0 1 11 4.07V6h2V4.07a8 8 0 0 1 6.93 6.93H18v2h1.93A8 8 0 0 1 13 19.93zM13 7h-2v1.1c-1.16.2-2 1-2 2.1 0 1.3 1.05 1.9 2.8 2.3 1.3.3 1.2.6 1.2.9 0 .3-.3.6-1 .6s-1.1-.3-1.2-.8H8.9c.1 1.2.9 2 2.1 2.2V16h2v-1.2c1.4-.2 2.1-1 2.1-2.2 0-1.4-1.1-2-2.9-2.4-1.1-.2-1.1-.5-1.1-.8 0-.3.3-.5.9-.5s.9.3 1 .7h1.9c-.1-1.2-.8-1.9-1.9-2.1V7z"),
            Map.entry("💰", "M12 2 4 6v2h16V6l-8-4zm-7 7v9H3v2h18v-2h-2V9H5zm3 2h2v5H8v-5zm6 0h2v5h-2v-5z"),
            Map.entry("▣", "M19 4h-1V2h-2v2H8V2H6v2H5C3.9 4 3 4.9 3 6v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V6c0-1.1-.9-2-2-2zm0 16H5V9h14v11zM7 11h4v4H7z"),
            Map.entry("📦", "M20.5 5.5 12 1 3.5 5.5v13L12 23l8.5-4.5v-13zM12 3.3l5.8 3.1L12 9.5 6.2 6.4 12 3.3zM5.5 8.1l5.5 2.9v9.1l-5.5-2.9V8.1zm13 9.1-5.5 2.9V11l5.5-2.9v9.1z"),
            Map.entry("♟", "M12 12c2.2 0 4-1.8 4-4s-1.8-4-4-4-4 1.8-4 4 1.8 4 4 4zm0 2c-2.7 0-8 1.3-8 4v2h16v-2c0-2.7-5.3-4-8-4z"),
            Map.entry("⇄", "M7 7h11l-3-3 1.4-1.4L22 8l-5.6 5.4L15 12l3-3H7V7zm10 10H6l3 3-1.4 1.4L2 16l5.6-5.4L9 12l-3 3h11v2z"),
            Map.entry("⚒", "M22.7 19 13.6 9.9a6 6 0 0 0-7.7-7.3l3.4 3.4-2.8 2.8-3.4-3.4a6 6 0 0 0 7.3 7.7l9.1 9.1a1 1 0 0 0 1.4 0l1.8-1.8a1 1 0 0 0 0-1.4z"),
            Map.entry("⭐", "m12 17.3 6.2 3.7-1.6-7.1L22 9.1l-7.2-.6L12 2 9.2 8.5 2 9.1l5.4 4.8L5.8 21z"),
            Map.entry("🏷", "M20.6 13.4 11 3.8V3H4v7h.8l9.6 9.6a1 1 0 0 0 1.4 0l4.8-4.8a1 1 0 0 0 0-1.4zM7 8a1 1 0 1 1 0-2 1 1 0 0 1 0 2z"),
            Map.entry("🌐", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zM4.1 13h3a15.8 15.8 0 0 0 1.2 5A8 8 0 0 1 4.1 13zm3-2h-3a8 8 0 0 1 4.2-5 15.8 15.8 0 0 0-1.2 5zM12 20c-1.1-1.5-1.8-4-2-7h4c-.2 3-0.9 5.5-2 7zm-2-9c.2-3 0.9-5.5 2-7 1.1 1.5 1.8 4 2 7h-4zm5.7 7a15.8 15.8 0 0 0 1.2-5h3a8 8 0 0 1-4.2 5zm1.2-7a15.8 15.8 0 0 0-1.2-5 8 8 0 0 1 4.2 5h-3z"),
            Map.entry("📊", "M5 9.2h3V19H5zM10.5 5h3v14h-3zM16 12h3v7h-3z"),
            Map.entry("⚙", "M19.4 13a7.8 7.8 0 0 0 0-2l2-1.6-2-3.4-2.4 1a7.5 7.5 0 0 0-1.7-1L15 3h-4l-.4 2.9a7.5 7.5 0 0 0-1.7 1l-2.4-1-2 3.4 2 1.6a7.8 7.8 0 0 0 0 2l-2 1.6 2 3.4 2.4-1a7.5 7.5 0 0 0 1.7 1L11 21h4l.4-2.9a7.5 7.5 0 0 0 1.7-1l2.4 1 2-3.4-2.1-1.7zM13 15.5a3.5 3.5 0 1 1 0-7 3.5 3.5 0 0 1 0 7z"),
            Map.entry("?", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 17h-2v-2h2v2zm2.1-7.8-.9.9c-.7.7-1.2 1.3-1.2 2.9h-2v-.5c0-1.1.5-2.1 1.2-2.9l1.2-1.2a2 2 0 1 0-3.4-1.4h-2a4 4 0 1 1 7.1 2.2z"),
            Map.entry("ℹ", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 15h-2v-6h2v6zm0-8h-2V7h2v2z"),
            Map.entry("ⓘ", "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 15h-2v-6h2v6zm0-8h-2V7h2v2z"),
            Map.entry("☎", "M6.6 10.8a15.1 15.1 0 0 0 6.6 6.6l2.2-2.2a1 1 0 0 1 1-.2c1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1C10.6 21 3 13.4 3 4c0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6a1 1 0 0 1-.2 1l-2.3 2.2z"),
            Map.entry("⇥", "M10 17l5-5-5-5v3H3v4h7v3zm9-14H5c-1.1 0-2 .9-2 2v2h2V5h14v14H5v-2H3v2c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2z")
    );

    /**
     * Private so the class is used only through its static method.
     */
    private NavIcons() {
    }

    public static Node createIcon(String iconName) {
        // The null check is needed because this immutable map throws NullPointerException on a
        // null key. "❔" is looked up as "?", so both give the same path, while an unknown name
        // such as "abc" falls back to the default.
        String path = iconName == null ? DEFAULT_ICON_PATH
                : ICON_PATHS.getOrDefault("❔".equals(iconName) ? "?" : iconName, DEFAULT_ICON_PATH);
        SVGPath icon = new SVGPath();
        icon.setContent(path);
        // Fill and stroke can come from stylesheet rules for this class rather than being set
        // here.
        icon.getStyleClass().add("navigation-vector-icon");
        // Scaling is applied around the node's centre when it is drawn, so the layout bounds stay
        // at the unscaled path size.
        icon.setScaleX(0.75);
        icon.setScaleY(0.75);
        // A new node is returned each time because a JavaFX node can have only one parent.
        return icon;
    }
}
