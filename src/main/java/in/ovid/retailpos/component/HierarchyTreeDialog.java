/*
 * Shows a dialog with a tree of records linked by parent id, a toolbar to expand or collapse every
 * branch, and a record count. It also draws a small hierarchy icon on a canvas. Entries are
 * filtered, sorted and deduplicated by id, then turned into tree items under a hidden root. Each
 * item attaches under its parent's item, or at the top level when its parent is absent or its
 * parent chain loops.
 */
package in.ovid.retailpos.component;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/** Lightweight tree dialog for browsing parent-child master-data relationships. */
public final class HierarchyTreeDialog {
    private HierarchyTreeDialog() {}

    /** Draws a small hierarchy icon. */
    public static Canvas createHierarchyIcon() {
        // Draws on a 16 by 16 canvas: a vertical stem with two branches, and three small filled
        // boxes at the stem top and branch ends.
        Canvas iconCanvas = new Canvas(16, 16);
        GraphicsContext graphicsContext = iconCanvas.getGraphicsContext2D();
        graphicsContext.setStroke(Color.web("#5267e8"));
        graphicsContext.setFill(Color.web("#5267e8"));
        graphicsContext.setLineWidth(1.5);
        graphicsContext.strokeLine(4, 3, 4, 13);
        graphicsContext.strokeLine(4, 5, 11, 5);
        graphicsContext.strokeLine(4, 11, 11, 11);
        graphicsContext.fillRoundRect(1, 1, 5, 4, 1.5, 1.5);
        graphicsContext.fillRoundRect(9, 3, 5, 4, 1.5, 1.5);
        graphicsContext.fillRoundRect(9, 9, 5, 4, 1.5, 1.5);
        return iconCanvas;
    }

    public static void showHierarchyDialog(String title, List<HierarchyEntry> entries) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("Browse parent and child records. Use the arrows to expand or collapse branches.");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        TreeView<String> hierarchyTreeView = buildTree(entries);
        hierarchyTreeView.getStyleClass().add("master-hierarchy-tree");
        hierarchyTreeView.setShowRoot(false);

        Button expandAllButton = new Button("Expand all");
        expandAllButton.getStyleClass().add("secondary-button");
        // Starts at the hidden root, so the root and every branch end up expanded.
        expandAllButton.setOnAction(event -> setExpandedRecursively(hierarchyTreeView.getRoot(), true));

        Button collapseAllButton = new Button("Collapse all");
        collapseAllButton.getStyleClass().add("secondary-button");
        collapseAllButton.setOnAction(event -> {
            TreeItem<String> rootItem = hierarchyTreeView.getRoot();
            if (rootItem != null) {
                // The root is hidden, so it stays expanded to keep the top-level records visible
                // while each branch below it collapses.
                rootItem.setExpanded(true);
                rootItem.getChildren().forEach(child -> setExpandedRecursively(child, false));
            }
        });

        // Counts the list as passed, before buildTree drops null entries, id-less entries and
        // repeated ids.
        Label entryCountLabel = new Label(entries.size() + (entries.size() == 1 ? " record" : " records"));
        entryCountLabel.getStyleClass().add("hierarchy-count");

        HBox hierarchyToolbar = new HBox(8, expandAllButton, collapseAllButton, entryCountLabel);
        hierarchyToolbar.setAlignment(Pos.CENTER_LEFT);
        // The label grows into the remaining width and right-aligns its text, which pushes the
        // count to the far edge.
        HBox.setHgrow(entryCountLabel, Priority.ALWAYS);
        entryCountLabel.setMaxWidth(Double.MAX_VALUE);
        entryCountLabel.setAlignment(Pos.CENTER_RIGHT);

        VBox dialogContent = new VBox(10, hierarchyToolbar, hierarchyTreeView);
        dialogContent.setPadding(new Insets(14, 18, 18, 18));
        VBox.setVgrow(hierarchyTreeView, Priority.ALWAYS);
        dialogContent.setPrefSize(560, 440);
        dialog.getDialogPane().setContent(dialogContent);
        ThemedDialogs.showDialog(dialog);
    }

    private static TreeView<String> buildTree(List<HierarchyEntry> entries) {
        // Placeholder root; it is never shown because the tree hides it.
        TreeItem<String> rootItem = new TreeItem<>("root");
        rootItem.setExpanded(true);
        Map<Long, HierarchyEntry> entriesById = new LinkedHashMap<>();

        if (entries != null) {
            // Sorting before putIfAbsent keeps the first entry in sort order for a repeated id.
            // The LinkedHashMap keeps that order, so siblings appear by order and then
            // case-insensitive label. Example: (2,"b"), (1,"Z"), (1,"a") gives a, Z, b.
            entries.stream()
                    .filter(entry -> entry != null && entry.id() != null)
                    .sorted(Comparator.comparingInt(HierarchyEntry::order)
                            .thenComparing(entry -> displayLabel(entry.label()).toLowerCase(Locale.ROOT)))
                    .forEach(entry -> entriesById.putIfAbsent(entry.id(), entry));
        }

        Map<Long, TreeItem<String>> itemsById = new HashMap<>();
        // Every item is created before linking, so a child finds its parent regardless of list
        // order.
        entriesById.values().forEach(entry ->
                itemsById.put(entry.id(), new TreeItem<>(displayLabel(entry.label()) + (entry.active() ? "" : " (inactive)"))));

        for (HierarchyEntry entry : entriesById.values()) {
            TreeItem<String> item = itemsById.get(entry.id());
            Long parentId = entry.parentId();
            TreeItem<String> parentItem = parentId == null ? null : itemsById.get(parentId);
            // Example: with A under B and B under A, both are cyclic; C under A is also cyclic
            // because its chain repeats A. All three go to the top level.
            if (parentItem == null || isCyclic(entry, entriesById)) {
                rootItem.getChildren().add(item);
            } else {
                parentItem.getChildren().add(item);
            }
        }

        // The whole tree opens fully expanded.
        rootItem.getChildren().forEach(item -> setExpandedRecursively(item, true));
        return new TreeView<>(rootItem);
    }

    /**
     * Follows parent links upward and returns true when the chain comes back to the entry or
     * repeats an id. It returns false at a null parent or an id absent from the map. The visited
     * set bounds the loop by the number of distinct ids.
     */
    private static boolean isCyclic(HierarchyEntry entry, Map<Long, HierarchyEntry> entriesById) {
        Long parentId = entry.parentId();
        Set<Long> visitedParentIds = new HashSet<>();
        while (parentId != null) {
            if (parentId.equals(entry.id()) || !visitedParentIds.add(parentId)) {
                return true;
            }
            HierarchyEntry parent = entriesById.get(parentId);
            if (parent == null) {
                return false;
            }
            parentId = parent.parentId();
        }
        return false;
    }

    private static void setExpandedRecursively(TreeItem<?> item, boolean expanded) {
        if (item == null) {
            return;
        }
        item.setExpanded(expanded);
        item.getChildren().forEach(child -> setExpandedRecursively(child, expanded));
    }

    private static String displayLabel(String value) {
        // Null or whitespace-only labels become "(unnamed)", both for display and as the sort key.
        return value == null || value.isBlank() ? "(unnamed)" : value;
    }

    /**
     * Entries with a null id are dropped; a null or unknown parentId places the entry at the top
     * level; order is the primary sibling sort key.
     */
    public record HierarchyEntry(Long id, Long parentId, String label, int order, boolean active) {}
}
