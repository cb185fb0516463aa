package net.beltaza.shop.lib.storage;

import java.util.Map;

/**
 * Rows of text fields, grouped by namespace and keyed by id. Writes may be
 * buffered until {@link #flush()}.
 */
public interface Storage {

    /** Every row of the namespace: id {@code ->} its fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row {@code id} with these fields. */
    void write(String namespace, String id, Map<String, String> fields);

    /** Removes the row {@code id}. */
    void delete(String namespace, String id);

    /** Makes every write so far durable; throws when that fails. */
    void flush();

    /** Flushes and releases the storage. */
    void close();
}
