/*
 * A stack pane whose one child is swapped between caller content and generated views for loading,
 * empty and error states. Each call replaces all children, so the latest call wins and a state
 * view discards the content node until setContentNode is called again.
 */
package in.ovid.retailpos.component;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** Shows either the content node or a loading, empty or error state in its place. */
public class ContentStatePane extends StackPane {
    public ContentStatePane() { getStyleClass().add("content-state-pane"); }

    public void setContentNode(Node node) {
        getChildren().setAll(node);
    }

    public void showLoading(String message) {
        showState("Loading", message, null);
    }

    public void showEmpty(String message) {
        showState("Nothing here yet", message, null);
    }

    /**
     * With a null retry the button is still shown, but pressing it does nothing.
     */
    public void showRetryError(String message, Runnable retry) {
        Button retryButton = new Button("Try again");
        retryButton.getStyleClass().add("content-state-retry");
        if (retry != null) retryButton.setOnAction(event -> retry.run());
        showState("Could not load", message, retryButton);
    }

    /**
     * A null detail becomes an empty label. A copy button is only added when an action is passed,
     * which here is only the retry error state.
     */
    private void showState(String title, String detail, Node action) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("content-state-title");
        Label detailLabel = new Label(detail == null ? "" : detail);
        detailLabel.getStyleClass().add("content-state-message");
        detailLabel.setWrapText(true);
        if (action != null) CopyMessageSupport.copyButtonFor(detailLabel);
        VBox content = new VBox(8, titleLabel, detailLabel);
        if (action != null) content.getChildren().add(action);
        content.setAlignment(Pos.CENTER);
        content.getStyleClass().add("content-state");
        getChildren().setAll(content);
    }
}
