/*
 * Keeps a per-node list of key shortcuts and runs the first one whose condition holds and whose
 * key combination matches a key press. The first registration on a node stores the list in the
 * node's properties and installs one key-pressed filter that reads it. Later registrations only
 * append to that list. Each returned Registration removes its own shortcut.
 */
package in.ovid.retailpos.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/** Small scoped key-shortcut registry. */
public final class KeyShortcuts {
    private KeyShortcuts() {}

    public static Registration addShortcut(Node scopeNode, String keyCombination, Runnable action) {
        // Registers a shortcut whose condition is always true.
        return addConditionalShortcut(scopeNode, keyCombination, () -> true, action);
    }

    public static Registration addConditionalShortcut(Node scopeNode,
                                                      String keyCombination,
                                                      BooleanSupplier condition,
                                                      Runnable action) {
        if (scopeNode == null || keyCombination == null || action == null) {
            throw new IllegalArgumentException("Scope, shortcut and action are required.");
        }
        // The string is parsed here, so a malformed combination fails at registration rather than
        // on a key press.
        Shortcut shortcut = new Shortcut(keyCombination, condition, action);
        // Keyed by the class object so the list cannot collide with string property keys;
        // computeIfAbsent builds the list and installs the filter only once per node.
        List<Shortcut> shortcuts = (List<Shortcut>) scopeNode.getProperties().computeIfAbsent(
                KeyShortcuts.class,
                ignored -> {
                    List<Shortcut> registeredShortcuts = new ArrayList<>();
                    EventHandler<KeyEvent> filter = event -> {
                        // Iterates a copy so an action that adds or disposes shortcuts cannot
                        // disturb the loop.
                        for (Shortcut candidate : List.copyOf(registeredShortcuts)) {
                            // Shortcuts are tried in registration order and the earliest match
                            // wins; keys that match none pass through unconsumed.
                            if (candidate.condition.getAsBoolean() && candidate.keyCombination.match(event)) {
                                candidate.action.run();
                                event.consume();
                                return;
                            }
                        }
                    };
                    scopeNode.addEventFilter(KeyEvent.KEY_PRESSED, filter);
                    return registeredShortcuts;
                });
        shortcuts.add(shortcut);
        // Shortcut does not override equals, so removal is by identity; calling dispose a second
        // time finds nothing and has no effect.
        return () -> shortcuts.remove(shortcut);
    }

    @FunctionalInterface
    public interface Registration {
        void dispose();
    }

    private static final class Shortcut {
        private final KeyCombination keyCombination;
        private final BooleanSupplier condition;
        private final Runnable action;

        private Shortcut(String keyCombination, BooleanSupplier condition, Runnable action) {
            this.keyCombination = KeyCombination.valueOf(keyCombination);
            this.condition = condition;
            this.action = action;
        }
    }
}
