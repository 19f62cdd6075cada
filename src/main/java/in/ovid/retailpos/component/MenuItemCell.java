/*
 * Shows a menu item's text and, when an expiry is set, appends it in the system time zone as day,
 * short month and 24-hour time.
 */
package in.ovid.retailpos.component;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import in.ovid.retailpos.service.SoldOutService;
import javafx.scene.control.ListCell;

/** List cell showing a menu item and, when set, the time its sold-out state expires. */
class MenuItemCell extends ListCell<SoldOutService.MenuItemView> {
    @Override
    protected void updateItem(SoldOutService.MenuItemView item, boolean empty) {
        // super.updateItem must run first so the cell keeps its own empty and item state.
        super.updateItem(item, empty);
        String text = empty || item == null ? "" : item.toString();
        if (!empty && item != null && item.expiresAt() != null) {
            // expiresAt is read as epoch seconds.
            text += " until " + Instant.ofEpochSecond(item.expiresAt())
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd MMM HH:mm"));
        }
        setText(text);
    }
}
