/*
 * Empty controller class with no fields or methods.
 */
package in.ovid.retailpos.controller;

public class AboutController {
}
