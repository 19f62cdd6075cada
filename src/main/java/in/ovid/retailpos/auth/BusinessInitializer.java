/*
 * Creates the first local business from a central account JSON, inside one transaction, and only
 * when no active business row exists yet. It needs a non-blank businessId and category code and a
 * non-empty businessTypes array, and otherwise writes nothing. It then inserts the business row,
 * its classification row and one subcategory row per type, all keyed by the generated business id.
 * It seeds modules on the same connection before committing. Any failure rolls the transaction
 * back and is rethrown unchecked.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BusinessFeatureService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public final class BusinessInitializer {
    private BusinessInitializer() {}
    public static void initializeLocalBusiness(JsonNode account) {try{
        String businessId=account.path("businessId").asText();
        String categoryCode=account.path("businessCategoryCode").asText();
        JsonNode types=account.path("businessTypes");
        // Missing input returns silently rather than failing: for example, businessTypes given as
        // an object or as [] skips all writes.
        if(businessId.isBlank()||categoryCode.isBlank()||!types.isArray()||types.isEmpty())return;
        try(Connection c=RetailDatabase.openConnection()){
            // With autocommit off, the inserts and the module seeding commit or roll back
            // together.
            c.setAutoCommit(false);
            try{
                try(Statement existing=c.createStatement();
                    ResultSet rs=existing.executeQuery("SELECT 1 FROM business WHERE active=1 LIMIT 1")){
                    // Any active business row ends the transaction without writing, so a call made
                    // once a business exists changes nothing.
                    if(rs.next()){c.rollback();return;}}
                // Country and currency are copied from billing settings row 1, and the generated
                // key is needed as the foreign key for every child row.
                long id; try(PreparedStatement insert=c.prepareStatement("INSERT INTO business(name,country,currency_code) VALUES(?,(SELECT country_code FROM billing_settings WHERE settings_id=1),(SELECT currency_code FROM billing_settings WHERE settings_id=1))",Statement.RETURN_GENERATED_KEYS)){
                    insert.setString(1,account.path("name").asText("Business"));
                    if(insert.executeUpdate()!=1)throw new IllegalStateException("Unable to initialize the local business.");
                    try(ResultSet keys=insert.getGeneratedKeys()){if(!keys.next())throw new IllegalStateException("Unable to identify the local business.");id=keys.getLong(1);}}
                try(PreparedStatement category=c.prepareStatement("INSERT INTO business_classification(business_id,central_business_id,category_id,category_code,category_name) VALUES(?,?,?,?,?)")){
                    // A missing category id is stored as blank text, and a missing category name
                    // falls back to the category code.
                    category.setLong(1,id);category.setString(2,businessId);category.setString(3,account.path("businessCategoryId").asText());category.setString(4,categoryCode);category.setString(5,account.path("businessCategoryName").asText(categoryCode));category.executeUpdate();}
                try(PreparedStatement type=c.prepareStatement("INSERT INTO business_subcategory(business_id,business_type_id,business_type_code,business_type_name) VALUES(?,?,?,?)")){
                    // All types are sent as one batch, each row carrying the same business id.
                    for(JsonNode item:types){type.setLong(1,id);type.setString(2,item.path("id").asText());type.setString(3,item.path("code").asText());type.setString(4,item.path("name").asText());type.addBatch();}type.executeBatch();}
                // Seeding receives the open connection, so its writes belong to this transaction.
                BusinessFeatureService.seedBusinessModules(c);c.commit();
            }catch(Exception e){c.rollback();throw e;}
        }
    }catch(Exception ex){throw sneak(ex);}}
    /**
     * The unchecked generic cast lets a checked exception escape a method that does not declare
     * it.
     */
    @SuppressWarnings("unchecked") private static <T extends Throwable> T sneak(Throwable t)throws T{throw(T)t;}
}
