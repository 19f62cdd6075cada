/*
 * Builds a searchable help and training page from a locale-specific resource bundle: lessons are
 * listed in a filtered list, and the selected one is drawn as text, workflow stages, numbered
 * steps, an optional image and a checkpoint. initialize wires the audience box, the search field
 * and the list selection to filterLessons and showLesson, then calls reloadContent. reloadContent
 * runs again on every locale change and rebuilds the bundle, the lessons and the filtered list,
 * keeping the earlier audience and lesson by id. filterLessons selects the first match, and the
 * selection listener then renders that lesson through showLesson. Fields bundle and
 * filteredLessons are shared state that reloadContent must set before filtering or rendering can
 * work.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.service.LanguageManager;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class HelpTrainingController {

    /**
     * Base name of the properties bundle that supplies every page text and every lesson
     * definition.
     */
    private static final String BUNDLE_NAME = "i18n.HelpTraining";

    @FXML private Label pageTitle;
    @FXML private Label pageSubtitle;
    @FXML private Label topicsTitle;
    @FXML private TextField searchField;
    @FXML private ListView<Lesson> lessonList;
    @FXML private ComboBox<Audience> audienceFilter;
    @FXML private ScrollPane lessonScroll;
    @FXML private VBox lessonContent;

    /**
     * bundle, lessons and filteredLessons are replaced as a whole on each reload, and the list
     * view is pointed at the new filtered list.
     */
    private ResourceBundle bundle;
    private List<Lesson> lessons;
    private FilteredList<Lesson> filteredLessons;
    /**
     * Kept in a field because it is registered only through a WeakChangeListener; without this
     * strong reference it could be garbage collected and locale changes would stop reloading the
     * page.
     */
    private final ChangeListener<Locale> localeListener = (obs, old, nv) -> reloadContent();

    @FXML
    public void initialize() {
        // Lets the content box shrink below the preferred width of its children.
        lessonContent.setMinWidth(0);
        // Changing the audience reapplies the filter with the current search text.
        audienceFilter.valueProperty().addListener((obs, old, nv) -> filterLessons(searchField.getText()));

        lessonList.setCellFactory(ignored -> new LessonCell());
        lessonList.getSelectionModel().selectedItemProperty()
            .addListener((obs, old, selected) -> showLesson(selected));

        searchField.textProperty().addListener((obs, old, text) -> filterLessons(text));
        LanguageManager.getInstance().localeProperty().addListener(new WeakChangeListener<>(localeListener));
        // Runs after all listeners are attached, so the selection made while filtering already
        // renders the first lesson.
        reloadContent();
    }

    private void reloadContent() {
        // Selection and audience are captured before rebuilding, because the new Lesson and
        // Audience objects are matched back by id. With no audience chosen, as on first load, the
        // id falls back to "all".
        Lesson previous = lessonList.getSelectionModel().getSelectedItem();
        Audience previousAudience = audienceFilter.getValue();
        String previousAudienceId = previousAudience == null ? "all" : previousAudience.id();
        bundle = ResourceBundle.getBundle(BUNDLE_NAME, LanguageManager.getInstance().getLocale());
        lessons = loadLessons(bundle);
        // Starts with a pass-all predicate; filterLessons narrows it later in this method.
        filteredLessons = new FilteredList<>(FXCollections.observableArrayList(lessons), ignored -> true);

        pageTitle.setText(bundle.getString("page.title"));
        pageSubtitle.setText(bundle.getString("page.subtitle"));
        topicsTitle.setText(bundle.getString("topics.title"));
        searchField.setPromptText(bundle.getString("search.prompt"));
        lessonList.setPlaceholder(new Label(bundle.getString("lesson.no.results")));
        lessonList.setItems(filteredLessons);

        audienceFilter.getItems().setAll(
            new Audience("all", bundle.getString("audience.all")),
            new Audience("owner", bundle.getString("audience.owner")),
            new Audience("staff", bundle.getString("audience.staff")));
        // Reselects the earlier audience by id, since its display name may have changed with the
        // language.
        audienceFilter.getItems().stream()
            .filter(audience -> audience.id().equals(previousAudienceId))
            .findFirst().ifPresent(audienceFilter.getSelectionModel()::select);
        // Reapplies the filter, which selects the first match; the block below then moves the
        // selection back to the earlier lesson if it still passes the filter.
        filterLessons(searchField.getText());
        if (previous != null) {
            filteredLessons.stream()
                .filter(lesson -> lesson.id().equals(previous.id()))
                .findFirst().ifPresent(lessonList.getSelectionModel()::select);
        }
        if (lessonList.getSelectionModel().isEmpty()) {
            showEmptyMessage();
        }
    }

    /**
     * lesson.ids is a comma list. Each trimmed, non-empty id becomes a key prefix, so "intro,
     * returns" reads lesson.returns.title and so on. The category, title, summary and steps keys
     * must exist, or getString throws MissingResourceException. Flow, audience, caption and check
     * are optional and become empty when absent. Blank ids, as from a trailing comma, are skipped.
     * The result comes from toList and is unmodifiable.
     */
    private List<Lesson> loadLessons(ResourceBundle bundle) {
        return Arrays.stream(bundle.getString("lesson.ids").split(","))
            .map(String::trim)
            .filter(id -> !id.isEmpty())
            .map(id -> {
                String prefix = "lesson." + id + ".";
                return new Lesson(id,
                    bundle.getString(prefix + "category"),
                    bundle.getString(prefix + "title"),
                    bundle.getString(prefix + "summary"),
                    splitSteps(bundle.getString(prefix + "steps")),
                    splitSteps(getStringOrEmpty(bundle, prefix + "flow")),
                    splitSteps(getStringOrEmpty(bundle, prefix + "audience")),
                    getStringOrEmpty(bundle, prefix + "caption"),
                    getStringOrEmpty(bundle, prefix + "check"));
            }).toList();
    }

    /**
     * The pipe is escaped because split takes a regex. Parts are trimmed and empty ones dropped,
     * so "Open | Scan ||Pay" gives [Open, Scan, Pay], and an empty string gives an empty list.
     */
    private static List<String> splitSteps(String raw) {
        return Arrays.stream(raw.split("\\|"))
            .map(String::trim)
            .filter(step -> !step.isEmpty())
            .toList();
    }

    private static String getStringOrEmpty(ResourceBundle bundle, String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : "";
    }

    private void filterLessons(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Returns without effect until reloadContent has created the list.
        if (filteredLessons == null) {
            return;
        }
        Audience audience = audienceFilter.getValue();
        // A lesson passes the audience test when no audience or "all" is chosen, when the lesson
        // names no audience, or when its audience list holds the chosen id. So a lesson without an
        // audience key shows for staff, while one listing only owner does not. The text test
        // matches title, category, summary, flow and steps, case-insensitively, but not caption or
        // check.
        filteredLessons.setPredicate(lesson ->
            (audience == null || "all".equals(audience.id())
                || lesson.audience().isEmpty() || lesson.audience().contains(audience.id()))
                && (needle.isEmpty()
                || lesson.title().toLowerCase(Locale.ROOT).contains(needle)
                || lesson.category().toLowerCase(Locale.ROOT).contains(needle)
                || lesson.summary().toLowerCase(Locale.ROOT).contains(needle)
                || lesson.flow().stream().anyMatch(step -> step.toLowerCase(Locale.ROOT).contains(needle))
                || lesson.steps().stream().anyMatch(step -> step.toLowerCase(Locale.ROOT).contains(needle))));
        // With no matches, the selection is cleared and the prompt is shown. Otherwise the first
        // match is selected, replacing any earlier choice.
        if (filteredLessons.isEmpty()) {
            lessonList.getSelectionModel().clearSelection();
            showEmptyMessage();
            return;
        }
        lessonList.getSelectionModel().selectFirst();
    }

    /**
     * Rebuilds the pane from scratch in a fixed order: category, title, summary, workflow if any,
     * steps numbered from 1, image, then checkpoint. A null lesson, from a cleared selection,
     * shows the prompt instead.
     */
    private void showLesson(Lesson lesson) {
        lessonContent.getChildren().clear();
        if (lesson == null) {
            showEmptyMessage();
            return;
        }

        Label category = new Label(lesson.category());
        category.getStyleClass().add("help-lesson-category");
        Label title = new Label(lesson.title());
        title.setWrapText(true);
        title.getStyleClass().add("help-lesson-title");
        Label summary = new Label(lesson.summary());
        summary.setWrapText(true);
        summary.getStyleClass().add("help-lesson-summary");
        Label stepsTitle = new Label(bundle.getString("lesson.steps"));
        stepsTitle.getStyleClass().add("help-panel-title");

        lessonContent.getChildren().addAll(category, title, summary);
        if (!lesson.flow().isEmpty()) {
            lessonContent.getChildren().add(buildWorkflowPane(lesson.flow()));
        }
        lessonContent.getChildren().add(stepsTitle);
        for (int i = 0; i < lesson.steps().size(); i++) {
            lessonContent.getChildren().add(createStepRow(i + 1, lesson.steps().get(i)));
        }
        addLessonImage(lesson);
        if (!lesson.check().isBlank()) {
            Label checkTitle = new Label(bundle.getString("lesson.check"));
            checkTitle.getStyleClass().add("help-panel-title");
            Label check = new Label(lesson.check());
            check.setWrapText(true);
            VBox checkpoint = new VBox(4, checkTitle, check);
            checkpoint.getStyleClass().add("help-checkpoint");
            lessonContent.getChildren().add(checkpoint);
        }
        // Scrolls back to the top so each newly chosen lesson starts at its beginning.
        lessonScroll.setVvalue(0);
        LanguageManager.getInstance().translateNode(lessonContent);
    }

    /**
     * The first stage is added alone. Each later stage is boxed with its leading arrow so the two
     * wrap as one unit in the FlowPane. The accessible text joins the stages, so [Scan, Pay] reads
     * "Scan → Pay".
     */
    private FlowPane buildWorkflowPane(List<String> stages) {
        FlowPane workflow = new FlowPane(8, 8);
        workflow.getStyleClass().add("help-workflow");
        workflow.setMinWidth(0);
        workflow.setAccessibleText(String.join(" → ", stages));
        for (int i = 0; i < stages.size(); i++) {
            Label stage = new Label(stages.get(i));
            stage.setWrapText(true);
            stage.setMaxWidth(220);
            stage.getStyleClass().add("help-workflow-stage");

            if (i == 0) {
                workflow.getChildren().add(stage);
            } else {
                Label arrow = new Label("→");
                arrow.getStyleClass().add("help-workflow-arrow");
                HBox connector = new HBox(8, arrow, stage);
                connector.setAlignment(Pos.CENTER_LEFT);
                workflow.getChildren().add(connector);
            }
        }
        return workflow;
    }

    /**
     * Adds an image only when the lesson has a non-blank caption and the classpath holds
     * /images/wiki/<id>.png; otherwise nothing is added.
     */
    private void addLessonImage(Lesson lesson) {
        if (lesson.caption().isBlank()) {
            return;
        }
        URL imageUrl = getClass().getResource("/images/wiki/" + lesson.id() + ".png");
        if (imageUrl == null) {
            return;
        }
        ImageView imageView = new ImageView(new Image(imageUrl.toExternalForm()));
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // Fit width follows the viewport width minus 60, capped at 1040 and kept at least 1 so it
        // never reaches zero or below. A viewport of 800 gives 740, one of 1200 gives 1040, and
        // one of 40 gives 1.
        imageView.fitWidthProperty().bind(Bindings.createDoubleBinding(
            () -> Math.max(1, Math.min(1040, lessonScroll.getViewportBounds().getWidth() - 60)),
            lessonScroll.viewportBoundsProperty()));
        imageView.setAccessibleText(lesson.caption());
        Label caption = new Label(lesson.caption());
        caption.setWrapText(true);
        caption.getStyleClass().add("help-image-caption");
        Hyperlink openImage = new Hyperlink(bundle.getString("lesson.image.open"));
        // The preview shows the same Image at natural size in a pannable scroll pane. Each
        // viewport side is the image size capped by the owner window minus a margin, with floors
        // of 300 and 220. A 2000-pixel-wide image in a 1280 window gets 1180; a 200-pixel-wide
        // image gets 200.
        openImage.setOnAction(ignored -> {
            Dialog<Void> preview = new Dialog<>();
            preview.setTitle(lesson.title());
            // Needs the content to sit in a shown window, which is the dialog owner and the basis
            // for sizing.
            preview.initOwner(lessonContent.getScene().getWindow());
            ImageView full = new ImageView(imageView.getImage());
            full.setAccessibleText(lesson.caption());
            ScrollPane scroll = new ScrollPane(full);
            scroll.setPannable(true);
            Window owner = lessonContent.getScene().getWindow();
            scroll.setPrefViewportWidth(Math.min(imageView.getImage().getWidth(),
                Math.max(300, owner.getWidth() - 100)));
            scroll.setPrefViewportHeight(Math.min(imageView.getImage().getHeight(),
                Math.max(220, owner.getHeight() - 140)));
            preview.getDialogPane().setContent(scroll);
            preview.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            ThemedDialogs.showDialog(preview);
        });
        lessonContent.getChildren().add(new VBox(6, imageView, caption, openImage));
    }

    /**
     * The number keeps a minimum width of 28 so numbers stay aligned. The text grows to fill the
     * row and wraps. The accessible text reads the bundle's step word followed by the number.
     */
    private HBox createStepRow(int number, String text) {
        Label numberLabel = new Label(Integer.toString(number));
        numberLabel.getStyleClass().add("help-step-number");
        numberLabel.setMinWidth(28);
        numberLabel.setAlignment(Pos.CENTER);
        numberLabel.setAccessibleText(bundle.getString("lesson.step") + " " + number);

        Label textLabel = new Label(text);
        textLabel.setWrapText(true);
        textLabel.setMaxWidth(Double.MAX_VALUE);
        textLabel.getStyleClass().add("help-step-text");

        HBox row = new HBox(12, numberLabel, textLabel);
        HBox.setHgrow(textLabel, Priority.ALWAYS);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("help-step-row");
        return row;
    }

    /**
     * Replaces the content with the lesson.select prompt; it is used when the filter finds nothing
     * or nothing is selected.
     */
    private void showEmptyMessage() {
        lessonContent.getChildren().clear();
        Label emptyLabel = new Label(bundle.getString("lesson.select"));
        emptyLabel.setWrapText(true);
        emptyLabel.getStyleClass().add("help-empty-message");
        lessonContent.getChildren().add(emptyLabel);
        LanguageManager.getInstance().translateNode(lessonContent);
    }

    /**
     * steps, flow and audience come from splitSteps, and audience holds ids compared with Audience
     * ids. caption and check are empty strings when their keys are absent.
     */
    private record Lesson(
        String id, String category, String title, String summary, List<String> steps,
        List<String> flow, List<String> audience, String caption, String check) {}

    /**
     * toString returns the translated name so the combo box shows it, while filtering uses only
     * the id.
     */
    private record Audience(String id, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds a fresh graphic for each update, and clears text and graphic for empty cells so
     * reused cells show no stale lesson.
     */
    private static class LessonCell extends ListCell<Lesson> {
        @Override
        protected void updateItem(Lesson item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            Label title = new Label(LanguageManager.getInstance().translateText(item.title()));
            title.setWrapText(true);
            title.getStyleClass().add("help-topic-title");

            Label category = new Label(LanguageManager.getInstance().translateText(item.category()));
            category.getStyleClass().add("help-topic-category");

            VBox graphic = new VBox(3, title, category);
            graphic.getStyleClass().add("help-topic-cell");
            graphic.setMinWidth(0);
            // The wrap width is the cell width minus 22, never below 1. Binding both preferred and
            // maximum width makes long titles wrap inside the cell instead of widening it.
            NumberBinding wrapWidth = Bindings.max(1, widthProperty().subtract(22));
            graphic.prefWidthProperty().bind(wrapWidth);
            graphic.maxWidthProperty().bind(wrapWidth);
            setText(null);
            setGraphic(graphic);
        }
    }
}
