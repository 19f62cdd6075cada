/*
 * Shows one Enable/Disable button per grid row, sends a click to the owning grid's disable or
 * enable callback, then refreshes the grid so buttons and row styles re-read each record. The cell
 * reads the grid's activePredicate, onEnable and onDisable fields directly.
 */
package in.ovid.retailpos.component;

import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

/** Status column cell: an Enable/Disable toggle button per row; the matching grid handler is
 *  called and the grid refreshed. */
class StatusToggleCell extends TableCell {
  private final Button toggleButton = new Button();
  private final PseudoClass activeState = PseudoClass.getPseudoClass("active");
  private final PseudoClass inactiveState = PseudoClass.getPseudoClass("inactive");
  /** The owning grid. */
  final EditableGrid owner;

  StatusToggleCell(final EditableGrid owner) {
    super();
    this.owner = owner;
    toggleButton.getStyleClass().add("status-toggle");
    toggleButton.setMaxWidth(Double.MAX_VALUE);
  }

  @Override
  protected void updateItem(final Object item, final boolean empty) {
    super.updateItem(item, empty);
    // Empty rows and rows with no record show no button.
    if (empty || getTableRow() == null || getTableRow().getItem() == null) {
      setGraphic(null);
      return;
    }
    final Object record = getTableRow().getItem();
    // With no predicate set, every record counts as inactive and the button offers Enable.
    boolean active = owner.activePredicate != null && Boolean.TRUE.equals(owner.activePredicate.apply(record));
    ActionIcons.setInlineIconButton(toggleButton,
        active ? "\u2298" : "\u2713",
        active ? "Disable" : "Enable",
        active ? "Disable this record. You can enable it again later." : "Enable this record so it can be used again.");
    toggleButton.pseudoClassStateChanged(activeState, active);
    toggleButton.pseudoClassStateChanged(inactiveState, !active);
    // Replaced on each update, so the handler acts on this update's record and state, not a row
    // the reused cell showed before.
    toggleButton.setOnAction(e -> {
      if (active) {
        if (owner.onDisable != null) {
          owner.onDisable.accept(record);
        }
      } else {
        if (owner.onEnable != null) {
          owner.onEnable.accept(record);
        }
      }
      // Refresh reruns updateItem, flipping the button once the callback has changed the record.
      owner.refresh();
    });
    setGraphic(toggleButton);
  }
}
