/*
 * Validates print settings, printers, templates, template elements and print profiles before
 * passing them to PrintingRepository, which does the storage. Most list and get calls pass
 * straight through. Save calls check required text and positive sizes first, and each failed rule
 * throws IllegalArgumentException with a message meant for the user. Changes to a printer are also
 * checked against bill print settings, food print stations and food ticket history, using direct
 * count queries on a separate connection.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.printing.PrintingModels.CompanyInfo;
import in.ovid.retailpos.model.printing.PrintingModels.ContactDetails;
import in.ovid.retailpos.model.printing.PrintingModels.DocumentTemplate;
import in.ovid.retailpos.model.printing.PrintingModels.DocumentType;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterAssignment;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterConfig;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateColumn;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateElement;
import in.ovid.retailpos.repository.PrintingRepository;
import java.sql.SQLException;
import java.util.List;

/** Business rules and use cases for print settings, printers, templates, and profiles. */
public class PrintingService {
    /**
     * Created with the service and used by every method, so each call shares the same repository
     * object.
     */
    private final PrintingRepository repository=new PrintingRepository();

    public ContactDetails getBusinessProfile() throws SQLException{return repository.getBusinessInfo();}
    /**
     * An id above zero is required, so this method only updates an existing profile and never
     * creates one.
     */
    public void saveBusinessProfile(ContactDetails value) throws SQLException{
        require(value.id()>0,"No business profile is configured.");
        requireText(value.name(),"Business name");
        repository.saveBusinessInfo(value);
    }
    public List<DocumentType> listDocumentTypes() throws SQLException{return repository.listDocumentTypes();}

    public CompanyInfo getBillPrintSettings() throws SQLException{return repository.getPrintSettings();}
    public void saveBillPrintSettings(CompanyInfo value) throws SQLException{repository.savePrintSettings(value);}

    public List<PrinterConfig> listPrinters() throws SQLException{return repository.listPrinters();}
    public List<PrinterAssignment> listPrintProfiles() throws SQLException{return repository.listProfiles();}
    public List<DocumentTemplate> listTemplates() throws SQLException{return repository.listTemplates();}
    public List<TemplateElement> listTemplateElements(long templateId) throws SQLException{return repository.listTemplateElements(templateId);}
    public List<TemplateColumn> listTemplateItemColumns(long templateId) throws SQLException{return repository.listTemplateItemColumns(templateId);}

