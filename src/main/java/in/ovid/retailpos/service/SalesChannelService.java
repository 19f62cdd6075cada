/*
 * Tracks orders taken through sales sources (store, delivery platforms, online shops, social
 * orders) and compares the platform fees each source's terms predict with what platform statements
 * later report. Billing calls requireActiveChannel, requireUniqueExternalOrder and
 * recordChannelCharge on its own open connection, so their writes commit or roll back with the
 * sale. Settings and settlement writes each open a connection, take the inventory write lock and
 * commit or roll back themselves. Settlement statements are append-only numbered revisions, and
 * the reports read the newest revision of each sale, or the estimate stored at billing when no
 * revision exists.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every public method opens its own connection through RetailDatabase; the package-private billing
 * hooks use the caller's connection and never commit.
 */
public class SalesChannelService {
    /**
     * Identifies one external order: the business, the source it came through and the order number
     * the source issued; the number may be null or blank.
     */
    public record ExternalOrderRef(long businessId, long channelId, String reference) { }
    /**
     * One source with its fee terms; percent and feeTaxPercent are percentages, fixedFee is money,
     * and basis picks whether commission is taken on the pre-tax amount or on the bill total.
     */
    public record ChannelTerms(long id, String name, boolean platform, BigDecimal percent, BigDecimal fixedFee, BigDecimal feeTaxPercent, String basis) {
        /**
         * Yields only the name, so anywhere this record is rendered as text shows the source name.
         */
        @Override public String toString() { return name; }
    }
    /**
     * One report line per platform sale, combining the billed amounts, completed returns, cost
     * snapshot, estimated fees and the newest settlement revision.
     */
    public record ChannelSettlementRow(long saleId, String date, String invoice, String channel, String reference, boolean platformCollected,
                                       BigDecimal gross, BigDecimal refunds, BigDecimal revenue, BigDecimal cost, BigDecimal estimatedFees,
                                       BigDecimal deductions, BigDecimal withheld, BigDecimal platformFundedDiscount,
                                       BigDecimal received, int revision, BigDecimal shopRefunds) {
        /**
         * Rounds gross through received with the billing settings' rounding rule; revision and
         * shopRefunds are stored as given.
         */
        public ChannelSettlementRow(long saleId,String date,String invoice,String channel,String reference,boolean platformCollected,
                                    BigDecimal gross,BigDecimal refunds,BigDecimal revenue,BigDecimal cost,BigDecimal estimatedFees,
                                    BigDecimal deductions,BigDecimal withheld,BigDecimal platformFundedDiscount,BigDecimal received,int revision,
                                    BigDecimal shopRefunds){
            this.saleId=saleId;this.date=date;this.invoice=invoice;this.channel=channel;this.reference=reference;
            this.platformCollected=platformCollected;this.gross=roundMoney(gross);this.refunds=roundMoney(refunds);
            this.revenue=roundMoney(revenue);this.cost=roundMoney(cost);this.estimatedFees=roundMoney(estimatedFees);
            this.deductions=roundMoney(deductions);this.withheld=roundMoney(withheld);
            this.platformFundedDiscount=roundMoney(platformFundedDiscount);this.received=roundMoney(received);this.revision=revision;
            this.shopRefunds=shopRefunds;
        }
        /**
         * Money the shop should end up with for the sale, e.g. gross 500 less refunds 0,
         * deductions 129.80 and withheld 5 gives 365.20.
         */
        public BigDecimal proceeds() { return gross.subtract(refunds).subtract(deductions).subtract(withheld); }
        /**
         * Revenue here is taxable value net of returns, so margin is pre-tax revenue minus the
         * cost snapshot and the platform's deductions.
         */
        public BigDecimal margin() { return revenue.subtract(cost).subtract(deductions); }
        /**
         * Only bills the platform collected can be owed to the shop; refunds the shop paid itself
         * are added back because the platform still owes them. With proceeds 365.20, shop refunds
         * 0 and received 300, outstanding is 65.20.
         */
        public BigDecimal outstanding() { return platformCollected ? proceeds().add(shopRefunds).subtract(received) : BigDecimal.ZERO; }
    }
    /**
     * Returns the business id only when exactly one business is active; with none or several it
     * returns null, which callers treat as having no business.
     */
    @SneakyThrows
    public Long findActiveBusinessId() {try(var c=RetailDatabase.openConnection()){return Jdbc.queryForLong(c,"SELECT COUNT(*) FROM business WHERE active=1")==1?Jdbc.queryForLong(c,"SELECT business_id FROM business WHERE active=1"):null;}}
    /**
     * False when no single active business exists; otherwise it asks BusinessFeatures on a second
     * connection.
     */
    @SneakyThrows
    public boolean isChannelFeatureEnabled(){
        Long business=findActiveBusinessId();
        if(business==null)return false;
        try(var c=RetailDatabase.openConnection()){
            return new BusinessFeatures().isEnabled(c,business);
        }
    }

