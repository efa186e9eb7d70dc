/*
 * Serves string rows through the JDBC ResultSet interface in one of two modes. One mode replays a
 * fixed two-dimensional array; the other lists schema directories under a catalog directory, the
 * matching table files in each and, when a column filter is given, each table's columns taken from
 * running a query on it. next() fills rowValues for one row per call, walking schemaIndex,
 * tableIndex and columnIndex as nested cursors. Every typed getter reads the current row through
 * getString, which also records wasNull, and then converts the text. findColumn maps a name to its
 * 1-based position for the name-based overloads.
 */
package com.inet.csv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Vector;

public class CsvResultSet2 extends CsvResultSetBase implements ResultSet
{
    String[] columnNames;
    int[] columnTypes;
    int columnCount;
    private File catalogDir;
    private String catalogPath;
    private CsvDatabaseMetaData databaseMetaData;
    private CsvResultSetMetaData2 metaData;
    private String[] schemaNames;
    /**
     * The current row, filled by next() and read by getString; index 0 is JDBC column 1.
     */
    private String[] rowValues;
    private int schemaIndex;
    private int tableIndex;
    private int columnIndex = 1;
    private int metaColumnCount;
    private String tableFilter;
    private String columnFilter;
    /**
     * Null means the current schema's tables have not been listed yet; next() lists them on demand
     * and resets this to null when moving to the next schema.
     */
    private String[] tableNames;
    private ResultSetMetaData columnMetaData;
    private Statement statement;
    private String[][] rows;
    private boolean lastWasNull;

    CsvResultSet2()
    {
        // With no columns next() returns false at once, so this gives an empty result.
        columnCount = 0;
    }

    CsvResultSet2(CsvDatabaseMetaData dbMeta, String[] names, int[] types) throws SQLException
    {
        databaseMetaData = dbMeta;
        columnNames = names;
        columnTypes = types;
    }

    CsvResultSet2(CsvDatabaseMetaData dbMeta, String[] names, int[] types, String[][] rows)
        throws SQLException
    {
        this(dbMeta, names, types);
        this.rows = rows;
        // The width comes from the first row rather than from names, and an empty array gives zero
        // columns, so next() returns false immediately.
        columnCount = this.rows.length == 0 ? 0 : this.rows[0].length;
        rowValues = new String[columnCount];
    }

    CsvResultSet2(CsvDatabaseMetaData dbMeta, String[] names, int[] types, String catalog, String schemaFilter, String tableFilter,
            String columnFilter) throws SQLException
    {
        this(dbMeta, names, types, catalog, schemaFilter, tableFilter);
        // An empty filter becomes "%" so every column matches; any non-null columnFilter makes
        // next() list columns instead of tables.
        if (columnFilter == null || columnFilter.equals(""))
        {
            columnFilter = "%";
        }
        this.columnFilter = columnFilter;
    }

    CsvResultSet2(CsvDatabaseMetaData dbMeta, String[] names, int[] types, String catalog, String schemaFilter, String tableFilter)
            throws SQLException
    {
        this(dbMeta, names, types);
        // A given catalog must exist and not be a plain file, otherwise the SQLState 08001 error
        // is raised. Without a catalog, the connection's data directory is used both as the
        // directory to scan and as the value reported in entry 0.
        if (catalog != null && !catalog.equals(""))
        {
            catalogDir = new File(catalog);
            if (catalogDir.exists() && !catalogDir.isFile())
            {
                catalogPath = catalog;
            } else
            {
                throw new SQLException("[CsvDriver] Catalog '" + catalog + "' not exists.", "08001");
            }
        } else
        {
            catalogDir = new File(catalogPath = dbMeta.connection.dataDirectory);
        }
        if (schemaFilter != null && !schemaFilter.equals(""))
        {
            // With a schema filter the schemas are the matching subdirectories of the catalog;
            // without one there is a single schema, the connection's default or "".
            schemaNames = listMatchingFiles(catalogDir, schemaFilter, false);
        } else
        {
            schemaNames = new String[1];
            schemaNames[0] = dbMeta.connection.defaultSchema == null ? "" : dbMeta.connection.defaultSchema;
        }
        // next() writes rowValues entries 0 to 4 when listing tables and 0 to 17 when listing
        // columns, so names must have at least that many entries.
        columnCount = names.length;
        rowValues = new String[columnCount];
        this.tableFilter = tableFilter;
    }

