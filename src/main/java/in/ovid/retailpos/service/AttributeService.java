/*
 * Checks the "variant-attributes" screen before every read or write of variant attributes and
 * their values, then hands the work to VariantAttributeRepository. Saves first validate and
 * reshape the passed object in place. Codes are trimmed and uppercased, names and values are
 * trimmed, and display order becomes a non-negative whole number, so the repository receives only
 * normalized fields.
 */
package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import in.ovid.retailpos.model.SaleLine;
import in.ovid.retailpos.model.Supplier2;
import in.ovid.retailpos.repository.VariantAttributeRepository;

public class AttributeService {
    private final VariantAttributeRepository repository=new VariantAttributeRepository();
    /**
     * Each method builds a new BusinessFeatureService and calls requireScreen first, so a blocked
     * screen stops the call before any validation or database access.
     */
    public List<Supplier2> listAttributes()throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");return repository.listAttributes();}
    public List<SaleLine> listAttributeValues(Long attributeId)throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");return repository.listValues(attributeId);}
    public void saveAttribute(Supplier2 attribute)throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");if(attribute==null)throw new IllegalArgumentException("Attribute is required.");attribute.setCode(requireText(attribute.getCode(),"Attribute code").toUpperCase());attribute.setName(requireText(attribute.getName(),"Attribute name"));attribute.setDisplayOrder(normalizeDisplayOrder(attribute.getDisplayOrder()));repository.saveAttribute(attribute);}
    /**
     * A value must carry its attribute id. A null value and a null id both fail with the same
     * message before any other field is checked.
     */
    public void saveValue(SaleLine value)throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");if(value==null||value.getAttributeId()==null)throw new IllegalArgumentException("Select an attribute first.");value.setCode(requireText(value.getCode(),"Value code").toUpperCase());value.setValue(requireText(value.getValue(),"Attribute value"));value.setDisplayOrder(normalizeDisplayOrder(value.getDisplayOrder()));repository.saveValue(value);}
    public void setAttributeActive(Supplier2 attribute,boolean active)throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");repository.setAttributeActive(attribute,active);}
    public void setValueActive(SaleLine value,boolean active)throws SQLException{new BusinessFeatureService().requireScreen("variant-attributes");repository.setValueActive(value,active);}
    /**
     * Null becomes zero. intValueExact rejects any nonzero fraction and anything beyond int range,
     * so 3.00 is stored as 3 while 2.5 fails.
     */
    private BigDecimal normalizeDisplayOrder(BigDecimal value){if(value==null)return BigDecimal.ZERO;if(value.signum()<0)throw new IllegalArgumentException("Display order cannot be negative.");try{return BigDecimal.valueOf(value.intValueExact());}catch(ArithmeticException exception){throw new IllegalArgumentException("Display order must be a whole number.");}}
    /**
     * Null or whitespace-only text fails with the label in the message; otherwise the trimmed text
     * is returned.
     */
    private String requireText(String value,String label){if(value==null||value.isBlank())throw new IllegalArgumentException(label+" is required.");return value.trim();}
}
