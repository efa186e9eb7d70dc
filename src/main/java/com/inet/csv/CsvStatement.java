package com.inet.csv;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement, and the engine that parses and runs the SQL of the driver over the files of the
 * connection's folder: SELECT, INSERT ... VALUES, INSERT ... SELECT, UPDATE, CREATE TABLE and
 * DROP TABLE.
 */
public class CsvStatement implements Statement {
    CsvConnection settings;

    int maxRows;

    // the open result sets, newest last
    Vector<CsvResultSet> resultSets = new Vector<>();

    private boolean closed;

    CsvStatement(CsvConnection connection) {
        this.settings = connection;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if (CsvDriver.isLogging()) settings.logger.log("Statement.executeQuery(" + sql + ")");
        if (getStatementType(sql) != 6) {
            executeUpdate(sql);
            return null;
        }
        return executeSelect(parseSelect(sql, false));
    }

    public int executeUpdate(String sql) throws SQLException {
        if (CsvDriver.isLogging()) settings.logger.log("Statement.executeUpdate(" + sql + ")");
        if (CsvDatabase.readOnly) throw new SQLException("[CsvDriver] Connection in read only mode.", "S1008");
        switch (getStatementType(sql)) {
        case 1:
            return executeTable(parseTable(sql, false));
        case 2:
            return executeInsert(parseInsert(sql, false));
        case 3:
            return executeUpdateCommand(parseUpdate(sql, false));
        case 4:
            return executeCreate(sql);
        case 5:
            return executeDrop(sql);
        }
        return 0;
    }

    public void close() throws SQLException {
        while (!resultSets.isEmpty()) resultSets.lastElement().close();
        closed = true;
    }

    public int getMaxFieldSize() throws SQLException {
        return 0;
    }

    public void setMaxFieldSize(int max) throws SQLException {
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        maxRows = max;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    public int getQueryTimeout() throws SQLException {
        return 0;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
    }

    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String sql) throws SQLException {
        if (getStatementType(sql) == 6) {
            executeQuery(sql);
            return true;
        }
        executeUpdate(sql);
        return false;
    }

    public ResultSet getResultSet() throws SQLException {
        return resultSets.isEmpty() ? null : resultSets.lastElement();
    }

    public int getUpdateCount() throws SQLException {
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        return false;
    }

    public void setFetchDirection(int direction) throws SQLException {
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
    }

    public int getFetchSize() throws SQLException {
        return 0;
    }

