/*
 * Builds a single-column form for one store and user. It edits queue settings, routes a product
 * SKU to a named kitchen station, and issues or revokes display device keys, all through static
 * QueueService calls. Each button comes from createButton, which runs the button's action and
 * shows any exception as status text. The station name field is shared by product routing and
 * device creation. The device list is refetched after every create or revoke.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.DisplayServer;
import in.ovid.retailpos.service.QueueService;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Operator controls for local queue settings and token-protected device access.
 */
public final class KitchenDisplayPane extends VBox {

    private final Label statusLabel = new Label();

    /**
     * The checkbox states and the device list are read from QueueService here, outside
     * createButton. A failure in these calls is not caught in this class and leaves the
     * constructor.
     */
    public KitchenDisplayPane(long storeId, Long userId) {
        super(8);
        CheckBox packingRequired = new CheckBox("Require packing for new orders");
        packingRequired.setSelected(QueueService.isPackingEnabled(storeId, userId));
        CheckBox sharedKitchen = new CheckBox("Route new orders to one shared Kitchen display");
        sharedKitchen.setSelected(QueueService.isSharedKitchenEnabled(storeId, userId));
        // Both checkbox values are saved together in one call, whichever one changed.
        Button saveQueue = createButton("Enable displays / save queue settings", () -> {
            QueueService.saveQueueConfig(storeId, packingRequired.isSelected(),
                    sharedKitchen.isSelected(), userId);
            statusLabel.setText("Queue settings saved.");
        });

        TextField productCode = new TextField();
        productCode.setPromptText("Product SKU");
        // Starts as "Kitchen", and its current text is used both when assigning a product and when
        // creating a device.
        TextField stationName = new TextField("Kitchen");
        Button assignStation = createButton("Assign product to station", () -> {
            QueueService.assignStation(storeId, productCode.getText(), stationName.getText(), userId);
            statusLabel.setText("Station route saved.");
        });

        TextField deviceName = new TextField();
        deviceName.setPromptText("Device name");
        ComboBox<String> role = new ComboBox<>();
        role.getItems().setAll("KITCHEN", "PACKING", "CUSTOMER", "PARCEL");
        role.setValue("KITCHEN");
        ComboBox<String> service = new ComboBox<>();
        service.getItems().setAll("ALL", "TAKEAWAY", "DELIVERY", "DINE_IN");
        service.setValue("ALL");
        ComboBox<QueueService.DeviceSummary> existingDevice = new ComboBox<>();
        existingDevice.getItems().setAll(QueueService.listDevices(storeId, userId));
        TextField newKey = new TextField();
        newKey.setEditable(false);
        newKey.setPromptText("New device key");
        // The key returned by createDevice is shown in the non-editable field. The station name is
        // passed for every device role.
        Button createDevice = createButton("Issue device key", () -> {
            String key = QueueService.createDevice(storeId, deviceName.getText(), role.getValue(),
                    stationName.getText(), service.getValue(), userId);
            newKey.setText(key);
            existingDevice.getItems().setAll(QueueService.listDevices(storeId, userId));
            statusLabel.setText("Enter this key on the display over HTTPS.");
        });
        // Requires a chosen device, then clears the displayed key and refetches the device list.
        Button revoke = createButton("Revoke device", () -> {
            if (existingDevice.getValue() == null) {
                throw new IllegalArgumentException("Choose a device.");
            }
            QueueService.deactivateDevice(storeId, existingDevice.getValue().id(), userId);
            newKey.clear();
            existingDevice.getItems().setAll(QueueService.listDevices(storeId, userId));
            statusLabel.setText("Access revoked.");
        });

        getChildren().addAll(
                new Label(DisplayServer.getStatusMessage()),
                sharedKitchen,
                packingRequired,
                saveQueue,
                new Separator(),
                new Label("Kitchen station name"),
                stationName,
                new HBox(8, productCode, assignStation),
                new Separator(),
                deviceName,
                new HBox(8, new Label("Device role"), role, new Label("Service"), service),
                createDevice,
                newKey,
                new HBox(8, existingDevice, revoke),
                statusLabel
        );
    }

    /**
     * Wraps an action so that any exception it throws becomes status label text through
     * UserErrorHandler.
     */
    private Button createButton(String label, Task task) {
        Button b = new Button(label);
        b.setOnAction(e -> {
            try {
                task.run();
            } catch (Exception ex) {
                statusLabel.setText(UserErrorHandler.toDisplayText(ex));
            }
        });
        return b;
    }

    /**
     * run declares no checked exceptions, so the actions can only throw unchecked ones, such as
     * the IllegalArgumentException used for a missing device.
     */
    @FunctionalInterface
    private interface Task { void run(); }
}
