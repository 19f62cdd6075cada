/*
 * Immutable value records for print configuration: contact and company details, printers,
 * assignments that pair a document type with a printer, a template and a copy count, document
 * types, and templates with their positioned elements and table columns. Records refer to each
 * other only through numeric ids such as printerId and templateId, never through object
 * references.
 */
package in.ovid.retailpos.model.printing;

public final class PrintingModels {
    private PrintingModels() {
    }

    public record ContactDetails(long id, String name, String phone, String email,
                                 String address) {
        /**
         * Only the name is returned, so any text rendering of the record shows just the contact's
         * name rather than every component.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public record CompanyInfo(String taxRegistrationNumber, String website, String logoUri) {
    }

    public record PrinterConfig(long id, String name, String type, String connection,
                                String systemName, String paperSize, double width, double height,
                                boolean isDefault, boolean active, String description) {
    }

    /**
     * printerId is a boxed Long and can be null, unlike the primitive templateId; printerName and
     * templateName are separate fields beside those ids.
     */
    public record PrinterAssignment(long id, String code, String name, String documentType,
                                    Long printerId, String printerName, String paperSize,
                                    long templateId, String templateName, int copies,
                                    boolean isDefault, boolean active) {
    }

    public record DocumentTemplate(long id, String code, String name, String documentType,
                                   String paperSize, String orientation, double width, double height,
                                   boolean headerEnabled, boolean footerEnabled, boolean isDefault,
                                   boolean active, String description) {
    }

    public record DocumentType(String code, String name, boolean active) {
        /**
         * As with ContactDetails, text rendering shows only the display name, not the code or the
         * active flag.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * fontSize is a boxed Double and may be null, unlike the primitive position and size values.
     */
    public record TemplateElement(long id, long templateId, String section, String type,
                                  String code, int order, double x, double y, double width,
                                  double height, String font, Double fontSize, boolean bold,
                                  boolean italic, String alignment, String text, String dataField,
                                  boolean visible) {
    }

    public record TemplateColumn(long id, long templateId, String fieldCode, String label,
                                 int order, double width, String alignment, boolean visible) {
    }
}
