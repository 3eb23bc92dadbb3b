package flipboard.service;

/** An item kept in a table of the app's database: the table and the item's row id there. */
public interface ItemRef {
    String getTableName();

    /**
     * A row id only within the table getTableName names.
     */
    long getId();
}
