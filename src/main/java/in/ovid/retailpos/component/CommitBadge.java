package in.ovid.retailpos.component;

import javafx.scene.control.Label;

/**
 * Small mark shown in a grid cell after a commit: a tick when the value was saved, a cross when
 * it was rejected. Uses text as well as a style class, like {@link ValidationIndicator}.
 */
public class CommitBadge extends Label {

    public CommitBadge() {
        getStyleClass().add("commit-badge");
    }

    public void showSuccess() {
        show("✓", "commit-success");
    }

    public void showFailure() {
        show("✗", "commit-failure");
    }

    private void show(String mark, String styleClass) {
        setText(mark);
        // Both classes are removed first, so after repeated commits the badge carries at most one
        // of them.
        getStyleClass().removeAll("commit-success", "commit-failure");
        getStyleClass().add(styleClass);
    }
}
