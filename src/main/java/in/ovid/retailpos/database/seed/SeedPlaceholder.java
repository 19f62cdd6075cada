/*
 * Declares an empty class with no fields or methods.
 */
package in.ovid.retailpos.database.seed;

public class SeedPlaceholder {
}
