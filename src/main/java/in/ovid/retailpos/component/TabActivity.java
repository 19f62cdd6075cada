package in.ovid.retailpos.component;

import in.ovid.retailpos.service.LanguageManager;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * What a workspace tab holds: the controller of its screen and its kind. A tab whose controller
 * has pending changes (PendingChanges) asks before it closes, and counts as pending work for
 * the update installer.
 */
public final class TabActivity {
    /**
     * Keys in the tab's properties map; they must not clash with keys the screens put there.
     */
    private static final String CONTROLLER_KEY = "tabActivityController";
    private static final String KIND_KEY = "tabActivityKind";
    private static final String CLOSE_GUARD_KEY = "tabActivityCloseGuard";

    /** Sales tabs hold bills; every other screen is OTHER. */
    public enum Kind { SALES, OTHER }

    private TabActivity() {
    }

    /** Guards closing of every tab the pane holds now or gets later. */
    public static void install(TabPane tabPane) {
        // Tabs already present are guarded here; the listener below covers tabs added later.
        tabPane.getTabs().forEach(TabActivity::guardClose);
        tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
            // One change can hold several additions, so every sub-change is walked.
            while (change.next()) {
                change.getAddedSubList().forEach(TabActivity::guardClose);
            }
        });
    }

    /** Keeps the screen's controller with its tab; screens without a controller pass null. */
    public static void attach(Tab tab, Object controller) {
        // The key is removed rather than set to null, so controllerOf then returns null.
        if (controller == null) {
            tab.getProperties().remove(CONTROLLER_KEY);
        } else {
            tab.getProperties().put(CONTROLLER_KEY, controller);
        }
    }

    /** The controller attached to the tab, or null. */
    public static Object controllerOf(Tab tab) {
        return tab.getProperties().get(CONTROLLER_KEY);
    }

    public static void setKind(Tab tab, Kind kind) {
        tab.getProperties().put(KIND_KEY, kind);
    }

    /** The billing screen (pos.fxml) is a sales tab; every other screen is OTHER. */
    public static Kind kindFor(String id, String fxml) {
        // Either the billing id or a path ending in /pos.fxml makes a sales tab; a null fxml
        // relies on the id alone.
        return "billing".equals(id) || (fxml != null && fxml.endsWith("/pos.fxml")) ? Kind.SALES : Kind.OTHER;
    }

    /** True while the tab's controller reports changes not yet saved or completed. */
    public static boolean hasPendingWork(Tab tab) {
        // Controllers that do not implement PendingChanges, or are absent, never count as pending.
        return controllerOf(tab) instanceof PendingChanges pending && pending.hasPendingChanges();
    }

    /**
     * Closing a tab with pending work asks first; any answer but OK keeps the tab open. The
     * handler is added once per tab, next to any close handler the screen sets itself.
     */
    private static void guardClose(Tab tab) {
        // putIfAbsent returns the earlier mark, so a tab seen twice still gets one handler and
        // asks only once.
        if (tab.getProperties().putIfAbsent(CLOSE_GUARD_KEY, Boolean.TRUE) != null) return;
        tab.addEventHandler(Tab.TAB_CLOSE_REQUEST_EVENT, event -> {
            if (!hasPendingWork(tab)) return;
            // A tab whose kind was never set gets the unsaved-changes message.
            String message = tab.getProperties().get(KIND_KEY) == Kind.SALES
                    ? "This bill has items that have not been completed. Close it anyway?"
                    : "This screen has changes that have not been saved. Close it anyway?";
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    LanguageManager.getInstance().translateText(message));
            confirmation.setHeaderText(null);
            // Closing the alert without answering counts as Cancel; consuming the event keeps the
            // tab open.
            if (ThemedDialogs.showAlert(confirmation).orElse(ButtonType.CANCEL) != ButtonType.OK) {
                event.consume();
            }
        });
    }
}
