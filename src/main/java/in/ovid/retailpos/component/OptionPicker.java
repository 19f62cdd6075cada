/*
 * Shows a dialog of check boxes, one section per option group, prefilled from an item's existing
 * selections, and yields the new ItemOptions, or a null result when Cancel is pressed. Each row
 * keeps both the catalogue choice and any copy already saved on the item, so reselected choices
 * keep their saved name and charge, and retired choices appear only when already selected. On OK
 * an event filter builds the selection, checks each group's limits through
 * OptionService.checkSelection and calls validateCurrency, keeping the dialog open with a message
 * on failure; the result converter then builds the same selection again.
 */
package in.ovid.retailpos.component;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import in.ovid.retailpos.service.ItemOptions;
import in.ovid.retailpos.service.OptionService;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/** Blocking picker for the options selected for one item. */
public final class OptionPicker {
    private OptionPicker() {}

    public static Optional<ItemOptions> showOptionPicker(
            String itemName, List<OptionService.GroupOptions> groups, ItemOptions existing,
            Function<BigDecimal, String> formatAmount, boolean touch) {
        Dialog<ItemOptions> dialog = new Dialog<>();
        dialog.setTitle("Options for " + itemName);
        List<GroupSelection> groupSelections = new ArrayList<>();
        VBox content = new VBox(10);
        for (OptionService.GroupOptions groupOptions : groups) {
            OptionService.OptionGroup group = groupOptions.group();
            // A fixed count prints once, so min 2 max 2 gives "Choose 2", while min 0 max 3 gives
            // "Choose 0–3".
            String range = group.min() == group.max() ? Integer.toString(group.min())
                : group.min() + "–" + group.max();
            VBox groupBox = new VBox(5, new Label(group.name() + " · Choose " + range));
            List<ChoiceRow> rows = new ArrayList<>();
            for (OptionService.ChoiceEntry entry : groupOptions.choices()) {
                ItemOptions.OptionChoice available = entry.choice();
                // Existing selections are matched by choice id, so a choice renamed or repriced in
                // the catalogue still links to the copy saved on the item.
                ItemOptions.OptionChoice current = existing.choices().stream()
                    .filter(choice -> available.choiceId().equals(choice.choiceId()))
                    .findFirst()
                    .orElse(null);
                // Retired choices are shown only when the item already has them; otherwise they
                // are skipped.
                if (!entry.active() && current == null) continue;
                // The label uses the saved copy when there is one, so the item shows the name and
                // charge it was ordered with.
                ItemOptions.OptionChoice selected = current == null ? available : current;
                CheckBox check = new CheckBox(selected.name() + " · +"
                    + formatAmount.apply(selected.charge()) + " per unit");
                check.setId("food-option-choice-" + available.choiceId());
                check.setSelected(current != null);
                if (!entry.active()) {
                    check.setText(check.getText() + " (retired)");
                    // A retired historical choice can remain checked but cannot be newly assigned.
                    check.setOnAction(event -> check.setDisable(true));
                }
                // Groups allowing one choice act like radio buttons: checking a row unchecks every
                // other row in the group, and rows with a null current component, which are the
                // retired ones, are also disabled so they cannot be checked again.
                if (group.max() == 1) {
                    check.selectedProperty().addListener((observable, oldValue, selectedValue) -> {
                        if (!selectedValue) return;
                        for (ChoiceRow row : rows) {
                            if (row.control() == check) continue;
                            row.control().setSelected(false);
                            if (row.current() == null) row.control().setDisable(true);
                        }
                    });
                }
                // The second component holds the catalogue choice only while it is active, and the
                // third holds the saved copy; selected() prefers the saved copy.
                rows.add(new ChoiceRow(check,
                    entry.active() ? available : null,
                    current));
                groupBox.getChildren().add(check);
            }
            // A group whose choices were all skipped still appears with a notice, and its minimum
            // is still checked on OK.
            if (rows.isEmpty()) groupBox.getChildren().add(new Label("No available choices."));
            groupSelections.add(new GroupSelection(group, rows));
            content.getChildren().add(groupBox);
        }
        TextField instructions = new TextField(existing.instructions());
        instructions.setPromptText("Preparation instructions (optional)");
        Label error = new Label();
        error.setWrapText(true);
        content.getChildren().addAll(instructions, error);
        // On touch screens, tapping the field opens the on-screen keyboard and copies its text
        // back only when a value is returned.
        if (touch) {
            instructions.setOnMouseClicked(event -> TouchKeyboard.showTextInput(
                    instructions.getScene().getWindow(), "Preparation instructions",
                    instructions.getText())
                .ifPresent(instructions::setText));
        }
        ScrollPane scroller = new ScrollPane(content);
        scroller.setId("food-option-picker");
        scroller.setFitToWidth(true);
        scroller.setPrefViewportWidth(470);
        scroller.setMaxHeight(480);
        dialog.getDialogPane().setContent(scroller);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The filter runs before the dialog closes; consuming the event on an
        // IllegalArgumentException from the limit check or validateCurrency keeps the dialog open
        // with the message shown.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(
            javafx.event.ActionEvent.ACTION,
            event -> {
                try {
                    buildSelection(itemName, groupSelections, instructions.getText())
                        .validateCurrency();
                } catch (IllegalArgumentException e) {
                    error.setText(e.getMessage());
                    event.consume();
                }
            });
        // The converter rebuilds the selection that the filter has already validated, and any
        // button other than OK yields null.
        dialog.setResultConverter(button -> button == ButtonType.OK
            ? buildSelection(itemName, groupSelections, instructions.getText()) : null);
        if (touch) {
            dialog.getDialogPane().getStyleClass().addAll("pos-touch", "food-touch");
            scroller.setPannable(true);
            return ThemedDialogs.showDialog(dialog);
        }
        return dialog.showAndWait();
    }

    private static ItemOptions buildSelection(
            String itemName, List<GroupSelection> groupSelections, String instructions) {
        List<ItemOptions.OptionChoice> selections = new ArrayList<>();
        for (GroupSelection group : groupSelections) {
            // Only checked rows count, and their values come from ChoiceRow.selected; the count is
            // checked against the group's limits before any of them are added.
            List<ItemOptions.OptionChoice> selected = group.selections().stream()
                .filter(row -> row.control().isSelected())
                .map(ChoiceRow::selected)
                .toList();
            OptionService.checkSelection(itemName, group.group(), selected.size());
            selections.addAll(selected);
        }
        // Selections keep group order, then row order within each group.
        return new ItemOptions(selections, instructions);
    }

    private record ChoiceRow(
            CheckBox control,
            ItemOptions.OptionChoice current,
            ItemOptions.OptionChoice saved) {
        ItemOptions.OptionChoice selected() { return saved == null ? current : saved; }
    }

    private record GroupSelection(
            OptionService.OptionGroup group, List<ChoiceRow> selections) {}
}
