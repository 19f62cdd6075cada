/*
 * Lets a container register a submit button so that a plain Enter inside it moves focus to the
 * next editable control and fires the button when focus is on the last one. Registration stores a
 * button supplier in the container's properties and installs a single key filter there. On Enter,
 * the filter checks that focus belongs to this scope and not to a nested scope or to a table, tree
 * or list. It then walks the scene graph to build the current ordered list of visible editable
 * controls and commits any typed editor text. Finally it advances focus or fires the button.
 */
package in.ovid.retailpos.component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

/** Makes Enter submit the nearest scoped form/screen default action. */
public final class EnterKeySubmit {
    /**
     * Properties key holding a scope's Supplier<Button>; a node carrying it also marks a scope
     * boundary for both the focus check and control collection.
     */
    private static final String SUBMIT_KEY = "ovid.form.submit";

    private EnterKeySubmit() {}

    /**
     * A fixed button is wrapped in a supplier so both registration forms share one path.
     */
    public static void setSubmitButton(Parent scope, Button submitButton) {
        setSubmitButtonSupplier(scope, () -> submitButton);
    }

    public static void setSubmitButtonSupplier(Parent scope, Supplier<Button> submitButton) {
        // Checked before the put, so re-registering only replaces the supplier and never adds a
        // second filter that would handle each Enter twice.
        boolean firstRegistration = !scope.getProperties().containsKey(SUBMIT_KEY);
        scope.getProperties().put(SUBMIT_KEY, submitButton);
        if (firstRegistration) {
            // An event filter runs in the capturing phase, before the focused control's own
            // handlers see the key.
            scope.addEventFilter(KeyEvent.KEY_PRESSED, event -> handleEnterKey(scope, event));
        }
    }

    /** Treats JavaFX's OK_DONE/FINISH/NEXT_FORWARD buttons as the dialog's confirmation button. */
    public static void useDialogDefaultButton(DialogPane dialogPane) {
        // The supplier is evaluated on every Enter, so buttons added to the pane later are still
        // found. The first matching ButtonType in list order wins, and null makes Enter do
        // nothing.
        setSubmitButtonSupplier(dialogPane, () -> dialogPane.getButtonTypes().stream()
                .filter(buttonType -> buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE
                        || buttonType.getButtonData() == ButtonBar.ButtonData.FINISH
                        || buttonType.getButtonData() == ButtonBar.ButtonData.NEXT_FORWARD)
                .map(dialogPane::lookupButton)
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .findFirst()
                .orElse(null));
    }

    private static void handleEnterKey(Parent scope, KeyEvent event) {
        // Only bare Enter counts; any modifier leaves the event to other handlers. A null scene
        // means the scope is not attached.
        if (event.getCode() != KeyCode.ENTER || event.isAltDown()
                || event.isControlDown() || event.isMetaDown() || event.isShiftDown() || scope.getScene() == null) {
            return;
        }
        Node focusedNode = scope.getScene().getFocusOwner();
        if (focusedNode == null) return;

        // Climbs from the focus owner to the scope. Reaching null means focus lies outside this
        // scope. Stopping at a table, tree or list leaves Enter to that view, and stopping at a
        // node carrying the key leaves it to the nearer scope.
        Node cursor = focusedNode;
        while (cursor != scope) {
            if (cursor == null || cursor instanceof TableView || cursor instanceof TreeView
                    || cursor instanceof ListView || cursor.getProperties().containsKey(SUBMIT_KEY)) {
                return;
            }
            cursor = cursor.getParent();
        }

        // Rebuilt on each press so it reflects current visibility, expanded titled panes and the
        // selected tab.
        List<Control> sequence = new ArrayList<>();
        collectEditableControls(scope, sequence);
        int focusedIndex = -1;
        // Finds the control containing the focus owner, which may be an inner node; focus in an
        // editable combo box's editor text field matches the combo box itself.
        for (int index = 0; index < sequence.size(); index++) {
            if (isAncestorOrSelf(focusedNode, sequence.get(index))) {
                focusedIndex = index;
                break;
            }
        }
        // Focus is on something never collected, such as a button or a read-only text field, so
        // Enter is left alone.
        if (focusedIndex < 0) return;

        Control focusedControl = sequence.get(focusedIndex);
        // A text area keeps Enter for line breaks, and an open popup keeps it for picking an item.
        if (focusedControl instanceof TextArea) return;
        if (focusedControl instanceof ComboBoxBase<?> comboBox && comboBox.isShowing()) return;
        if (focusedControl instanceof MenuButton menuButton && menuButton.isShowing()) return;
        if (focusedControl instanceof ChoiceBox<?> choiceBox && choiceBox.isShowing()) return;

        Supplier<Button> submitSupplier = (Supplier<Button>) scope.getProperties().get(SUBMIT_KEY);
        Button submitButton = submitSupplier.get();
        // A missing button, or one in another scene, leaves the event unconsumed.
        if (submitButton == null || submitButton.getScene() != scope.getScene()) return;

        // Consumed before committing, so even a failed commit does not pass Enter on to the
        // control.
        event.consume();
        try {
            // These editors hold typed text until committed; committing first makes the value
            // current before focus moves or the button acts.
            if (focusedControl instanceof ComboBox<?> comboBox && comboBox.isEditable()) {
                comboBox.commitValue();
            }
            if (focusedControl instanceof DatePicker datePicker) datePicker.commitValue();
            if (focusedControl instanceof Spinner<?> spinner && spinner.isEditable()) {
                spinner.commitValue();
            }
        } catch (RuntimeException malformedValue) {
            // Keep focus on the field whose value could not be committed.
            focusedControl.requestFocus();
            return;
        }

        // Example: for [name, qty, checkbox] with focus in qty (index 1), focus moves to the
        // checkbox; with focus on the checkbox (index 2), the button fires only if visible,
        // managed and enabled.
        if (focusedIndex + 1 < sequence.size()) {
            sequence.get(focusedIndex + 1).requestFocus();
        } else if (isEffectivelyVisible(submitButton)) {
            submitButton.fire();
        }
    }

