/*
 * Round-trips ItemOptions through its JSON form and checks the validation it applies both when
 * built in code and when read from stored JSON: repeated choice names and negative charges are
 * refused.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Food item options as they are stored on order lines and read back (Launcher --self-test). */
class ItemOptionsTest {

    @Test
    void savedOptionsReadBackEqual() {
        // Names and instructions are given with padding; the copy read back is equal, with trimmed
        // names, and its charge is 1.50 + 0 = 1.50.
        ItemOptions options = new ItemOptions(List.of(
                new ItemOptions.OptionChoice(" Extra cheese ", new BigDecimal("1.50"), 12L),
                new ItemOptions.OptionChoice("No onion", BigDecimal.ZERO)), " Well done ");

        ItemOptions read = ItemOptions.fromJson(options.json());

        assertEquals(options, read);
        assertEquals("Extra cheese", read.choices().getFirst().name());
        assertEquals(new BigDecimal("1.50"), read.charge());
        // Reading null gives the NONE value rather than failing.
        assertEquals(ItemOptions.NONE, ItemOptions.fromJson(null));
    }

    @Test
    void sameChoiceTwiceOrBadChargeIsRefused() {
        var cheese = new ItemOptions.OptionChoice("Cheese", BigDecimal.ONE);
        // "Cheese" and "CHEESE" count as the same choice, so names are compared without regard to
        // case.
        assertThrows(IllegalArgumentException.class,
                () -> new ItemOptions(List.of(cheese, new ItemOptions.OptionChoice("CHEESE", BigDecimal.ONE)), ""));
        assertThrows(IllegalArgumentException.class,
                () -> new ItemOptions.OptionChoice("Cheese", new BigDecimal("-1")));
        // A stored row with a duplicate is refused on reading too, not silently accepted.
        assertThrows(IllegalArgumentException.class, () -> ItemOptions.fromJson(
                "{\"choices\":[{\"name\":\"A\",\"charge\":0},{\"name\":\"a\",\"charge\":0}],\"instructions\":\"\"}"));
    }
}
