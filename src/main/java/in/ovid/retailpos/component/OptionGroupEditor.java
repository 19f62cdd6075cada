/*
 * Builds a form for maintaining option groups, their priced choices, and which products use a
 * group, with the store id and optional branch id passed to every OptionService call. The group
 * combo box drives the form: selecting a group fills the name and spinners, reloads its choices,
 * and rechecks the assignment box for the current product. The choice and assignment sections stay
 * disabled while no group is selected. Each save sends the form values to the service, then
 * reloads the list and reselects the saved entry by name, and failures go to a shared status label
 * instead of escaping the event handlers.
 */
package in.ovid.retailpos.component;

import java.util.List;
import java.util.Locale;

import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.OptionService;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Editor for option groups, choices, and product assignments. */
public final class OptionGroupEditor extends VBox {
    private final OptionService service = new OptionService();
    private final long storeId;
    private final Long branchId;
    private final ComboBox<OptionService.OptionGroup> groupSelector = new ComboBox<>();
    private final ComboBox<OptionService.ChoiceEntry> choiceSelector = new ComboBox<>();
    private final ComboBox<OptionService.ProductOption> productSelector = new ComboBox<>();
    private final TextField groupNameField = new TextField();
    /**
     * Spinner bounds cap both limits at 20; the starting values 0 and 1 are the same defaults
     * showSelectedGroup restores when no group is selected.
     */
    private final Spinner<Integer> minChoicesSpinner = new Spinner<>(0, 20, 0);
    private final Spinner<Integer> maxChoicesSpinner = new Spinner<>(1, 20, 1);
    private final TextField choiceNameField = new TextField();
    private final TextField chargeField = new TextField("0");
    private final CheckBox availableCheckBox = new CheckBox("Available for new selections");
    private final CheckBox assignCheckBox = new CheckBox("Use this group for the selected product");
    private final Label errorLabel = new Label();

    public OptionGroupEditor(long storeId, Long branchId) {
        super(12);
        this.storeId = storeId;
        this.branchId = branchId;
        setPadding(new Insets(12));
        setPrefWidth(630);
        errorLabel.setWrapText(true);
        groupSelector.setPromptText("Select an option group");
        choiceSelector.setPromptText("Select a choice");
        productSelector.setPromptText("Select a product");
        groupNameField.setPromptText("Group name");
        choiceNameField.setPromptText("Choice name");
        chargeField.setPromptText("Extra charge per unit");
        chargeField.setPrefColumnCount(8);
        minChoicesSpinner.setPrefWidth(75);
        maxChoicesSpinner.setPrefWidth(75);
        availableCheckBox.setSelected(true);

        TextField productSearch = new TextField();
        productSearch.setPromptText("Find a product by name or SKU");
        // The sellable products are read once here for the branch, and the search field only
        // narrows this fixed list.
        FilteredList<OptionService.ProductOption> products = new FilteredList<>(
            FXCollections.observableArrayList(service.listSellableProducts(branchId)));
        productSelector.setItems(products);
        productSearch.textProperty().addListener((observable, oldValue, search) -> {
            // Clearing the product first stops a selection that the new filter hides from staying
            // selected, and the product listener then unchecks the assignment box.
            productSelector.setValue(null);
            // Matching is case-insensitive on the product name only; a blank search gives an empty
            // needle, which every name contains, so all products show again.
            String needle = search.strip().toLowerCase(Locale.ROOT);
            products.setPredicate(product -> product.name().toLowerCase(Locale.ROOT).contains(needle));
        });

        Button newGroup = new Button("New group");
        newGroup.setOnAction(event -> {
            // Setting null fires no value listener when nothing was selected, so showSelectedGroup
            // is called directly to reset the fields either way.
            groupSelector.setValue(null);
            showSelectedGroup();
            groupNameField.requestFocus();
        });
        Button saveGroup = new Button("Save group");
        saveGroup.setOnAction(event -> runSafely(() -> {
            OptionService.OptionGroup selected = groupSelector.getValue();
            String name = groupNameField.getText().strip();
            // A null id asks the service to create a group; otherwise the selected group is
            // updated with the new name and limits.
            service.saveGroup(storeId, selected == null ? null : selected.id(), name,
                minChoicesSpinner.getValue(), maxChoicesSpinner.getValue(), branchId);
            // Reselecting by the saved name fires the group listener, which refreshes choices and
            // the assignment box from the reloaded data.
            reloadGroups(name);
            errorLabel.setText("Group saved.");
        }));
        Button newChoice = new Button("New choice");
        newChoice.setOnAction(event -> {
            choiceSelector.setValue(null);
            showSelectedChoice();
            choiceNameField.requestFocus();
        });
        Button saveChoice = new Button("Save choice");
        saveChoice.setOnAction(event -> runSafely(() -> {
            OptionService.ChoiceEntry selected = choiceSelector.getValue();
            String name = choiceNameField.getText().strip();
            // selectedGroup throws when no group is chosen, and parseAmount reads the stripped
            // charge text; an exception from either stops the save and is shown by runSafely.
            service.saveChoice(
                storeId, selectedGroup().id(), selected == null ? null : selected.choice().choiceId(),
                name, BillingSettingsService.parseAmount(chargeField.getText().strip()),
                availableCheckBox.isSelected(), branchId);
            reloadChoices(name);
            errorLabel.setText("Choice saved.");
        }));
        Button saveAssignment = new Button("Save assignment");
        saveAssignment.setOnAction(event -> runSafely(() -> {
            // Without a product there is nothing to assign, so the message is raised as an
            // exception for runSafely to display.
            if (productSelector.getValue() == null) {
                throw new IllegalArgumentException("Select a product.");
            }
            // The checkbox decides the outcome: checked assigns the selected group to the product,
            // unchecked sends false for that pair.
            service.setGroupAssigned(storeId, productSelector.getValue().id(), selectedGroup().id(),
                assignCheckBox.isSelected(), branchId);
            errorLabel.setText("Product assignment saved.");
        }));

        groupSelector.valueProperty().addListener((observable, oldValue, newValue) -> showSelectedGroup());
        choiceSelector.valueProperty().addListener((observable, oldValue, newValue) -> showSelectedChoice());
        productSelector.valueProperty().addListener((observable, oldValue, newValue) ->
            runSafely(this::updateAssignment));
        VBox groupSection = new VBox(8,
            new HBox(8, groupSelector, newGroup), groupNameField,
            new HBox(8, new Label("Minimum choices"), minChoicesSpinner,
                new Label("Maximum choices"), maxChoicesSpinner, saveGroup));
        VBox choiceSection = new VBox(8,
            new HBox(8, choiceSelector, newChoice),
            new HBox(8, choiceNameField, chargeField), availableCheckBox, saveChoice);
        // Binding both lower sections to an empty group selection keeps choice and assignment
        // saves from running without a group.
        choiceSection.disableProperty().bind(groupSelector.valueProperty().isNull());
        VBox assignmentSection = new VBox(8,
            productSearch, productSelector, assignCheckBox, saveAssignment);
        assignmentSection.disableProperty().bind(groupSelector.valueProperty().isNull());
        getChildren().addAll(new Label("Option group"), groupSection, new Separator(),
            new Label("Choices and prices"), choiceSection, new Separator(),
            new Label("Product assignment"), assignmentSection, errorLabel);
        // Passing null selects nothing, since no group name equals null, so the editor opens with
        // an empty form.
        reloadGroups(null);
    }

