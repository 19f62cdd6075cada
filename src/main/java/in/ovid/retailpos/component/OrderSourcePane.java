package in.ovid.retailpos.component;

import java.math.BigDecimal;
import java.util.function.Consumer;

import in.ovid.retailpos.service.SalesChannelService;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Order source of the bill (store, delivery platform, website...) and the platform's order
 * reference. Shown only while "Sales Sources &amp; Platform Earnings" is on; a store sale carries
 * no source, so billing books it to the store channel.
 */
public final class OrderSourcePane extends HBox {
    private final SalesChannelService channelService = new SalesChannelService();
    private final ComboBox<SalesChannelService.ChannelTerms> sourceBox = new ComboBox<>();
    private final TextField referenceField = new TextField();
    private final boolean channelFeatureEnabled;
    private final Long storeChannelId;

    /** onChange receives every newly chosen source, never null. */
    public OrderSourcePane(Consumer<SalesChannelService.ChannelTerms> onChange) {
        super(6);
        setId("order-source-pane");
        setAlignment(Pos.CENTER_LEFT);
        sourceBox.setId("order-source");
        referenceField.setId("order-source-reference");
        referenceField.setPromptText("External order reference");
        referenceField.setPrefColumnCount(10);
        channelFeatureEnabled = channelService.isChannelFeatureEnabled();
        // May be null; isStore still treats a null channel as the store.
        storeChannelId = channelService.findStoreChannelId();
        sourceBox.getItems().setAll(channelService.listEnabledChannels());
        // A new bill starts on the store source, when one is listed.
        sourceBox.getItems().stream().filter(channel -> isStore(channel.id())).findFirst()
                .ifPresent(sourceBox::setValue);
        // With the feature off getChannelId is null, which counts as the store, so the reference
        // field starts disabled.
        referenceField.setDisable(isStore(getChannelId()));
        sourceBox.valueProperty().addListener((observable, oldSource, source) -> {
            // A cleared source disables the reference field, and a null source is never passed to
            // onChange.
            referenceField.setDisable(source == null || isStore(source.id()));
            if (source != null) onChange.accept(source);
        });
        getChildren().addAll(new Label("Source"), sourceBox, referenceField);
        // Built even when hidden, so getChannelId and buildOrderSource stay callable and return
        // null.
        setVisible(channelFeatureEnabled);
        setManaged(channelFeatureEnabled);
    }

    private boolean isStore(Long channelId) {
        // A null channel (no source, or the feature off) is the store.
        return channelId == null || channelId.equals(storeChannelId);
    }

    public void setSourceEnabled(boolean enabled) {
        sourceBox.setDisable(!enabled);
    }

    /** The chosen source for channel prices and availability; null when the feature is off. */
    public Long getChannelId() {
        SalesChannelService.ChannelTerms source = sourceBox.getValue();
        return channelFeatureEnabled && source != null ? source.id() : null;
    }

    /**
     * Shows a saved source. A source no longer listed is added under the saved name, so the bill
     * keeps it; a null channel falls back to the store source.
     */
    public void selectSource(Long channelId, String sourceName, String reference) {
        // A saved null channel stands for a store sale.
        Long id = channelId == null ? storeChannelId : channelId;
        SalesChannelService.ChannelTerms source = sourceBox.getItems().stream()
                .filter(channel -> id != null && channel.id() == id).findFirst().orElse(null);
        if (source == null && id != null) {
            // The entry is made with zero terms, under the saved name or "Source #id", so an old
            // bill still shows its source.
            source = new SalesChannelService.ChannelTerms(id, sourceName == null ? "Source #" + id : sourceName,
                    false, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "BEFORE_TAX");
            sourceBox.getItems().add(source);
        }
        // May set null when neither the channel nor a store source is known.
        sourceBox.setValue(source);
        referenceField.setText(reference == null ? "" : reference);
    }

    /** The source to save with the bill or order; null for a store sale or when the feature is off. */
    public SalesChannelService.ExternalOrderRef buildOrderSource() {
        Long channelId = getChannelId();
        // Store sales and a disabled feature both save no source.
        if (isStore(channelId)) return null;
        // A null reference saves as ""; any other is trimmed.
        return new SalesChannelService.ExternalOrderRef(channelService.findActiveBusinessId(), channelId,
                referenceField.getText() == null ? "" : referenceField.getText().trim());
    }
}
