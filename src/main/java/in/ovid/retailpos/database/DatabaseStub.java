/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package in.ovid.retailpos.database;

public class DatabaseStub {
}