    public int getResultSetConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public void addBatch(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Connection getConnection() throws SQLException {
        return settings;
    }

    public boolean getMoreResults(int current) throws SQLException {
        return false;
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public void setPoolable(boolean poolable) throws SQLException {
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("[CsvDriver] Not a wrapper for " + iface, "S1000");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    /**
     * The type of a statement: 1 INSERT ... VALUES, 2 INSERT ... SELECT, 3 UPDATE, 4 CREATE TABLE,
     * 5 DROP TABLE, 6 SELECT.
     */
    byte getStatementType(String sql) throws SQLException {
        start(sql, false);
        if (accept("SELECT")) return 6;
        if (accept("INSERT")) return (byte) (find("SELECT") < 0 ? 1 : 2);
        if (accept("UPDATE")) return 3;
        if (accept("CREATE") && accept("TABLE")) return 4;
        if (accept("DROP") && accept("TABLE")) return 5;
        throw syntaxError();
    }

    /**
     * SELECT * | col [AS alias], ... FROM table [alias], ... [WHERE cond] [ORDER BY col [ASC|DESC]]
     */
    CsvDatabase parseSelect(String sql, boolean params) throws SQLException {
        start(sql, params);
        expect("SELECT");
        int listStart = pos;
        pos = find("FROM");
        if (pos < 0) throw syntaxError();
        pos++;
        int[] fromOrder = parseFrom();
        int wherePos = pos;
        int orderPos = find("ORDER");
        CsvDatabase database = new CsvDatabase();
        if (orderPos >= 0) {
            pos = orderPos + 1;
            expect("BY");
            int[] key = resolve(next());
            boolean descending = accept("DESC");
            if (!descending) accept("ASC");
            expectEnd(tokens.length);
            // the sort key's table goes first, so that the rows come in its order
            for (int table = key[1]; table > 0; table--) {
                swap(scope, table, table - 1);
                swap(aliases, table, table - 1);
            }
            for (int i = 0; i < fromOrder.length; i++) {
                if (fromOrder[i] == key[1]) fromOrder[i] = 0;
                else if (fromOrder[i] < key[1]) fromOrder[i]++;
            }
            database.orderBy = new int[][] { { key[0] }, { 0 } };
            database.orderDirections = new boolean[] { descending };
        }
        database.tables = scope;
        Vector<int[]> list = new Vector<>();
        pos = listStart;
        if (accept("*")) {
            for (int table : fromOrder) {
                for (int column = 1; column <= scope[table].columns.length; column++) list.add(new int[] { column, table });
            }
        } else {
            do {
                int[] ref = resolve(next());
                if (accept("AS")) scope[ref[1]].columns[ref[0] - 1].alias = next();
                list.add(ref);
            } while (accept(","));
        }
        if (!is("FROM")) throw syntaxError();
        database.columnMap = new int[2][list.size()];
        for (int i = 0; i < list.size(); i++) {
            database.columnMap[0][i] = list.get(i)[0];
            database.columnMap[1][i] = list.get(i)[1];
        }
        pos = wherePos;
        refs = new Vector<>();
        if (accept("WHERE")) database.rowWriter = parseWhere();
        expectEnd(orderPos < 0 ? tokens.length : orderPos);
        setKeys(database);
        return database;
    }

    /**
     * INSERT INTO table [(col, ...)] VALUES (literal | ?, ...)
     */
    CsvResultData parseTable(String sql, boolean params) throws SQLException {
        start(sql, params);
        expect("INSERT");
        expect("INTO");
        CsvResultData data = new CsvResultData();
        CsvFileFormat table = data.tableInfo = openTable(next());
        int[] targets = parseTargets(table);
        expect("VALUES");
        expect("(");
        data.values = new String[table.columns.length];
        Vector<Integer> paramList = new Vector<>();
        for (int i = 0; i < targets.length; i++) {
            if (i > 0) expect(",");
            String token = next();
            if (token.equals("?") && params) {
                paramList.add(targets[i]);
            } else if (!token.equalsIgnoreCase("NULL")) {
                if (token.equals("-")) token += next();
                if (!token.startsWith("'") && toNumber(token) == null) throw syntaxError();
                String text = token.startsWith("'") ? token.substring(1) : token;
                data.values[targets[i]] = convertValue(text, table.columns[targets[i]], table);
                if (data.values[targets[i]] == null) throw mismatch(text, table.columns[targets[i]]);
            }
        }
        expect(")");
        expectEnd(tokens.length);
        data.paramIndexes = new int[paramList.size()];
        for (int i = 0; i < paramList.size(); i++) data.paramIndexes[i] = paramList.get(i);
        return data;
    }

    /**
     * INSERT INTO table [(col, ...)] SELECT expr, ... FROM table [WHERE cond]
     */
    CsvCommand parseInsert(String sql, boolean params) throws SQLException {
        start(sql, params);
        expect("INSERT");
        expect("INTO");
        CsvCommand command = new CsvCommand();
        command.tableInfo = openTable(next());
        command.targetColumns = parseTargets(command.tableInfo);
        expect("SELECT");
        int listStart = pos;
        pos = find("FROM");
        if (pos < 0) throw syntaxError();
        pos++;
        parseFrom();
        if (scope.length != 1) throw syntaxError();
        CsvDatabase source = command.source = allColumns(scope[0]);
        int wherePos = pos;
        pos = listStart;
        refs = new Vector<>();
        Vector<CsvColumnWriter> writers = new Vector<>();
        command.rowParamColumns = new int[command.targetColumns.length][];
        do {
            int base = refs.size();
            writers.add(parseWriter());
            int[] slots = paramSlots(base, refs.size());
            for (int i = 0; i < slots.length; i++) slots[i] -= base;
            if (slots.length > 0 && writers.size() <= command.targetColumns.length) command.rowParamColumns[writers.size() - 1] = slots;
            command.paramCount += slots.length;
        } while (accept(","));
        if (!is("FROM")) throw syntaxError();
        if (writers.size() != command.targetColumns.length) throw new SQLException("[CsvDriver] The select list does not match the column count.", "21S01");
        command.columnWriters = writers.toArray(new CsvColumnWriter[0]);
        pos = wherePos;
        if (accept("WHERE")) {
            source.rowWriter = command.rowWriter = parseWhere();
            setKeys(source);
            command.paramIndexes = source.paramIndexes;
        }
        expectEnd(tokens.length);
        return command;
    }

    /**
     * UPDATE table SET col = expr, ... [WHERE cond]. The parameters of SET come before those of
     * WHERE, while the SET expressions follow the comparisons in the row writer.
     */
    CsvUpdateCommand parseUpdate(String sql, boolean params) throws SQLException {
        start(sql, params);
        expect("UPDATE");
        CsvUpdateCommand command = new CsvUpdateCommand();
        CsvFileFormat table = command.tableInfo = openTable(next());
        scope = new CsvFileFormat[] { table };
        aliases = new String[] { table.name };
        expect("SET");
        int setPos = pos;
        int wherePos = find("WHERE");
        startCondition();
        if (wherePos >= 0) {
            pos = wherePos + 1;
            parseOr();
            expectEnd(tokens.length);
        }
        int whereSlots = refs.size();
        pos = setPos;
        Vector<Integer> targets = new Vector<>();
        do {
            targets.add(resolve(next())[0] - 1);
            expect("=");
            operands.add(parseWriter());
        } while (accept(","));
        expectEnd(wherePos < 0 ? tokens.length : wherePos);
        command.setColumns = toArray(targets);
        command.rowWriter = toRowWriter();
        int[] setParams = paramSlots(whereSlots, refs.size());
        int[] whereParams = paramSlots(0, whereSlots);
        command.paramIndexes = Arrays.copyOf(setParams, setParams.length + whereParams.length);
        System.arraycopy(whereParams, 0, command.paramIndexes, setParams.length, whereParams.length);
        return command;
    }

    CsvResultSet executeSelect(CsvDatabase database) throws SQLException {
        CsvResultSet resultSet = new CsvResultSet(this, database);
        resultSets.addElement(resultSet);
        return resultSet;
    }

    /**
     * A select of every column of one table, in order.
     */
    private static CsvDatabase allColumns(CsvFileFormat table) {
        CsvDatabase database = new CsvDatabase();
        database.tables = new CsvFileFormat[] { table };
        database.columnMap = new int[2][table.columns.length];
        for (int i = 0; i < table.columns.length; i++) database.columnMap[0][i] = i + 1;
        return database;
    }

    int executeTable(CsvResultData data) throws SQLException {
        Vector<String[]> rows = new Vector<>();
        rows.add(data.values);
        return writeRows(data.tableInfo, rows, true);
    }

    int executeInsert(CsvCommand command) throws SQLException {
        CsvFileFormat table = command.tableInfo;
        Vector<String[]> rows = new Vector<>();
        CsvResultSet source = new CsvResultSet(new CsvStatement(settings), command.source);
        try {
            while (source.next()) {
                String[] row = new String[table.columns.length];
                for (int i = 0; i < command.columnWriters.length; i++) {
                    ColumnInfo column = table.columns[command.targetColumns[i]];
                    row[command.targetColumns[i]] = valueText(evaluate(command.columnWriters[i], source), column, table);
                }
                rows.add(row);
            }
        } finally {
            source.close();
        }
        return writeRows(table, rows, true);
    }

    int executeUpdateCommand(CsvUpdateCommand command) throws SQLException {
        CsvFileFormat table = command.tableInfo;
        CsvRowWriter writer = command.rowWriter;
        CsvResultSet row = new CsvResultSet(new CsvStatement(settings), allColumns(table));
        Vector<String[]> rows = new Vector<>();
        int count = 0;
        try {
            CsvLineReader reader = new CsvLineReader(row, table, false);
            try {
                while (row.next()) {
                    char[] line = reader.readLine();
                    String[] cells = new String[table.columns.length];
                    char[] chars = table.separator == '\u0001' ? reader.decodeLine(line) : null;
                    for (int i = 0; i < cells.length; i++) {
                        if (chars == null) {
                            cells[i] = new String(reader.getField(line, i));
                        } else {
                            int start = Math.min(i == 0 ? 0 : table.fieldEnds[i - 1], chars.length);
                            cells[i] = new String(chars, start, Math.min(table.fieldEnds[i], chars.length) - start);
                        }
                    }
                    for (CsvColumnWriter operand : writer.operands) evaluate(operand, row);
                    if (writer.matches()) {
                        for (int i = 0; i < command.setColumns.length; i++) {
                            int column = command.setColumns[i];
                            cells[column] = valueText(writer.operands[writer.operators.length * 2 + i].getValue(), table.columns[column], table);
                        }
                        count++;
                    }
                    rows.add(cells);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw CsvDriver.toSQLException(e);
        } finally {
            row.close();
        }
        writeRows(table, rows, false);
        return count;
    }

    /**
     * CREATE TABLE table (col TYPE[(p[,s])] [NOT NULL], ...): the file with its header line and a
     * section in schema.ini.
     */
    int executeCreate(String sql) throws SQLException {
        start(sql, false);
        expect("CREATE");
        expect("TABLE");
        String name = next();
        File file = tableFile(name);
        if (file.exists()) throw new SQLException("[CsvDriver] Table '" + name + "' already exists.", "S0001");
        int open = sql.indexOf('(');
        int close = sql.lastIndexOf(')');
        if (open < 0 || close < open) throw syntaxError();
        String[] definitions = sql.substring(open + 1, close).split(",(?![^(]*\\))");
        StringBuilder header = new StringBuilder();
        StringBuilder section = new StringBuilder("[" + file.getName() + "]\r\nColNameHeader=True\r\nFormat=CSVDelimited\r\n");
        for (int i = 0; i < definitions.length; i++) {
            header.append(i == 0 ? "" : ",").append(parseColumn(definitions[i]).name);
            section.append("Col" + (i + 1) + "=" + definitions[i].trim() + "\r\n");
        }
        File ini = new File(file.getParentFile(), "schema.ini");
        try {
            Files.write(file.toPath(), (header + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Files.write(ini.toPath(), ((ini.length() > 0 ? "\r\n" : "") + section).getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw CsvDriver.toSQLException(e);
        }
        return 0;
    }

    /**
     * DROP TABLE table: the file and its section in schema.ini.
     */
    int executeDrop(String sql) throws SQLException {
        start(sql, false);
        expect("DROP");
        expect("TABLE");
        String name = next();
        expectEnd(tokens.length);
        File file = tableFile(name);
        if (!file.isFile()) throw new SQLException("[CsvDriver] Table '" + name + "' not found.", "S0002");
        if (!file.delete()) throw new SQLException("[CsvDriver] Table '" + name + "' can't be deleted.", "S1000");
        File ini = new File(file.getParentFile(), "schema.ini");
        if (ini.isFile()) {
            try {
                StringBuilder kept = new StringBuilder();
                boolean inside = false;
                for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.ISO_8859_1)) {
                    if (line.trim().startsWith("[")) inside = line.trim().equalsIgnoreCase("[" + file.getName() + "]");
                    if (!inside) kept.append(line).append("\r\n");
                }
                Files.write(ini.toPath(), kept.toString().getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                throw CsvDriver.toSQLException(e);
            }
        }
        return 0;
    }

    /**
     * The cell text for a value, or null when it does not fit the column's type, length or scale.
     * Text is stored in double quotes, but for FixedLength tables.
     */
    String convertValue(String value, ColumnInfo column, CsvFileFormat table) {
        switch (column.type) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            BigDecimal number;
            try {
                number = new BigDecimal(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (column.type == Types.NUMERIC || column.type == Types.DECIMAL) {
                if (column.precision > 0 && (number.scale() > column.scale || number.precision() - number.scale() > column.precision - column.scale)) return null;
            } else if (column.type != Types.FLOAT && column.type != Types.REAL && column.type != Types.DOUBLE && number.stripTrailingZeros().scale() > 0) {
                return null;
            }
            return value.trim();
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return parseDate(value, table.locale, table.dateStyle) == null ? null : value;
        default:
            if (column.precision > 0 && value.length() > column.precision) return null;
            return table.separator == '\u0001' ? value : '"' + value.replace("\"", "\"\"") + '"';
        }
    }

    /**
     * Parses text as date-time, date or time, in that order, with the DateFormat of the locale and
     * style; null when none takes all of it.
     */
    Date parseDate(String text, Locale locale, int style) {
        for (int i = 0; i < 3; i++) {
            DateFormat format = i == 0 ? DateFormat.getDateTimeInstance(style, style, locale) : i == 1 ? DateFormat.getDateInstance(style, locale) : DateFormat.getTimeInstance(style, locale);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return i == 0 ? new Timestamp(date.getTime()) : i == 1 ? new java.sql.Date(date.getTime()) : new Time(date.getTime());
            }
        }
        return null;
    }

    /**
     * The file of a table: the name itself when that file exists, else the name with the extension.
     */
    private File tableFile(String name) {
        File folder = settings.defaultSchema == null ? new File(settings.dataDirectory) : new File(settings.dataDirectory, settings.defaultSchema);
        File file = new File(folder, name);
        return file.isFile() ? file : new File(folder, name + settings.fileExtension);
    }

    /**
     * The format of a table from its section in schema.ini; without one, ',' separated with a
     * header line and every column VARCHAR.
     */
    private CsvFileFormat openTable(String name) throws SQLException {
        File file = tableFile(name);
        if (!file.isFile()) throw new SQLException("[CsvDriver] Table '" + name + "' not found.", "S0002");
        Properties section = new Properties();
        File ini = new File(file.getParentFile(), "schema.ini");
        try {
            boolean inside = false;
            for (String line : ini.isFile() ? Files.readAllLines(ini.toPath(), StandardCharsets.ISO_8859_1) : new Vector<String>()) {
                line = line.trim();
                if (line.startsWith("[")) inside = line.equalsIgnoreCase("[" + file.getName() + "]");
                else if (inside && line.indexOf('=') > 0) section.setProperty(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
            }
            String format = section.getProperty("format", "CSVDelimited");
            char separator = format.equalsIgnoreCase("TabDelimited") ? '\t' : format.equalsIgnoreCase("FixedLength") ? '\u0001' : format.toLowerCase().startsWith("delimited(") ? format.charAt(10) : ',';
            String[] localeName = section.getProperty("locale", "").split("_");
            Locale locale = localeName[0].length() == 0 ? Locale.getDefault() : new Locale(localeName[0], localeName.length > 1 ? localeName[1] : "");
            int style = Arrays.asList("FULL", "LONG", "MEDIUM", "SHORT").indexOf(section.getProperty("datestyle", "").toUpperCase());
            boolean header = !section.getProperty("colnameheader", "true").equalsIgnoreCase("false");
            CsvFileFormat table = new CsvFileFormat(file.getName(), file, separator, false, locale, style < 0 ? DateFormat.DEFAULT : style, null, null, section.getProperty("characterset"));
            Vector<ColumnInfo> columns = new Vector<>();
            for (int i = 1; section.getProperty("col" + i) != null; i++) columns.add(parseColumn(section.getProperty("col" + i)));
            if (columns.isEmpty()) {
                // the names come from the header line, or are Col1, Col2, ... without one
                CsvLineReader reader = new CsvLineReader(null, table, false);
                char[] line = reader.readLine();
                reader.close();
                for (int i = 0; line != null && i <= countSeparators(line, separator); i++) {
                    ColumnInfo column = parseColumn("Col" + (i + 1) + " VARCHAR");
                    String text = new String(reader.getField(line, i)).trim();
                    if (header) column.name = text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
                    columns.add(column);
                }
            }
            table.hasHeader = header;
            table.columns = columns.toArray(new ColumnInfo[0]);
            table.fieldEnds = new int[table.columns.length];
            for (int i = 0; i < table.columns.length; i++) table.fieldEnds[i] = (i == 0 ? 0 : table.fieldEnds[i - 1]) + table.columns[i].precision;
            return table;
        } catch (IOException e) {
            throw CsvDriver.toSQLException(e);
        }
    }

    private static int countSeparators(char[] line, char separator) {
        int count = 0;
        boolean quoted = false;
        for (int i = 0; i < line.length - 3; i++) {
            if (line[i] == '"') quoted = !quoted;
            else if (line[i] == separator && !quoted) count++;
        }
        return count;
    }

    private static final Pattern COLUMN = Pattern.compile("\\s*(\\S+)\\s+(\\w+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?\\s*(NOT\\s+NULL)?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * A column definition: name TYPE[(precision[,scale])] [NOT NULL], the type a java.sql.JDBCType name.
     */
    private static ColumnInfo parseColumn(String definition) throws SQLException {
        Matcher matcher = COLUMN.matcher(definition);
        if (!matcher.matches()) throw new SQLException("[CsvDriver] Invalid column definition '" + definition.trim() + "'.", "37000");
        ColumnInfo column = new ColumnInfo();
        column.name = matcher.group(1);
        column.typeName = matcher.group(2).toUpperCase();
        try {
            column.type = JDBCType.valueOf(column.typeName).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            throw new SQLException("[CsvDriver] Unknown data type '" + matcher.group(2) + "'.", "37000");
        }
        column.precision = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        column.scale = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        column.nullable = matcher.group(5) == null;
        return column;
    }

    /**
     * Writes rows of cell text: appended, or as the whole file after its header line.
     */
    private int writeRows(CsvFileFormat table, Vector<String[]> rows, boolean append) throws SQLException {
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null && !table.columns[i].nullable) throw new SQLException("[CsvDriver] Column '" + table.columns[i].name + "' can't contain null values.", "S1009");
            }
        }
        try (RandomAccessFile file = new RandomAccessFile(table.file, "rw")) {
            if (!append) {
                file.setLength(0);
                if (table.hasHeader) {
                    String[] names = new String[table.columns.length];
                    for (int i = 0; i < names.length; i++) names[i] = table.columns[i].name;
                    rows.add(0, names);
                }
            } else if (!table.endsWithNewLine(file)) {
                file.seek(file.length());
                table.writeNewLine(file);
            }
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    String text = row[i] == null ? "" : row[i];
                    // a date may hold the separator
                    if (table.separator != '\u0001' && text.indexOf(table.separator) >= 0 && !text.startsWith("\"")) text = '"' + text + '"';
                    if (table.separator != '\u0001' && i > 0) table.writeSeparator(file);
                    table.writeText(file, text);
                    for (int length = text.length(); table.separator == '\u0001' && length < table.columns[i].precision; length++) table.writeSpace(file);
                }
                table.writeNewLine(file);
            }
        } catch (Exception e) {
            throw CsvDriver.toSQLException(e);
        }
        return append ? rows.size() : 0;
    }

    /**
     * The cell text for a value computed by a writer: numbers in plain notation, dates in the
     * table's locale and style.
     */
    private String valueText(Object value, ColumnInfo column, CsvFileFormat table) throws SQLException {
        if (value == null) return null;
        String text = value.toString();
        if (value instanceof Double) {
            double number = (Double) value;
            Date date = new Date((long) number);
            if (column.type == Types.DATE) text = DateFormat.getDateInstance(table.dateStyle, table.locale).format(date);
            else if (column.type == Types.TIME) text = DateFormat.getTimeInstance(table.dateStyle, table.locale).format(date);
            else if (column.type == Types.TIMESTAMP) text = DateFormat.getDateTimeInstance(table.dateStyle, table.dateStyle, table.locale).format(date);
            else if (!Double.isNaN(number) && !Double.isInfinite(number)) text = BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        }
        String converted = convertValue(text, column, table);
        if (converted == null) throw mismatch(text, column);
        return converted;
    }

    private static SQLException mismatch(String value, ColumnInfo column) {
        return new SQLException("[CsvDriver] Value '" + value + "' does not match column '" + column.name + "' data type " + column.typeName + ".", "S1009");
    }

    /**
     * Sets the column slots of a writer from the current row and returns its value.
     */
    private static Object evaluate(CsvColumnWriter writer, ResultSet row) throws SQLException {
        for (int slot = 0; slot < writer.columns.length; slot++) {
            if (writer.columns[slot] > 0) writer.setValue(row.getObject(writer.columns[slot]), slot);
        }
        return writer.getValue();
    }

    // the parser: the tokens of the statement, the next position and whether ? is allowed
    private String[] tokens;

    private int pos;

    private boolean params;

    // the tables that names resolve against, and their aliases
    private CsvFileFormat[] scope;

    private String[] aliases;

    // each slot of the clause being parsed: {column, table}, or {0, -1} for a parameter
    private Vector<int[]> refs;

    private int slotBase;

    // the comparisons of the condition being parsed
    private Vector<CsvColumnWriter> operands;

    private Vector<Integer> operators;

    private Vector<Integer> links;

    private Vector<Integer> levels;

    private Vector<Integer> logic;

    private int depth;

    private static final List<String> COMPARISONS = Arrays.asList("<", ">", "=", "<>", "<=", ">=", "!=");

    private void start(String sql, boolean params) throws SQLException {
        Vector<String> list = new Vector<>();
        int length = sql.length();
        for (int i = 0; i < length;) {
            char c = sql.charAt(i);
            int begin = i++;
            if (Character.isWhitespace(c)) continue;
            if (c == '\'') {
                // a text literal is kept with its opening quote
                StringBuilder text = new StringBuilder("'");
                for (;; i++) {
                    if (i >= length) throw new SQLException("[CsvDriver] Syntax error: unclosed quote.", "37000");
                    if (sql.charAt(i) == '\'' && (i + 1 >= length || sql.charAt(i + 1) != '\'')) break;
                    if (sql.charAt(i) == '\'') i++;
                    text.append(sql.charAt(i));
                }
                i++;
                list.add(text.toString());
                continue;
            }
            if (c == '"') {
                i = sql.indexOf('"', begin + 1) + 1;
                if (i == 0) throw new SQLException("[CsvDriver] Syntax error: unclosed quote.", "37000");
                list.add(sql.substring(begin + 1, i - 1));
                continue;
            }
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || "_.$".indexOf(sql.charAt(i)) >= 0)) i++;
            } else if (i < length && COMPARISONS.contains(sql.substring(begin, i + 1))) {
                i++;
            }
            list.add(sql.substring(begin, i));
        }
        tokens = list.toArray(new String[0]);
        pos = 0;
        this.params = params;
    }

    private boolean is(String word) {
        return pos < tokens.length && tokens[pos].equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (!is(word)) return false;
        pos++;
        return true;
    }

    private void expect(String word) throws SQLException {
        if (!accept(word)) throw syntaxError();
    }

    private void expectEnd(int end) throws SQLException {
        if (pos != end) throw syntaxError();
    }

    private String next() throws SQLException {
        if (pos >= tokens.length) throw syntaxError();
        return tokens[pos++];
    }

    private int find(String word) {
        for (int i = pos; i < tokens.length; i++) {
            if (tokens[i].equalsIgnoreCase(word)) return i;
        }
        return -1;
    }

    private SQLException syntaxError() {
        return new SQLException("[CsvDriver] Syntax error near '" + (pos < tokens.length ? tokens[pos] : "end of statement") + "'.", "37000");
    }

    private static Double toNumber(String token) {
        return Character.isDigit(token.charAt(token.length() - 1)) ? CsvColumnWriter.toNumber(token) : null;
    }

    private static void swap(Object[] array, int i, int j) {
        Object item = array[i];
        array[i] = array[j];
        array[j] = item;
    }

    private static int[] toArray(Vector<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }

    /**
     * FROM table [[AS] alias], ...; returns the index of each table in the order of the text.
     */
    private int[] parseFrom() throws SQLException {
        Vector<CsvFileFormat> tables = new Vector<>();
        Vector<String> names = new Vector<>();
        do {
            String name = next();
            tables.add(openTable(name));
            accept("AS");
            boolean alias = pos < tokens.length && Character.isLetter(tokens[pos].charAt(0)) && !is("WHERE") && !is("ORDER");
            names.add(alias ? next() : name);
        } while (accept(","));
        scope = tables.toArray(new CsvFileFormat[0]);
        aliases = names.toArray(new String[0]);
        int[] order = new int[scope.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /**
     * The target columns of an INSERT: the listed ones, or all in order.
     */
    private int[] parseTargets(CsvFileFormat table) throws SQLException {
        scope = new CsvFileFormat[] { table };
        aliases = new String[] { table.name };
        Vector<Integer> targets = new Vector<>();
        if (accept("(")) {
            do {
                targets.add(resolve(next())[0] - 1);
            } while (accept(","));
            expect(")");
        } else {
            for (int i = 0; i < table.columns.length; i++) targets.add(i);
        }
        return toArray(targets);
    }

    /**
     * A column name, plain or qualified by a table name or alias: {1-based column, table}.
     */
    private int[] resolve(String reference) throws SQLException {
        int dot = reference.lastIndexOf('.');
        String qualifier = reference.substring(0, Math.max(dot, 0));
        String name = reference.substring(dot + 1);
        for (int table = 0; table < scope.length; table++) {
            if (dot >= 0 && !sameName(qualifier, aliases[table]) && !sameName(qualifier, scope[table].name) && !sameName(qualifier + settings.fileExtension, scope[table].name)) continue;
            for (int column = 0; column < scope[table].columns.length; column++) {
                if (sameName(name, scope[table].columns[column].name)) return new int[] { column + 1, table };
            }
        }
        throw new SQLException("[CsvDriver] Column '" + reference + "' not found.", "S0022");
    }

    private boolean sameName(String name, String other) {
        return settings.caseSensitive ? name.equals(other) : name.equalsIgnoreCase(other);
    }

    /**
     * The slots of the parameters among refs[from..to).
     */
    private int[] paramSlots(int from, int to) {
        Vector<Integer> slots = new Vector<>();
        for (int slot = from; slot < to; slot++) {
            if (refs.get(slot)[1] < 0) slots.add(slot);
        }
        return toArray(slots);
    }

    /**
     * Fills the key columns, their slots and the parameter slots of a select from refs.
     */
    private void setKeys(CsvDatabase database) {
        int count = refs.size() - paramSlots(0, refs.size()).length;
        if (count > 0) {
            database.keyColumns = new int[2][count];
            if (count < refs.size()) database.columnOffsets = new int[count];
            for (int slot = 0, key = 0; slot < refs.size(); slot++) {
                if (refs.get(slot)[1] < 0) continue;
                database.keyColumns[0][key] = refs.get(slot)[0];
                database.keyColumns[1][key] = refs.get(slot)[1];
                if (database.columnOffsets != null) database.columnOffsets[key] = slot;
                key++;
            }
        }
        database.paramIndexes = paramSlots(0, refs.size());
    }

    private void startCondition() {
        refs = new Vector<>();
        operands = new Vector<>();
        operators = new Vector<>();
        links = new Vector<>();
        levels = new Vector<>();
        logic = new Vector<>();
        depth = 0;
    }

    private CsvRowWriter parseWhere() throws SQLException {
        startCondition();
        parseOr();
        return toRowWriter();
    }

    private CsvRowWriter toRowWriter() {
        return new CsvRowWriter(operands.toArray(new CsvColumnWriter[0]), toArray(operators), toArray(links), toArray(levels), toArray(logic));
    }

    private void parseOr() throws SQLException {
        parseAnd();
        while (accept("OR")) {
            links.set(operators.size() - 1, 1);
            levels.set(operators.size() - 1, 2 * depth);
            parseAnd();
            logic.add(-2);
        }
    }

    private void parseAnd() throws SQLException {
        parseComparison();
        while (accept("AND")) {
            levels.set(operators.size() - 1, 2 * depth + 1);
            parseComparison();
            logic.add(-1);
        }
    }

    /**
     * A comparison, or a condition in parentheses.
     */
    private void parseComparison() throws SQLException {
        if (is("(") && holdsCondition()) {
            pos++;
            depth++;
            parseOr();
            expect(")");
            depth--;
            return;
        }
        int leftRef = refs.size();
        CsvColumnWriter left = parseWriter();
        int operator = COMPARISONS.indexOf(next()) + 1;
        if (operator == 0) {
            pos--;
            throw syntaxError();
        }
        int rightRef = refs.size();
        CsvColumnWriter right = parseWriter();
        convertDate(left, leftRef, right);
        convertDate(right, rightRef, left);
        operands.add(left);
        operands.add(right);
        logic.add(operators.size());
        operators.add(operator == 7 ? 4 : operator);
        links.add(0);
        levels.add(depth);
    }

    /**
     * True when the parentheses at pos hold a comparison or AND/OR, not an expression.
     */
    private boolean holdsCondition() {
        int level = 0;
        for (int i = pos; i < tokens.length; i++) {
            if (tokens[i].equals("(")) level++;
            else if (tokens[i].equals(")") && --level == 0) return false;
            else if (level == 1 && (COMPARISONS.contains(tokens[i]) || tokens[i].equalsIgnoreCase("AND") || tokens[i].equalsIgnoreCase("OR"))) return true;
        }
        return false;
    }

    /**
     * A text literal compared with a date column is read in the table's locale and style.
     */
    private void convertDate(CsvColumnWriter column, int ref, CsvColumnWriter literal) {
        if (column.program.length != 1 || column.columns.length != 1 || column.columns[0] == 0 || literal.program.length != 1 || !(literal.program[0] instanceof String)) return;
        CsvFileFormat table = scope[refs.get(ref)[1]];
        int type = table.columns[column.columns[0] - 1].type;
        if (type != Types.DATE && type != Types.TIME && type != Types.TIMESTAMP) return;
        Date date = parseDate((String) literal.program[0], table.locale, table.dateStyle);
        if (date != null) literal.program[0] = Double.valueOf(date.getTime());
    }

    /**
     * One value expression: + - before * /, parentheses, unary minus.
     */
    private CsvColumnWriter parseWriter() throws SQLException {
        slotBase = refs.size();
        Vector<Object> program = new Vector<>();
        parseSum(program);
        int[] columns = new int[refs.size() - slotBase];
        for (int i = 0; i < columns.length; i++) columns[i] = refs.get(slotBase + i)[0];
        for (Object item : program) {
            if (item instanceof String && program.size() > 1) throw new SQLException("[CsvDriver] Text can't be used in an arithmetic expression.", "37000");
        }
        return new CsvColumnWriter(program.toArray(), columns);
    }

    private void parseSum(Vector<Object> program) throws SQLException {
        parseProduct(program);
        while (is("+") || is("-")) {
            char operator = next().charAt(0);
            parseProduct(program);
            program.add(operator);
        }
    }

    private void parseProduct(Vector<Object> program) throws SQLException {
        parseFactor(program);
        while (is("*") || is("/")) {
            char operator = next().charAt(0);
            parseFactor(program);
            program.add(operator);
        }
    }

    private void parseFactor(Vector<Object> program) throws SQLException {
        String token = next();
        if (token.equals("(")) {
            parseSum(program);
            expect(")");
        } else if (token.equals("-")) {
            program.add(Double.valueOf(0));
            parseFactor(program);
            program.add('-');
        } else if (token.equals("?") && params) {
            program.add(refs.size() - slotBase);
            refs.add(new int[] { 0, -1 });
        } else if (token.startsWith("'")) {
            program.add(token.substring(1));
        } else if (toNumber(token) != null) {
            program.add(toNumber(token));
        } else if (token.equalsIgnoreCase("NULL")) {
            program.add(null);
        } else if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
            program.add(refs.size() - slotBase);
            refs.add(resolve(token));
        } else {
            pos--;
            throw syntaxError();
        }
    }
}
