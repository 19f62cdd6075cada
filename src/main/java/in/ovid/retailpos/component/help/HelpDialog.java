/*
 * Builds and shows a scrollable modal help window whose content subclasses supply through
 * getTitle, getIntro and addSections. show creates the stage, and buildContent stacks the title,
 * an optional intro, a separator, the sections and a Close button in that order. addSection is the
 * helper subclasses call to append each heading and paragraph.
 */
package in.ovid.retailpos.component.help;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Reusable modal help dialog.
 *
 * Subclass and override any of the following:
 * - getTitle()
 * - getIntro()
 * - addSections()
 */
public class HelpDialog {

    /**
     * Shows the dialog modally.
     */
    public void show() {
        Stage stage = new Stage();
        // Application-modal and opened with showAndWait, so the call blocks and other windows stay
        // unusable until the dialog closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(getTitle());

        VBox root = buildContent(stage);

        ScrollPane scrollPane = new ScrollPane(root);
        // Content is held to the viewport width with no horizontal bar, so the wrapping labels
        // break lines instead of scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPrefWidth(620);
        scrollPane.setPrefHeight(560);

        Scene scene = new Scene(scrollPane);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Returns the dialog title.
     */
    protected String getTitle() {
        return "Help";
    }

    /**
     * Returns optional intro text shown below the title.
     */
    protected String getIntro() {
        return "";
    }

    /**
     * The stage is passed in only so the Close button can close it.
     */
    protected VBox buildContent(Stage stage) {
        VBox box = new VBox(12);
        box.setPadding(new Insets(20));

        Label title = new Label(getTitle());
        title.getStyleClass().add("help-dialog-title");
        box.getChildren().add(title);

        String intro = getIntro();
        // Null or blank intro text adds no label, so the separator follows the title directly.
        if (intro != null && !intro.isBlank()) {
            Label introLabel = new Label(intro);
            introLabel.setWrapText(true);
            introLabel.getStyleClass().add("help-dialog-intro");
            box.getChildren().add(introLabel);
        }

        box.getChildren().add(new Separator());

        addSections(box);

        Button closeButton = new Button("Close");
        // As the default button, Close also fires on Enter.
        closeButton.setDefaultButton(true);
        closeButton.setOnAction(event -> stage.close());

        HBox buttons = new HBox(closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        box.getChildren().add(buttons);

        return box;
    }

    /**
     * Subclasses add sections here.
     */
    protected void addSections(VBox box) {
        // intentionally empty
    }

    /**
     * Adds one heading + paragraph block.
     */
    protected void addSection(VBox box, String heading, String text) {
        Label headingLabel = new Label(heading);
        headingLabel.getStyleClass().add("help-dialog-heading");

        Label textLabel = new Label(text);
        textLabel.setWrapText(true);
        textLabel.getStyleClass().add("help-dialog-description");

        // Small spacing inside a section keeps the heading and text close together, while the
        // outer box spaces blocks by 12.
        VBox section = new VBox(3);
        section.getChildren().addAll(headingLabel, textLabel);

        box.getChildren().add(section);
    }
}
