/*
 * Turns a plain button into a compact action button by swapping its text for a graphic: a symbol
 * label stacked above, or set beside, a lower-cased action label. Both public methods call one
 * private builder, which differs only in the layout box it uses.
 */
package in.ovid.retailpos.component;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/** Styles buttons as compact action buttons showing a symbol and an action name. */
public final class ActionIcons {
    private ActionIcons() {}

    public static void setIconButton(Button button, String symbol, String action, String tooltip) {
        applyIconButton(button, symbol, action, tooltip, false);
    }

    /** Places the symbol and action name side by side instead of stacked. */
    public static void setInlineIconButton(Button button, String symbol, String action, String tooltip) {
        applyIconButton(button, symbol, action, tooltip, true);
    }

    private static void applyIconButton(Button button, String symbol, String action,
                                        String tooltip, boolean inline) {
        Label icon = new Label(symbol);
        icon.getStyleClass().add("action-icon-glyph");
        // Only the visible label is lower-cased; the accessible text set below keeps the caller's
        // original casing.
        Label actionLabel = new Label(action.toLowerCase());
        actionLabel.getStyleClass().add("action-icon-name");
        Pane content = inline
                ? new HBox(5, icon, actionLabel) : new VBox(2, icon, actionLabel);
        // Pane has no setAlignment, so the concrete box type is checked to center its content.
        if (content instanceof HBox horizontal) horizontal.setAlignment(Pos.CENTER);
        else ((VBox) content).setAlignment(Pos.CENTER);
        content.getStyleClass().add("action-icon-content");
        // Clearing the text and using GRAPHIC_ONLY leaves the graphic as the only thing the button
        // shows.
        button.setText(null);
        button.setGraphic(content);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setAlignment(Pos.CENTER);
        button.setAccessibleText(action);
        button.setTooltip(new Tooltip(tooltip));
        // The guard stops a repeat call on the same button from adding the style class a second
        // time.
        if (!button.getStyleClass().contains("action-icon-button")) {
            button.getStyleClass().add("action-icon-button");
        }
    }
}
