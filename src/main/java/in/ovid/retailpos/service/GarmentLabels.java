/*
 * Builds printable garment tags for the remaining stock lots of one purchase, each with business
 * branding, item details and a Code 128-B barcode drawn pixel by pixel on a canvas. loadLabelItems
 * reads the lots from the database, and showLabelPreview lays one tag per item in a preview
 * window. Its print action rebuilds the tags, sizes a uniform tile from the largest tag and pages
 * the copies onto a grid. Branding is loaded once per call and reused for every tag built from it.
 */
package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.ReceiptLayout.ReceiptHeader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class GarmentLabels {
  /**
   * One tag's printed data; copies is the lot's remaining quantity, so one tag per unit on hand.
   */
  public record LabelItem(String name, String sku, String size, String colour, String barcode, String condition, BigDecimal price, int copies) {}

  // Bar/space module widths for each Code 128 symbol value
  private static final String[] CODE128_PATTERNS = "212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 221312 231212 112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 112313 132113 132311 211313 231113 231311 112133 112331 132131 113123 113321 133121 313121 211331 231131 213113 213311 213131 311123 311321 331121 312113 312311 332111 314111 221411 431111 111224 111422 121124 121421 141122 141221 112214 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111 111242 121142 121241 114212 124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 131141 114113 114311 411113 411311 113141 114131 311141 411131 211412 211214 211232 2331112".split(" ");

  /**
   * Returns symbol values rather than widths: start, data, checksum, stop, so the array is three
   * longer than the text.
   */
  public static int[] encodeCode128(String text) {
    if (text == null || text.isEmpty()) {
      throw new IllegalArgumentException("Barcode missing.");
    }
    int[] values = new int[text.length() + 3];
    // Start code B, data values, checksum, stop code
    values[0] = 104;
    // The checksum gives the start code weight one and each data value its 1-based position. For
    // "AB": 104 + 33×1 + 34×2 = 205, and 205 % 103 = 102, giving {104, 33, 34, 102, 106}.
    int checksum = 104;
    for (int index = 0; index < text.length(); index++) {
      // Code B maps ASCII 32..126 to values 0..94; anything outside, including non-ASCII, is
      // rejected before drawing.
      int value = text.charAt(index) - 32;
      if (value < 0 || value > 94) {
        throw new IllegalArgumentException("Code 128-B requires printable ASCII.");
      }
      values[index + 1] = value;
      checksum += value * (index + 1);
    }
    values[values.length - 2] = checksum % 103;
    values[values.length - 1] = 106;
    return values;
  }

  public List<LabelItem> loadLabelItems(String purchaseNumber, long businessId, Long userId) throws SQLException {
    try (Connection connection = RetailDatabase.openConnection()) {
      // The business and permission checks run first, on the same connection, so a failing check
      // stops the work before the lot query.
      Jdbc.requireActiveBusiness(connection, businessId, false);
      Jdbc.requirePermission(connection, userId, "INVENTORY");
      // An assessed quality row replaces the lot's condition text with grade and disposition; a
      // lot price overrides the product price; only lots still holding stock are listed, in lot
      // order.
      try (PreparedStatement statement = connection.prepareStatement("""
          SELECT p.name,p.sku,d.size,d.colour,l.barcode,CASE WHEN q.assessed=1 THEN q.grade_code||' / '||q.disposition_code ELSE l.condition END condition,COALESCE(l.selling_price,p.selling_price) price,l.quantity
          FROM inventory_lot l JOIN product p USING(product_id) JOIN product_detail d USING(product_id) JOIN inventory_lot_quality q USING(lot_id)
          JOIN purchase_item pi ON pi.purchase_item_id=l.purchase_item_id JOIN purchase pr USING(purchase_id)
          WHERE pr.purchase_number=? AND l.business_id=? AND l.quantity>0 ORDER BY l.lot_id
          """)) {
        Jdbc.bindParameters(statement, purchaseNumber, businessId);
        try (ResultSet resultSet = statement.executeQuery()) {
          List<LabelItem> items = new ArrayList<>();
          while (resultSet.next()) {
            // intValueExact throws ArithmeticException for a fractional or out-of-range quantity
            // instead of silently truncating the copy count.
            items.add(new LabelItem(resultSet.getString("name"), resultSet.getString("sku"), resultSet.getString("size"), resultSet.getString("colour"), resultSet.getString("barcode"), resultSet.getString("condition"), resultSet.getBigDecimal("price"), resultSet.getBigDecimal("quantity").intValueExact()));
          }
          return items;
        }
      }
    }
  }

  /**
   * Loads branding for a single tag; runtime failures pass through unchanged, while checked ones
   * are wrapped in IllegalStateException.
   */
  public static VBox createLabel(LabelItem item) {
    try {
      ReceiptHeader header = ReceiptLayout.loadBusinessHeader();
      return buildLabelNode(item, header, ReceiptLayout.loadLogo(header));
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Unable to load the business branding for labels.", e);
    }
  }

  private static VBox buildLabelNode(LabelItem item, ReceiptHeader header, Image image) {
    // The first pass sums module widths to size the canvas; the extra 20 is a 10-unit blank margin
    // on each side, matching the start position of 10 below.
    int[] pattern = encodeCode128(item.barcode());
    int width = 20;
    for (int value : pattern) {
      for (char count : CODE128_PATTERNS[value].toCharArray()) {
        width += count - '0';
      }
    }
    Canvas canvas = new Canvas(width, 42);
    GraphicsContext graphics = canvas.getGraphicsContext2D();
    graphics.setFill(Color.WHITE);
    graphics.fillRect(0, 0, width, 42);
    graphics.setFill(Color.BLACK);
    int position = 10;
    // A second pass draws only the bar modules; spaces just advance the position, leaving the
    // white background showing.
    for (int value : pattern) {
      boolean bar = true;
      for (char count : CODE128_PATTERNS[value].toCharArray()) {
        int module = count - '0';
        if (bar) {
          graphics.fillRect(position, 0, module, 42);
        }
        position += module;
        bar = !bar;
      }
    }
    Label name = new Label(item.name());
    name.setWrapText(true);
    name.setMaxWidth(250);
    VBox node = new VBox(2);
    node.setAlignment(Pos.CENTER);
    // The logo is optional; without one the tag starts with the business name.
    if (image != null) {
      ImageView logo = new ImageView(image);
      logo.setPreserveRatio(true);
      logo.setFitWidth(150);
      logo.setFitHeight(30);
      node.getChildren().add(logo);
    }
    Label businessName = new Label(header.name());
    businessName.setWrapText(true);
    businessName.setMaxWidth(260);
    node.getChildren().add(businessName);
    Label originalBrand = new Label("TILLCRAFT");
    originalBrand.setMaxWidth(Double.MAX_VALUE);
    originalBrand.setAlignment(Pos.CENTER);
    // Mark these texts as literal for the language layer
    businessName.getProperties().put("ovid.language.literal", true);
    name.getProperties().put("ovid.language.literal", true);
    Region spacer = new Region();
    // The growing spacer pushes the fixed footer label to the bottom when the tile is stretched to
    // the shared print height.
    VBox.setVgrow(spacer, Priority.ALWAYS);
    VBox wrapper = new VBox(3, node, name, new Label(item.sku() + "  " + item.colour() + "  " + item.size()), new Label(LanguageManager.translateMultiline("Price before tax: ") + item.price().toPlainString() + "  " + item.condition()), canvas, new Label(item.barcode()), spacer, originalBrand);
    wrapper.setPadding(new Insets(10)); wrapper.setStyle("-fx-background-color: white; -fx-text-fill: black; -fx-border-color: #999;");
    wrapper.setMinWidth(280);
    return wrapper;
  }

  public void showLabelPreview(Window owner, List<LabelItem> items) {
    // An empty list is refused before any window opens, so the print math below always has at
    // least one tag.
    if (items.isEmpty()) {
      throw new IllegalArgumentException("No remaining tags found for this receipt.");
    }
    ReceiptHeader header;
    Image logo;
    try {
      header = ReceiptLayout.loadBusinessHeader();
      logo = ReceiptLayout.loadLogo(header);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Unable to load business branding for labels.", e);
    }
    Stage stage = new Stage();
    stage.initOwner(owner);
    stage.setTitle(LanguageManager.translate("Garment Labels — Code 128"));
    TilePane panel = new TilePane(10, 10); panel.setPrefColumns(2); panel.setPadding(new Insets(12));
    // The button shows total copies, while the preview holds one tile per item.
    int copies = items.stream().mapToInt(LabelItem::copies).sum();
    for (LabelItem item : items) {
      panel.getChildren().add(buildLabelNode(item, header, logo));
    }
    Button print = new Button(LanguageManager.translate("Print") + " " + copies + " " + LanguageManager.translate("labels"));
    Label status = new Label("A4 layout; adjust printer scaling for your label stock. Preview shows one of each tag.");
    print.setOnAction(event -> {
      PrinterJob printer = PrinterJob.createPrinterJob();
      if (printer == null) {
        status.setText("No printer is available.");
        return;
      }
      if (!printer.showPrintDialog(stage)) {
        return;
      }
      double pageWidth = printer.getJobSettings()
          .getPageLayout()
          .getPrintableWidth();
      double pageHeight = printer.getJobSettings()
          .getPageLayout()
          .getPrintableHeight();
      double tileWidth = 0;
      double tileHeight = 0;
      // Widths are measured first because wrapped text makes height depend on width; each height
      // is then taken at the widest tag's width so every tile shares one size.
      for (LabelItem item : items) {
        VBox node = buildLabelNode(item, header, logo);
        node.applyCss();
        tileWidth = Math.max(tileWidth, node.prefWidth(-1));
      }
      for (LabelItem item : items) {
        VBox node = buildLabelNode(item, header, logo);
        node.applyCss();
        tileHeight = Math.max(tileHeight, node.prefHeight(tileWidth));
      }
      // A tag larger than the printable area is never scaled down; the job is cancelled instead.
      if (tileWidth > pageWidth || tileHeight > pageHeight) {
        printer.cancelJob();
        status.setText("The selected paper is too small for the complete branded label.");
        return;
      }
      // Floor division; the fit check above keeps both counts at least one. For example, page
      // 595×842 with tile 290×260 gives 2 columns and 3 rows, so six tags per page.
      int columns = (int) (pageWidth / tileWidth);
      int rows = (int) (pageHeight / tileHeight);
      // Each item is expanded into its copies, in item order, before paging.
      List<LabelItem> toPrint = new ArrayList<>();
      for (LabelItem item : items) {
        for (int copy = 0; copy < item.copies(); copy++) {
          toPrint.add(item);
        }
      }
      boolean completed = true;
      // Stops at the first page the printer rejects. With six per page and 14 copies, pages start
      // at 0, 6 and 12; copy 13 lands in column 1, row 0.
      for (int start = 0; start < toPrint.size() && completed; start += columns * rows) {
        GridPane page = new GridPane();
        for (int index = start; index < Math.min(
            start + columns * rows,
            toPrint.size());
             index++) {
          VBox node = buildLabelNode(
              toPrint.get(index),
              header,
              logo);
          // Forces every tile to the shared size so the grid cells line up.
          node.setPrefSize(tileWidth, tileHeight);
          page.add(
              node,
              (index - start) % columns,
              (index - start) / columns);
        }
        // CSS and layout must run before printing, since the page node is never shown in a scene.
        page.applyCss();
        page.layout();
        completed = printer.printPage(page);
      }
      if (completed) {
        // endJob runs only after all pages succeed; a failed page cancels the whole job.
        completed = printer.endJob();
        status.setText(
            completed
                ? "Labels sent to printer."
                : "Printer could not finish the job.");
      } else {
        printer.cancelJob();
        status.setText("Printing failed. Labels can be reprinted.");
      }
    });
    BorderPane root = new BorderPane(new ScrollPane(panel));
    root.setTop(new VBox(8, print, status));
    stage.setScene(new Scene(root, 650, 650));
    stage.show();
  }
}
