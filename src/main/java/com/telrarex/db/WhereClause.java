/*
 * Pairs a column name with the string it must equal; the value is kept as text whatever the
 * column's type.
 */
package com.telrarex.db;

/**
 * One "column = value" condition.
 */
public class WhereClause {

    private final String column;
    private final String value;

    public WhereClause(String column, String value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
