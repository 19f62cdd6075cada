package in.ovid.retailpos.component;

import java.util.List;
import java.util.Optional;

import in.ovid.retailpos.service.OperationReasons;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Picks an active reason from Order &amp; Settlement Reasons for one scope (ORDER_EDIT,
 * ORDER_CANCEL, ORDER_TRANSFER, SETTLEMENT). The reason names are shown, and the reason code is
 * handed back, since the services look reasons up by code.
 */
public final class ReasonPicker {
    private ReasonPicker() {}

    /** Asks for a reason in a dialog; empty when the dialog is closed without a choice. */
    public static Optional<String> pickReason(String scope, String title) {
        // Read on each call, so reasons added since the last call are offered.
        List<OperationReasons.OperationReason> reasons = new OperationReasons().listReasons(scope);
        // A null default means no reason is preselected.
        ChoiceDialog<OperationReasons.OperationReason> dialog = new ChoiceDialog<>(null, reasons);
        dialog.setTitle(title);
        dialog.setHeaderText(title);
        dialog.setContentText("Reason");
        return ThemedDialogs.showDialog(dialog).map(OperationReasons.OperationReason::code);
    }

    /** A combo box whose items are the reason codes of the scope, shown by name. */
    public static ComboBox<String> createReasonBox(String scope) {
        List<OperationReasons.OperationReason> reasons = new OperationReasons().listReasons(scope);
        ComboBox<String> box = new ComboBox<>();
        box.setPromptText("Select a reason");
        // The items are codes; the converter below turns each into its reason name for display.
        box.getItems().setAll(reasons.stream().map(OperationReasons.OperationReason::code).toList());
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(String code) {
                // A null code shows blank; a code not among the scope's reasons is shown as the
                // code itself.
                return code == null ? "" : reasons.stream().filter(reason -> reason.code().equals(code))
                        .map(OperationReasons.OperationReason::name).findFirst().orElse(code);
            }

            @Override
            public String fromString(String text) {
                // Typed text is taken as the code unchanged.
                return text;
            }
        });
        return box;
    }

    /** The chosen code, or null when nothing is chosen (the service then refuses the action). */
    public static String reasonCode(ComboBox<?> box) {
        // Any non-null value is returned as its text, whatever the box's item type.
        return box.getValue() == null ? null : box.getValue().toString();
    }
}
