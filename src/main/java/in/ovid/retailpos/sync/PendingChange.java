package in.ovid.retailpos.sync;

/**
 * A durable outbound change waiting to be uploaded.
 */
record PendingChange(String step, String entity, String request, String payload, int attempts) {}
