/*
 * These tests cover food orders, bills paid before the order, table moves, split and merged
 * checks, sold-out menu items and advance bookings. A seeded shop has one four-seat table and five
 * dishes created with track_inventory 0, and no stock is received for them before they are ordered
 * and billed. Every order call passes back the revision from the last result, and each accepted
 * change returns a new one. Billing links a sale to an order through a TicketRef. Tests share the
 * shop and table, and each one that takes the table releases it by billing or cancelling.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Food orders, paid tickets, bookings and menu availability, as the food screens call the services. */
class FoodOrdersTest {
    private static final FoodOrderService orders = new FoodOrderService();
    private static TestDatabase.Shop shop;
    private static long table;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Spice Kitchen", "FOOD_ORDERS", "FOOD_TICKETS", "FOOD_TABLES", "FOOD_WAITERS");
        try (Connection c = RetailDatabase.openConnection()) {
            // The tests use this table id for dine-in orders, transfers and the isTableFree
            // checks.
            table = TestDatabase.insert(c, "INSERT INTO restaurant_table(table_code,table_name,capacity,display_order) VALUES('T1','Table 1',4,1)");
            for (String dish : List.of("Paneer Tikka", "Dal Makhani", "Butter Naan", "Gulab Jamun", "Masala Dosa"))
                TestDatabase.insert(c, """
                        INSERT INTO product(name,sku,product_type_id,unit_id,purchase_price,selling_price,track_inventory)
                        VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),40,100,0)
                        """, dish, dish.toUpperCase().replace(' ', '-'));
        }
    }

    static BillingService.CartLine line(String dish, String quantity) throws Exception {
        // Takes the first match for the dish name at the shop's location, so each dish name must
        // find its own product first.
        return new BillingService.CartLine(new BillingService().searchProducts(dish, shop.location()).getFirst(), new BigDecimal(quantity));
    }

    static long cash() throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code='CASH'");
        }
    }

    static FoodOrderService.OrderDetails dineIn(Long tableId, String notes) {
        // Builds DINE_IN details with the shop user. A null tableId gives an order with no table.
        return new FoodOrderService.OrderDetails(shop.business(), null, "DINE_IN", tableId, shop.user(), notes);
    }

    @Test
    void aTableOrderIsConfirmedEditedWithAReasonPreparedServedAndBilledToItsSale() throws Exception {
        var features = orders.getBusinessFeatures();
        assertTrue(features.orders() && features.tables() && features.waiters(), features.toString());
        // A null id with revision 0 creates a new order, which starts in DRAFT and shows the
        // table's name.
        var draft = orders.saveOrder(null, 0, dineIn(table, "No onions"), List.of(line("Paneer Tikka", "1")), shop.user(), "");
        assertEquals("DRAFT", draft.state());
        assertEquals("Table 1", draft.table());
        var confirmed = orders.applyOrderAction(draft.id(), draft.revision(), "CONFIRM", null, null, shop.user(), "");
        assertEquals("CONFIRMED", confirmed.state());

        // Changing the lines of a confirmed order without a reason code is refused. The same edit
        // with CUSTOMER_CHANGE is accepted and leaves 2 lines.
        var noReason = assertThrows(IllegalArgumentException.class, () -> orders.saveOrder(confirmed.id(), confirmed.revision(),
                dineIn(table, "No onions"), List.of(line("Paneer Tikka", "1"), line("Butter Naan", "2")), shop.user(), ""));
        assertTrue(noReason.getMessage().startsWith("Select an active reason"), noReason.getMessage());
        var round = orders.saveOrder(confirmed.id(), confirmed.revision(), dineIn(table, "No onions"),
                List.of(line("Paneer Tikka", "1"), line("Butter Naan", "2")), shop.user(), "CUSTOMER_CHANGE");
        assertEquals(2, round.lines().size());

        // Each step passes the id and revision returned by the step before, so no call uses a
        // stale revision.
        var preparing = orders.applyOrderAction(round.id(), round.revision(), "PREPARING", null, null, shop.user(), "");
        var ready = orders.applyOrderAction(preparing.id(), preparing.revision(), "READY", null, null, shop.user(), "");
        var served = orders.applyOrderAction(ready.id(), ready.revision(), "SERVED", null, null, shop.user(), "");
        assertEquals("SERVED", served.state());

        String invoice = "BIL-" + UUID.randomUUID();
        // The served lines are billed, and the TicketRef with the order id and revision links the
        // sale to the order. Billing stores the invoice on the order and closes it.
        new BillingService().completeSale(invoice, null, cash(), shop.user(), shop.location(), served.lines(), null,
                new FoodOrderService.TicketRef(served.id(), served.revision(), null));
        var billed = orders.getOrder(served.id(), shop.user());
        assertEquals(invoice, billed.invoice());
        assertTrue(billed.closed());
        assertTrue(orders.buildBillToken(billed.id(), shop.user()).contains("TOKEN: " + billed.number()));
        // The history is listed newest first. The edit made after confirmation is recorded as
        // "REPLACE ORDER".
        assertEquals(List.of("PAID", "SERVED", "READY", "PREPARING", "REPLACE ORDER", "CONFIRM", "DRAFT"),
                orders.listHistory(billed.id(), shop.user()).stream().map(FoodOrderService.OrderEvent::action).toList());
        // Closing the order by billing frees its table.
        assertTrue(orders.isTableFree(table));
    }

    @Test
    void aPaidTicketFromBillingBecomesAConfirmedBillFirstOrderLinkedToTheSale() throws Exception {
        String invoice = "BIL-" + UUID.randomUUID();
        var takeaway = new FoodOrderService.OrderDetails(shop.business(), null, "TAKEAWAY", null, null, "Extra chutney");
        // A TicketRef with no order id and revision 0 lets billing create the order from the
        // takeaway details.
        new BillingService().completeSale(invoice, null, cash(), shop.user(), shop.location(), List.of(line("Masala Dosa", "2")),
                null, new FoodOrderService.TicketRef(null, 0, takeaway));
        // PosController finds the saved ticket by its invoice number.
        var ticket = orders.searchOrders(invoice, true, shop.user()).getFirst();
        // An order created by billing is marked BILL_FIRST and starts in CONFIRMED.
        assertEquals("BILL_FIRST", ticket.flow());
        assertEquals("CONFIRMED", ticket.state());
        assertTrue(FoodOrderService.buildKitchenTicket(ticket, "CURRENT ORDER", "").contains("2 × Masala Dosa"));
    }

    @Test
    void stagesOnlyMoveForwardAndAStaleRevisionOrAMissingReasonIsRefused() throws Exception {
        var draft = orders.saveOrder(null, 0, dineIn(null, ""), List.of(line("Dal Makhani", "1")), shop.user(), "");
        // A draft can't move to a kitchen stage until it is confirmed.
        var early = assertThrows(IllegalArgumentException.class,
                () -> orders.applyOrderAction(draft.id(), draft.revision(), "PREPARING", null, null, shop.user(), ""));
        assertEquals("Confirm the order first.", early.getMessage());
        var confirmed = orders.applyOrderAction(draft.id(), draft.revision(), "CONFIRM", null, null, shop.user(), "");
        // Confirming raises the revision by exactly 1.
        assertEquals(draft.revision() + 1, confirmed.revision());
        // The draft's revision is now out of date, so this call is refused.
        var stale = assertThrows(IllegalArgumentException.class,
                () -> orders.applyOrderAction(draft.id(), draft.revision(), "READY", null, null, shop.user(), ""));
        assertTrue(stale.getMessage().startsWith("This order changed in another tab"));
        // READY is accepted straight after CONFIRMED, so PREPARING can be skipped. Moving back
        // from READY to PREPARING is refused.
        var ready = orders.applyOrderAction(confirmed.id(), confirmed.revision(), "READY", null, null, shop.user(), "");
        var back = assertThrows(IllegalArgumentException.class,
                () -> orders.applyOrderAction(ready.id(), ready.revision(), "PREPARING", null, null, shop.user(), ""));
        assertEquals("The order has already reached this stage.", back.getMessage());

        // A TRANSFER with a reason code puts the order at the given table.
        var moved = orders.applyOrderAction(ready.id(), ready.revision(), "TRANSFER", table, null, shop.user(), "CUSTOMER_MOVED");
        assertEquals("Table 1", moved.table());
        // Cancelling without a reason is refused. With CUSTOMER_CANCEL the order closes, frees the
        // table, and adds a history ticket that carries the stop notice.
        assertThrows(IllegalArgumentException.class,
                () -> orders.applyOrderAction(moved.id(), moved.revision(), "CANCEL", null, null, shop.user(), ""));
        var cancelled = orders.applyOrderAction(moved.id(), moved.revision(), "CANCEL", null, null, shop.user(), "CUSTOMER_CANCEL");
        assertTrue(cancelled.closed());
        assertTrue(orders.isTableFree(table));
        assertTrue(orders.listHistory(cancelled.id(), shop.user()).getFirst().ticket().contains("CANCELLED — STOP THIS ORDER"));
    }

    @Test
    void splitSharesAnAmountDiscountByQuantityAndMergeMovesEveryLineKeepingTheTotal() throws Exception {
        var product = new BillingService().searchProducts("Gulab Jamun", shop.location()).getFirst();
        // Four Gulab Jamun carry an amount discount of 10.00, alongside 3 Butter Naan.
        var discounted = new BillingService.CartLine(product, new BigDecimal("4"),
                new Discounts.Discount(Discounts.DiscountType.AMOUNT, new BigDecimal("10.00")));
        var order = orders.saveOrder(null, 0, dineIn(null, ""), List.of(discounted, line("Butter Naan", "3")), shop.user(), "");
        BigDecimal before = order.total();

        // The quantities list gives one value per order line. Here 1 of the 4 Gulab Jamun moves to
        // a new check and no Butter Naan moves. The new check's id is returned.
        long checkId = orders.splitCheck(order.id(), order.revision(), List.of(new BigDecimal("1"), BigDecimal.ZERO), shop.user());
        var source = orders.getOrder(order.id(), shop.user());
        var check = orders.getOrder(checkId, shop.user());
        // The 10.00 discount is shared by quantity: 10.00 × 1/4 = 2.50 goes to the check, and 7.50
        // stays with 3 units on the source.
        assertEquals(0, new BigDecimal("2.50").compareTo(check.lines().getFirst().discount().value()));
        assertEquals(0, new BigDecimal("7.50").compareTo(source.lines().getFirst().discount().value()));
        // The two totals together must equal the total before the split.
        assertEquals(0, before.compareTo(source.total().add(check.total())));

        // Merging moves the check's line back as a separate line, giving 3 lines. It cancels the
        // check and leaves the total unchanged.
        orders.mergeChecks(checkId, check.revision(), source.id(), source.revision(), shop.user());
        var merged = orders.getOrder(source.id(), shop.user());
        assertEquals("CANCELLED", orders.getOrder(checkId, shop.user()).status());
        assertEquals(3, merged.lines().size());
        assertEquals(0, before.compareTo(merged.total()));
        var unequal = orders.getOrder(source.id(), shop.user());
        // These quantities, 3, 3 and 1, add up to the merged order's 7 units (4 + 3), and the
        // split is refused.
        assertThrows(IllegalArgumentException.class, () -> orders.splitCheck(unequal.id(), unequal.revision(),
                List.of(new BigDecimal("3"), new BigDecimal("3"), new BigDecimal("1")), shop.user()));
    }

    @Test
    void aSoldOutItemIsRefusedInBillingAndConfirmationUntilRestoredOrExpired() throws Exception {
        var draft = orders.saveOrder(null, 0, dineIn(null, ""), List.of(line("Dal Makhani", "1")), shop.user(), "");
        var dal = SoldOutService.searchMenuItems(shop.business(), shop.user(), "Dal Makhani", false).getFirst();
        // The item is marked sold out for 600 seconds, using the revision read just before.
        SoldOutService.markSoldOut(shop.business(), dal.id(), dal.revision(), true, Instant.now().plusSeconds(600), shop.user());
        var marked = SoldOutService.searchMenuItems(shop.business(), shop.user(), "Dal Makhani", true).getFirst();
        assertNotNull(marked.expiresAt());

        var confirm = assertThrows(IllegalArgumentException.class,
                () -> orders.applyOrderAction(draft.id(), draft.revision(), "CONFIRM", null, null, shop.user(), ""));
        // The sold-out check applies both when a draft is confirmed and when a sale is completed.
        assertEquals("Dal Makhani is sold out.", confirm.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new BillingService().completeSale("BIL-" + UUID.randomUUID(), null,
                cash(), shop.user(), shop.location(), List.of(line("Dal Makhani", "1"))));
        // The first revision is out of date after the sold-out mark, so this change is refused.
        var stale = assertThrows(IllegalArgumentException.class,
                () -> SoldOutService.markSoldOut(shop.business(), dal.id(), dal.revision(), false, null, shop.user()));
        assertTrue(stale.getMessage().startsWith("Availability changed"));

        // The expiry passes: the item is on sale again without a restore.
        try (Connection c = RetailDatabase.openConnection()) {
            // Setting expires_at to one second before SQLite's current unix time makes the mark
            // expire at once.
            Jdbc.executeUpdate(c, "UPDATE food_availability_event SET expires_at=unixepoch()-1 WHERE product_id=?", dal.id());
        }
        SoldOutService.ensureNotSoldOut(line("Dal Makhani", "1").product());
        orders.applyOrderAction(draft.id(), draft.revision(), "CONFIRM", null, null, shop.user(), "");

        // A mark with no expiry time stays in force until an explicit restore with the latest
        // revision lifts it.
        SoldOutService.markSoldOut(shop.business(), dal.id(), marked.revision(), true, null, shop.user());
        assertThrows(IllegalArgumentException.class, () -> SoldOutService.ensureNotSoldOut(line("Dal Makhani", "1").product()));
        var restore = SoldOutService.searchMenuItems(shop.business(), shop.user(), "Dal Makhani", true).getFirst();
        SoldOutService.markSoldOut(shop.business(), dal.id(), restore.revision(), false, null, shop.user());
        SoldOutService.ensureNotSoldOut(line("Dal Makhani", "1").product());
    }

    @Test
    void aBookingWithProductionStagesIsFoundAndListedOnItsDay() throws Exception {
        // The handoff is two days ahead at 18:00. The Bake stage is at 12:00 and the Decorate
        // stage at 16:00 that day.
        LocalDateTime handoff = LocalDate.now().plusDays(2).atTime(18, 0);
        var booking = new AdvanceBookingService.Booking(0, 0, "Asha Rao", "98450 00000", "Birthday", "Pickup", "", handoff,
                List.of(new AdvanceBookingService.BookingStage("Black forest cake", "2 kg", "Bake", handoff.minusHours(6)),
                        new AdvanceBookingService.BookingStage("Black forest cake", "2 kg", "Decorate", handoff.minusHours(2))));
        long id = AdvanceBookingService.saveBooking(shop.business(), shop.user(), booking);
        // A lower-case fragment of the customer name finds the booking.
        assertEquals(id, AdvanceBookingService.searchBookings(shop.business(), shop.user(), "asha").getFirst().id());
        // The day's entries list the stages and then the handoff, in time order: Bake, Decorate,
        // Pickup.
        assertEquals(List.of("Bake", "Decorate", "Pickup"), AdvanceBookingService.listBookingsForDay(shop.business(), shop.user(),
                handoff.toLocalDate()).stream().map(AdvanceBookingService.BookingEntry::activity).toList());
        // A stage set one hour after the handoff time makes the booking fail to save.
        var late = new AdvanceBookingService.Booking(0, 0, "Asha Rao", "98450 00000", "", "Pickup", "", handoff,
                List.of(new AdvanceBookingService.BookingStage("Cake", "1", "Bake", handoff.plusHours(1))));
        assertThrows(IllegalArgumentException.class, () -> AdvanceBookingService.saveBooking(shop.business(), shop.user(), late));
    }
}
