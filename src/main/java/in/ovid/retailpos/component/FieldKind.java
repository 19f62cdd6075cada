package in.ovid.retailpos.component;

/** Kinds of form fields. */
public enum FieldKind {
    TEXT,
    NUMBER,
    COMBO_BOX,
    CHECK_BOX,
    DATE,
    CUSTOM,
    STATUS
}
