/*
 * Holds country-aware billing settings as an immutable record that rounds amounts, formats numbers
 * with locale or lakh/crore grouping, places a currency symbol and labels fiscal years. Static
 * methods read the single settings row (id 1) from the local database and fall back to blank
 * defaults that count as unconfigured. They validate candidates against ISO country, currency and
 * language lists, and save settings together with the active business row in one transaction.
 * parseAmount reverses the display format with strict grouping checks, and snapshot/parseSnapshot
 * round-trip settings through Jackson JSON. Helpers that format or parse load the settings afresh
 * on each call.
 */
package in.ovid.retailpos.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import in.ovid.retailpos.database.RetailDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Validates/snapshots country-aware billing formatting without network access. */
public final class BillingSettingsService {
    /**
     * Codes and styles are kept as strings. roundingMode must name a RoundingMode constant and
     * groupingStyle is one of LOCALE, SOUTH_ASIAN or NONE, as validateSettings enforces.
     */
    public record BillingSettings(String countryCode,String currencyCode,String localeTag,
                                  String currencySymbol,int fractionDigits,String roundingMode,
                                  String groupingStyle,String symbolPosition,int fiscalStartMonth,
                                  int fiscalStartDay,String taxLabel,String registrationLabel){
        /**
         * Copies every other component unchanged; formatAmount uses this to format with an
         * amount's own precision instead of the saved one.
         */
        public BillingSettings withFractionDigits(int value){ return new BillingSettings(countryCode,currencyCode,localeTag,currencySymbol,value,roundingMode,groupingStyle,symbolPosition,fiscalStartMonth,fiscalStartDay,taxLabel,registrationLabel); }
        /**
         * The blank defaults fail this check, so a missing settings row reads as unconfigured.
         */
        public boolean configured(){ return !countryCode.isBlank() && !currencyCode.isBlank(); }
        /**
         * A blank tag falls back to Locale.ROOT rather than the JVM default locale.
         */
        public Locale locale(){ return localeTag.isBlank() ? Locale.ROOT : Locale.forLanguageTag(localeTag); }
        /**
         * valueOf throws IllegalArgumentException for any name that is not a RoundingMode
         * constant.
         */
        public RoundingMode rounding(){ return RoundingMode.valueOf(roundingMode); }
        /**
         * For example, with 2 digits and HALF_UP, 2.345 becomes 2.35.
         */
        public BigDecimal round(BigDecimal amount){ return amount.setScale(fractionDigits,rounding()); }
        /**
         * Uses the locale's DecimalFormat directly for LOCALE and NONE. SOUTH_ASIAN builds the
         * string by hand but borrows the format's sign affixes and symbols so it still matches the
         * locale.
         */
        public String number(BigDecimal amount){
            DecimalFormat n=(DecimalFormat)NumberFormat.getNumberInstance(locale());
            n.setMinimumFractionDigits(fractionDigits);
            n.setMaximumFractionDigits(fractionDigits);
            n.setRoundingMode(rounding());
            // SOUTH_ASIAN switches built-in grouping off because the grouping is inserted manually
            // below.
            n.setGroupingUsed(!(groupingStyle.equals("NONE")||groupingStyle.equals("SOUTH_ASIAN")));
            if(groupingStyle.equals("SOUTH_ASIAN")){
                DecimalFormatSymbols s=n.getDecimalFormatSymbols();
                // Rounding first makes the fraction part exactly fractionDigits long. abs leaves
                // the sign to the affixes, and toPlainString avoids exponent notation. With 0
                // digits there is no dot, so p has one element.
                String[] p=round(amount).abs().toPlainString().split("\\.",2);
                String whole=p[0];
                if(whole.length()>3){
                    String lastThree=whole.substring(whole.length()-3);
                    String head=whole.substring(0,whole.length()-3);
                    StringBuilder grouped=new StringBuilder();
                    // Lakh/crore grouping: pairs of digits before the last three.
                    for(int i=0;i<head.length();i++){
                        // A separator goes before each position with an even count of digits
                        // remaining. Head "12345" of 12345678 becomes "1,23,45", and the whole
                        // becomes "1,23,45,678".
                        if(i>0&&(head.length()-i)%2==0) grouped.append(s.getGroupingSeparator());
                        grouped.append(head.charAt(i));
                    }
                    whole=grouped.append(s.getGroupingSeparator()).append(lastThree).toString();
                }
                // Takes the sign from the unrounded amount and uses the locale's affixes, so
                // locales that wrap negatives differently keep their form.
                String sign=amount.signum()<0?n.getNegativePrefix():n.getPositivePrefix();
                String suffix=amount.signum()<0?n.getNegativeSuffix():n.getPositiveSuffix();
                String farmatted=sign+whole+(p.length==2?s.getDecimalSeparator()+p[1]:"")+suffix;
                char zero=s.getZeroDigit();
                // For locales whose zero digit is not ASCII '0', each ASCII digit is shifted by
                // its offset from '0' onto the locale's digit range.
                if(zero!='0'){
                    StringBuilder localised=new StringBuilder();
                    for(char c:farmatted.toCharArray()) localised.append(c>='0'&&c<='9'?(char)(zero+c-'0'):c);
                    farmatted=localised.toString();
                }
                return farmatted;
            }
            // Used for LOCALE, with the locale's grouping, and for NONE, where grouping is off.
            return n.format(amount);
        }
        /**
         * When unconfigured, returns the bare number. A blank symbol falls back to the currency's
         * symbol for the locale, and one space separates the symbol from the number.
         */
        public String money(BigDecimal amount){ String n=number(amount); if(!configured())return n; String s=currencySymbol.isBlank()?Currency.getInstance(currencyCode).getSymbol(locale()):currencySymbol; return symbolPosition.equals("AFTER")?n+" "+s:s+" "+n; }
        public String fiscalYear(LocalDate date){
            // The start day is clamped to the month's length, so day 31 in a 30-day month becomes
            // the 30th. With an April 1 start, 2024-03-15 falls before 2024-04-01, so the year
            // starts in 2023.
            int start=date.isBefore(LocalDate.of(date.getYear(),fiscalStartMonth,Math.min(fiscalStartDay,YearMonth.of(date.getYear(),fiscalStartMonth).lengthOfMonth())))?date.getYear()-1:date.getYear();
            // The second part is the two-digit following year, for example "2023-24"; a start of
            // 1999 gives "1999-00".
            return String.format(Locale.ROOT,"%04d-%02d",start,(start+1)%100);
        }
    }