    public boolean next() throws SQLException
    {
        if (columnCount == 0)
        {
            return false;
        }
        // In fixed-row mode schemaIndex serves as the row cursor.
        if (rows != null)
        {
            if (schemaIndex >= rows.length)
            {
                return false;
            }
            for (int col = 0; col < columnCount; col++)
            {
                rowValues[col] = rows[schemaIndex][col];
            }
            schemaIndex++;
            return true;
        }
        // Each call emits one row, and schemas with no matching tables are skipped by recursing.
        // With schemas a and b where a holds t1 and t2, calls yield (a,t1), (a,t2), then
        // tableIndex wraps to 0 and schemaIndex moves to b.
        if (schemaIndex >= schemaNames.length)
        {
            return false;
        }
        rowValues[0] = catalogPath;
        rowValues[1] = schemaNames[schemaIndex];
        if (tableNames == null)
        {
            // Tables are the matching data files of the schema directory, named with or without
            // the connection's extension as listMatchingFiles decides.
            tableNames = listMatchingFiles(new File(catalogDir, rowValues[1]), tableFilter, true);
            if (tableNames.length == 0)
            {
                tableNames = null;
                schemaIndex++;
                return next();
            }
        }
        rowValues[2] = tableNames[tableIndex];
        if (columnFilter != null)
        {
            if (columnMetaData == null)
            {
                // Column details come from running SELECT * on the table in its schema directory,
                // named from the connection's own. The statement stays open while that table's
                // columns are emitted and is closed when moving on.
                statement = databaseMetaData.connection.createStatement();
                columnMetaData = statement.executeQuery("SELECT * FROM \"" + (databaseMetaData.connection.defaultSchema == null ? "" : "../")
                        + rowValues[1] + "/" + tableNames[tableIndex] + "\"").getMetaData();
                metaColumnCount = columnMetaData.getColumnCount();
            }
            String columnName;
            // Skips columns whose names fail the filter; when columnIndex passes the last column,
            // the cursors move to the next table or schema, the statement is closed and the search
            // restarts through recursion.
            for (columnName = columnMetaData.getColumnName(columnIndex); !matchesLike(columnName,
                    columnFilter); columnName = columnMetaData.getColumnName(columnIndex))
            {
                if (++columnIndex > metaColumnCount)
                {
                    columnMetaData = null;
                    if (++tableIndex >= tableNames.length)
                    {
                        tableNames = null;
                        tableIndex = 0;
                        schemaIndex++;
                    }
                    columnIndex = 1;
                    statement.close();
                    return next();
                }
            }
            // Entries 3 to 17 describe the matched column from the query metadata: name, type code
            // and type name as text, display size, scale, radix 10, nullability code, the 1-based
            // ordinal and "YES"; the other entries stay null.
            rowValues[3] = columnName;
            rowValues[4] = String.valueOf(columnMetaData.getColumnType(columnIndex));
            rowValues[5] = columnMetaData.getColumnTypeName(columnIndex);
            rowValues[6] = String.valueOf(columnMetaData.getColumnDisplaySize(columnIndex));
            rowValues[7] = null;
            rowValues[8] = String.valueOf(columnMetaData.getScale(columnIndex));
            rowValues[9] = "10";
            rowValues[10] = String.valueOf(columnMetaData.isNullable(columnIndex));
            rowValues[11] = null;
            rowValues[12] = null;
            rowValues[13] = null;
            rowValues[14] = null;
            rowValues[15] = null;
            rowValues[16] = String.valueOf(columnIndex);
            rowValues[17] = "YES";
            columnIndex++;
            // More columns remain, so the table cursor stays put; otherwise the column state is
            // reset and the statement closed, and the code below advances the table for the next
            // call while still returning this row.
            if (columnIndex <= metaColumnCount)
            {
                return true;
            }
            columnIndex = 1;
            columnMetaData = null;
            statement.close();
        } else
        {
            // In table mode entry 3 is the type "TABLE" and entry 4 is null.
            rowValues[3] = "TABLE";
            rowValues[4] = null;
        }
        if (++tableIndex >= tableNames.length)
        {
            tableNames = null;
            tableIndex = 0;
            schemaIndex++;
        }
        return true;
    }

