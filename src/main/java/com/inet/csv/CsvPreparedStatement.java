/*
 * Implements a JDBC prepared statement over CSV tables. The constructor classifies the trimmed SQL
 * into a mode, parses it once with placeholders, and records how many parameters there are and
 * where each one lands. The setters convert each value and send it to one of two places: in mode
 * 1, into the parsed table's string values, checked against column type, nullability and
 * precision; in the other modes, into row or column writers together with a type code. Each setter
 * marks its slot in paramSet, and execution of the parameterised modes refuses to run until every
 * slot is marked.
 */
package com.inet.csv;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parsing and execution helpers come from the CsvStatement hierarchy; this class adds parameter
 * binding and the checks that all parameters are bound.
 */
public class CsvPreparedStatement extends CsvStatement implements PreparedStatement {
    /**
     * Trimmed SQL, reused for logging and passed whole to the create and drop execution.
     */
    private String sqlText;

    /**
     * Parsed target of a mode 1 statement; its values array receives converted strings and its
     * tableInfo supplies column rules, date style and locale.
     */
    private CsvResultData table;

    private CsvUpdateCommand updateCommand;

    /**
     * Parsed form of a mode 6 statement, handed to executeSelect; it supplies the parameter column
     * indexes and the row writer.
     */
    private CsvDatabase selectCommand;

    /**
     * Parsed form of a mode 2 statement; its columnWriters hold the per-row placeholder values
     * addressed through paramColumnMap.
     */
    private CsvCommand insertCommand;

    /**
     * Total number of placeholders; stays 0 for modes with no parse step (4, 5), so every setter
     * then fails the index check.
     */
    private int paramCount;

    /**
     * Maps a zero-based parameter position to a column index. In mode 2 it covers only the
     * positions after fixedParamCount.
     */
    private int[] columnIndexes;

    /**
     * One flag per parameter, set only after a value is stored successfully; checkAllParamsSet
     * reads it before execution.
     */
    private boolean[] paramSet;

    /**
     * Statement kind from getStatementType: 1 table, 2 insert, 3 update, 4 create, 5 drop, 6
     * select, as the constructor and executeUpdate dispatch on it.
     */
    private byte mode;

    private CsvRowWriter rowWriter;

    /**
     * Number of mode 2 placeholders that live in column writers; these always take the lowest
     * parameter positions.
     */
    private int fixedParamCount;

    // [0][param] = position inside the column writer, [1][param] = index of the column writer
    private int[][] paramColumnMap;

    /**
     * The constructor parses once with the placeholder flag set; later calls only fill values into
     * the parsed structures. A mode not listed in the switch leaves every command null and
     * paramCount 0.
     */
    CsvPreparedStatement(CsvConnection connection, String sql) throws SQLException {
        super(connection);
        this.sqlText = sql.trim();
        this.mode = getStatementType(this.sqlText);
        switch (this.mode) {
        case 1:
            this.table = parseTable(this.sqlText, true);
            this.columnIndexes = this.table.paramIndexes;
            if (this.columnIndexes != null) this.paramCount = this.columnIndexes.length;
            break;

        case 2:
            this.insertCommand = parseInsert(this.sqlText, true);
            this.fixedParamCount = this.insertCommand.paramCount;
            this.paramColumnMap = new int[2][this.fixedParamCount];
            // Flattens the per-row placeholder lists in row order. The lists' total length must
            // not exceed insertCommand.paramCount, or the map overflows. Example: rowParamColumns
            // {{0,2}, null, {1}} gives map[0] = {0,2,1} and map[1] = {0,0,2}, and the null row is
            // skipped.
            int pos = 0;
            for (int row = 0; row < this.insertCommand.rowParamColumns.length; row++) {
                if (this.insertCommand.rowParamColumns[row] != null) {
                    for (int col = 0; col < this.insertCommand.rowParamColumns[row].length; col++) {
                        this.paramColumnMap[0][pos] = this.insertCommand.rowParamColumns[row][col];
                        this.paramColumnMap[1][pos] = row;
                        pos++;
                    }
                }
            }
            // Placeholders held by the row writer are numbered after the fixed ones. With 3 fixed
            // and 2 row-writer placeholders, paramCount is 5.
            this.paramCount = this.fixedParamCount;
            this.rowWriter = this.insertCommand.rowWriter;
            this.columnIndexes = this.insertCommand.paramIndexes;
            if (this.columnIndexes != null) this.paramCount += this.columnIndexes.length;
            break;

        case 3:
            this.updateCommand = parseUpdate(this.sqlText, true);
            this.columnIndexes = this.updateCommand.paramIndexes;
            this.rowWriter = this.updateCommand.rowWriter;
            if (this.columnIndexes != null) this.paramCount = this.columnIndexes.length;
            break;

        case 6:
            this.selectCommand = parseSelect(this.sqlText, true);
            this.columnIndexes = this.selectCommand.paramIndexes;
            this.rowWriter = this.selectCommand.rowWriter;
            if (this.columnIndexes != null) this.paramCount = this.columnIndexes.length;
            break;
        }
        // Sized after the switch so that every mode, including those with no parameters, gets an
        // array matching paramCount.
        this.paramSet = new boolean[this.paramCount];
    }

