package in.ovid.retailpos.component;

import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;

/**
 * Row of an {@link EditableGrid}. Besides the grid's index-based styling, it re-reads the grid's
 * active predicate whenever the row shows another item, so a reused row never keeps the
 * inactive-row state of the record it showed before.
 */
class GridRow<T> extends TableRow<T> {
    private static final PseudoClass INACTIVE_ROW = PseudoClass.getPseudoClass("inactive-row");
    private final EditableGrid<T> owner;

    /**
     * activePredicate is read from the grid on every update, so a changed predicate applies as
     * rows refresh.
     */
    GridRow(EditableGrid<T> owner) {
        this.owner = owner;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        // super runs first so the row's item and empty state are current before the pseudo-class
        // is set.
        super.updateItem(item, empty);
        // As in EditableGrid.styleRow: a null predicate result counts as inactive.
        pseudoClassStateChanged(INACTIVE_ROW, !empty && item != null && owner.activePredicate != null
                && !Boolean.TRUE.equals(owner.activePredicate.apply(item)));
    }
}