    /**
     * Returns true when node is possibleAncestor itself or one of its parents, climbing from
     * possibleAncestor to the root.
     */
    private static boolean isAncestorOrSelf(Node possibleAncestor, Node node) {
        Node cursor = possibleAncestor;
        while (cursor != null) {
            if (cursor == node) return true;
            cursor = cursor.getParent();
        }
        return false;
    }

    private static boolean isEffectivelyVisible(Node node) {
        // An unmanaged node counts as hidden. The climb makes any hidden or disabled ancestor hide
        // everything inside it.
        if (node == null || !node.isManaged()) return false;
        Node cursor = node;
        while (cursor != null) {
            if (!cursor.isVisible() || cursor.isDisabled()) return false;
            cursor = cursor.getParent();
        }
        return true;
    }

    /**
     * Used for the single content node of container controls, which is not reachable through a
     * children list; null content falls through and is rejected by the visibility check.
     */
    private static void collectUnlessScoped(Node node, List<Control> controls) {
        // Content registered as its own scope is skipped, like nested scopes among children.
        if (node != null && node.getProperties().containsKey(SUBMIT_KEY)) return;
        collectEditableControls(node, controls);
    }

    private static void collectEditableControls(Node node, List<Control> controls) {
        if (!isEffectivelyVisible(node)) return;
        // Text inputs are leaves: only editable ones join, and their inner nodes are never
        // searched.
        if (node instanceof TextInputControl textInput) {
            if (textInput.isEditable()) controls.add(textInput);
            return;
        }
        // These controls are added whole, so their internal editor nodes are not visited
        // separately.
        if (node instanceof ComboBoxBase<?> || node instanceof ChoiceBox<?> || node instanceof Spinner<?>
                || node instanceof CheckBox || node instanceof MultiSelectDropdown) {
            controls.add((Control) node);
            return;
        }
        // Other controls are not searched through their skin. Only scroll, titled, tab and dialog
        // pane content is searched, and only an expanded titled pane or the selected tab.
        if (node instanceof Control) {
            if (node instanceof ScrollPane scrollPane) {
                collectUnlessScoped(scrollPane.getContent(), controls);
            } else if (node instanceof TitledPane titledPane && titledPane.isExpanded()) {
                collectUnlessScoped(titledPane.getContent(), controls);
            } else if (node instanceof TabPane tabPane && tabPane.getSelectionModel().getSelectedItem() != null) {
                collectUnlessScoped(tabPane.getSelectionModel().getSelectedItem().getContent(), controls);
            } else if (node instanceof DialogPane dialogPane) {
                collectUnlessScoped(dialogPane.getContent(), controls);
            }
            return;
        }
        if (!(node instanceof Parent parent)) return;

        // Copied so sorting leaves the scene graph's own child order untouched.
        List<Node> children = new ArrayList<>(parent.getChildrenUnmodifiable());
        if (parent instanceof GridPane) {
            // Orders grid cells by row, then column, with a missing index read as 0; the stable
            // sort keeps child order for equal cells. Example: (1,0),(0,1),(0,0) becomes
            // (0,0),(0,1),(1,0).
            children.sort(Comparator
                    .comparingInt((Node child) -> Objects.requireNonNullElse(GridPane.getRowIndex(child), 0))
                    .thenComparingInt(child -> Objects.requireNonNullElse(GridPane.getColumnIndex(child), 0)));
        }
        for (Node child : children) {
            // A nested scope is skipped whole, since Enter inside it goes to its own filter.
            if (child.getProperties().containsKey(SUBMIT_KEY)) continue;
            collectEditableControls(child, controls);
        }
    }
}