    public void setUnicodeStream(int index, InputStream stream, int length) throws SQLException {
        if (stream == null) {
            setNull(index, 0);
            return;
        }
        // The length is in bytes and each readChar consumes two, so an odd length drops the last
        // byte. For example, length 7 reads at most 3 chars.
        int strLen = length / 2;
        char[] buffer = new char[strLen];
        int position = 0;
        DataInputStream input = new DataInputStream(stream);
        try {
            while (position < strLen) {
                buffer[position] = input.readChar();
                position++;
            }
        } catch (EOFException e) {
            // end of stream reached
        } catch (Exception e) {
            throw new SQLException("[CsvDriver] " + e, "S1000");
        }
        String value = new String(buffer, 0, position);
        // Mode 1 stores strings checked against the table column. The other modes pass the string
        // to the writer with type code 11, the code every string-valued setter uses.
        if (this.mode == 1) setStringValue(index, value); else setTypedValue(index, value, (byte) 11);
    }

    public void setTimestamp(int index, Timestamp timestamp) throws SQLException {
        if (timestamp == null) {
            setNull(index, 0);
            return;
        }
        // Mode 1 formats the timestamp with the table's date style and locale. The other modes
        // pass the object with code 13, shared by all date and time setters.
        if (this.mode == 1) setFormattedValue(index, timestamp); else setTypedValue(index, timestamp, (byte) 13);
    }

    public void setTime(int index, Time time) throws SQLException {
        if (time == null) {
            setNull(index, 0);
            return;
        }
        if (this.mode == 1) setFormattedValue(index, time); else setTypedValue(index, time, (byte) 13);
    }

    public void setString(int index, String str) throws SQLException {
        if (str == null) {
            setNull(index, 0);
            return;
        }
        if (this.mode == 1) setStringValue(index, str); else setTypedValue(index, str, (byte) 11);
    }

