/*
 * Validates and stores tax rules through TaxRepository; reads pass straight through. A save
 * normalizes fields in place, rejects a code already used by another rule, then inserts new rules
 * as active or updates existing ones. Activation and deactivation need a rule that has an id.
 */
package in.ovid.retailpos.service;

import java.sql.SQLException;
import java.util.List;

import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxRepository;

public class TaxService {
    /**
     * Normalization runs before the duplicate-code check, so codes are compared in trimmed form. A
     * rule without an id is inserted and forced active; one with an id is updated and keeps its
     * active flag.
     */
    private final TaxRepository repository=new TaxRepository();public List<TaxRule> listTaxes()throws SQLException{return repository.findAll();}public List<TaxRule> listActiveTaxes()throws SQLException{return repository.findActive();}public TaxRule findTax(Long id)throws SQLException{return repository.findById(id);}public void saveTax(TaxRule tax)throws SQLException{normalizeTax(tax);if(repository.existsByCode(tax.getCode(),tax.getId()))throw new IllegalArgumentException("A tax with this code already exists.");if(tax.getId()==null){tax.setActive(true);repository.insert(tax);}else{repository.update(tax);}}
    public void activateTax(TaxRule tax)throws SQLException{requireTax(tax);repository.activate(tax.getId());}public void deactivateTax(TaxRule tax)throws SQLException{requireTax(tax);repository.deactivate(tax.getId());}private void requireTax(TaxRule tax){if(tax==null||tax.getId()==null)throw new IllegalArgumentException("Please select a tax first.");}
    /**
     * Required fields are trimmed. Scope, country code and calculation method are also uppercased,
     * while code, name and tax type keep their case. A blank region or locality becomes null. The
     * country code is checked only for length after trimming, so " in " becomes IN and passes.
     * Scope must be one of the four listed values, and method must be PERCENTAGE or FIXED_AMOUNT.
     */
    private void normalizeTax(TaxRule tax){if(tax==null)throw new IllegalArgumentException("Tax is required.");tax.setCode(requireText(tax.getCode(),"Tax code is required."));tax.setName(requireText(tax.getName(),"Tax name is required."));tax.setTaxType(requireText(tax.getTaxType(),"Tax type is required."));tax.setScope(requireText(tax.getScope(),"Tax scope is required.").toUpperCase());tax.setCountryCode(requireText(tax.getCountryCode(),"Country code is required.").toUpperCase());tax.setCalculationMethod(requireText(tax.getCalculationMethod(),"Calculation method is required.").toUpperCase());tax.setRegion(trimOrNull(tax.getRegion()));tax.setLocalityCode(trimOrNull(tax.getLocalityCode()));if(tax.getCountryCode().length()!=2)throw new IllegalArgumentException("Country code must contain two letters.");if(!List.of("NATIONAL","STATE","LOCAL","OTHER").contains(tax.getScope()))throw new IllegalArgumentException("Tax scope must be NATIONAL, STATE, LOCAL, or OTHER.");if(!List.of("PERCENTAGE","FIXED_AMOUNT").contains(tax.getCalculationMethod()))throw new IllegalArgumentException("Calculation method must be PERCENTAGE or FIXED_AMOUNT.");}
    /**
     * requireText throws with the caller's full message, not a label.
     */
    private String requireText(String value,String message){if(value==null||value.isBlank())throw new IllegalArgumentException(message);return value.trim();}private String trimOrNull(String value){return value==null||value.isBlank()?null:value.trim();}
}
