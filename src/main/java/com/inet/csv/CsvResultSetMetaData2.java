package com.inet.csv;

import java.sql.JDBCType;
import java.sql.SQLException;

/**
 * Describes the columns of a CsvResultSet2 from its column names and types. Sizes and scales are
 * not known and are reported as 0.
 */
class CsvResultSetMetaData2 extends CsvResultSetMetaData {
    private CsvResultSet2 resultSet;

    CsvResultSetMetaData2(CsvResultSet2 resultSet) {
        super(null);
        this.resultSet = resultSet;
    }

    ColumnInfo info(int column) throws SQLException {
        check(column);
        ColumnInfo info = new ColumnInfo();
        info.name = resultSet.columnNames[column - 1];
        info.type = resultSet.columnTypes[column - 1];
        info.typeName = JDBCType.valueOf(info.type).getName();
        return info;
    }

    public int getColumnCount() throws SQLException {
        return resultSet.columnCount;
    }

    public int isNullable(int column) throws SQLException {
        check(column);
        return columnNullableUnknown;
    }

    public String getTableName(int column) throws SQLException {
        check(column);
        return "";
    }
}