    public void setShort(int index, short value) throws SQLException {
        // Numeric setters all use type code 12 outside mode 1, and the decimal string form inside
        // it.
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Short.valueOf(value), (byte) 12);
    }

    public void setObject(int index, Object value) throws SQLException {
        if (value == null) {
            setNull(index, 0);
            return;
        }
        // Date is tested before falling back to toString, so java.sql.Date, Time and Timestamp
        // values are formatted for the column rather than stringified.
        if (this.mode == 1) {
            if (value instanceof Date) {
                setFormattedValue(index, value);
            } else {
                setStringValue(index, value.toString());
            }
        } else {
            // Outside mode 1, Number and Date keep their objects with codes 12 and 13; anything
            // else becomes its string with code 11.
            if (value instanceof Number) setTypedValue(index, value, (byte) 12); else {
                if (value instanceof Date) setTypedValue(index, value, (byte) 13); else {
                    setTypedValue(index, value.toString(), (byte) 11);
                }
            }
        }
    }

    public void setObject(int index, Object value, int sqlType) throws SQLException {
        // Passes scale 0, so a BigDecimal is rounded to a whole number by the four-argument form.
        // For example, 2.5 becomes 2 and 2.6 becomes 3.
        setObject(index, value, sqlType, 0);
    }

    public void setObject(int index, Object value, int sqlType, int scale) throws SQLException {
        if (value == null) {
            setNull(index, 0);
        } else {
            if (value instanceof BigDecimal) {
                try {
                    // Any failure here is reported as S1009, not passed through.
                    value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_DOWN);
                } catch (Exception e) {
                    throw new SQLException("[CsvDriver] Invalid scale value", "S1009");
                }
            }
            // Numeric types accept only Number values, character types accept anything via its
            // string form, and DATE/TIME/TIMESTAMP accept only Date values.
            switch (sqlType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                if (value instanceof Number) {
                    if (this.mode == 1) setStringValue(index, value.toString()); else setTypedValue(index, value, (byte) 12);
                } else throw new SQLException("[CsvDriver] Can't convert the parameter to target Sql type", "S1009");
                break;

            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                if (this.mode == 1) setStringValue(index, value.toString()); else setTypedValue(index, String.valueOf(value), (byte) 11);
                break;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                if (value instanceof Date) {
                    if (this.mode == 1) setFormattedValue(index, value); else setTypedValue(index, value, (byte) 13);
                } else throw new SQLException("[CsvDriver] Can't convert the parameter to target Sql type", "S1009");
                break;

            // Any JDBC type not listed, for example BLOB or BOOLEAN, is refused even when the
            // value itself could be converted.
            default:
                throw new SQLException("[CsvDriver] Invalid target sql type.", "S1009");
            }
        }
    }

    /**
     * The sqlType argument is ignored. In mode 1 a null goes through setStringValue, which rejects
     * it for non-nullable columns; in the other modes it is stored with type code 0.
     */
    public void setNull(int index, int sqlType) throws SQLException {
        if (this.mode == 1) setStringValue(index, null);
        else setTypedValue(index, null, (byte) 0);
    }

    public void setLong(int index, long value) throws SQLException {
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Long.valueOf(value), (byte) 12);
    }

    public void setInt(int index, int value) throws SQLException {
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Integer.valueOf(value), (byte) 12);
    }

    public void setFloat(int index, float value) throws SQLException {
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Float.valueOf(value), (byte) 12);
    }

    public void setDouble(int index, double value) throws SQLException {
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Double.valueOf(value), (byte) 12);
    }

    public void setDate(int index, java.sql.Date date) throws SQLException {
        if (date == null) {
            setNull(index, 0);
            return;
        }
        if (this.mode == 1) setFormattedValue(index, date); else setTypedValue(index, date, (byte) 13);
    }

    public void setBytes(int index, byte[] array) throws SQLException {
        if (array == null) {
            setNull(index, 0);
            return;
        }
        // Decodes the bytes with the platform default charset, so the same array can produce
        // different strings on different systems.
        String str = new String(array);
        if (this.mode == 1) setStringValue(index, str); else setTypedValue(index, str, (byte) 11);
    }

    public void setByte(int index, byte value) throws SQLException {
        if (this.mode == 1) setStringValue(index, String.valueOf(value)); else setTypedValue(index, Byte.valueOf(value), (byte) 12);
    }

    public void setBoolean(int index, boolean b) throws SQLException {
        // Booleans are stored as 1 or 0: as a string in mode 1 and as an Integer with code 12
        // otherwise.
        if (this.mode == 1) setStringValue(index, b ? "1" : "0"); else setTypedValue(index, Integer.valueOf(b ? 1 : 0), (byte) 12);
    }

    public void setBinaryStream(int index, InputStream stream, int length) throws SQLException {
        // Binary data gets the same byte-per-character treatment as ASCII, with no charset
        // decoding.
        setAsciiStream(index, stream, length);
    }

    public void setBigDecimal(int index, BigDecimal number) throws SQLException {
        if (number == null) {
            setNull(index, 0);
            return;
        }
        if (this.mode == 1) setStringValue(index, number.toString()); else setTypedValue(index, number, (byte) 12);
    }

    public void setAsciiStream(int index, InputStream stream, int length) throws SQLException {
        if (stream == null) {
            setNull(index, 0);
            return;
        }
        // Each byte read becomes one char, up to length chars or the end of the stream. A length
        // of 0 yields an empty string.
        char[] buffer = new char[length];
        int position = 0;
        int character;
        try {
            while ((character = stream.read()) != -1 && position < length) {
                buffer[(position++)] = ((char) character);
            }
        } catch (Exception e) {
            throw new SQLException("[CsvDriver] " + e, "S1000");
        }
        String str = new String(buffer, 0, position);
        if (this.mode == 1) setStringValue(index, str); else setTypedValue(index, str, (byte) 11);
    }

    public int executeUpdate() throws SQLException {
        if (CsvDriver.isLogging()) {
            CsvDatabase.logger.log("PreparedStatement.executeUpdate(" + this.sqlText + ")");
        }
        // The read-only check comes before dispatch, so it also blocks create and drop, which take
        // no parameters.
        if (CsvDatabase.readOnly) throw new SQLException("[CsvDriver] Connection in read only mode.", "S1008");
        switch (this.mode) {
        case 1:
            checkAllParamsSet();
            return executeTable(this.table);

        case 2:
            checkAllParamsSet();
            return executeInsert(this.insertCommand);

        case 3:
            checkAllParamsSet();
            return executeUpdateCommand(this.updateCommand);

        // Create and drop run straight from the SQL text and skip the parameter check, since they
        // have no placeholders.
        case 4:
            return executeCreate(this.sqlText);

        case 5:
            return executeDrop(this.sqlText);
        }
        // A select (mode 6) or an unknown mode runs nothing here and reports 0 rows.
        return 0;
    }

    public ResultSet executeQuery() throws SQLException {
        if (CsvDriver.isLogging()) {
            CsvDatabase.logger.log("PreparedStatement.executeQuery(" + this.sqlText + ")");
        }
        // A non-select is run as an update and yields no result set, so callers get null rather
        // than an exception.
        if (this.mode != 6) {
            executeUpdate();
            return null;
        }
        checkAllParamsSet();
        return executeSelect(this.selectCommand);
    }

    public boolean execute() throws SQLException {
        // The result set of the select stays open with the statement, where getResultSet() finds it.
        if (this.mode == 6) {
            executeQuery();
            return true;
        }
        // Returns false for all non-select modes, matching the JDBC convention that only a result
        // set makes execute return true.
        executeUpdate();
        return false;
    }

    public void clearParameters() throws SQLException {
        // Stored values stay in the table or writers; only the flags are reset, so each parameter
        // must be set again before the next execution.
        for (int i = 0; i < this.paramCount; i++) {
            this.paramSet[i] = false;
        }
    }

    private void checkParamIndex(int index) throws SQLException {
        // Indexes are 1-based as in JDBC. An index of 0 or above paramCount is rejected before any
        // array is touched.
        if ((index < 1) || (index > this.paramCount)) throw new SQLException("[CsvDriver] Parameter index '" + index + "' out of range.", "S1009");
    }

    private void setTypedValue(int index, Object value, byte type) throws SQLException {
        checkParamIndex(index);
        // Switches to a zero-based position for paramColumnMap, columnIndexes and paramSet.
        index--;
        try {
            if (this.mode == 2) {
                // Mode 2 splits the positions: those below fixedParamCount go to a row's column
                // writer, the rest to the row writer. With fixedParamCount 3, parameter 5 becomes
                // position 4 and uses columnIndexes[1].
                if (index < this.fixedParamCount) {
                    CsvColumnWriter columnWriter = this.insertCommand.columnWriters[this.paramColumnMap[1][index]];
                    columnWriter.setType(type, this.paramColumnMap[0][index]);
                    columnWriter.setValue(value, this.paramColumnMap[0][index]);
                } else {
                    this.rowWriter.setType(type, this.columnIndexes[index - this.fixedParamCount]);
                    this.rowWriter.setValue(value, this.columnIndexes[index - this.fixedParamCount]);
                }
            } else {
                this.rowWriter.setType(type, this.columnIndexes[index]);
                this.rowWriter.setValue(value, this.columnIndexes[index]);
            }
        } catch (ArithmeticException e) {
            throw new SQLException("[CsvDriver] " + e.getMessage(), "37000");
        }
        paramSet[index] = true;
    }

    /**
     * Used only in mode 1; it relies on table being parsed, which only the mode 1 constructor path
     * does.
     */
    private void setStringValue(int index, String value) throws SQLException {
        checkParamIndex(index);
        index--;
        String convertedValue = null;
        ColumnInfo column = this.table.tableInfo.columns[this.columnIndexes[index]];
        if (value == null) {
            if (!column.nullable) throw new SQLException("[CsvDriver] Column '" + column.name + "' can't contain null values.", "S1009");
        } else {
            // convertValue returns null when the text does not fit the column. The error message
            // then shows the declared type, for example DECIMAL(10,2) for precision 10 and scale
            // 2, or VARCHAR(10) when the scale is 0.
            convertedValue = convertValue(value, column, this.table.tableInfo);
            if (convertedValue == null) {
                StringBuffer typeStr = new StringBuffer(column.typeName);
                if (column.precision != 0) {
                    typeStr.append('(');
                    typeStr.append(column.precision);
                    if (column.scale != 0) {
                        typeStr.append(',');
                        typeStr.append(column.scale);
                    }
                    typeStr.append(')');
                }
                throw new SQLException("[CsvDriver] Parameter value '" + value + "' or parameter length does not match column '" + column.name + "' data type " + typeStr, "S1009");
            }
        }
        // A null value is stored as null only after the nullable check above has passed.
        this.table.values[this.columnIndexes[index]] = convertedValue;
        paramSet[index] = true;
    }

    /**
     * Called only with a Date value in mode 1. The column's declared type chooses between date,
     * time or date-time formatting, using the table's dateStyle and locale.
     */
    private void setFormattedValue(int index, Object value) throws SQLException {
        checkParamIndex(index);
        index--;
        String convertedValue = null;
        ColumnInfo column = this.table.tableInfo.columns[this.columnIndexes[index]];
        if (value == null && !column.nullable) {
            throw new SQLException("[CsvDriver] Column '" + column.name + "' can't contain null values.", "S1009");
        }
        switch (column.type) {
        case Types.DATE:
            convertedValue = DateFormat.getDateInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            break;

        case Types.TIME:
            convertedValue = DateFormat.getTimeInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            break;

        case Types.TIMESTAMP:
            convertedValue = DateFormat.getDateTimeInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            break;

        // Character and untyped columns pick the format from the value's class: Time gives a time,
        // Timestamp a date-time, and any other Date a date only.
        case Types.NULL:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            if (value instanceof Time) {
                convertedValue = DateFormat.getTimeInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            } else if (value instanceof Timestamp) {
                convertedValue = DateFormat.getDateTimeInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            } else {
                convertedValue = DateFormat.getDateInstance(this.table.tableInfo.dateStyle, this.table.tableInfo.locale).format(value);
            }
            break;

        }
        // Only date/time, character and untyped (NULL) columns accept a date/time value. All others
        // are rejected after formatting.
        switch (column.type) {
        case Types.NULL:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            break;

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            // character columns store the formatted value quoted
            convertedValue = '"' + convertedValue + '"';
            break;

        default:
            throw new SQLException("[CsvDriver] Can't insert into column '" + column.name + "' with data type " + column.typeName + " a date/time value.", "S1009");

        }
        // The length check leaves out the added quotes.
        if ((column.precision > 0) && (convertedValue.length() - (convertedValue.startsWith("\"") ? 2 : 0) > column.precision)) {
            StringBuffer typeStr = new StringBuffer(column.typeName);
            typeStr.append('(');
            typeStr.append(column.precision);
            if (column.scale > 0) {
                typeStr.append(',');
                typeStr.append(column.scale);
            }
            typeStr.append(')');
            throw new SQLException("[CsvDriver] Parameter value '" + convertedValue + "' or parameter length does not match column '" + column.name + "' data type " + typeStr, "S1009");
        }
        this.table.values[this.columnIndexes[index]] = convertedValue;
        paramSet[index] = true;
    }

    /**
     * Reports the first unset parameter in 1-based form, so callers fix gaps one at a time.
     */
    private void checkAllParamsSet() throws SQLException {
        for (int i = 0; i < this.paramCount; i++) {
            if (!this.paramSet[i]) {
                throw new SQLException("[CsvDriver] Parameter " + (i + 1) + " must be set.", "S1093");
            }
        }
    }

    /**
     * Batch execution and the stream, Calendar, LOB and national-character setters below are not
     * supported and always throw.
     */
    public void addBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Returns null instead of throwing, so callers must handle the absence of result metadata.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // The type name is ignored; the call behaves like the two-argument setNull.
        setNull(parameterIndex, sqlType);
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Only the int-length form of setAsciiStream, above, is implemented; this long-length form
     * throws.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The setters without a length also throw, so streams can only be bound through the int-length
     * ASCII and binary forms.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
