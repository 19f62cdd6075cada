/*
 * Renders one review row with the product name and unit next to a price field. Every keystroke is
 * stored in the shared price map by product id, and the field is prefilled from that map so cell
 * reuse keeps the entered text.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.CentralCatalogueService;

import java.util.LinkedHashMap;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Compact review row that keeps the selected product and its draft price together. */
class DraftPriceCell extends ListCell<CentralCatalogueService.CatalogueProduct> {
    final LinkedHashMap prices;

  DraftPriceCell(final CentralCatalogue catalogue, final LinkedHashMap prices) {
    this.prices = prices;
  }

  @Override
  protected void updateItem(CentralCatalogueService.CatalogueProduct product, boolean empty) {
    super.updateItem(product, empty);
    if (empty || product == null) {
      setGraphic(null);
      return;
    }
    Label name = new Label(product.name() + " · " + product.unit());
    name.setWrapText(true);
    name.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(name, Priority.ALWAYS);
    TextField price = new TextField((String) prices.getOrDefault(product.id(), ""));
    price.setPrefColumnCount(9);
    price.setPromptText("Draft");
    // Only products that isNonStockedFinished accepts can take a price. The others stay drafts.
    price.setDisable(!CentralCatalogueService.isNonStockedFinished(product));
    // The listener belongs to this row's new field, so each reuse of the cell writes to the id of
    // the product it is currently showing.
    price.textProperty().addListener((observable, oldValue, newValue)
        -> prices.put(product.id(), newValue));
    HBox row = new HBox(8, name, price);
    row.setAlignment(Pos.CENTER_LEFT);
    setGraphic(row);
  }
}