    /**
     * Requires the REPORTS permission before answering.
     */
    public boolean isChannelChargeVisible(Long actor)throws SQLException{
        try(var c=RetailDatabase.openConnection()){
            Jdbc.requirePermission(c,actor,"REPORTS");
            // Charges already recorded keep the reports visible even when the feature is currently
            // off.
            return isChannelFeatureEnabled()
                || Jdbc.queryForLong(c,"SELECT COUNT(*) FROM sales_channel_charge")>0;
        }
    }
    /**
     * Null when no active row has the STORE code; the first row found is used if there are
     * several.
     */
    @SneakyThrows
    public Long findStoreChannelId() {try(var c=RetailDatabase.openConnection();var s=c.createStatement();var r=s.executeQuery("SELECT sales_channel_id FROM sales_channel WHERE code='STORE' AND active=1")){return r.next()?r.getLong(1):null;}}
    /**
     * Lists every active source whether or not its feature category is switched on.
     */
    public List<ChannelTerms> listAllChannels(){return queryChannels(false);}
    /**
     * Lists the active sources the single active business may use; STORE is always included.
     */
    public List<ChannelTerms> listEnabledChannels(){return queryChannels(true);}
    /**
     * Sources without a terms row read as a non-platform source with zero fees and the BEFORE_TAX
     * basis, through the COALESCE defaults, and come back in display order and then by name.
     */
    @SneakyThrows
    private List<ChannelTerms> queryChannels(boolean enabledOnly){
            // The business is only needed for the enabled filter; a null business leaves only
            // STORE in the filtered list.
            Long business=enabledOnly?findActiveBusinessId():null;
        try(var c=RetailDatabase.openConnection();var s=c.createStatement();var r=s.executeQuery("""
                SELECT c.sales_channel_id,c.code,c.name,COALESCE(t.platform,0) platform,
                  COALESCE(t.percent,0) percent,COALESCE(t.fixed_fee,0) fixed_fee,
                  COALESCE(t.fee_tax_percent,0) fee_tax_percent,COALESCE(t.basis,'BEFORE_TAX') basis
                FROM sales_channel c LEFT JOIN sales_channel_terms t USING(sales_channel_id)
                WHERE c.active=1 ORDER BY c.display_order,c.name
                """)){
            List<ChannelTerms> rows=new ArrayList<>();
            while(r.next()){
                boolean platform=r.getBoolean("platform");
                // Skipped rows still consume the cursor, so the filter adds a feature check per
                // row but no extra query of the source table.
                if(enabledOnly&&!isChannelEnabled(c,business,r.getString("code"),platform))continue;
                rows.add(new ChannelTerms(r.getLong(1),r.getString("name"),platform,r.getBigDecimal("percent"),
                        r.getBigDecimal("fixed_fee"),r.getBigDecimal("fee_tax_percent"),r.getString("basis")));
            }
            return rows;
        }
    }
    /**
     * Decides from the source code and its platform flag whether the business's feature switches
     * allow the source.
     */
    private boolean isChannelEnabled(Connection c,Long business,String code,boolean platform)throws SQLException{
        // The store source needs no feature at all.
        if("STORE".equals(code)) return true;
        // Without a single active business no other source can be allowed.
        if(business==null) return false;
        var features=new BusinessFeatures();
        // The SALES_CHANNELS feature allows every source at once, before any category is looked
        // at.
        if(features.isEnabled(c,business,"SALES_CHANNELS")) return true;
        // Each known source belongs to a feature category; other platform sources count as delivery platforms.
        String category=switch(code){
            case "SWIGGY","ZOMATO","INSTAMART","MAGICPIN","ONDC"->"DELIVERY_PLATFORMS";
            case "WEBSITE","MEESHO"->"ECOMMERCE";
            case "INSTAGRAM","YOUTUBE","WHATSAPP"->"SOCIAL_ORDERS";
            default->platform?"DELIVERY_PLATFORMS":null;
        };
        return category!=null&&features.isEnabled(c,business,category);
    }
    /**
     * Validates the terms before opening a connection, then updates the existing row for the
     * source or inserts one in a single transaction.
     */
    public void saveChannelTerms(ChannelTerms terms,Long actor)throws SQLException{
        requireValidAmount(terms.fixedFee());requireValidPercent(terms.percent());requireValidPercent(terms.feeTaxPercent());
        // The basis must be one of the two values recordChannelCharge understands; anything else,
        // including null, is rejected here.
        if(!Set.of("BEFORE_TAX","BILL_TOTAL").contains(terms.basis()))throw new IllegalArgumentException("Select the commission calculation base.");
        // A source that is not a platform must carry zero fees, so fee terms only ever apply to
        // delivery-platform sources.
        if(!terms.platform()&&(terms.percent().signum()!=0||terms.fixedFee().signum()!=0||terms.feeTaxPercent().signum()!=0))
            throw new IllegalArgumentException("Enable delivery-platform deductions or enter zero fees for this source.");
        // Auto-commit is turned off so the lock, checks and upsert form one transaction that the
        // catch block rolls back on any failure.
        try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{
            // The write lock is taken first, so the permission, business and source checks run
            // under the same lock as the write.
            InventoryService.acquireWriteLock(c);Jdbc.requirePermission(c,actor,"SETTINGS");requireSingleActiveBusiness(c);
            // Only an active source may receive terms; an unknown or inactive id counts zero rows.
            if(Jdbc.queryForLong(c,"SELECT COUNT(*) FROM sales_channel WHERE sales_channel_id=? AND active=1",terms.id())!=1)
                throw new IllegalArgumentException("Select an active source.");
            // The upsert keeps one terms row per source, replacing every field and stamping who
            // changed it and when.
            try(var ps=c.prepareStatement("""
                INSERT INTO sales_channel_terms(sales_channel_id,platform,percent,fixed_fee,fee_tax_percent,basis,updated_by)
                VALUES(?,?,?,?,?,?,?) ON CONFLICT(sales_channel_id) DO UPDATE SET platform=excluded.platform,
                percent=excluded.percent,fixed_fee=excluded.fixed_fee,fee_tax_percent=excluded.fee_tax_percent,
                basis=excluded.basis,updated_by=excluded.updated_by,updated_at=CURRENT_TIMESTAMP
                """)){Jdbc.bindParameters(ps,terms.id(),terms.platform(),terms.percent(),terms.fixedFee(),terms.feeTaxPercent(),terms.basis(),actor);
                ps.executeUpdate();}
            c.commit();
        }catch(SQLException|RuntimeException e){c.rollback();throw e;}}
    }
    /**
     * Runs on the billing connection and throws IllegalArgumentException rather than returning
     * false, so a failed check aborts the caller's sale.
     */
    void requireActiveChannel(Connection c, ExternalOrderRef ref, Long actor) throws SQLException {
        Jdbc.requirePermission(c, actor, "BILLING");
        // The business on the reference itself must be active, not just some business.
        Jdbc.requireActiveBusiness(c, ref.businessId(), false);
        // The general feature must be on before any source-specific category check.
        if (!new BusinessFeatures().isEnabled(c, ref.businessId()))
            throw new IllegalArgumentException("Enable Sales Sources & Platform Earnings before using this source.");
        try (var ps = c.prepareStatement("""
                SELECT sc.code,COALESCE(t.platform,0)
                FROM sales_channel sc LEFT JOIN sales_channel_terms t USING(sales_channel_id)
                WHERE sc.sales_channel_id=? AND sc.active=1
                """)) {
            ps.setLong(1, ref.channelId());
            try (var rs = ps.executeQuery()) {
                // The same category check as the channel list decides whether a saved source may be used.
                if (!rs.next() || !isChannelEnabled(c, ref.businessId(), rs.getString(1), rs.getBoolean(2)))
                    throw new IllegalArgumentException("Select an active order source enabled in Business Features.");
            }
        }
    }
    /**
     * Rejects a reference already used by the same business and source in a recorded charge, an
     * open order or a held bill.
     */
    void requireUniqueExternalOrder(Connection c, ExternalOrderRef ref, Long orderId, Long heldBillId) throws SQLException {
        // Leading and trailing spaces are dropped so " A12 " and "A12" count as the same
        // reference.
        String reference = normalizeReference(ref.reference());
        // A blank reference is never checked, so any number of orders may be saved without one.
        if (reference.isEmpty()) return;
        // Stored numbers are trimmed and compared without case, so "a12" clashes with "A12". A
        // null order or held-bill id is bound as 0, because NULL in a <> comparison would exclude
        // every row; the order or held bill being converted is excluded so it does not clash with
        // itself.
        if (Jdbc.queryForLong(c, "SELECT COUNT(*) FROM sales_channel_charge ch JOIN sales s USING(sales_id) WHERE ch.business_id=? AND s.sales_channel_id=? AND trim(ch.external_order_number)=? COLLATE NOCASE",
                ref.businessId(), ref.channelId(), reference) > 0
         || Jdbc.queryForLong(c, "SELECT COUNT(*) FROM restaurant_order WHERE business_id=? AND sales_channel_id=? AND trim(external_order_number)=? COLLATE NOCASE AND restaurant_order_id<>?",
                ref.businessId(), ref.channelId(), reference, orderId == null ? 0 : orderId) > 0
         || Jdbc.queryForLong(c, "SELECT COUNT(*) FROM held_bill WHERE source_business_id=? AND sales_channel_id=? AND status='HELD' AND trim(external_order_number)=? COLLATE NOCASE AND held_bill_id<>?",
                ref.businessId(), ref.channelId(), reference, heldBillId == null ? 0 : heldBillId) > 0)
            throw new IllegalArgumentException("This external order reference already exists for this source. Find the original order or bill before continuing.");
    }
    /**
     * Stores the fee estimate for a finished sale and snapshots each line's unit cost; the sale
     * and its item rows must already exist on this connection.
     */
    void recordChannelCharge(Connection c, ExternalOrderRef ref, long saleId, long paymentMethodId,
                             List<BillingService.CartLine> items, BigDecimal taxableAmount,
                             BigDecimal billTotal, Long actor) throws SQLException {
        // Repeats the permission, business and source checks on the sale's own connection before
        // anything is written.
        requireActiveChannel(c, ref, actor);
        try (var ps = c.prepareStatement("""
                SELECT c.name,COALESCE(t.platform,0) platform,COALESCE(t.percent,0) percent,COALESCE(t.fixed_fee,0) fixed_fee,
                  COALESCE(t.fee_tax_percent,0) fee_tax_percent,COALESCE(t.basis,'BEFORE_TAX') basis
                FROM sales_channel c LEFT JOIN sales_channel_terms t USING(sales_channel_id) WHERE c.sales_channel_id=?
                """)) {
            Jdbc.bindParameters(ps, ref.channelId());
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Source unavailable.");
                boolean platform = rs.getBoolean("platform");
                // Collection by the platform is inferred from the payment method carrying the
                // active PLATFORM code.
                boolean collectedByPlatform = Jdbc.queryForLong(c, "SELECT COUNT(*) FROM payment_method WHERE payment_method_id=? AND code='PLATFORM' AND active=1", paymentMethodId) == 1;
                // A sale paid through the platform only makes sense for a source set up as a
                // platform.
                if (collectedByPlatform && !platform)
                    throw new IllegalArgumentException("Collected by platform requires a source configured as a delivery platform.");
                // Non-platform sources get zero percent, fixed fee and fee tax, so their
                // commission and tax are zero.
                BigDecimal percent = platform ? rs.getBigDecimal("percent") : BigDecimal.ZERO;
                BigDecimal fixed = platform ? rs.getBigDecimal("fixed_fee") : BigDecimal.ZERO;
                BigDecimal feeTaxPercent = platform ? rs.getBigDecimal("fee_tax_percent") : BigDecimal.ZERO;
                // BILL_TOTAL charges commission on the full bill; any other basis uses the taxable
                // amount.
                BigDecimal base = "BILL_TOTAL".equals(rs.getString("basis")) ? billTotal : taxableAmount;
                // Percent is applied by moving the decimal point, e.g. base 500 at 20 percent is
                // 10000 moved two places, 100.00, plus a fixed fee of 10 gives 110 before
                // rounding.
                BigDecimal commission = roundMoney(base.multiply(percent).movePointLeft(2).add(fixed));
                // Fee tax is charged on the commission itself: 110 at 18 percent gives 19.80.
                BigDecimal tax = roundMoney(commission.multiply(feeTaxPercent).movePointLeft(2));
                Jdbc.executeUpdate(c, """
                    INSERT INTO sales_channel_charge(sales_id,business_id,channel_name,external_order_number,platform,platform_collected,
                    percent,fixed_fee,fee_tax_percent,basis,commission_amount,fee_tax_amount) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
                    """, saleId, ref.businessId(), rs.getString("name"), normalizeReference(ref.reference()), platform, collectedByPlatform,
                    percent, fixed, feeTaxPercent, rs.getString("basis"), commission, tax);
            }
        }
        // Item ids are read in ascending order and paired with the cart lines by position, so the
        // cart must list lines in the order they were inserted.
        List<Long> lineIds = new ArrayList<>();
        try (var ps = c.prepareStatement("SELECT sales_item_id FROM sales_item WHERE sales_id=? ORDER BY sales_item_id")) {
            Jdbc.bindParameters(ps, saleId);
            try (var rs = ps.executeQuery()) { while (rs.next()) lineIds.add(rs.getLong(1)); }
        }
        // A count mismatch means the pairing would attach costs to the wrong lines, so the whole
        // sale is refused.
        if (lineIds.size() != items.size()) throw new IllegalArgumentException("Sale item snapshot mismatch.");
        // The product's purchase price at billing time is kept on the line so later cost changes
        // do not move this sale's margin.
        for (int i = 0; i < lineIds.size(); i++)
            Jdbc.executeSingleUpdate(c, "UPDATE sales_item SET channel_unit_cost=? WHERE sales_item_id=?",
                items.get(i).product().purchasePrice(), lineIds.get(i));
    }
    /**
     * Reports completed platform sales billed between the two local dates, both inclusive, for one
     * source or all when channelId is null.
     */
    public List<ChannelSettlementRow> listChannelSales(LocalDate from, LocalDate  to, Long channelId, Long actor)throws SQLException{
        // A reversed or missing range is rejected before any connection is opened.
        if(from==null||to==null||from.isAfter(to))throw new IllegalArgumentException("Select a valid bill date range.");
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");
            // Revenue deducts the taxable part of completed returns. Cost deducts only returned
            // quantities that went back to stock, so a return flagged no_restock still carries its
            // cost. Deductions fall back to the billing estimate until a settlement event exists,
            // and only the highest revision is joined, giving one row per sale.
            try(var ps=c.prepareStatement("""
                SELECT s.sales_id,s.sales_date,s.invoice_number,ch.channel_name,ch.external_order_number,ch.platform_collected,
                    s.total_amount, s.taxable_amount,
                    COALESCE((SELECT SUM(sr.total_amount) FROM sales_return sr WHERE sr.sales_id=s.sales_id AND sr.status='COMPLETED'),0) refunds,
                    COALESCE((SELECT SUM(sr.taxable_amount) FROM sales_return sr WHERE sr.sales_id=s.sales_id AND sr.status='COMPLETED'),0) returned_revenue,
                    COALESCE((SELECT SUM(i.channel_unit_cost*(i.quantity-COALESCE((SELECT SUM(ri.quantity) FROM sales_return_item ri JOIN sales_return sr USING(sales_return_id) WHERE ri.sales_item_id=i.sales_item_id AND sr.status='COMPLETED' AND NOT EXISTS(SELECT 1 FROM food_refund f WHERE f.sales_return_id=sr.sales_return_id AND f.no_restock=1)),0))) FROM sales_item i WHERE i.sales_id=s.sales_id),0) remaining_cost,
                    COALESCE((SELECT SUM(sr.total_amount) FROM sales_return sr JOIN food_refund f USING(sales_return_id)
                      WHERE sr.sales_id=s.sales_id AND sr.status='COMPLETED' AND f.refunded_by='SHOP'),0) shop_refunds,
                    ch.commission_amount+ch.fee_tax_amount estimated,
                    COALESCE(e.actual_deductions,ch.commission_amount+ch.fee_tax_amount) deductions,
                    COALESCE(e.withheld,0) withheld,COALESCE(e.platform_discount,0) platform_discount,COALESCE(e.received,0) received,COALESCE(e.revision,0) revision
                FROM sales s JOIN sales_channel_charge ch USING(sales_id)
                LEFT JOIN channel_settlement_event e ON e.sales_id=s.sales_id AND e.revision=(SELECT MAX(e2.revision) FROM channel_settlement_event e2 WHERE e2.sales_id=s.sales_id)
                WHERE date(s.sales_date,'localtime') BETWEEN ? AND ? AND (? IS NULL OR s.sales_channel_id=?) AND s.status='COMPLETED'
                ORDER BY s.sales_id DESC
                """)){Jdbc.bindParameters(ps,from.toString(),to.toString(),channelId,channelId);try(var r=ps.executeQuery()){List<ChannelSettlementRow>out=new ArrayList<>();
                // Revenue is computed here as taxable amount minus returned taxable amount before
                // the row constructor rounds it.
                while(r.next())out.add(new ChannelSettlementRow(r.getLong("sales_id"),r.getString("sales_date"),r.getString("invoice_number"),r.getString("channel_name"),
                    r.getString("external_order_number"),r.getBoolean("platform_collected"),r.getBigDecimal("total_amount"),r.getBigDecimal("refunds"),
                    r.getBigDecimal("taxable_amount").subtract(r.getBigDecimal("returned_revenue")),
                    r.getBigDecimal("remaining_cost"),r.getBigDecimal("estimated"),r.getBigDecimal("deductions"),r.getBigDecimal("withheld"),
                    r.getBigDecimal("platform_discount"),r.getBigDecimal("received"),r.getInt("revision"),r.getBigDecimal("shop_refunds")));
                return out;}
        }}
    }
    /** Amounts from one platform statement. */
    public record SettlementAmounts(BigDecimal commission, BigDecimal feeTax, BigDecimal merchantDiscount,
                                    BigDecimal delivery, BigDecimal otherFees, BigDecimal platformCredit,
                                    BigDecimal withheld, BigDecimal platformDiscount, BigDecimal received) {
        /**
         * Total cost charged by the platform: fees and discounts it took minus credits it gave
         * back, e.g. 100 commission, 18 tax, 10 delivery and 5 credit give 123. Withheld tax,
         * platform discount and received are not part of it.
         */
        public BigDecimal netExpense() {
            return commission.add(feeTax).add(merchantDiscount).add(delivery).add(otherFees).subtract(platformCredit);
        }
    }
    /**
     * Records a statement without a payout date, so no payout entry is created.
     */
    public void recordSettlement(long saleId,int expectedRevision,SettlementAmounts t,String reference,String reason,Long actor)throws SQLException{
        recordDatedSettlement(saleId,expectedRevision,t,reference,reason,actor,null);
    }
    /** Save one append-only statement and optionally date this remittance's receipt delta. */
    public void recordDatedSettlement(long saleId,int expectedRevision,SettlementAmounts t,String reference,String reason,Long actor,LocalDate payoutDate)throws SQLException{
        // Every amount must be nonnegative with at most two decimals, checked before any
        // connection is opened.
        for(BigDecimal amount:List.of(t.commission(),t.feeTax(),t.merchantDiscount(),t.delivery(),t.otherFees(),t.platformCredit(),
                t.withheld(),t.platformDiscount(),t.received()))requireValidAmount(amount);
        // A reference is mandatory so each revision can be traced to its statement.
        if(normalizeReference(reference).isBlank())throw new IllegalArgumentException("Enter the settlement reference.");
        // All checks and inserts run under the write lock in one transaction that is rolled back
        // on any failure.
        try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{InventoryService.acquireWriteLock(c);
            Jdbc.requirePermission(c,actor,"PAYMENTS");requireSingleActiveBusiness(c);
            var operationReason=OperationReasons.findReason(c,"SETTLEMENT",reason);
            // Only sales whose charge was recorded as a platform sale can take a statement.
            if(Jdbc.queryForLong(c,"SELECT COUNT(*) FROM sales_channel_charge WHERE sales_id=? AND platform=1",saleId)!=1)throw new IllegalArgumentException("Select a platform bill.");
            // Optimistic check: the caller passes the revision it last saw, e.g. 2, and the save
            // fails if another user has already written revision 3.
            if(Jdbc.queryForLong(c,"SELECT COALESCE(MAX(revision),0) FROM channel_settlement_event WHERE sales_id=?",saleId)!=expectedRevision)
                throw new IllegalArgumentException("Settlement changed. Refresh before saving.");
            // A payout can only be received for bills the platform collected.
            if(t.received().signum()!=0&&Jdbc.queryForLong(c,"SELECT platform_collected FROM sales_channel_charge WHERE sales_id=?",saleId)!=1)
                throw new IllegalArgumentException("This bill was collected by the shop. Platform payout received must be zero.");
            // Received is cumulative: compare the new value only with the latest event's value.
            BigDecimal previous=BigDecimal.ZERO;try(var ps=c.prepareStatement("SELECT received FROM channel_settlement_event WHERE sales_id=? ORDER BY revision DESC LIMIT 1")){
                Jdbc.bindParameters(ps,saleId);try(var r=ps.executeQuery()){if(r.next())previous=r.getBigDecimal(1);}}
            // The change since the last statement is what this payout actually paid, e.g. 365.20
            // now after 300 before gives 65.20; a lower value gives a negative delta.
            BigDecimal receiptDelta=t.received().subtract(previous);
            // The new revision is expectedRevision plus one, and the id returned by the insert
            // links the payout entry to this event.
            long eventId=Jdbc.executeUpdate(c,"""
                INSERT INTO channel_settlement_event(sales_id,revision,actual_deductions,received,reference,reason,operation_reason_id,user_id,
                commission,fee_tax,merchant_discount,delivery,other_fees,platform_credit,withheld,platform_discount)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """,saleId,expectedRevision+1,t.netExpense(),t.received(),normalizeReference(reference),operationReason.name(),operationReason.id(),
                actor,t.commission(),t.feeTax(),t.merchantDiscount(),t.delivery(),t.otherFees(),t.platformCredit(),t.withheld(),t.platformDiscount());
            // A payout entry is written only when a date is given and the cumulative received
            // amount changed.
            if(payoutDate!=null&&receiptDelta.signum()!=0)
                Jdbc.executeUpdate(c,"INSERT INTO channel_payout_entry(event_id,payout_date,amount) VALUES(?,?,?)",eventId,payoutDate.toString(),receiptDelta);
            c.commit();}catch(SQLException|RuntimeException e){c.rollback();throw e;}}
    }
    /**
     * One dated payout with the source, invoice and statement reference it belongs to.
     */
    public record PayoutEntry(LocalDate date,String source,String invoice,String reference,BigDecimal amount){}
    /**
     * Quantities sold and returned and net pre-tax revenue for one item through one source.
     */
    public record ItemSalesRow(String source,String item,String sku,BigDecimal sold,BigDecimal returned,BigDecimal netRevenue){}
    /**
     * One report line for an order that was cancelled, is overdue or has refunds; state may carry
     * an overdue prefix.
     */
    public record OverdueOrderRow(String order,String created,String source,String reference,String state,String reason,
                                    String invoice,BigDecimal refunded){}
    /** Cancelled, overdue or refunded orders created in the date range. */
    public List<OverdueOrderRow>listOverdueOrders(LocalDate from,LocalDate to,int overdueMinutes,Long actor)throws SQLException{
        // The threshold must be at least one minute.
        if(from==null||to==null||from.isAfter(to)||overdueMinutes<1)throw new IllegalArgumentException("Select valid dates and a positive overdue threshold in minutes.");
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");
            // Age in minutes is the julianday difference times 1440, so an open order created 45
            // minutes ago counts as late at a 30-minute threshold. Parameters are bound in
            // placeholder order: threshold, from date, to date, threshold again. Orders in the
            // LEGACY flow are left out.
            try(var ps=c.prepareStatement("""
                SELECT o.order_number,o.created_at,COALESCE(ch.name,'Store') source,o.external_order_number,o.status,o.confirmed,s.invoice_number,
                  COALESCE((SELECT e.reason FROM food_order_event e WHERE e.restaurant_order_id=o.restaurant_order_id AND e.action='CANCEL' ORDER BY e.revision DESC LIMIT 1),'') reason,
                  COALESCE((SELECT SUM(r.total_amount) FROM sales_return r WHERE r.sales_id=o.sales_id AND r.status='COMPLETED'),0) refunded,
                  CASE WHEN o.status NOT IN ('CANCELLED','COMPLETED','SERVED') AND (julianday('now')-julianday(o.created_at))*1440>=? THEN 1 ELSE 0 END late
                FROM restaurant_order o LEFT JOIN sales_channel ch USING(sales_channel_id) LEFT JOIN sales s USING(sales_id)
                WHERE date(o.created_at,'localtime') BETWEEN ? AND ? AND o.flow<>'LEGACY'
                  AND (o.status='CANCELLED' OR (o.status NOT IN ('CANCELLED','COMPLETED','SERVED') AND (julianday('now')-julianday(o.created_at))*1440>=?) OR EXISTS(SELECT 1 FROM sales_return r WHERE r.sales_id=o.sales_id AND r.status='COMPLETED'))
                ORDER BY o.created_at DESC,o.restaurant_order_id DESC
                """)){Jdbc.bindParameters(ps,overdueMinutes,from.toString(),to.toString(),overdueMinutes);try(var r=ps.executeQuery()){
                List<OverdueOrderRow>rows=new ArrayList<>();
                while(r.next()){
                    // Open orders past the threshold are flagged in the state text.
                    String state=r.getInt("late")==1?"OVERDUE · "+r.getString("status"):r.getString("status");
                    rows.add(new OverdueOrderRow(r.getString("order_number"),r.getString("created_at"),r.getString("source"),
                        r.getString("external_order_number"),state,r.getString("reason"),r.getString("invoice_number"),
                        roundMoney(r.getBigDecimal("refunded"))));
                }
                return rows;}}}
    }
    /** Item sales net of completed returns, optionally narrowed to one source. */
    public List<ItemSalesRow>listItemSales(LocalDate from,LocalDate to,Long channelId,Long actor)throws SQLException{
        // Same date-range rule as the settlement report.
        if(from==null||to==null||from.isAfter(to))throw new IllegalArgumentException("Select a valid bill date range.");
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");
            // Each sale line counts toward its source and product; returned quantities and
            // returned taxable amounts come only from completed returns.
            try(var ps=c.prepareStatement("""
                SELECT ch.channel_name,i.product_id,i.product_name,i.sku,SUM(i.quantity) sold,
                  SUM(COALESCE((SELECT SUM(ri.quantity) FROM sales_return_item ri JOIN sales_return r USING(sales_return_id) WHERE ri.sales_item_id=i.sales_item_id AND r.status='COMPLETED'),0)) returned,
                  SUM(i.taxable_amount-COALESCE((SELECT SUM(ri.taxable_amount) FROM sales_return_item ri JOIN sales_return r USING(sales_return_id) WHERE ri.sales_item_id=i.sales_item_id AND r.status='COMPLETED'),0)) revenue
                FROM sales_item i JOIN sales s USING(sales_id) JOIN sales_channel_charge ch USING(sales_id)
                WHERE date(s.sales_date,'localtime') BETWEEN ? AND ? AND (? IS NULL OR s.sales_channel_id=?) AND s.status='COMPLETED'
                GROUP BY s.sales_channel_id,ch.channel_name,i.product_id,i.product_name,i.sku ORDER BY ch.channel_name,i.product_name
                """)){Jdbc.bindParameters(ps,from.toString(),to.toString(),channelId,channelId);try(var r=ps.executeQuery()){List<ItemSalesRow>rows=new ArrayList<>();
                while(r.next())rows.add(new ItemSalesRow(r.getString(1),r.getString(3),r.getString(4),r.getBigDecimal(5),r.getBigDecimal(6),roundMoney(r.getBigDecimal(7))));
                return rows;}}}
    }
    /** Payout entries in the date range, optionally narrowed to one source. */
    public List<PayoutEntry>listPayouts(LocalDate from,LocalDate to,Long channelId,Long actor)throws SQLException{
        // Dates are compared as ISO text, which sorts the same way as the dates themselves.
        if(from==null||to==null||from.isAfter(to))throw new IllegalArgumentException("Select a valid payout date range.");
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");
            // Payouts are joined back to their settlement event and sale, so filtering by source
            // uses the sale's source id.
            try(var ps=c.prepareStatement("""
                SELECT p.payout_date,ch.channel_name,s.invoice_number,e.reference,p.amount
                FROM channel_payout_entry p JOIN channel_settlement_event e USING(event_id)
                JOIN sales s ON s.sales_id=e.sales_id JOIN sales_channel_charge ch ON ch.sales_id=s.sales_id
                WHERE p.payout_date BETWEEN ? AND ? AND (? IS NULL OR s.sales_channel_id=?)
                ORDER BY p.payout_date DESC,p.event_id DESC
                """)){Jdbc.bindParameters(ps,from.toString(),to.toString(),channelId,channelId);try(var r=ps.executeQuery()){
                // Column 2 is the product id, used only for grouping and skipped here; revenue is
                // rounded, quantities are not.
                List<PayoutEntry>rows=new ArrayList<>();while(r.next())rows.add(new PayoutEntry(LocalDate.parse(r.getString(1)),r.getString(2),r.getString(3),r.getString(4),r.getBigDecimal(5)));
                return rows;}}}
    }
    /**
     * Returns the newest statement's amounts, or the billing estimate when no statement exists, so
     * an edit form can start from either.
     */
    public SettlementAmounts findLatestSettlement(long saleId,Long actor)throws SQLException{
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");
            // The highest revision is the current statement.
            try(var ps=c.prepareStatement("SELECT * FROM channel_settlement_event WHERE sales_id=? ORDER BY revision DESC LIMIT 1")){Jdbc.bindParameters(ps,saleId);try(var r=ps.executeQuery()){
                if(r.next())return new SettlementAmounts(r.getBigDecimal("commission"),r.getBigDecimal("fee_tax"),r.getBigDecimal("merchant_discount"),
                        r.getBigDecimal("delivery"),r.getBigDecimal("other_fees"),r.getBigDecimal("platform_credit"),
                        r.getBigDecimal("withheld"),r.getBigDecimal("platform_discount"),r.getBigDecimal("received"));}}
            // Without a statement, commission and fee tax come from the estimate and every other
            // amount is zero.
            try(var ps=c.prepareStatement("SELECT commission_amount,fee_tax_amount FROM sales_channel_charge WHERE sales_id=?")){Jdbc.bindParameters(ps,saleId);try(var r=ps.executeQuery()){
                // A sale with neither a statement nor a charge row is reported as not found.
                if(r.next()){var z=java.math.BigDecimal.ZERO;return new SettlementAmounts(r.getBigDecimal(1),r.getBigDecimal(2),z,z,z,z,z,z,z);}throw new IllegalArgumentException("Bill not found.");}}
        }
    }
    /**
     * Builds a text history: statements newest first, then refunds in return order.
     */
    public String describeSettlementHistory(long saleId,Long actor)throws SQLException{
        try(var c=RetailDatabase.openConnection()){Jdbc.requirePermission(c,actor,"REPORTS");StringBuilder out=new StringBuilder();
            // Only events whose user still exists in app_user appear, because of the inner join.
            try(var ps=c.prepareStatement("SELECT e.*,u.display_name FROM channel_settlement_event e JOIN app_user u ON u.user_id=e.user_id WHERE sales_id=? ORDER BY revision DESC")){Jdbc.bindParameters(ps,saleId);try(var r=ps.executeQuery()){
                while(r.next())out.append("Revision ").append(r.getInt("revision"))
                    .append(" · ").append(r.getString("created_at")).append(" · ").append(r.getString("display_name"))
                    .append("\nDeductions: ").append(r.getString("actual_deductions"))
                    .append(" · Received to date: ").append(r.getString("received"))
                    .append("\nCommission: ").append(r.getString("commission"))
                    .append(" · Fee tax: ").append(r.getString("fee_tax"))
                    .append(" · Merchant discount: ").append(r.getString("merchant_discount"))
                    .append("\nDelivery/shipping: ").append(r.getString("delivery"))
                    .append(" · Other fees: ").append(r.getString("other_fees"))
                    .append(" · Platform credits: ").append(r.getString("platform_credit"))
                    .append("\nTax withheld: ").append(r.getString("withheld"))
                    .append(" · Platform-funded discount (informational): ").append(r.getString("platform_discount"))
                    .append("\nReference: ").append(r.getString("reference"))
                    .append("\nReason: ").append(r.getString("reason")).append("\n\n");}}
            // Only returns with a food refund record are listed, showing who paid the refund and
            // its stage and decision.
            try(var ps=c.prepareStatement("""
                SELECT sr.return_number,sr.total_amount,f.refunded_by,f.stage,f.decision
                FROM sales_return sr JOIN food_refund f USING(sales_return_id)
                WHERE sr.sales_id=? ORDER BY sr.sales_return_id
                """)){Jdbc.bindParameters(ps,saleId);try(var r=ps.executeQuery()){
                while(r.next())out.append("Refund ").append(r.getString(1)).append(" · ").append(r.getString(2))
                    .append(" · paid by ").append(r.getString(3)).append(" · ").append(r.getString(4))
                    .append(" / ").append(r.getString(5)).append("\n");}}
            // An empty history means the billing estimate is still what the reports use.
            return out.length()==0?"No settlement adjustments. Configured fee estimate is in use.":out.toString();}
    }
    /**
     * Settlement and terms writes need exactly one active business with the feature switched on.
     */
    private void requireSingleActiveBusiness(Connection c)throws SQLException{
        if(Jdbc.queryForLong(c,"SELECT COUNT(*) FROM business WHERE active=1")!=1)throw new IllegalArgumentException("Configure one active business.");
        // Safe to read a single id only because the count above was exactly one.
        long business=Jdbc.queryForLong(c,"SELECT business_id FROM business WHERE active=1");
        if(!new BusinessFeatures().isEnabled(c,business))throw new IllegalArgumentException("Enable Sales Sources & Platform Earnings first.");
    }
    /**
     * Settings are loaded on each call, so a change to the rounding rule applies to the next
     * amount rounded.
     */
    private static BigDecimal roundMoney(BigDecimal amount) { return BillingSettingsService.loadSettings().round(amount); }
    /**
     * Null becomes an empty string so callers can test for a blank reference without a null check.
     */
    private static String normalizeReference(String reference) { return reference == null ? "" : reference.trim(); }
    /**
     * Trailing zeros are stripped first, so 12.50 passes as scale 1 and 100 as scale -2, while
     * 1.005 fails.
     */
    private static void requireValidAmount(BigDecimal amount) {
        if (amount == null || amount.signum() < 0 || amount.stripTrailingZeros().scale() > 2)
            throw new IllegalArgumentException("Amounts must be nonnegative with at most two decimal places.");
    }
    /**
     * Accepts 0 through 100 inclusive with up to four decimals, e.g. 12.3456 passes and 12.34567
     * fails.
     */
    private static void requireValidPercent(BigDecimal percent) {
        if (percent == null || percent.signum() < 0 || percent.compareTo(new BigDecimal("100")) > 0
                || percent.stripTrailingZeros().scale() > 4)
            throw new IllegalArgumentException("Percentages must be between 0 and 100, with up to four decimal places.");
    }
}
