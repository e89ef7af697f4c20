/**
 * Holds an inventory's name, row count and shared flag as plain package-level fields.
 */
class InventoryData {
    String name;
    int rows;
    boolean shared;
}