    /**
     * Blank country and currency make these defaults unconfigured. Otherwise: 2 digits, HALF_UP,
     * locale grouping, symbol before, and a fiscal year starting January 1.
     */
    public static BillingSettings defaultSettings(){ return new BillingSettings("","","","",2,"HALF_UP","LOCALE","BEFORE",1,1,"Tax","Tax registration number"); }
    /**
     * Opens a new connection per call and wraps SQL failures in IllegalStateException.
     */
    public static BillingSettings loadSettings(){ try(Connection c=RetailDatabase.openConnection()){return readSettings(c);}catch(SQLException e){throw new IllegalStateException("Local billing settings could not be read.",e);} }
    /**
     * Only row 1 is read, and a missing row yields defaults. getInt returns 0 for SQL NULL, so
     * null numeric columns arrive as 0.
     */
    public static BillingSettings readSettings(Connection c) throws SQLException { try(Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT * FROM billing_settings WHERE settings_id=1")){ if(!r.next())return defaultSettings(); return new BillingSettings(r.getString("country_code"),r.getString("currency_code"),r.getString("locale_tag"),r.getString("currency_symbol"),r.getInt("fraction_digits"),r.getString("rounding_mode"),r.getString("grouping_style"),r.getString("symbol_position"),r.getInt("fiscal_start_month"),r.getInt("fiscal_start_day"),r.getString("tax_label"),r.getString("registration_label"));}}
    /** Reads settings on the caller's connection and requires them to be configured. */
    public static BillingSettings loadConfiguredSettings(Connection c) throws SQLException {
        BillingSettings settings = readSettings(c);
        if(!settings.configured()) throw new IllegalStateException("Configure currency, number format, tax labels and financial year in Business Features → Billing settings before billing customers.");
        return settings;
    }
    /**
     * A null settings object and any country outside Locale.getISOCountries give the same message.
     */
    public static void validateSettings(BillingSettings x){ if(x==null||!Set.of(Locale.getISOCountries()).contains(x.countryCode()))throw new IllegalArgumentException("Choose a valid country.");
      // getInstance throws for unknown codes, and codes with no defined minor unit report -1. Both
      // end in the same message because every exception is caught.
      try{if(Currency.getInstance(x.currencyCode()).getDefaultFractionDigits()<0)throw new IllegalArgumentException();}catch(Exception e){throw new IllegalArgumentException("Choose a supported currency code.");}
      // The tag must be non-blank and well-formed (the Builder throws otherwise), must carry a
      // language, and that language must be in the ISO list.
      try{if(x.localeTag().isBlank()||new Locale.Builder().setLanguageTag(x.localeTag()).build().getLanguage().isBlank()||!Set.of(Locale.getISOLanguages()).contains(x.locale().getLanguage()))throw new IllegalArgumentException();}catch(Exception e){throw new IllegalArgumentException("Choose a valid number-format locale.");}
      // Also caps precision at 6 digits and limits labels to 80/100 characters and the symbol to
      // 20.
      if(x.fractionDigits()<0||x.fractionDigits()>6||!Set.of("HALF_UP","HALF_EVEN","DOWN","UP").contains(x.roundingMode())||!Set.of("LOCALE","SOUTH_ASIAN","NONE").contains(x.groupingStyle())||!Set.of("BEFORE","AFTER").contains(x.symbolPosition())||x.fiscalStartMonth()<1||x.fiscalStartMonth()>12||x.fiscalStartDay()<1||x.fiscalStartDay()>31||x.taxLabel().isBlank()||x.registrationLabel().isBlank()||x.taxLabel().length()>80||x.registrationLabel().length()>100||x.currencySymbol().length()>20)throw new IllegalArgumentException("Check the currency precision, rounding, grouping, labels and financial-year start (day 1–31)."); }

    /** The State/Province configured on the local business record, or blank when absent. */
    public static String loadBusinessState(){
        // Reads the lowest-id active business and turns a missing row or NULL state into "".
        try(Connection c=RetailDatabase.openConnection();Statement s=c.createStatement();
            ResultSet r=s.executeQuery("SELECT state FROM business WHERE active=1 ORDER BY business_id LIMIT 1")){
            return r.next()?Objects.toString(r.getString(1),""):"";
        }
        catch(SQLException e){throw new IllegalStateException("Local business state could not be read.",e);}
    }

    /**
     * Saves billing settings; the business state is kept unless the country changes, in which
     * case it is cleared.
     */
    public void save(BillingSettings s) throws SQLException { saveSettings(s,null,false); }
    /**
     * Saves billing settings and the business state in one local transaction. A null or blank
     * state clears the State/Province field.
     */
    public void saveWithState(BillingSettings s,String state) throws SQLException { saveSettings(s,state,true); }
    /**
     * Validation runs before any connection is opened, and the state length is measured after
     * trimming.
     */
    private void saveSettings(BillingSettings s,String state,boolean updateState) throws SQLException { validateSettings(s); if(state!=null&&state.trim().length()>100)throw new IllegalArgumentException("State / province must contain at most 100 characters.");
      // With auto-commit off, the upsert and business update commit together. The catch rolls back
      // on any exception, including the rule checks below.
      try(Connection c=RetailDatabase.openConnection()){ c.setAutoCommit(false); try{
        // Passing the generic SETTINGS permission is not enough; the session user must also hold
        // an active ADMIN role on an active account.
        Jdbc.requirePermission(c,UserSession.getInstance().getUserId(),"SETTINGS");
        try(PreparedStatement owner=c.prepareStatement("SELECT 1 FROM app_user u JOIN user_role ur USING(user_id) JOIN role r USING(role_id) WHERE u.user_id=? AND u.active=1 AND r.code='ADMIN' AND r.active=1")){owner.setObject(1,UserSession.getInstance().getUserId());try(ResultSet r=owner.executeQuery()){if(!r.next())throw new IllegalArgumentException("Only the local business owner can change billing settings.");}}
        // Current settings are read on this connection after the lock call, and the change rules
        // below compare against them. All rules are skipped when nothing is configured yet.
        InventoryService.acquireWriteLock(c); BillingSettings current=readSettings(c);
        // A currency change is blocked if any drawer session ever existed, but a precision change
        // is blocked only while a session is OPEN.
        if(current.configured()&&!current.currencyCode().equals(s.currencyCode()) && Jdbc.queryForLong(c,"SELECT COUNT(*) FROM cash_drawer_session")>0) throw new IllegalArgumentException("Currency cannot change after a cash drawer has been opened.");
        if(current.configured()&&current.fractionDigits()!=s.fractionDigits() && Jdbc.queryForLong(c,"SELECT COUNT(*) FROM cash_drawer_session WHERE status='OPEN'")>0) throw new IllegalArgumentException("Close the cash drawer before changing currency precision.");
        // A currency change is also blocked once any sale or purchase is not in DRAFT status.
        if(current.configured()&&!current.currencyCode().equals(s.currencyCode())) try(Statement check=c.createStatement();ResultSet used=check.executeQuery("SELECT EXISTS(SELECT 1 FROM sales WHERE status<>'DRAFT') OR EXISTS(SELECT 1 FROM purchase WHERE status<>'DRAFT')")){if(used.next()&&used.getBoolean(1))throw new IllegalArgumentException("Currency cannot change after transactions are posted. Create a separate local business installation for a different accounting currency.");}
        // Upserts the single row with id 1. The array order must match the placeholder order, and
        // updated_at is set only on the update path.
        try(PreparedStatement ps=c.prepareStatement("INSERT INTO billing_settings(settings_id,country_code,currency_code,locale_tag,currency_symbol,fraction_digits,rounding_mode,grouping_style,symbol_position,fiscal_start_month,fiscal_start_day,tax_label,registration_label)\nVALUES(1,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(settings_id) DO UPDATE SET country_code=excluded.country_code,currency_code=excluded.currency_code,locale_tag=excluded.locale_tag,currency_symbol=excluded.currency_symbol,fraction_digits=excluded.fraction_digits,rounding_mode=excluded.rounding_mode,grouping_style=excluded.grouping_style,symbol_position=excluded.symbol_position,fiscal_start_month=excluded.fiscal_start_month,fiscal_start_day=excluded.fiscal_start_day,tax_label=excluded.tax_label,registration_label=excluded.registration_label,updated_at=CURRENT_TIMESTAMP\n")){ Object[] v={s.countryCode(),s.currencyCode(),s.localeTag(),s.currencySymbol(),s.fractionDigits(),s.roundingMode(),s.groupingStyle(),s.symbolPosition(),s.fiscalStartMonth(),s.fiscalStartDay(),s.taxLabel(),s.registrationLabel()}; for(int i=0;i<v.length;i++)ps.setObject(i+1,v[i]); ps.executeUpdate(); }
        // State is the given value (blank becomes NULL) when updateState is set. Otherwise it is
        // kept only if the stored country, trimmed and uppercased, equals the new code, and
        // cleared if not. Anything other than exactly one active business row aborts the
        // transaction.
        try(PreparedStatement ps=c.prepareStatement("UPDATE business SET country=?,currency_code=?,state=CASE WHEN ? THEN ? WHEN upper(trim(coalesce(country,'')))=? THEN state ELSE NULL END,updated_at=CURRENT_TIMESTAMP WHERE active=1")) { ps.setString(1,s.countryCode());ps.setString(2,s.currencyCode());ps.setBoolean(3,updateState);ps.setString(4,state==null||state.isBlank()?null:state.trim());ps.setString(5,s.countryCode()); if(ps.executeUpdate()!=1)throw new IllegalArgumentException("Set up the local business before saving billing settings."); }
        c.commit(); } catch(Exception e){c.rollback();throw e;} } }
    /** Parses the current country/locale display representation, not ISO or invariant formats. */
    public static BigDecimal parseAmount(String raw){
        // Loads settings on every call and parses with the saved locale only.
        if(raw==null||raw.isBlank())throw new IllegalArgumentException("Enter a number.");
        BillingSettings s=loadSettings(); String in=raw.trim();
        // BigDecimal parsing keeps the exact decimal value with no binary rounding.
        DecimalFormat f=(DecimalFormat)NumberFormat.getNumberInstance(s.locale()); f.setParseBigDecimal(true);
        DecimalFormatSymbols symbols=f.getDecimalFormatSymbols();
        String group=String.valueOf(symbols.getGroupingSeparator()); String text=in;
        // text is stripped of sign affixes for the grouping checks, while in keeps a sign the
        // parser understands. An ASCII '-' is rewritten into the locale's negative affixes, and
        // '+' is dropped.
        if(!f.getNegativePrefix().isEmpty()&&text.startsWith(f.getNegativePrefix())){text=text.substring(f.getNegativePrefix().length());if(!f.getNegativeSuffix().isEmpty()&&text.endsWith(f.getNegativeSuffix()))text=text.substring(0,text.length()-f.getNegativeSuffix().length());}
        else if(text.startsWith("-")){text=text.substring(1);in=f.getNegativePrefix()+text+f.getNegativeSuffix();}
        else if(text.startsWith("+")){text=text.substring(1);in=text;}
        // The -1 limit keeps empty pieces, so "12." still counts as two halves; a second separator
        // is rejected.
        String[] halves=text.split(Pattern.quote(String.valueOf(symbols.getDecimalSeparator())),-1);
        if(halves.length>2)throw new IllegalArgumentException("Enter a number using the configured decimal separator.");
        // The first group must be 1 to first digits long, middle groups exactly first, and the
        // last group the locale group size. With SOUTH_ASIAN, "1,23,45,678" passes but
        // "12,345,678" fails on "345". NONE rejects any separator.
        if(halves[0].contains(group)){ String[] parts=halves[0].split(Pattern.quote(group),-1); int first=s.groupingStyle().equals("SOUTH_ASIAN")?2:f.getGroupingSize(); if(s.groupingStyle().equals("NONE")||parts[0].isEmpty()||parts[0].length()>first||parts[parts.length-1].length()!=f.getGroupingSize())throw new IllegalArgumentException("Check the digit grouping for the configured number format.");
            for(int i=1;i<parts.length-1;i++)if(parts[i].length()!=first)throw new IllegalArgumentException("Check the digit grouping for the configured number format.");
            in=in.replace(group,""); }
        // Parsing must consume the whole string, so trailing text such as "12abc" is rejected.
        if(in.startsWith("+"))in=in.substring(1); ParsePosition pp=new ParsePosition(0); Number n=f.parse(in,pp);
        if(!(n instanceof BigDecimal)||pp.getIndex()!=in.length())throw new IllegalArgumentException("Enter a number using the configured number format.");
        return (BigDecimal)n; }

    /**
     * Serialises the record to JSON with a fresh ObjectMapper; parseSnapshot below turns the same
     * JSON back into settings.
     */
    public static String snapshot(BillingSettings s){ try{return new ObjectMapper().writeValueAsString(s);}catch(Exception e){throw new IllegalArgumentException("Cannot snapshot billing settings",e);} }
    public static BillingSettings parseSnapshot(String j){ try{return new ObjectMapper().readValue(j,BillingSettings.class);}catch(Exception e){throw new IllegalStateException("Saved invoice settings are invalid.",e);} }

    /** Formats an amount with its own natural precision using the saved number format. */
    public static String formatAmount(BigDecimal amount){ return loadSettings().withFractionDigits(Math.max(0,amount.stripTrailingZeros().scale())).number(amount); }

    /**
     * MoneyFormatter reloads settings on every call and converts non-BigDecimal values through
     * their toString text.
     */
    public static MoneyFormatter moneyFormatter(){ return new MoneyFormatter(); }
    /** Formats any numeric value as money using the saved billing settings. */
    public static final class MoneyFormatter { public String formatMoney(Object amount){ return BillingSettingsService.loadSettings().money(amount instanceof BigDecimal b?b:new BigDecimal(amount.toString())); } }
}
