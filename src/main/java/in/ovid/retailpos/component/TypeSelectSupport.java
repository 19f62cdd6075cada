package in.ovid.retailpos.component;

import java.util.Locale;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

/**
 * Adds type-select behavior to closed and open JavaFX dropdowns.
 *
 * <p>When a dropdown has focus, printable keystrokes jump to the next matching option.
 * Repeated printable character(s) cycle through the options with the same first character.
 * Matching is case-insensitive and only applies to options starting with the typed text.</p>
 */
public final class TypeSelectSupport {
  private static final String TYPE_SELECT_KEY = "ovid.dropdown-type-select";
  private static final long TIMEOUT_NANOS = 1_200_000_000L;
  private static boolean installed;

  private String prefix = "";
  private long lastKeyNanos;

  private TypeSelectSupport() {}

  /**
   * Installs the behavior on every existing scene and the current scene of every window that
   * appears in the future. Repeated calls are harmless.
   */
  public static void install() {
    // Not synchronized; called on the FX thread, a second call returns before adding another
    // window listener.
    if (installed) {
      return;
    }
    installed = true;

    Window.getWindows().forEach(TypeSelectSupport::installOnWindow);
    Window.getWindows().addListener((ListChangeListener<Window>) event -> {
      while (event.next()) {
        if (event.wasAdded()) {
          event.getAddedSubList().forEach(TypeSelectSupport::installOnWindow);
        }
      }
    });
  }

  private static void installOnWindow(Window window) {
    installOnScene(window.getScene());
    window.sceneProperty().addListener((obs, oldScene, newScene) -> installOnScene(newScene));
  }

  /**
   * Installs key filters on the scene once. Keystrokes with Ctrl, Alt or Meta held and control
   * characters are ignored.
   */
  public static void installOnScene(Scene scene) {
    // putIfAbsent marks the scene, so a scene that comes back through a window's scene listener
    // never gets a second pair of filters.
    if (scene == null || scene.getProperties().putIfAbsent(TYPE_SELECT_KEY, Boolean.TRUE) != null) {
      return;
    }

    scene.addEventFilter(KeyEvent.KEY_TYPED, event -> {
      // Key events typed into an open popup target nodes in the popup window, which is why the
      // popup's owner is checked next.
      ComboBox<?> box = comboBoxAncestor(event.getTarget() instanceof Node n ? n : scene.getFocusOwner());
      if (box == null && scene.getWindow() instanceof PopupWindow popup) {
        box = comboBoxForPopup(popup);
      }
      // Editable combos keep typed text for their own text field, and modified keystrokes are left
      // to shortcuts.
      if (box == null || box.isEditable() || box.isDisabled()
          || event.isControlDown() || event.isAltDown() || event.isMetaDown()) {
        return;
      }
      String character = event.getCharacter();
      if (character == null || character.isEmpty() || character.codePoints().anyMatch(Character::isISOControl)) {
        return;
      }
      ((TypeSelectSupport) box.getProperties()
          .computeIfAbsent(TYPE_SELECT_KEY, key -> new TypeSelectSupport()))
          .handleTyped(box, character);
      // Consumed only after a state lookup succeeds, so keys that reach no combo still pass
      // through to other handlers.
      event.consume();
    });

    scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() != KeyCode.ESCAPE && event.getCode() != KeyCode.ENTER
          && event.getCode() != KeyCode.UP && event.getCode() != KeyCode.DOWN
          && event.getCode() != KeyCode.TAB) {
        return;
      }
      // Navigation and closing keys start a new query.
      ComboBox<?> box = comboBoxAncestor(scene.getFocusOwner());
      if (box == null && scene.getWindow() instanceof PopupWindow popup) {
        box = comboBoxForPopup(popup);
      }
      if (box != null && box.getProperties().get(TYPE_SELECT_KEY) instanceof TypeSelectSupport typeSelect) {
        typeSelect.prefix = "";
      }
    });
  }

  /**
   * Open combo popups are separate windows, so focus inside that popup is not a descendant of the
   * ComboBox. Resolve the owning combo from the popup's owner node/window instead.
   */
  private static ComboBox<?> comboBoxForPopup(PopupWindow popup) {
    ComboBox<?> fromOwner = comboBoxAncestor(popup.getOwnerNode());
    if (fromOwner != null) {
      return fromOwner;
    }
    Window ownerWindow = popup.getOwnerWindow();
    if (ownerWindow == null || ownerWindow.getScene() == null) {
      return null;
    }
    // Without an owner node, the first showing combo in the owner window's scene is taken as the
    // popup's owner.
    for (Node combo : ownerWindow.getScene().getRoot().lookupAll(".combo-box")) {
      if (combo instanceof ComboBox<?> cb && cb.isShowing()) {
        return cb;
      }
    }
    return null;
  }

  private static ComboBox<?> comboBoxAncestor(Node node) {
    for (Node current = node; current != null; current = current.getParent()) {
      if (current instanceof ComboBox<?> box) {
        return box;
      }
    }
    return null;
  }

  private <T> void handleTyped(ComboBox<T> box, String input) {
    long now = System.nanoTime();
    String typed = input.toLowerCase(Locale.ROOT);
    // A pause longer than TIMEOUT_NANOS (1.2 s) starts a new query, so typing "b" two seconds
    // after "a" searches for "b" rather than "ab".
    if (now - lastKeyNanos > TIMEOUT_NANOS) {
      prefix = "";
    }
    lastKeyNanos = now;
    // Pressing the same single character again, e.g. "s" then "s", cycles to the next option
    // starting with "s" instead of searching for "ss".
    boolean repeatedSameCharacter = prefix.equals(typed);
    prefix = repeatedSameCharacter ? typed : prefix + typed;

    // Cycling starts one past the current selection; with no selection the index is -1, so the
    // search starts at 0.
    int start = repeatedSameCharacter ? box.getSelectionModel().getSelectedIndex() + 1 : 0;
    int match = indexOfPrefix(box, prefix, start);
    // When the grown prefix matches nothing, the query restarts with only the last character,
    // searched from the top.
    if (match < 0) {
      prefix = typed;
      match = indexOfPrefix(box, prefix, 0);
    }
    if (match < 0) {
      return;
    }
    box.getSelectionModel().select(match);
    // With the popup open, its list keeps its own selection and focus, so both are moved and the
    // match is scrolled into view.
    if (box.getSkin() instanceof ComboBoxListViewSkin<?> skin
        && skin.getPopupContent() instanceof ListView<?> list) {
      @SuppressWarnings("unchecked") ListView<Object> rawList = (ListView<Object>) list;
      rawList.getSelectionModel().select(match);
      rawList.getFocusModel().focus(match);
      rawList.scrollTo(match);
    }
  }

  private static <T> int indexOfPrefix(ComboBox<T> box, String prefix, int start) {
    int size = box.getItems().size();
    for (int offset = 0; offset < size; offset++) {
      // floorMod wraps the scan, so starting at index 5 of 6 items checks 5, 0, 1, 2, 3, 4; an
      // empty list skips the loop and returns -1.
      int index = Math.floorMod(start + offset, size);
      T item = box.getItems().get(index);
      String display = item == null ? ""
          : box.getConverter() == null ? item.toString() : box.getConverter().toString(item);
      // Leading whitespace is stripped before comparing; a null item is matched as an empty
      // string, which matches only an empty prefix.
      if (display != null && display.stripLeading().toLowerCase(Locale.ROOT).startsWith(prefix)) {
        return index;
      }
    }
    return -1;
  }
}
