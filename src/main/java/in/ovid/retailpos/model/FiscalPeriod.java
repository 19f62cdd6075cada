package in.ovid.retailpos.model;

/**
 * One number sequence from sequence_config: code is the sequence key, description its display
 * name, status the prefix and number the current value; periodType, fiscalYear and month describe
 * the numbering period.
 */
public class FiscalPeriod {
    private final String code;
    private final String description;
    private String status;
    private final String periodType;
    private long number;
    private final String fiscalYear;
    private final Integer month;
    private final boolean active;

    public FiscalPeriod(String code, String description, String status, String periodType, long number,
                        String fiscalYear, Integer month, boolean active) {
        this.code = code;
        this.description = description;
        this.status = status;
        this.periodType = periodType;
        this.number = number;
        this.fiscalYear = fiscalYear;
        this.month = month;
        this.active = active;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public long getNumber() { return number; }
    public void setNumber(long number) { this.number = number; }

    /**
     * The numbering period in words: "Continuous" for NONE, "Financial month" for FINANCIAL_MONTH,
     * followed by the current fiscal year and month when they are set, e.g. "Financial month
     * (2024-25, month 04)".
     */
    public String formatLabel() {
        if (!"FINANCIAL_MONTH".equals(periodType)) return "Continuous";
        if (fiscalYear == null || month == null) return "Financial month";
        return "Financial month (" + fiscalYear + ", month " + String.format("%02d", month) + ")";
    }
}
