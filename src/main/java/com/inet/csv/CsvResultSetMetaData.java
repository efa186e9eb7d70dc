/*
 * Answers column questions for a CsvResultSet by translating each 1-based result column through
 * the result set's columnMap into a table and a column of that table, then reading that column's
 * ColumnInfo. Nearly every method first checks the index through check or info, so an out-of-range
 * column gives an SQLException with state S1002. Type, precision, scale, name, alias and
 * nullability come from ColumnInfo, the table name comes from the table itself, and the rest are
 * fixed answers consistent with a read-only driver.
 */
package com.inet.csv;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes the columns of a CsvResultSet from the column information of its tables.
 */
class CsvResultSetMetaData implements ResultSetMetaData {
    /**
     * The result set is kept by reference, so the column count and the mappings are read at each
     * call, not copied.
     */
    private CsvResultSet resultSet;

    CsvResultSetMetaData(CsvResultSet resultSet) {
        this.resultSet = resultSet;
    }

    void check(int column) throws SQLException {
        // Valid indexes run from 1 to getColumnCount(), so with three columns both 0 and 4 throw.
        if (column < 1 || column > getColumnCount()) {
            throw new SQLException("[CsvDriver] Column index: " + column + " out of range.", "S1002");
        }
    }

    ColumnInfo info(int column) throws SQLException {
        check(column);
        // columnMap[1] holds a 0-based table index and columnMap[0] a 1-based column number within
        // that table. For example, result column 2 with columnMap[1][1]=0 and columnMap[0][1]=3
        // reads tables[0].columns[2].
        return resultSet.tables[resultSet.columnMap[1][column - 1]].columns[resultSet.columnMap[0][column - 1] - 1];
    }

    public int getColumnCount() throws SQLException {
        // No range check is needed here; the count is read straight from the result set.
        return resultSet.columnCount;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        // The constant answers below still validate the index, so a bad index fails the same way
        // as in the ColumnInfo-based getters.
        check(column);
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        check(column);
        return true;
    }

    public boolean isSearchable(int column) throws SQLException {
        check(column);
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        check(column);
        return false;
    }

    public int isNullable(int column) throws SQLException {
        // Only the two definite states are reported; columnNullableUnknown never comes back.
        return info(column).nullable ? columnNullable : columnNoNulls;
    }

    public boolean isSigned(int column) throws SQLException {
        // Only the numeric JDBC types count as signed; BIT, the character types and the date types
        // give false.
        return switch (info(column).type) {
        case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE,
                Types.NUMERIC, Types.DECIMAL -> true;
        default -> false;
        };
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        // The display size is the same value as the precision.
        return info(column).precision;
    }

    public String getColumnLabel(int column) throws SQLException {
        ColumnInfo info = info(column);
        // A set alias wins; otherwise the label falls back to the column name.
        return info.alias != null ? info.alias : info.name;
    }

    public String getColumnName(int column) throws SQLException {
        return info(column).name;
    }

    public String getSchemaName(int column) throws SQLException {
        // No schema or catalog exists, so both are reported as empty strings after the range
        // check.
        check(column);
        return "";
    }

    public int getPrecision(int column) throws SQLException {
        return info(column).precision;
    }

    public int getScale(int column) throws SQLException {
        return info(column).scale;
    }

    public String getTableName(int column) throws SQLException {
        check(column);
        // This reuses the table half of the mapping that info uses, without looking up the column.
        return resultSet.tables[resultSet.columnMap[1][column - 1]].name;
    }

    public String getCatalogName(int column) throws SQLException {
        check(column);
        return "";
    }

    public int getColumnType(int column) throws SQLException {
        return info(column).type;
    }

    public String getColumnTypeName(int column) throws SQLException {
        return info(column).typeName;
    }

    public boolean isReadOnly(int column) throws SQLException {
        // These three answers agree with the read-only result sets, whose updaters all throw.
        check(column);
        return true;
    }

    public boolean isWritable(int column) throws SQLException {
        check(column);
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        check(column);
        return false;
    }

    public String getColumnClassName(int column) throws SQLException {
        // The mapping follows the usual JDBC type to Java class mapping, so FLOAT and DOUBLE both
        // give Double while REAL gives Float. Any type not listed, such as CHAR or VARCHAR,
        // reports String.
        return switch (info(column).type) {
        case Types.BIT -> "java.lang.Boolean";
        case Types.TINYINT -> "java.lang.Byte";
        case Types.SMALLINT -> "java.lang.Short";
        case Types.INTEGER -> "java.lang.Integer";
        case Types.BIGINT -> "java.lang.Long";
        case Types.REAL -> "java.lang.Float";
        case Types.FLOAT, Types.DOUBLE -> "java.lang.Double";
        case Types.NUMERIC, Types.DECIMAL -> "java.math.BigDecimal";
        case Types.DATE -> "java.sql.Date";
        case Types.TIME -> "java.sql.Time";
        case Types.TIMESTAMP -> "java.sql.Timestamp";
        default -> "java.lang.String";
        };
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is refused for every interface, which matches isWrapperFor returning false.
        throw new SQLException("[CsvDriver] Not a wrapper for " + iface.getName() + ".", "S1000");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
}
