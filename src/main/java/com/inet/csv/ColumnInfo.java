package com.inet.csv;

/**
 * One column of a table: its name, the alias a select gives it, and its type.
 */
class ColumnInfo {
    String name;

    String alias;

    // java.sql.Types code
    int type;

    String typeName;

    int precision;

    int scale;

    boolean nullable;
}
