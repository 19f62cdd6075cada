/*
 * Flattens records that point to their parent by ID into one depth-first list and draws each cell
 * with a left indent based on its depth. setTreeItems checks the IDs, groups children under their
 * parents, sorts siblings, walks down from the roots and then from any records caught in parent
 * cycles, and fills depthById along the way. depthOf and every cell read that map, so indents are
 * correct only after setTreeItems has run.
 */
package in.ovid.retailpos.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/** Hierarchy-aware dropdown that indents each option by its depth. */
public class TreeComboBox<T> extends ComboBox<T> {
    private final Function<T, Long> idOf;
    private final Function<T, Long> parentIdOf;
    private final ToIntFunction<T> orderOf;
    private final Function<T, String> labelOf;
    /**
     * Rebuilt on each setTreeItems call; an ID that is not in the map reads as depth 0.
     */
    private final Map<Long, Integer> depthById = new HashMap<>();

    public TreeComboBox(Function<T, Long> idOf, Function<T, Long> parentIdOf,
                        ToIntFunction<T> orderOf, Function<T, String> labelOf) {
        if (idOf == null || parentIdOf == null || orderOf == null || labelOf == null) {
            throw new IllegalArgumentException("Tree combo accessors are required.");
        }
        this.idOf = idOf; this.parentIdOf = parentIdOf;
        this.orderOf = orderOf; this.labelOf = labelOf;
        setCellFactory(list -> createCell());
        // The button cell uses the same renderer, so the selected value is also drawn indented by
        // its depth.
        setButtonCell(createCell());
        getStyleClass().add("tree-combo-box");
    }

    public void setTreeItems(Collection<? extends T> source) {
        // A null source gives an empty list, and null entries are skipped below.
        List<T> records = source == null ? List.of() : new ArrayList<>(source);
        Map<Long, T> byId = new LinkedHashMap<>();
        for (T item : records) {
            if (item == null) continue;
            Long id = idOf.apply(item);
            if (id == null) throw new IllegalArgumentException("Tree combo item ID cannot be null.");
            // The LinkedHashMap keeps input order, and putIfAbsent returning an earlier item means
            // the ID is a duplicate.
            if (byId.putIfAbsent(id, item) != null) {
                throw new IllegalArgumentException("Duplicate tree combo item ID: " + id);
            }
        }
        Map<Long, List<T>> children = new HashMap<>();
        List<T> roots = new ArrayList<>();
        for (T item : byId.values()) {
            Long parent = parentIdOf.apply(item);
            // A parent ID that is missing from this batch makes the item a root, so an item whose
            // parent 7 is not in the list shows at depth 0.
            if (parent == null || !byId.containsKey(parent)) roots.add(item);
            else children.computeIfAbsent(parent, id -> new ArrayList<>()).add(item);
        }
        // Siblings sort by order value, then by lower-cased label, then by ID; with orders 1, 1
        // and 0, the order-0 item comes first and the two order-1 items follow by label.
        Comparator<T> order = Comparator.comparingInt(orderOf)
                .thenComparing(item -> textOf(item).toLowerCase(Locale.ROOT))
                .thenComparing(idOf);
        roots.sort(order);
        children.values().forEach(list -> list.sort(order));

        // Cleared first so depths from an earlier list do not remain.
        depthById.clear();
        List<T> ordered = new ArrayList<>(byId.size());
        Set<Long> visited = new HashSet<>();
        for (T root : roots) addWithChildren(root, 0, children, visited, ordered);
        // Items in parent cycles are never reached from a root; list them as top-level rows.
        List<T> unplaced = new ArrayList<>();
        // With A's parent set to B and B's parent set to A, neither is a root or visited; the
        // first one in sort order is placed at depth 0 and the other at depth 1 as its child.
        for (T item : byId.values()) if (!visited.contains(idOf.apply(item))) unplaced.add(item);
        unplaced.sort(order);
        for (T item : unplaced) addWithChildren(item, 0, children, visited, ordered);
        getItems().setAll(ordered);
    }

    public int depthOf(T item) {
        // A null item, or an item outside the current tree, reads as depth 0.
        return item == null ? 0 : depthById.getOrDefault(idOf.apply(item), 0);
    }

    private void addWithChildren(T item, int depth, Map<Long, List<T>> children,
                                 Set<Long> visited, List<T> target) {
        Long id = idOf.apply(item);
        if (!visited.add(id)) return; // Already placed; stops recursion on cycles.
        depthById.put(id, depth);
        target.add(item);
        for (T child : children.getOrDefault(id, List.of())) {
            addWithChildren(child, depth + 1, children, visited, target);
        }
    }

    private ListCell<T> createCell() {
        return new ListCell<>() {
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setGraphic(null); return; }
                Region indent = new Region();
                // Each level adds 16 pixels, so a depth-2 item is indented by 32.
                double width = depthOf(item) * 16.0;
                // Setting min, pref and max to the same width keeps the HBox from stretching or
                // shrinking the indent.
                indent.setMinWidth(width); indent.setPrefWidth(width); indent.setMaxWidth(width);
                Label label = new Label(textOf(item));
                HBox row = new HBox(5, indent, label);
                row.setPadding(new Insets(2, 4, 2, 4));
                setText(null); setGraphic(row);
                if (!getStyleClass().contains("tree-combo-cell")) getStyleClass().add("tree-combo-cell");
            }
        };
    }

    private String textOf(T item) {
        String text = labelOf.apply(item);
        return text == null ? "" : text;
    }
}
