/*
 * Holds one tax row as a plain bean; each field is only what its setter last stored, with no
 * validation.
 */
package in.ovid.retailpos.model;

/** One row of the tax table. */
public class TaxRule {
    private Long id;
    private String code;
    private String name;
    /**
     * The type, scope, place and calculation fields are free text here; this class checks none of
     * their values.
     */
    private String taxType;
    private String scope;
    private String countryCode;
    private String region;
    private String localityCode;
    private String calculationMethod;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTaxType() { return taxType; }
    public void setTaxType(String taxType) { this.taxType = taxType; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getLocalityCode() { return localityCode; }
    public void setLocalityCode(String localityCode) { this.localityCode = localityCode; }
    public String getCalculationMethod() { return calculationMethod; }
    public void setCalculationMethod(String calculationMethod) { this.calculationMethod = calculationMethod; }
    /**
     * Unlike the other model beans here, the active flag is read through isActive rather than
     * getActive.
     */
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