    /**
     * Turns a missing group selection into an IllegalArgumentException whose message runSafely
     * shows.
     */
    private OptionService.OptionGroup selectedGroup() {
        OptionService.OptionGroup group = groupSelector.getValue();
        if (group == null) throw new IllegalArgumentException("Select an option group.");
        return group;
    }

    /**
     * Replaces the group list from the service and selects the first group whose name equals
     * selectName; with duplicate names the earliest in service order wins, and no match leaves the
     * selector empty.
     */
    private void reloadGroups(String selectName) {
        groupSelector.getItems().setAll(service.listGroups(storeId, branchId));
        groupSelector.setValue(groupSelector.getItems().stream()
            .filter(group -> group.name().equals(selectName))
            .findFirst().orElse(null));
    }

    private void showSelectedGroup() {
        OptionService.OptionGroup group = groupSelector.getValue();
        groupNameField.setText(group == null ? "" : group.name());
        minChoicesSpinner.getValueFactory().setValue(group == null ? 0 : group.min());
        maxChoicesSpinner.getValueFactory().setValue(group == null ? 1 : group.max());
        // Loading choices and checking the assignment both call the service, so their failures are
        // reported in the label instead of breaking the value listener.
        runSafely(() -> {
            reloadChoices(null);
            updateAssignment();
        });
    }

    private void reloadChoices(String selectName) {
        OptionService.OptionGroup group = groupSelector.getValue();
        // With no group the choice list is emptied without a service call.
        choiceSelector.getItems().setAll(group == null
            ? List.of() : service.listChoices(storeId, group.id(), branchId));
        choiceSelector.setValue(choiceSelector.getItems().stream()
            .filter(entry -> entry.choice().name().equals(selectName))
            .findFirst().orElse(null));
        // Called directly because setting null when the value was already null fires no listener,
        // which would leave stale choice fields.
        showSelectedChoice();
    }

    private void showSelectedChoice() {
        OptionService.ChoiceEntry entry = choiceSelector.getValue();
        choiceNameField.setText(entry == null ? "" : entry.choice().name());
        chargeField.setText(entry == null
            ? "0" : BillingSettingsService.formatAmount(entry.choice().charge()));
        // A new choice defaults to available, while an existing one shows its stored active flag.
        availableCheckBox.setSelected(entry == null || entry.active());
    }

    private void updateAssignment() {
        OptionService.ProductOption product = productSelector.getValue();
        OptionService.OptionGroup group = groupSelector.getValue();
        // Short-circuiting skips the service query until both a group and a product are chosen.
        assignCheckBox.setSelected(group != null && product != null
            && service.isGroupAssigned(storeId, product.id(), group.id(), branchId));
    }

    /**
     * Wraps service-facing actions so any exception becomes text from UserErrorHandler in the
     * status label, replacing whatever status was shown before.
     */
    private void runSafely(ThrowingTask task) {
        try {
            task.run();
        } catch (Exception e) {
            errorLabel.setText(UserErrorHandler.toDisplayText(e));
        }
    }

    @FunctionalInterface
    private interface ThrowingTask { void run(); }
}
