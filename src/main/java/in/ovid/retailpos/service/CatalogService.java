package in.ovid.retailpos.service;

/**
 * The catalogue-lot and shared JDBC helpers under the name the catalogue callers use; every
 * member lives in {@link Jdbc}.
 */
public final class CatalogService extends Jdbc {
}
