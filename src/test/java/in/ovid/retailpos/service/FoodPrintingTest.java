/*
 * Checks kitchen ticket printing for food orders against a seeded test shop. The one-time setup
 * inserts a printer that points at a system printer name the first test expects to be unreachable.
 * It also adds two dishes with track_inventory 0, creates a default Kitchen station and a Grill
 * station, and routes only the paneer dish to Grill. Every test uses these statics. Confirming an
 * order queues one ticket for each station that has items. The tests then move those jobs through
 * the background drain, or through submitNextJob with a sender that throws or succeeds, and check
 * states, attempt counts and who may retry.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Print stations, item routes and the kitchen ticket queue, as the Print Queue / Stations pane calls them. */
class FoodPrintingTest {
    private static final FoodPrintService printing = new FoodPrintService();
    private static final FoodOrderService orders = new FoodOrderService();
    private static TestDatabase.Shop shop;
    /**
     * Generated id of the inserted printer; both stations are saved against it.
     */
    private static long printer;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Grill House", "FOOD_ORDERS");
        try (Connection c = RetailDatabase.openConnection()) {
            printer = TestDatabase.insert(c, """
                    INSERT INTO printer(printer_name,printer_type,connection_type,system_printer_name,paper_size,paper_width,paper_height)
                    VALUES('Kitchen printer','THERMAL','SYSTEM','OVID-No-Such-Printer','THERMAL_80',80,297)""");
            // The SKU is derived from the name, so "Butter Naan" becomes "BUTTER-NAAN".
            for (String dish : List.of("Paneer Tikka", "Butter Naan"))
                TestDatabase.insert(c, """
                        INSERT INTO product(name,sku,product_type_id,unit_id,selling_price,track_inventory)
                        VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),100,0)
                        """, dish, dish.toUpperCase().replace(' ', '-'));
        }
        // A non-default station is refused while no active automatic default kitchen station
        // exists, so Kitchen must be saved with its flags set before Grill can be.
        var refused = assertThrows(IllegalArgumentException.class, () -> printing.saveStation(shop.business(), null, "Grill",
                printer, "KITCHEN", false, true, true, shop.user()));
        assertEquals("Configure an active automatic default kitchen station first.", refused.getMessage());
        printing.saveStation(shop.business(), null, "Kitchen", printer, "KITCHEN", true, true, true, shop.user());
        printing.saveStation(shop.business(), null, "Grill", printer, "KITCHEN", false, true, true, shop.user());
        // The station id is found by name, because the result of saveStation is not used here.
        long grill = printing.listStations(shop.business(), shop.user()).stream()
                .filter(station -> station.name().equals("Grill")).findFirst().orElseThrow().id();
        long paneer = product("Paneer Tikka").productId();
        // Only the paneer dish gets a route; the two-ticket expectation below rests on the naan
        // falling to the default Kitchen station.
        printing.setRoute(shop.business(), paneer, grill, shop.user());
        assertEquals(grill, printing.findRouteStation(shop.business(), paneer, shop.user()));
    }

    /**
     * Takes the first search hit, so each dish name must find its own product first.
     */
    static BillingService.SellableProduct product(String name) throws Exception {
        return new BillingService().searchProducts(name, null).getFirst();
    }

    /** A confirmed takeaway order of one grilled and two kitchen items. */
    static FoodOrderService.OrderView confirmedOrder() throws Exception {
        // The instruction text saved here is expected to appear verbatim on the Grill ticket.
        var details = new FoodOrderService.OrderDetails(shop.business(), null, "TAKEAWAY", null, null, "Less spicy");
        var draft = orders.saveOrder(null, 0, details, List.of(new BillingService.CartLine(product("Paneer Tikka"), BigDecimal.ONE),
                new BillingService.CartLine(product("Butter Naan"), new BigDecimal("2"))), shop.user(), "");
        assertTrue(jobs(draft.id()).isEmpty(), "a draft prints nothing");
        // Confirming passes the draft's revision, which is the point at which tickets are first
        // queued.
        return orders.applyOrderAction(draft.id(), draft.revision(), "CONFIRM", null, null, shop.user(), "");
    }

    static List<FoodPrintService.PrintJob> jobs(long order) throws Exception {
        // The queue lists jobs for the whole business, so this keeps only the jobs of the given
        // order, since other tests add orders to the same queue.
        return printing.listPrintJobs(shop.business(), shop.user()).stream().filter(job -> job.order() == order).toList();
    }

    @Test
    void ticketsAreQueuedPerStationAndEndUnknownWhenNoPrinterIsReachable() throws Exception {
        var confirmed = confirmedOrder();
        var queued = jobs(confirmed.id());
        // One job for Grill (paneer) and one for Kitchen (naan).
        assertEquals(2, queued.size());
        var grillTicket = queued.stream().filter(job -> job.station().equals("Grill")).findFirst().orElseThrow().payload();
        // A ticket opens with its station line, then the ticket title, then the order number.
        assertTrue(grillTicket.startsWith("STATION: Grill\nKITCHEN / PARCEL TICKET\n" + confirmed.number()), grillTicket);
        assertTrue(grillTicket.contains("FULL CURRENT ORDER") && grillTicket.contains("1 × Paneer Tikka")
                && grillTicket.contains("Instructions: Less spicy") && !grillTicket.contains("Butter Naan"), grillTicket);

        // Drains on another thread, so this polls every 100 ms, for at most 30 s, until no job of
        // this order is PENDING or SENDING.
        FoodPrintQueue.requestDrain();
        long deadline = System.currentTimeMillis() + 30_000;
        while (jobs(confirmed.id()).stream().anyMatch(job -> job.state().matches("PENDING|SENDING"))
                && System.currentTimeMillis() < deadline) Thread.sleep(100);
        for (var job : jobs(confirmed.id())) {
            // A send that fails ends as UNKNOWN after a single attempt and is not retried on its
            // own.
            assertEquals("UNKNOWN", job.state());
            assertEquals(1, job.attempts());
            assertFalse(job.error().isBlank());
        }
        // At least two, because jobs left by other tests may also be unfinished.
        assertTrue(printing.countUnfinishedJobs() >= 2);
    }

    @Test
    void aRetryNeedsTheOperatorsCheckAndOnlyTheLatestRevisionOfAStationCanBeRetried() throws Exception {
        var order = confirmedOrder();
        FoodPrintService.PrintJob failed;
        // The sender always throws, so each pending job, from any order, becomes UNKNOWN. The loop
        // stops when submitNextJob returns null because nothing is left to send.
        while ((failed = printing.submitNextJob(job -> { throw new IllegalStateException("Printer offline"); })) != null)
            assertEquals("UNKNOWN", failed.state());
        var grill = jobs(order.id()).stream().filter(job -> job.station().equals("Grill")).findFirst().orElseThrow();
        assertEquals("Printer offline", grill.error());
        // Retrying without the operator's confirmation flag is refused.
        assertThrows(IllegalArgumentException.class, () -> printing.retryJob(shop.business(), grill.id(), false, shop.user()));
        // Marking a job uncertain is accepted only while it is being sent; this one already ended
        // as UNKNOWN.
        var notSending = assertThrows(IllegalArgumentException.class,
                () -> printing.markJobUncertain(shop.business(), grill.id(), true, shop.user()));
        assertEquals("This job is no longer being sent.", notSending.getMessage());

        // Once confirmed, the job goes back to the queue. It is the only pending job, so the next
        // submit picks it, and the no-op sender gives SUBMITTED with attempts 1 + 1 = 2.
        printing.retryJob(shop.business(), grill.id(), true, shop.user());
        var submitted = printing.submitNextJob(job -> { });
        assertEquals("SUBMITTED", submitted.state());
        assertEquals(2, submitted.attempts());

        // The order is edited without the grilled item: the Grill gets a final discard ticket.
        var naan = order.lines().stream().filter(line -> line.product().name().equals("Butter Naan")).toList();
        // Saves a new revision that holds only the naan line, giving CUSTOMER_CHANGE as the
        // reason.
        orders.saveOrder(order.id(), order.revision(), order.details(), naan, shop.user(), "CUSTOMER_CHANGE");
        // Taking the first Grill job relies on the list putting this newer job ahead of the
        // earlier one.
        var latest = jobs(order.id()).stream().filter(job -> job.station().equals("Grill")).findFirst().orElseThrow();
        assertEquals("PENDING", latest.state());
        assertTrue(latest.payload().contains("NO ITEMS REMAIN FOR THIS STATION"), latest.payload());
        // The older Grill job can no longer be retried, because a newer revision for the same
        // station exists.
        assertThrows(IllegalArgumentException.class, () -> printing.retryJob(shop.business(), grill.id(), true, shop.user()));
    }
}
