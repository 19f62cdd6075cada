package in.ovid.retailpos.model;

/** A function key such as "F1" and the id of the screen it opens. */
public record FunctionKeyBinding(String functionKey, String screenId) {
}
