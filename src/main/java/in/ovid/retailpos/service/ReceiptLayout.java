/*
 * Builds fixed-size JavaFX receipt pages: a header with an optional logo and the wrapped business
 * name, body rows, and a one-line shop footer. loadBusinessHeader and loadLogo read and check the
 * business name and logo. computeLinesPerPage works out how many body rows fit between header and
 * footer, paginateText splits wrapped text into pages of that size, and buildReceiptPane lays out
 * one page. The height counted in measureHeaderHeight must match what buildReceiptPane draws: name
 * rows at rowHeight each and a 36-unit logo box.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public final class ReceiptLayout {
    /**
     * The compact constructor rejects a blank name, strips the name, and turns a null logo into ""
     * so later code can test with isBlank alone.
     */
    public record ReceiptHeader(String name,String logoUri){public ReceiptHeader{if(name==null||name.isBlank())throw new IllegalArgumentException("Set up a business name before printing."); name=name.strip(); logoUri=logoUri==null?"":logoUri.trim();}}
    /**
     * Only active businesses are read, joined to print settings row 1. No rows and more than one
     * row both fail, so exactly one active business is required. Errors, including SQLException,
     * leave unchecked.
     */
    public static ReceiptHeader loadBusinessHeader(){try{try(var connection=RetailDatabase.openConnection(); var statement=connection.createStatement(); var rows=statement.executeQuery("SELECT b.name, COALESCE(p.logo_uri,'') FROM business b LEFT JOIN business_print_settings p ON p.settings_id=1 WHERE b.active=1 ORDER BY b.business_id")){if(!rows.next())throw new IllegalArgumentException("Set up a business name before printing."); ReceiptHeader header=new ReceiptHeader(rows.getString(1), rows.getString(2)); if(rows.next())throw new IllegalArgumentException("Configure exactly one active business before printing."); return header;}}catch(Throwable thrown){throw sneakyThrow(thrown);}}
    /**
     * A blank logo means no logo and returns null. A "file:" value is parsed as a URI; any other
     * value must be an absolute path. The file must exist as a regular file, and the image is
     * loaded synchronously so isError and the size are known at once. IllegalArgumentException is
     * rethrown unchanged to keep its specific message; other exceptions are wrapped in the generic
     * unreadable-logo message.
     */
    public static Image loadLogo(ReceiptHeader header){if(header.logoUri().isBlank())return null;try{Path path;if(header.logoUri().startsWith("file:"))path=Path.of(URI.create(header.logoUri()));else{path=Path.of(header.logoUri());if(!path.isAbsolute())throw new IllegalArgumentException("Select an absolute local business logo file in Print Settings.");}if(!path.isAbsolute()||!Files.isRegularFile(path))throw new IllegalArgumentException("The configured business logo file is unavailable. Update Print Settings.");Image image=new Image(path.toUri().toString(),false);if(image.isError()||image.getWidth()<=0||image.getHeight()<=0)throw new IllegalArgumentException("The configured business logo cannot be read. Update Print Settings.");return image;}catch(IllegalArgumentException exception){throw exception;}catch(Exception exception){throw new IllegalArgumentException("The configured business logo cannot be read. Update Print Settings.",exception);}}
    /**
     * Adding the footer twice changes nothing. Text that already ends in the footer line only gets
     * a final newline. Otherwise a blank line and the footer are added; for example "Total 5  "
     * becomes "Total 5\n\nfooter\n". Null or empty input gives the footer alone.
     */
    static String withShopFooter(String renderedText){String body=renderedText==null?"":renderedText.stripTrailing();return body.equals("ACME TILL")||body.endsWith("\nACME TILL")?body+"\n":(body.isEmpty()?"":body+"\n\n")+"ACME TILL\n";}
    /**
     * Each candidate line is measured as a JavaFX Text in the given font, so wrap widths follow
     * rendered pixels, not character counts.
     */
    public static List<String> wrapText(String text,double width,Font font){Text measured=new Text();measured.setFont(font);return ReportPrinter.wrapLines(text,width,line->{measured.setText(line);return measured.getLayoutBounds().getWidth();});}
    /**
     * A trailing footer is removed first, because buildReceiptPane draws the footer itself.
     * Wrapped lines are then cut into pages of linesPerPage; for example 25 lines at 10 per page
     * give pages of 10, 10 and 5. If wrapping yields no lines, the result has no pages. The
     * returned lists cannot be modified.
     */
    public static List<List<String>> paginateText(String text,int linesPerPage,double width,Font font){if(linesPerPage<1)throw new IllegalArgumentException("The selected paper has no room for print content.");String body=text==null?"":text.stripTrailing();if(body.equals("ACME TILL"))body="";else if(body.endsWith("\nACME TILL"))body=body.substring(0,body.length()-"\nACME TILL".length()).stripTrailing();List<String> all=wrapText(body,width,font);List<List<String>> pages=new ArrayList<>();for(int i=0;i<all.size();i+=linesPerPage)pages.add(List.copyOf(all.subList(i,Math.min(i+linesPerPage,all.size()))));return List.copyOf(pages);}
    /**
     * The 36 matches the fixed height of the logo box in buildReceiptPane.
     */
    public static double measureHeaderHeight(ReceiptHeader header,Image logo,double width,Font font,double rowHeight){return wrapText(header.name(),width,font).size()*rowHeight+(logo==null?0:36);}
    /**
     * Rows = floor((height − header height − one footer row) / rowHeight). For example, height
     * 300, rowHeight 14, two name rows and a logo: header = 28 + 36 = 64, so (300 − 64 − 14) / 14
     * = 15.86, giving 15 rows. The footer must wrap to one line, since only one row is reserved
     * for it.
     */
    public static int computeLinesPerPage(ReceiptHeader header,Image logo,double width,double height,Font font,double rowHeight){if(wrapText("ACME TILL",width,font).size()!=1)throw new IllegalArgumentException("The selected paper is too narrow for the footer.");int lines=(int)Math.floor((height-measureHeaderHeight(header,logo,width,font,rowHeight)-rowHeight)/rowHeight);if(lines<1)throw new IllegalArgumentException("The selected paper is too small for the shop header and footer.");return lines;}
    /**
     * Body rows are not wrapped here; they are expected already wrapped, as paginateText provides.
     * The pane's min, preferred and max sizes are all pinned to the page size. CSS and layout are
     * applied before returning, so node bounds are set before the pane is printed or measured.
     */
    public static BorderPane buildReceiptPane(ReceiptHeader header,Image logo,List<String> bodyRows,double width,double height,Font font,double rowHeight){VBox headerBox=new VBox();headerBox.setAlignment(Pos.TOP_CENTER);if(logo!=null){var image=new ImageView(logo);image.setPreserveRatio(true);image.setFitWidth(Math.min(width,120));image.setFitHeight(32);VBox logoBox=new VBox(image);logoBox.setAlignment(Pos.TOP_CENTER);logoBox.setMinHeight(36);logoBox.setMaxHeight(36);headerBox.getChildren().add(logoBox);}for(String line:wrapText(header.name(),width,font))headerBox.getChildren().add(label(line,font,rowHeight,Pos.CENTER));VBox body=new VBox();for(String line:bodyRows)body.getChildren().add(label(line,font,rowHeight,Pos.CENTER_LEFT));Label footer=label("ACME TILL",font,rowHeight,Pos.CENTER);BorderPane pane=new BorderPane();pane.setTop(headerBox);pane.setCenter(body);pane.setBottom(footer);pane.setMinSize(width,height);pane.setPrefSize(width,height);pane.setMaxSize(width,height);pane.resize(width,height);pane.applyCss();pane.layout();return pane;}
    /**
     * The label's height is pinned to rowHeight so each row takes exactly the space
     * computeLinesPerPage counted for it.
     */
    private static Label label(String text,Font font,double height,Pos alignment){Label value=new Label(text);value.setFont(font);value.setAlignment(alignment);value.setMaxWidth(Double.MAX_VALUE);value.setMinHeight(height);value.setPrefHeight(height);value.setMaxHeight(height);return value;}
    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{throw (T) thrown;}
    /**
     * No instances; every member is static.
     */
    private ReceiptLayout(){}
}