    public String getString(int index) throws SQLException
    {
        // Index is 1-based; 0 or anything above columnCount raises S1002.
        if (index < 1 || index > columnCount)
        {
            throw new SQLException("[CsvDriver] A column index: " + index + " out of range.", "S1002");
        }
        String value = rowValues[index - 1];
        // Each typed getter goes through here, so wasNull reflects the last value read by any of
        // them.
        lastWasNull = value == null;
        return value;
    }

    public String getString(String name) throws SQLException
    {
        return getString(findColumn(name));
    }

    public void close() throws SQLException
    {
        // the statement that reads the columns of the current table
        if (statement != null)
        {
            statement.close();
        }
    }

    public boolean wasNull() throws SQLException
    {
        return lastWasNull;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    public InputStream getUnicodeStream(String name) throws SQLException
    {
        return getUnicodeStream(findColumn(name));
    }

    public InputStream getUnicodeStream(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        int length = value.length();
        // two bytes per char, high byte first
        byte[] bytes = new byte[length * 2];
        for (int pos = 0; pos < length; pos++)
        {
            char ch = value.charAt(pos);
            // 'A' (0x0041) becomes the bytes 0x00 and 0x41.
            bytes[2 * pos] = (byte) (ch >> 8);
            bytes[2 * pos + 1] = (byte) ch;
        }
        return new ByteArrayInputStream(bytes);
    }

    public Timestamp getTimestamp(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        try
        {
            // Parsing uses the JVM default locale and the default date-time style, not the table's
            // own locale or pattern; any parse failure becomes S1004.
            return new Timestamp(DateFormat.getDateTimeInstance().parse(value).getTime());
        } catch (Exception e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a time.", "S1004");
        }
    }

    public Timestamp getTimestamp(String name) throws SQLException
    {
        return getTimestamp(findColumn(name));
    }

    public Time getTime(String name) throws SQLException
    {
        return getTime(findColumn(name));
    }

    public Time getTime(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        try
        {
            return new Time(DateFormat.getTimeInstance().parse(value).getTime());
        } catch (Exception e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a time.", "S1004");
        }
    }

    public short getShort(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0;
        }
        try
        {
            // A null cell gives 0, while text that is not a number or is out of range, such as
            // "40000", raises S1004.
            return Short.parseShort(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a short.", "S1004");
        }
    }

    public short getShort(String name) throws SQLException
    {
        return getShort(findColumn(name));
    }

    public Object getObject(int index) throws SQLException
    {
        // columnTypes is indexed by position, so it needs at least columnCount entries.
        if (index < 1 || index > columnCount)
        {
            throw new SQLException("[CsvDriver] A column index: " + index + " out of range.", "S1002");
        }
        // Any other type, dates and decimals included, comes back as the raw String. A null cell in
        // a mapped column yields a zero or false wrapper, not null.
        switch (columnTypes[index - 1])
        {
            case Types.BIT:
                return Boolean.valueOf(getBoolean(index));
            case Types.TINYINT:
                return Byte.valueOf(getByte(index));
            case Types.BIGINT:
                return Long.valueOf(getLong(index));
            case Types.INTEGER:
                return Integer.valueOf(getInt(index));
            case Types.SMALLINT:
                return Short.valueOf(getShort(index));
            case Types.DOUBLE:
                return Double.valueOf(getDouble(index));
            default:
                return getString(index);
        }
    }

    public Object getObject(String name) throws SQLException
    {
        return getObject(findColumn(name));
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        if (metaData == null)
        {
            // Created once and returned on later calls.
            metaData = new CsvResultSetMetaData2(this);
        }
        return metaData;
    }

    public long getLong(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0L;
        }
        try
        {
            return Long.parseLong(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a long.", "S1004");
        }
    }

    public long getLong(String name) throws SQLException
    {
        return getLong(findColumn(name));
    }

    public int getInt(String name) throws SQLException
    {
        return getInt(findColumn(name));
    }

    public int getInt(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a integer.", "S1004");
        }
    }

    public float getFloat(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0.0F;
        }
        try
        {
            return Float.valueOf(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a float.", "S1004");
        }
    }

    public float getFloat(String name) throws SQLException
    {
        return getFloat(findColumn(name));
    }

    public double getDouble(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0.0;
        }
        try
        {
            return Double.valueOf(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a double.", "S1004");
        }
    }