    /**
     * The checks run in order, so the first missing field is the one reported. Width and height
     * must both be strictly positive.
     */
    public void savePrinter(PrinterConfig value) throws SQLException{
        requireText(value.name(),"Printer name");
        require(value.width()>0&&value.height()>0,"Paper width and height must be greater than zero.");
        requireText(value.type(),"Printer type");
        requireText(value.connection(),"Connection type");
        requireText(value.paperSize(),"Paper size");
        // New printers (id 0 or below) skip the usage checks because nothing can refer to them
        // yet.
        if(value.id()>0)ensurePrinterCanChange(value.id(),value.systemName(),value.active());
        repository.savePrinter(value);
    }
    public void deactivatePrinter(long id) throws SQLException{
        ensurePrinterCanChange(id,null,false);
        repository.deactivatePrinter(id);
    }
    /**
     * Each check counts references and throws at the first rule broken. deactivatePrinter passes a
     * null name and false, so the checks that need an active printer or a new system name are
     * skipped in that path.
     */
    private void ensurePrinterCanChange(long id,String newSystemName,boolean active)
            throws SQLException{
        try(var c=RetailDatabase.openConnection()){
            // Deactivating is refused while any bill print settings row still points at this
            // printer.
            if(!active&&CatalogService.queryForLong(c,
                    "SELECT COUNT(*) FROM bill_print_settings WHERE printer_id=?",id)>0)
                throw new IllegalArgumentException(
                        "Choose another bill printer in Bill printing settings before deactivating this printer.");
            // A printer that stays active while used for bills must keep a non-blank
            // operating-system printer name.
            if(active&&(newSystemName==null||newSystemName.isBlank())
                    &&CatalogService.queryForLong(c,
                    "SELECT COUNT(*) FROM bill_print_settings WHERE printer_id=?",id)>0)
                throw new IllegalArgumentException(
                    "The bill printer must retain an operating-system printer name.");
            // Only active stations with automatic printing block deactivation; manual or inactive
            // stations do not.
            if(!active&&CatalogService.queryForLong(c,
                    "SELECT COUNT(*) FROM food_print_station WHERE printer_id=? AND active=1 AND automatic=1",id)>0)
                throw new IllegalArgumentException(
                    "Disable automatic printing at the food station before deactivating its printer.");
            // COALESCE makes a stored null compare equal to an empty new name. For example, stored
            // null and new "" count as unchanged and are allowed. Any other name that differs from
            // the stored one is refused once any food print job exists on a station using this
            // printer.
            if(newSystemName!=null&&CatalogService.queryForLong(c,
                    "SELECT COUNT(*) FROM printer p WHERE p.printer_id=? AND COALESCE(p.system_printer_name,'')<>? AND EXISTS(SELECT 1 FROM food_print_station s JOIN food_print_job j ON j.station_id=s.station_id WHERE s.printer_id=p.printer_id)",
                    id,newSystemName)>0)
                throw new IllegalArgumentException(
                    "This printer has food ticket history. Add a new printer and station to change its system printer name.");
        }
    }
    /** Checks a job/template pair before the profile is saved. */
    public void savePrintProfile(PrinterAssignment value) throws SQLException{
        requireText(value.code(),"Profile code");requireText(value.name(),"Profile name");
        requireText(value.documentType(),"Document type");
        require(value.templateId()>0,"Select a template.");
        require(value.copies()>0,"Copies must be greater than zero.");
        // Templates are fetched in full and matched by id in memory, not looked up by key.
        DocumentTemplate selected=repository.listTemplates().stream()
                .filter(item->item.id()==value.templateId()).findFirst().orElse(null);
        // A missing template and a document-type mismatch give the same message. The type
        // comparison is exact and case-sensitive.
        require(selected!=null&&selected.documentType().equals(value.documentType()),"Choose a template for the selected document type.");
        repository.savePrintProfile(value);
    }
    public void deactivatePrintProfile(long id) throws SQLException{repository.deactivatePrintProfile(id);}

    public long saveTemplate(DocumentTemplate value) throws SQLException{
        requireText(value.code(),"Template code");requireText(value.name(),"Template name");
        requireText(value.documentType(),"Document type");
        require(value.width()>0&&value.height()>0,"Template width and height must be greater than zero.");
        return repository.savePrintTemplate(value);
    }
    /**
     * Code and name are trimmed before storage. The source template is passed on without checks.
     */
    public long copyTemplate(DocumentTemplate source,String code,String name) throws SQLException{
        requireText(code,"Template code");requireText(name,"Template name");
        return repository.copyPrintTemplate(source,code.trim(),name.trim());
    }
    public void deactivateTemplate(long id) throws SQLException{repository.deactivatePrintTemplate(id);}
    public void saveTemplateElement(TemplateElement value) throws SQLException{
        require(value.templateId()>0,"Select a template.");
        requireText(value.code(),"Element code");requireText(value.section(),"Section");requireText(value.type(),"Element type");
        // Zero width or height is allowed for elements, unlike printers and templates, which need
        // sizes above zero.
        require(value.width()>=0&&value.height()>=0,"Element dimensions cannot be negative.");
        repository.savePrintTemplateElement(value);
    }
    public void deleteTemplateElement(long id) throws SQLException{repository.deletePrintTemplateElement(id);}
    /**
     * There is no validation here; the given list is handed to the repository as it is.
     */
    public void replaceTemplateItemColumns(long templateId,List<TemplateColumn> columns) throws SQLException{
        repository.replacePrintTemplateItemColumns(templateId,columns);
    }

    /**
     * Every rule failure in this class goes through these helpers. requireText builds messages
     * such as "Printer name is required." and treats null and whitespace-only as missing.
     */
    private static void require(boolean condition,String message){if(!condition)throw new IllegalArgumentException(message);}
    private static void requireText(String value,String label){require(value!=null&&!value.isBlank(),label+" is required.");}
}
