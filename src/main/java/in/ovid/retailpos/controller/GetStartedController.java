/*
 * Renders the setup checklist from SetupChecklistService: business name, completion percent, a
 * progress bar, and one row per step with a status and an action link. The host calls
 * initializeNavigation to supply the step handler and the screen availability check. Until then,
 * links do nothing and are all disabled. refresh re-reads the whole checklist and replaces every
 * row, falling back to an empty, zeroed view when loading fails.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.SetupChecklistService;

import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class GetStartedController {

    @FXML private VBox page;
    @FXML private VBox checklist;
    @FXML private Label businessName;
    @FXML private Label score;
    @FXML private Label summary;
    @FXML private ProgressBar progressBar;

    private final SetupChecklistService setupService = new SetupChecklistService();
    /**
     * No-op until initializeNavigation replaces it.
     */
    private Consumer<SetupChecklistService.ChecklistStep> onStepAction = step -> {};
    /**
     * Reports every screen as unavailable until initializeNavigation runs, which disables every
     * action link.
     */
    private Predicate<String> screenAvailable = screenId -> false;

    public void initializeNavigation(
            Consumer<SetupChecklistService.ChecklistStep> onStepAction,
            Predicate<String> screenAvailable) {
        // The business name is shown as entered, never translated
        businessName.getProperties().put("ovid.language.literal", true);
        this.onStepAction = onStepAction;
        this.screenAvailable = screenAvailable;
    }

    /**
     * Safe to call repeatedly, since each call rebuilds every row from a fresh buildProgress
     * result rather than updating rows in place.
     */
    @FXML
    public void refresh() {
        try {
            renderChecklist(setupService.buildProgress());
        } catch (SQLException exception) {
            // The error is only logged; the user sees the generic summary text below instead of
            // the exception message.
            UserErrorHandler.logWithReference(exception);
            checklist.getChildren().clear();
            score.setText("—");
            progressBar.setProgress(0);
            summary.setText("Setup could not be loaded. Select Refresh to try again.");
        }
    }

    private void renderChecklist(SetupChecklistService.SetupProgress setup) {
        // A blank stored name falls back to a placeholder so the header is never empty.
        businessName.setText(setup.businessName().isBlank() ? "Your business" : setup.businessName());
        score.setText(setup.percent() + "%");
        // The bar uses the raw step count while the score label shows the service's percent; for 3
        // of 5 steps the bar is at 0.6.
        progressBar.setProgress(setup.completed() / (double) setup.steps().size());
        summary.setText(setup.completed() + " of " + setup.steps().size() + " setup steps complete");
        checklist.getChildren().setAll(setup.steps().stream().map(this::buildStepRow).toList());
        // Translation runs after the rows are rebuilt so the newly created labels and links are
        // covered too.
        LanguageManager.getInstance().translateNode(page);
    }

    /**
     * One row: title and wrapped detail on the left taking spare width, then the status label,
     * then the action link.
     */
    private HBox buildStepRow(SetupChecklistService.ChecklistStep step) {
        Label title = new Label(step.title());
        title.getStyleClass().add("section-title");
        Label detail = new Label(step.detail());
        detail.setWrapText(true);
        VBox copy = new VBox(4, title, detail);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Label status = new Label(step.done() ? "Done" : "Pending");
        status.getStyleClass().add(step.done() ? "setup-done" : "setup-pending");

        Hyperlink action = new Hyperlink(step.action());
        // The step id makes each link's node id distinct.
        action.setId("setup-action-" + step.id());
        action.setDisable(!screenAvailable.test(step.screen()));
        // The step itself goes to the host handler, which decides where to navigate.
        action.setOnAction(event -> onStepAction.accept(step));
        action.setWrapText(true);

        HBox row = new HBox(16, copy, status, action);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("setup-row");
        return row;
    }
}
