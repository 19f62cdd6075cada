package in.ovid.retailpos.model;

/**
 * One number sequence from sequence_config: code is the sequence key and description its display
 * name; periodType, fiscalYear and month describe the numbering period.
 */
public class FiscalPeriod {
    private final String code;
    private final String description;
    /**
     * Only prefix and currentValue can change after construction; the other fields are fixed.
     */
    private String prefix;
    private final String periodType;
    private long currentValue;
    private final String fiscalYear;
    /**
     * Boxed, so a sequence without a current month holds null and formatLabel leaves the month
     * out.
     */
    private final Integer month;
    private final boolean active;

    public FiscalPeriod(String code, String description, String prefix, String periodType, long currentValue,
                        String fiscalYear, Integer month, boolean active) {
        this.code = code;
        this.description = description;
        this.prefix = prefix;
        this.periodType = periodType;
        this.currentValue = currentValue;
        this.fiscalYear = fiscalYear;
        this.month = month;
        this.active = active;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public long getCurrentValue() { return currentValue; }
    public void setCurrentValue(long currentValue) { this.currentValue = currentValue; }

    /**
     * The numbering period in words: "Continuous" for NONE, "Financial month" for FINANCIAL_MONTH,
     * followed by the current fiscal year and month when they are set, e.g. "Financial month
     * (2024-25, month 04)".
     */
    public String formatLabel() {
        // Any other periodType, null included, reads "Continuous".
        if (!"FINANCIAL_MONTH".equals(periodType)) return "Continuous";
        if (fiscalYear == null || month == null) return "Financial month";
        // %02d pads to two digits, e.g. month 4 becomes "04"; 12 stays "12".
        return "Financial month (" + fiscalYear + ", month " + String.format("%02d", month) + ")";
    }
}
