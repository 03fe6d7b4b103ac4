/*
 * Holds one column's name and SQL type, which Table writes word for word into its CREATE TABLE
 * statement.
 */
package com.telrarex.db;

public class ColumnDefinition {

    private final String name;
    private final String type;

    public ColumnDefinition(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