    public double getDouble(String name) throws SQLException
    {
        return getDouble(findColumn(name));
    }

    public Date getDate(String name) throws SQLException
    {
        return getDate(findColumn(name));
    }

    public Date getDate(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        try
        {
            return new Date(DateFormat.getDateInstance().parse(value).getTime());
        } catch (Exception e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a date.", "S1004");
        }
    }

    public String getCursorName() throws SQLException
    {
        return null;
    }

    public byte[] getBytes(String name) throws SQLException
    {
        return getBytes(findColumn(name));
    }

    public byte[] getBytes(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        // Encodes with the platform default charset.
        return value.getBytes();
    }

    public byte getByte(String name) throws SQLException
    {
        return getByte(findColumn(name));
    }

    public byte getByte(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return 0;
        }
        try
        {
            return Byte.parseByte(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value '" + value + "' cannot be parsed as a byte.", "S1004");
        }
    }

    public boolean getBoolean(String name) throws SQLException
    {
        return getBoolean(findColumn(name));
    }

    public boolean getBoolean(int index) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return false;
        }
        // Only "true" in any case, "1", "1." and "1.0" give true; any other text, such as "yes" or
        // "2", gives false without an error.
        if (!value.equalsIgnoreCase("true") && !value.equals("1") && !value.equals("1.") && !value.equals("1.0"))
        {
            return false;
        }
        return true;
    }

    public InputStream getBinaryStream(String name) throws SQLException
    {
        return getBinaryStream(findColumn(name));
    }

    public InputStream getBinaryStream(int index) throws SQLException
    {
        byte[] bytes = getBytes(index);
        if (bytes == null)
        {
            return null;
        }
        return new ByteArrayInputStream(bytes);
    }

    public BigDecimal getBigDecimal(int index, int scale) throws SQLException
    {
        String value = getString(index);
        if (value == null)
        {
            return null;
        }
        BigDecimal decimal;
        try
        {
            // Text with grouping, such as "1,000", is rejected here and reported as S1004.
            decimal = new BigDecimal(value);
        } catch (NumberFormatException e)
        {
            throw new SQLException("[CsvDriver] A value " + value + " cannot be parsed as a BigDecimal.", "S1004");
        }
        try
        {
            // setScale without a rounding mode can only add or drop zeros. "1.2" at scale 3 gives
            // 1.200, while "1.25" at scale 1 would need rounding and is reported as S1094. A negative
            // scale keeps the value as written.
            if (scale >= 0)
            {
                decimal = decimal.setScale(scale);
            }
            return decimal;
        } catch (Exception e)
        {
            throw new SQLException("[CsvDriver] A value " + value
                    + " cannot be parsed as a BigDecimal. Invalid scale value '" + scale + "'.", "S1094");
        }
    }

    public BigDecimal getBigDecimal(String name, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(name), scale);
    }

    public InputStream getAsciiStream(int index) throws SQLException
    {
        // Returns the same default-charset bytes as getBinaryStream.
        return getBinaryStream(index);
    }

    public InputStream getAsciiStream(String name) throws SQLException
    {
        return getAsciiStream(findColumn(name));
    }

    public int findColumn(String name) throws SQLException
    {
        // Case-sensitive, exact comparison; the first matching name wins and an unknown name
        // raises S0022.
        for (int position = 0; position < columnNames.length; position++)
        {
            if (columnNames[position].equals(name))
            {
                return position + 1;
            }
        }
        throw new SQLException("[CsvDriver] Column '" + name + "' not found.", "S0022");
    }

    public void clearWarnings() throws SQLException
    {
    }

    // Case-insensitive match of a value against an SQL LIKE pattern ('%', '_', '\' escape).
    static boolean matchesLike(String value, String pattern)
    {
        // Traced for pattern "a%c" on "abc": 'a' matches and valuePos becomes 1, '%' sets
        // wildcardStart to 1, 'c' is skipped inside the wildcard, and at the end "abc" ends with
        // "c" and 3 - 1 >= 1, so it matches.
        String lowerValue = value.toLowerCase();
        char[] patternChars = pattern.toLowerCase().toCharArray();
        char[] valueChars = lowerValue.toCharArray();
        int valuePos = 0;
        boolean inWildcard = false;
        int wildcardStart = 0;
        boolean escaped = false;
        // Matching is leftmost with no backtracking. After '%' no literal characters are consumed;
        // the text up to the next wildcard, its escapes removed, is located at its first occurrence
        // from valuePos, and text after the last '%' must be a suffix of the value's rest.
        for (int p = 0; p < patternChars.length; p++)
        {
            char c = patternChars[p];
            // The backslash itself is never compared; the character after it is matched literally,
            // so "a\_b" matches "a_b" but not "axb".
            if (!escaped && c == '\\')
            {
                escaped = true;
            } else if (!escaped && c == '%')
            {
                if (inWildcard)
                {
                    // Text between two '%' signs: for "%ab%" on "xaby", "ab" is found at 1 and
                    // valuePos moves to 3, and the trailing '%' then accepts the rest.
                    String segment = new String(patternChars, wildcardStart + 1, p - wildcardStart - 1).replaceAll("\\\\(.)", "$1");
                    int found = lowerValue.indexOf(segment, valuePos);
                    if (found == -1)
                    {
                        return false;
                    }
                    valuePos = found + segment.length();
                }
                wildcardStart = p;
                inWildcard = true;
            } else if (!escaped && c == '_')
            {
                // '_' right after '%' takes one character and leaves the '%' open.
                if (inWildcard && wildcardStart == p - 1)
                {
                    wildcardStart = p;
                } else if (inWildcard)
                {
                    String segment = new String(patternChars, wildcardStart + 1, p - wildcardStart - 1).replaceAll("\\\\(.)", "$1");
                    int found = lowerValue.indexOf(segment, valuePos);
                    if (found == -1)
                    {
                        return false;
                    }
                    valuePos = found + segment.length();
                    inWildcard = false;
                }
                // '_' consumes exactly one character; passing the end of the value means no match.
                valuePos++;
                if (valuePos > valueChars.length)
                {
                    return false;
                }
            } else if (!inWildcard)
            {
                if (valuePos >= valueChars.length || valueChars[valuePos] != c)
                {
                    return false;
                }
                valuePos++;
                escaped = false;
            } else
            {
                // an escaped character inside the text after '%' is kept as text
                escaped = false;
            }
        }
        if (inWildcard)
        {
            if (wildcardStart == patternChars.length - 1)
            {
                return true;
            }
            String suffix = new String(patternChars, wildcardStart + 1, patternChars.length - wildcardStart - 1).replaceAll("\\\\(.)", "$1");
            if (lowerValue.endsWith(suffix) && lowerValue.length() - suffix.length() >= valuePos)
            {
                return true;
            }
            return false;
        }
        // Without a trailing wildcard the whole value must be consumed, so "ab" does not match
        // "abc".
        if (valuePos == valueChars.length)
        {
            return true;
        }
        return false;
    }

    // Lists the data files (wantFile) or the directories (!wantFile) in directory whose names match pattern.
    private String[] listMatchingFiles(File directory, String pattern, boolean wantFile)
    {
        // A directory that cannot be listed yields null instead of an empty array; an empty or
        // null pattern becomes "%".
        String[] names = directory.list();
        if (names == null)
        {
            return null;
        }
        if (pattern == null || pattern.equals(""))
        {
            pattern = "%";
        }
        Vector vector = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            // Only files ending in .txt, .csv or the connection's extension count, and never
            // schema.ini; a directory counts whatever its name. The XOR keeps plain files when
            // wantFile is set and non-files otherwise.
            if ((!wantFile || name.endsWith(".txt") || name.endsWith(".csv") || name.endsWith(databaseMetaData.connection.fileExtension))
                    && !name.equalsIgnoreCase("schema.ini")
                    && !(wantFile ^ new File(directory, name).isFile()))
            {
                // A name that matches as written is kept whole; otherwise the connection's
                // extension is removed and the base name tried, and a hit is returned without the
                // extension, so with extension ".csv" the file "orders.csv" and pattern "orders"
                // give "orders".
                if (matchesLike(name, pattern))
                {
                    vector.addElement(name);
                } else if (name.endsWith(databaseMetaData.connection.fileExtension))
                {
                    String baseName = name.substring(0, name.length() - databaseMetaData.connection.fileExtension.length());
                    if (matchesLike(baseName, pattern))
                    {
                        vector.addElement(baseName);
                    }
                }
            }
        }
        // Results keep the order in which File.list returned the names, which the platform does
        // not guarantee.
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
}
