package com.inet.csv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The ResultSet can read the data from the CSV files.
 */

public class CsvResultSet extends CsvResultSetBase implements ResultSet {
    
    
    CsvFileFormat[] tables;

    /** The line readers of each file. */
    private CsvLineReader[] readers;
    
    private char[][] lines;
    
    /** The count of rows already read. */
    private int rowIndex;

    /** The statement that ran the query. */
    CsvStatement statement;
    
    /** The mapping of the output columns to the tables and columns. [0] the column in the table, [1] the table index **/
    int[][] columnMap;

    /** Flag that indicate whether the last read value are null.*/
    private boolean nullFlag;
    
    /** The metadata for this ResultSet.*/
    private CsvResultSetMetaData metaData;
    
    private int tableCount;
    
    /**
     * True, if there are rows to read (after open).
     */
    private boolean hasRows = true;
    
    /** The filter for the rows. */
    private CsvRowWriter filter;
    
    /** The column count from all tables. **/
    int columnCount;
    
    boolean[] columnFlags;
    
    private int[] columnOffsets;
    
    private int[][] keyColumns;
    
    private int[][] orderBy;
    
    private static final String nulChar = new String(new char[1]);
    private static final String maxChar = new String(new char[]{(char)0xFFFF});
    
    /** The cached key values of [value index][row index]. **/
    private Object[][] cachedValues;
    
    /** The hash values of the join keys of [group*2+side][row index]. **/ 
    private int[][] rowHashes;
    
    /** The current position in the joined tables. [Table] **/
    private int[] rowCursor;
    
    /** The type of the join of [group], -1 means an equal join, -2 means an unequal join. **/ 
    private int[] groupKinds;
    
    /** The tables of the join of [group*2+side]. [0] is the left table, [1] the right table. **/ 
    private int[] groupTables;
    
    /** The columns (in cachedValues) of the joined tables of [group*2+side][group_column]. **/ 
    private int[][] groupValueIndexes;
    
    /** True, if the rows of the joined tables are matched with the cached key values. */
    private boolean grouped;
    
    
    /** The current warning or null.*/
    SQLWarning warning;

    /** Flag that indicates that this result set is closed.*/
    private boolean closed;

    /**
     * Create and open a ResultSet.
     * @param statement the statement that runs the query.
     * @param database the connected files (aliases, tables, joins with and without where).
     * @throws SQLException
     */
    CsvResultSet(CsvStatement statement, CsvDatabase database) throws SQLException {
        this.statement = statement;
        tables = database.tables;
        columnMap = database.columnMap;
        columnCount = columnMap[0].length;
        keyColumns = database.keyColumns;
        orderBy = database.orderBy;
        filter = database.rowWriter;
        columnOffsets = database.columnOffsets;
        tableCount = tables.length;
        lines = new char[tableCount][];
        readers = new CsvLineReader[tableCount];
        try {
            if(filter != null && keyColumns == null && !filter.matches()){
                hasRows = false;
                return;
            }
            if(tableCount > 1 && keyColumns != null){
                // leaving this block falls back to the plain join below
                joinSetup: {
                    CsvColumnWriter[] columns = filter.operands;
                    int keyPos = 0;
                    int offset = 0;
                    int[] kinds = new int[columns.length / 2];
                    int[] rowKinds = new int[columns.length];
                    Vector<Object>[] singleGroups = new Vector[tableCount];
                    Vector<Object>[] pairGroups = new Vector[tableCount];
                    for(int tb = 0; tb < tableCount; tb++){
                        singleGroups[tb] = new Vector<>(10);
                        pairGroups[tb] = new Vector<>(10);
                    }
                    for(int pair = 0; pair < columns.length; pair += 2){
                        int leftKind = 0;
                        int rightKind = 0;
                        Vector<Object> leftVals = new Vector<>(10);
                        Vector<Object> rightVals = new Vector<>(10);
                        for(int side = 0; side < 2; side++){
                            int commonTable = -1;
                            boolean notSet = true;
                            boolean sameTable = true;
                            int[] cols = columns[pair + side].columns;
                            for(int col = 0; col < cols.length && keyPos < keyColumns[0].length && (columnOffsets == null || columnOffsets[keyPos] < offset + cols.length); keyPos++, col++){
                                if(sameTable){
                                    if(notSet){
                                        commonTable = keyColumns[1][keyPos];
                                        notSet = false;
                                    } else {
                                        sameTable = keyColumns[1][keyPos] == commonTable;
                                    }
                                }
                                if(side == 0){
                                    leftVals.addElement(Integer.valueOf(keyColumns[0][keyPos]));
                                    leftVals.addElement(columnOffsets == null ? Integer.valueOf(col) : Integer.valueOf(columnOffsets[keyPos] - offset));
                                } else {
                                    rightVals.addElement(Integer.valueOf(keyColumns[0][keyPos]));
                                    rightVals.addElement(columnOffsets == null ? Integer.valueOf(col) : Integer.valueOf(columnOffsets[keyPos] - offset));
                                }
                            }
                            offset += cols.length;
                            if(side == 0){
                                rowKinds[pair] = leftKind = commonTable == -1 ? -1 : sameTable ? commonTable : -2;
                            } else {
                                rowKinds[pair + 1] = rightKind = commonTable == -1 ? -1 : sameTable ? commonTable : -2;
                            }
                        }
                        if(leftKind == -2 || rightKind == -2){
                            break joinSetup;
                        }
                        if(leftKind == -1 && rightKind == -1){
                            // neither side references a table column
                            boolean holds = filter.evaluate(pair / 2);
                            boolean hasOr = false;
                            boolean hasAnd = false;
                            for(int idx = 0; idx < kinds.length - 1; idx++){
                                if(!hasOr){
                                    hasOr = filter.links[idx] == 1;
                                }
                                if(!hasAnd){
                                    hasAnd = filter.links[idx] == 0;
                                }
                            }
                            if(hasOr && hasAnd){
                                break joinSetup;
                            } else if(hasOr && holds){
                                keyColumns = null;
                                break joinSetup;
                            } else if(hasAnd && !holds){
                                hasRows = false;
                                return;
                            }
                            kinds[pair / 2] = holds ? -5 : -6;
                        } else if(!(leftKind == -1 || rightKind == -1 || leftKind == rightKind)){
                            if(filter.operators[pair / 2] == 3){
                                kinds[pair / 2] = -1;
                            } else if(filter.operators[pair / 2] == 4){
                                kinds[pair / 2] = -2;
                            } else {
                                break joinSetup;
                            }
                            pairGroups[leftKind].addElement(Integer.valueOf(pair));
                            pairGroups[leftKind].addElement(leftVals);
                            pairGroups[rightKind].addElement(Integer.valueOf(pair + 1));
                            pairGroups[rightKind].addElement(rightVals);
                        } else {
                            int target = leftKind != -1 ? leftKind : rightKind;
                            singleGroups[target].addElement(Integer.valueOf(pair));
                            singleGroups[target].addElement(leftVals);
                            singleGroups[target].addElement(rightVals);
                            kinds[pair / 2] = target;
                        }
                    }
                    for(int idx = 0; idx < kinds.length - 1; idx++){
                        if(filter.links[idx] == 1){
                            // the operands of an OR: the comparisons beside it up to a link that is not deeper
                            int first = idx;
                            int last = idx + 1;
                            while(first > 0 && filter.levels[first - 1] >= filter.levels[idx]){
                                first--;
                            }
                            while(last < kinds.length - 1 && filter.levels[last] >= filter.levels[idx]){
                                last++;
                            }
                            // they may filter one table alone only if all but the constants are on that table, or one is left
                            int target = -3;
                            for(int probe = first; probe <= last; probe++){
                                if(kinds[probe] != -5 && kinds[probe] != -6){
                                    if(target != -3 && (target < 0 || kinds[probe] != target)){
                                        break joinSetup;
                                    }
                                    target = kinds[probe];
                                }
                            }
                        }
                    }
                    Vector groupIds = new Vector<>(10);
                    Vector seenKeys = new Vector<>(10);
                    Vector groupTableList = new Vector<>(10);
                    Vector groupRowLists = new Vector<>(10);
                    int[][][] positions = new int[3][tableCount][];
                    int[] posCount = new int[tableCount];
                    int[] posNext = new int[tableCount];
                    int[][] counts = new int[2][tableCount];
                    for(int idx = 0; idx < tableCount; idx++){
                        int count = pairGroups[idx].size() / 2;
                        positions[0][idx] = new int[count];
                        positions[1][idx] = new int[count];
                        positions[2][idx] = new int[count];
                    }
                    int pairIndex = 0;
                    int valueIndex = 0;
                    for(int pos = 0; pos < kinds.length; pos++){
                        int leftIdx = rowKinds[pos * 2];
                        int rightIdx = rowKinds[pos * 2 + 1];
                        if(kinds[pos] == -1){
                            // equal join between two tables
                            Integer key = Integer.valueOf((1 << leftIdx) + (1 << rightIdx));
                            int indexOf = seenKeys.indexOf(key);
                            if(indexOf == -1){
                                seenKeys.addElement(key);
                                groupIds.addElement(Integer.valueOf(-1));
                                groupTableList.addElement(Integer.valueOf(leftIdx));
                                groupTableList.addElement(Integer.valueOf(rightIdx));
                                Vector leftRows = new Vector<>();
                                leftRows.addElement(Integer.valueOf(pairIndex));
                                Vector rightRows = new Vector<>();
                                rightRows.addElement(Integer.valueOf(pairIndex + 1));
                                groupRowLists.addElement(leftRows);
                                groupRowLists.addElement(rightRows);
                                positions[0][leftIdx][posCount[leftIdx]] = posNext[leftIdx]++;
                                positions[1][leftIdx][posCount[leftIdx]] = valueIndex++;
                                positions[2][leftIdx][posCount[leftIdx]++] = pairIndex;
                                positions[0][rightIdx][posCount[rightIdx]] = posNext[rightIdx]++;
                                positions[1][rightIdx][posCount[rightIdx]] = valueIndex++;
                                positions[2][rightIdx][posCount[rightIdx]++] = pairIndex + 1;
                                counts[0][leftIdx]++;
                                counts[0][rightIdx]++;
                                counts[1][leftIdx]++;
                                counts[1][rightIdx]++;
                            } else {
                                // the left table may be either side of the group
                                int side = ((Integer)groupTableList.elementAt(indexOf * 2)).intValue() == leftIdx ? 0 : 1;
                                ((Vector)groupRowLists.elementAt(indexOf * 2 + side)).addElement(Integer.valueOf(pairIndex));
                                ((Vector)groupRowLists.elementAt(indexOf * 2 + 1 - side)).addElement(Integer.valueOf(pairIndex + 1));
                                positions[0][leftIdx][posCount[leftIdx]] = hashRow(positions, leftIdx, posCount[leftIdx], indexOf * 2 + side);
                                positions[1][leftIdx][posCount[leftIdx]] = -1;
                                positions[2][leftIdx][posCount[leftIdx]++] = pairIndex;
                                positions[0][rightIdx][posCount[rightIdx]] = hashRow(positions, rightIdx, posCount[rightIdx], indexOf * 2 + 1 - side);
                                positions[1][rightIdx][posCount[rightIdx]] = -1;
                                positions[2][rightIdx][posCount[rightIdx]++] = pairIndex + 1;
                                counts[1][leftIdx]++;
                                counts[1][rightIdx]++;
                            }
                            pairIndex += 2;
                        } else if(kinds[pos] == -2){
                            // unequal join between two tables
                            Integer key = Integer.valueOf(-((1 << leftIdx) + (1 << rightIdx)));
                            int indexOf = seenKeys.indexOf(key);
                            if(indexOf == -1){
                                seenKeys.addElement(key);
                                groupIds.addElement(Integer.valueOf(-2));
                                groupTableList.addElement(Integer.valueOf(leftIdx));
                                groupTableList.addElement(Integer.valueOf(rightIdx));
                                groupRowLists.addElement(null);
                                groupRowLists.addElement(null);
                                positions[0][leftIdx][posCount[leftIdx]] = posNext[leftIdx]++;
                                positions[1][leftIdx][posCount[leftIdx]] = valueIndex++;
                                positions[2][leftIdx][posCount[leftIdx]++] = -1;
                                positions[0][rightIdx][posCount[rightIdx]] = posNext[rightIdx]++;
                                positions[1][rightIdx][posCount[rightIdx]] = valueIndex++;
                                positions[2][rightIdx][posCount[rightIdx]++] = -1;
                                counts[0][leftIdx]++;
                                counts[0][rightIdx]++;
                            } else {
                                // a second unequal join of the same tables needs the plain join
                                break joinSetup;
                            }
                        }
                    }
                    grouped = groupIds.size() > 0;
                    if(grouped){
                        groupKinds = new int[groupIds.size()];
                        groupTables = new int[groupKinds.length * 2];
                        groupValueIndexes = new int[groupKinds.length * 2][];
                        int total = 0;
                        for(int g = 0; g < groupKinds.length; g++){
                            groupKinds[g] = ((Integer)groupIds.elementAt(g)).intValue();
                            groupTables[g * 2] = ((Integer)groupTableList.elementAt(g * 2)).intValue();
                            groupTables[g * 2 + 1] = ((Integer)groupTableList.elementAt(g * 2 + 1)).intValue();
                            if(groupKinds[g] == -1){
                                for(int side = 0; side < 2; side++){
                                    Vector sideRows = (Vector)groupRowLists.elementAt(g * 2 + side);
                                    int[] idxs = new int[sideRows.size()];
                                    for(int row = 0; row < sideRows.size(); row++){
                                        idxs[row] = ((Integer)sideRows.elementAt(row)).intValue();
                                        total++;
                                    }
                                    groupValueIndexes[g * 2 + side] = idxs;
                                }
                            }
                        }
                        rowHashes = new int[groupTables.length][];
                        cachedValues = new Object[total][];
                    }
                    for(int table = 0; table < tableCount; table++){
                        readers[table] = new CsvLineReader(this, tables[table], false);
                    }
                    Vector keyValues = null;
                    int keyTable = -1;
                    if(orderBy != null){
                        keyTable = orderBy[1][0];
                        keyValues = new Vector();
                    }
                    for(int table = 0; table < tableCount; table++){
                        Vector singles = singleGroups[table];
                        int singlesSize = singles.size();
                        Vector pairs = pairGroups[table];
                        int pairsSize = pairs.size();
                        Vector[] pairValues = new Vector[pairsSize / 2];
                        for(int pv = 0; pv < pairsSize / 2; pv++){
                            pairValues[pv] = new Vector();
                        }
                        Object[] results = new Object[pairsSize / 2];
                        int[][] hashes = null;
                        Object[][] values = null;
                        int validCount = 0;
                        rowLoop: while(fetchRow(table)){
                            boolean matched = true;
                            for(int si = 0; si < singlesSize; si += 3){
                                int entry = ((Integer)singles.elementAt(si)).intValue();
                                for(int pi = 0; pi < 2; pi++){
                                    CsvColumnWriter writer = columns[entry + pi];
                                    Vector cells = (Vector)singles.elementAt(si + 1 + pi);
                                    for(int ci = 0; ci < cells.size(); ci += 2){
                                        writer.setValue(
                                                cellValue(((Integer)cells.elementAt(ci)).intValue(), table),
                                                ((Integer)cells.elementAt(ci + 1)).intValue());
                                    }
                                }
                                matched = filter.evaluate(entry / 2);
                                while(si < singlesSize - 4 && (matched && filter.links[entry / 2] == 1 || !matched && filter.links[entry / 2] == 0)){
                                    // a link to another table's comparison is an AND of the whole condition, or an OR beside a constant: it ends the filter
                                    int bound = kinds[entry / 2 + 1] == table ? filter.levels[entry / 2] : -1;
                                    entry = ((Integer)singles.elementAt(si += 3)).intValue();
                                    for(; si < singlesSize - 4 && filter.levels[entry / 2] > bound; entry = ((Integer)singles.elementAt(si += 3)).intValue()){}
                                }
                            }
                            if(matched){
                                for(int pi = 0; pi < pairsSize; pi += 2){
                                    CsvColumnWriter writer = columns[((Integer)pairs.elementAt(pi)).intValue()];
                                    Vector cells = (Vector)pairs.elementAt(pi + 1);
                                    for(int ci = 0; ci < cells.size(); ci += 2){
                                        writer.setValue(cellValue(((Integer)cells.elementAt(ci)).intValue(), table), ((Integer)cells.elementAt(ci + 1)).intValue());
                                    }
                                    Object value = writer.getValue();
                                    if(value == null){
                                        continue rowLoop;
                                    }
                                    results[pi / 2] = value;
                                }
                                for(int pi = 0; pi < pairsSize / 2; pi++){
                                    pairValues[pi].addElement(results[pi]);
                                }
                                // rows that we are really use
                                readers[table].rows.addElement(lines[table]);
                                if(keyTable == table){
                                    keyValues.addElement(cellValue(orderBy[0][0], table));
                                }
                                validCount++;
                            }
                        }
                        if(grouped && validCount == 0){
                            hasRows = false;
                            return;
                        }
                        if(pairsSize != 0){
                            hashes = new int[counts[0][table]][validCount];
                            values = new Object[counts[1][table]][validCount];
                            pairsSize /= 2;
                            for(int vi = 0; vi < validCount; vi++){
                                int vc = 0;
                                for(int pi = 0; pi < pairsSize; pi++){
                                    hashes[positions[0][table][pi]][vi] += pairValues[pi].elementAt(vi).hashCode();
                                    if(positions[2][table][pi] != -1){
                                        values[vc++][vi] = pairValues[pi].elementAt(vi);
                                    }
                                }
                            }
                        }
                        if(keyTable == table){
                            boolean descending = database.orderDirections[0];
                            switch(tables[table].columns[orderBy[0][0] - 1].type){
                                case Types.BIGINT:
                                case Types.DECIMAL:
                                case Types.NUMERIC:
                                case Types.INTEGER:
                                case Types.SMALLINT:
                                case Types.DATE:
                                case Types.FLOAT:
                                case Types.REAL:
                                case Types.DOUBLE:
                                case Types.TINYINT:
                                case Types.TIME:
                                case Types.TIMESTAMP:
                                case Types.BIT:
                                    double[] doubles = new double[validCount];
                                    for(int di = 0; di < validCount; di++){
                                        Double d = (Double)keyValues.elementAt(di);
                                        doubles[di] = d == null ? descending ? -Double.MAX_VALUE : Double.MAX_VALUE : d.doubleValue();
                                    }
                                    if(descending){
                                        sortDescending(doubles, 0, validCount, readers[table].rows, hashes, values);
                                    } else {
                                        sortAscending(doubles, 0, validCount, readers[table].rows, hashes, values);
                                    }
                                    break;
                                case Types.LONGVARCHAR:
                                case Types.VARCHAR:
                                case Types.CHAR:
                                    String[] strings = new String[validCount];
                                    for(int si = 0; si < validCount; si++){
                                        String keyString = (String)keyValues.elementAt(si);
                                        strings[si] = keyString == null ? descending ? nulChar : maxChar : keyString;
                                    }
                                    if(descending){
                                        sortStringsDescending(strings, 0, validCount, readers[table].rows, hashes, values);
                                    } else {
                                        sortStringsAscending(strings, 0, validCount, readers[table].rows, hashes, values);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        int outIdx = 0;
                        int valIdx = 0;
                        for(int pi = 0; pi < pairsSize; pi++){
                            if(positions[1][table][pi] != -1){
                                rowHashes[positions[1][table][pi]] = hashes[outIdx++];
                            }
                            if(positions[2][table][pi] != -1){
                                cachedValues[positions[2][table][pi]] = values[valIdx++];
                            }
                        }
                    }
                    if(grouped){
                        rowCursor = new int[tableCount];
                        rowCursor[tableCount - 1] = -1;
                        for(int table = 0; table < tableCount - 1; table++){
                            if(readers[table].rows.size() == 0){
                                hasRows = false;
                                return;
                            }
                            lines[table] = readers[table].getRow(0);
                        }
                        return;
                    }
                    for(int table = 0; table < tableCount - 1; table++){
                        readers[table].reset();
                        lines[table] = readers[table].readLine();
                    }
                    readers[tableCount - 1].reset();
                    return;
                }
            }
            
            if(orderBy != null){
                int lastTable = orderBy[1][0];
                for(int table = 0; table < tableCount; table++){
                    readers[table] = new CsvLineReader(this, tables[table], (table != 0) || (lastTable == 0));
                }
                for(int table = 0; table < tableCount && (table != tableCount - 1 || lastTable == table); table++){
                    if((lines[table] = readers[table].readLine()) == null){
                        hasRows = false;
                        return;
                    }
                }
                int keyCol = orderBy[0][0];
                Vector keyVals = new Vector();
                do {
                    keyVals.addElement(cellValue(keyCol, lastTable));
                } while(fetchRow(lastTable));
                int size = keyVals.size();
                int typeCode = tables[lastTable].columns[orderBy[0][0] - 1].type;
                boolean descending = database.orderDirections[0];
                Vector rows = readers[orderBy[1][0]].rows;
                switch(typeCode){
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.DATE:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                    case Types.TINYINT:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                    case Types.BIT:
                        // sort as double for all numeric values !
                        double[] doubles = new double[size];
                        for(int di = 0; di < size; di++){
                            Double d = (Double)keyVals.elementAt(di);
                            doubles[di] = d == null ? descending ? -Double.MAX_VALUE : Double.MAX_VALUE : d.doubleValue();
                        }
                        if(descending){
                            sortDescending(doubles, 0, size, rows, null, null);
                        } else {
                            sortAscending(doubles, 0, size, rows, null, null);
                        }
                        break;
                    case Types.LONGVARCHAR:
                    case Types.VARCHAR:
                    case Types.CHAR:
                        String[] strings = new String[size];
                        for(int si = 0; si < size; si++){
                            String keyString = (String)keyVals.elementAt(si);
                            strings[si] = keyString == null ? descending ? nulChar : maxChar : keyString;
                        }
                        if(descending){
                            sortStringsDescending(strings, 0, size, rows, null, null);
                        } else {
                            sortStringsAscending(strings, 0, size, rows, null, null);
                        }
                        break;
                    default:
                        break;
                }
                readers[lastTable].reset();
                if(lastTable != tableCount - 1){
                    lines[lastTable] = readers[lastTable].readLine();
                }
                return;
            }
            for(int table = 0; table < tableCount; table++){
                readers[table] = new CsvLineReader(this, tables[table], table != 0);
            }
            for(int table = 0; table < tableCount - 1; table++){
                if((lines[table] = readers[table].readLine()) == null){
                    hasRows = false;
                    return;
                }
            }
        } catch(Exception ex){
            close();
            throw new SQLException("[CsvDriver] An error occurred while query executing: " + ex, "S1000");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean wasNull() throws SQLException {
        return nullFlag;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws SQLException {
        if(closed){
            throw new SQLException("[CsvDriver] ResultSet is closed.", "24000");
        }
        if(!hasRows){
            return false;
        }
        if(statement.maxRows != 0 && rowIndex >= statement.maxRows){
            return false;
        }
        rowIndex++;
        return hasRows = tableCount == 1 ? nextSingle() : nextJoined();
    }

    /** 
     * Find the next row. 
     */
    private boolean nextSingle() throws SQLException {
        boolean retry = false;
        try {
            do {
                if((lines[0] = readers[0].readLine()) == null){
                    return false;
                }
                if(keyColumns != null){
                    //filter "where col = 5"
                    for(int col = 0; col < keyColumns[0].length; col++){
                        Object cell = cellValue(keyColumns[0][col], 0);
                        if(columnOffsets != null){
                            filter.setValue(cell, columnOffsets[col]);
                        } else {
                            filter.setValue(cell, col);
                        }
                    }
                    retry = !filter.matches();
                }
            } while(retry);
            return true;
        } catch(IOException ex){
            CsvDriver.logException(ex);
            throw new SQLException("[CsvDriver] An error occurred while SQL statement executing. " + ex, "S1000");
        }
    }
    
    /** 
     * Join several tables.
     */
    @SuppressWarnings("unchecked")
    private boolean nextJoined() throws SQLException {
        int tableIdx = tableCount - 1;
        try {
            if(grouped){
                boolean[] advanced = new boolean[tableCount];
                boolean moved;
                do {
                    moved = false;
                    advanced[tableIdx] = true;
                    if(++rowCursor[tableIdx] < readers[tableIdx].rows.size()){
                        group: for(int g = 0; g < groupKinds.length; g++){
                            switch(groupKinds[g]){
                                case -1: // equal join
                                    if(rowHashes[g * 2][rowCursor[groupTables[g * 2]]] == rowHashes[g * 2 + 1][rowCursor[groupTables[g * 2 + 1]]]){
                                        for(int c2 = 0; c2 < groupValueIndexes[g * 2].length; c2++){
                                            if(!cachedValues[groupValueIndexes[g * 2][c2]][rowCursor[groupTables[g * 2]]].equals(cachedValues[groupValueIndexes[g * 2 + 1][c2]][rowCursor[groupTables[g * 2 + 1]]])){
                                                moved = false;
                                                break group;
                                            }
                                        }
                                        moved = true;
                                        break;
                                    }
                                    moved = false;
                                    break group;
                                case -2: // unequal join
                                    if(rowHashes[g * 2][rowCursor[groupTables[g * 2]]] == rowHashes[g * 2 + 1][rowCursor[groupTables[g * 2 + 1]]]){
                                        moved = false;
                                        break group;
                                    }
                                    moved = true;
                                    break;
                            }
                        }
                        tableIdx = tableCount - 1;
                    } else if(tableIdx == 0){
                        return false;
                    } else {
                        rowCursor[tableIdx] = 0;
                        tableIdx--;
                    }
                } while(!moved);
                for(int t = 0; t < tableCount; t++){
                    if(advanced[t]){
                        lines[t] = readers[t].getRow(rowCursor[t]);
                    }
                }
                return true;
            }

            do {
                for(int tIdx = tableCount - 1; (lines[tIdx] = readers[tIdx].readLine()) == null; tIdx--){
                    if(tIdx == 0){
                        return false;
                    }
                    readers[tIdx].reset();
                    if((lines[tIdx] = readers[tIdx].readLine()) == null){
                        return false;
                    }
                    
                }
                if(keyColumns == null){
                    // we execute a join without where
                    return true;
                }
                //filter "where col = 5"
                for(int col = 0; col < keyColumns[0].length; col++){
                    Object cell = cellValue(keyColumns[0][col], keyColumns[1][col]);
                    if(columnOffsets != null){
                        filter.setValue(cell, columnOffsets[col]);
                    } else {
                        filter.setValue(cell, col);
                    }
                }
            } while(!filter.matches());
            return true;
        } catch(Exception ex){
	        throw new SQLException("[CsvDriver] An error occurred while query executing. " + ex, "S1000");
        }

    }
    
    /**
     * The hash row of a table that holds the join keys stored at the given row position.
     */
    private static int hashRow(int[][][] positions, int table, int count, int rowPosition){
        for(int pos = 0; pos < count; pos++){
            if(positions[1][table][pos] == rowPosition){
                return positions[0][table][pos];
            }
        }
        return -1;
    }

    /**
     * Fetch the next row of the given table.
     */
    private boolean fetchRow(int table) throws IOException {
        if((lines[table] = readers[table].readLine()) == null){
            return false;
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warning;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        int length = string.length();
        byte[] bytes = new byte[length * 2];
        for(int i = 0; i < length; i++){
            char charAt = string.charAt(i);
            bytes[2 * i] = (byte)(charAt >> 8);
            bytes[2 * i + 1] = (byte)charAt;
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        Date date = statement.parseDate(string, tables[columnMap[1][columnIndex-1]].locale, tables[columnMap[1][columnIndex-1]].dateStyle);
        if(date == null){
            int table = columnMap[1][columnIndex-1];
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] table: " + tables[table].name + " line: " + readers[table].lineNumber + " column: " + (columnMap[0][columnIndex-1]) + ": Value '" + string + "' cannot be parsed as a date/time. Check locale or formatting style. " + "Current locale '" + tables[table].locale + "', style '" + styleName(tables[table].dateStyle) + "'.", "S1004"));
            return null;
        }
        if(date instanceof java.sql.Timestamp){
            return (java.sql.Timestamp)date;
        }
        return new java.sql.Timestamp(date.getTime());
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    
    @Override
    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public Time getTime(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        Date date = statement.parseDate(string, tables[columnMap[1][columnIndex-1]].locale, tables[columnMap[1][columnIndex-1]].dateStyle);
        if(date == null){
            int table = columnMap[1][columnIndex-1];
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] table: " + tables[table].name + " line: " + readers[table].lineNumber + " column: " + (columnMap[0][columnIndex-1]) + ": Value '" + string + "' cannot be parsed as a date/time. Check locale or formatting style. " + "Current locale '" + tables[table].locale + "', style '" + styleName(tables[table].dateStyle) + "'.", "S1004"));
            return null;
        }
        if(date instanceof java.sql.Time){
            return (java.sql.Time)date;
        }
        return new java.sql.Time(date.getTime());
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    /** 
     * Read the value of a cell from the current line of the given table.
     */
    private String readCell(int columnIndex, int table) throws SQLException {
        try {
            nullFlag = false;
            columnIndex--;
            if(!hasRows){
                throw new SQLException("[CsvDriver] There is no current row.", "S1109");
            }
            char[] line = lines[table];
            if(line == null){
                throw new SQLException("[CsvDriver] There is no current row.", "S1109");
            }
            char[] chars;
            int start;
            int end;
            CsvFileFormat format = tables[table];
            if(format.separator == '\u0001'){
                // fixed column widths
                chars = readers[table].decodeLine(line);
                int length = chars.length;
                int[] offsets = format.fieldEnds;
                start = columnIndex == 0 ? 0 : offsets[columnIndex - 1];
                if(start > length){
                    nullFlag = true;
                    return null;
                }
                end = offsets[columnIndex];
                if(end > length){
                    end = length;
                }
            } else {
                if(columnIndex >= line.length - 3){
                    nullFlag = true;
                    return null;
                }
                chars = readers[table].getField(line, columnIndex);
                start = 0;
                end = chars.length;
            }
            while(start < end && isBlank(chars[start])){
                start++;
            }
            if(start >= end){
                nullFlag = true;
                return null;
            }
            while(isBlank(chars[--end])){}
            if((chars[start] == '\"' && chars[end] == '\"') || (chars[start] == '\'' && chars[end] == '\'')){
                // strip quotes
                StringBuffer buffer = new StringBuffer();
                int pos = start + 1;
                int segment = pos;
                int quote = '\"';
                if(chars[start] == '\''){
                    quote = '\'';
                }
                for(; pos < end; pos++){
                    if(chars[pos] == quote){
                        buffer.append(chars, segment, pos - segment + 1);
                        if((pos + 1 < end) && (chars[pos + 1] == quote)){
                            pos++;
                        }
                        segment = pos + 1;
                    }
                }
                return buffer.append(chars, segment, pos - segment).toString();
            }
            return new String(chars, start, end - start + 1);
        } catch(Exception ex){
            CsvDriver.logException(ex);
            throw CsvDriver.toSQLException(ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        if(columnIndex > columnCount || columnIndex < 1){
            throw new SQLException("[CsvDriver] Column index: " + columnIndex + " out of range.", "S1002");
        }
        return readCell(columnMap[0][columnIndex - 1], columnMap[1][columnIndex - 1]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(int columnIndex) throws SQLException {
        return (short)getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if(columnIndex > columnCount || columnIndex < 1){
            throw new SQLException("[CsvDriver] Column index: " + columnIndex + " out of range.", "S1002");
        }
        try {
            long longValue = 0;
            double doubleValue = 0;
            ColumnInfo info = tables[columnMap[1][columnIndex-1]].columns[columnMap[0][columnIndex - 1] - 1];
            switch(info.type){
                case Types.BIGINT:
                    longValue = getLong(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Long.valueOf(longValue);
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return getBigDecimal(columnIndex, info.scale);
                case Types.SMALLINT:
                    longValue = getShort(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Short.valueOf((short)longValue);
                case Types.INTEGER:
                    longValue = getInt(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Integer.valueOf((int)longValue);
                case Types.TINYINT:
                    longValue = getByte(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Byte.valueOf((byte)longValue);
                case Types.BIT:
                    boolean flag = getBoolean(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Boolean.valueOf(flag);
                case Types.FLOAT:
                case Types.DOUBLE:
                    doubleValue = getDouble(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Double.valueOf(doubleValue);
                case Types.REAL:
                    doubleValue = getFloat(columnIndex);
                    if(nullFlag){
                        return null;
                    }
                    return Float.valueOf((float)doubleValue);
                case Types.DATE:
                    return getDate(columnIndex);
                case Types.TIME:
                    return getTime(columnIndex);
                case Types.TIMESTAMP:
                    return getTimestamp(columnIndex);
                default:
                    break;
            }
        } catch(SQLException ex){
            return null;
        }
        return getString(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if(metaData == null){
            metaData = new CsvResultSetMetaData(this);
        }
        return metaData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(int columnIndex) throws SQLException {
        return (long)getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(int columnIndex) throws SQLException {
        return (int)getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return (float)getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return 0;
        }
        try {
            return Double.valueOf(string);
        } catch(NumberFormatException ex){
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] table: " + tables[columnMap[1][columnIndex-1]].name + " line: " + readers[columnMap[1][columnIndex-1]].lineNumber + " column: " + (columnMap[0][columnIndex-1]) + ": Value '" + string + "' " + "cannot be parsed as a number.", "S1004"));
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    
    @Override
    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    
    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        Date date = statement.parseDate(string, tables[columnMap[1][columnIndex-1]].locale, tables[columnMap[1][columnIndex-1]].dateStyle);
        if(date == null){
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] table: " + tables[columnMap[1][columnIndex-1]].name + " line: " + readers[columnMap[1][columnIndex-1]].lineNumber + " column: " + (columnMap[0][columnIndex-1]) + ": Value '" + string + "' cannot be parsed as a date/time. Check locale or formatting style. " + "Current locale '" + tables[columnMap[1][columnIndex-1]].locale + "', style '" + styleName(tables[columnMap[1][columnIndex-1]].dateStyle) + "'.", "S1004"));
            return null;
        }
        if(date instanceof java.sql.Date){
            return (java.sql.Date)date;
        }
        return new java.sql.Date(date.getYear(), date.getMonth(), date.getDate());
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public String getCursorName() throws SQLException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        return string.getBytes();
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return (byte)getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        String string = getString(columnIndex);
        if(string == null){
            return false;
        }
        if(string.equalsIgnoreCase("true") || string.equals("1") || string.equals("1.") || string.equals("1.0")){
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] bytes = getBytes(columnIndex);
        if(bytes == null){
            return null;
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    	String string = getString(columnIndex);
        if(string == null){
            return null;
        }
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(string);
        } catch(NumberFormatException ex){
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] table: " + tables[columnMap[1][columnIndex-1]].name + " line: " + readers[columnMap[1][columnIndex-1]].lineNumber + " column: " + (columnMap[0][columnIndex-1]) + ": Value '" + string + "' " + "cannot be parsed as a BigDecimal.", "S1004"));
            return null;
        }
        try {
            if(scale >= 0){
                decimal = decimal.setScale(scale, RoundingMode.HALF_DOWN);
            }
        } catch(Exception ex){
            warning = CsvDriver.addWarning(warning, new SQLWarning("[CsvDriver] Invalid scale value '" + scale + "'.", "S1094"));
        }
        return decimal;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        for(int index = 0; index < columnCount; index++){
            ColumnInfo info = tables[columnMap[1][index]].columns[columnMap[0][index] - 1];
            String name = info.alias != null ? info.alias : info.name;
            if(!statement.settings.caseSensitive && name.equalsIgnoreCase(columnLabel) || statement.settings.caseSensitive && name.equals(columnLabel)){
                return index + 1;
            }
        }
        throw new SQLException("[CsvDriver] Column '" + columnLabel + "' not found.", "S0022");
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void close() throws SQLException {
        if(closed){
            return;
        }
	    if(CsvDriver.isLogging()){
	    	statement.settings.logger.log("ResultSet.close()");
	    }
        try {
            for(int index = 0; index < readers.length; index++){
                if(readers[index] != null){
                    readers[index].close();
                }
            }
            statement.resultSets.removeElement(this);
        } catch(Exception ex){
            throw new SQLException("[CsvDriver] " + ex, "S1000");
        }
        closed = true;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void clearWarnings() throws SQLException {
    }

    private boolean isBlank(char c){
        if(c == ' ' || c == '\t' || c == '\f' || c == '\r'){
            return true;
        }
        return false;
        
    }

    /** 
     * Read the date value from a cell. 
     */
    private Date getDateValue(int columnIndex, int table) throws SQLException {
        String text = readCell(columnIndex, table);
        if(text == null){
            return null;
        }
        return statement.parseDate(text, tables[table].locale, tables[table].dateStyle);
    }

    /**
     * Convert the internal style into readable form. 
     */
    private String styleName(int style){
        switch(style){
            case DateFormat.FULL:
                return "FULL";
            case DateFormat.MEDIUM:
                return "MEDIUM";
            case DateFormat.LONG:
                return "LONG";
            case DateFormat.SHORT:
                return "SHORT";
            default:
                return "UNKNOWN";
        }
    }

    private void sortDescending(double[] data, int start, int length, Vector rowIds, int[][] hashes, Object[][] cells){

        if(length < 7){
            for(int outer = start; outer < length + start; outer++){
                for(int inner = outer; inner > start && data[inner - 1] < data[inner]; inner--){
                    swapRows(data, inner, inner - 1, rowIds, hashes, cells);
                }
            }
            return;
        }
        int mid = start + length / 2;
        if(length > 7){
            int lo = start;
            int hi = start + length - 1;
            if(length > 40){
                int step = length / 8;
                lo = medianDesc(data, lo, lo + step, lo + 2 * step);
                mid = medianDesc(data, mid - step, mid, mid + step);
                hi = medianDesc(data, hi - 2 * step, hi - step, hi);
            }
            mid = medianDesc(data, lo, mid, hi);
        }
        double pivot = data[mid];
        int eqLo = start;
        int scan = eqLo;
        int hiScan = start + length - 1;
        int eqHi = hiScan;
        while(true){
            for(; scan <= hiScan && data[scan] >= pivot; scan++){
                if(data[scan] == pivot){
                    swapRows(data, eqLo++, scan, rowIds, hashes, cells);
                }
            }
            for(; hiScan >= scan && data[hiScan] <= pivot; hiScan--){
                if(data[hiScan] == pivot){
                    swapRows(data, hiScan, eqHi--, rowIds, hashes, cells);
                }
            }
            if(scan > hiScan){
                break;
            }
            swapRows(data, scan++, hiScan--, rowIds, hashes, cells);
        }
        int end = start + length;
        int min = Math.min(eqLo - start, scan - eqLo);
        swapRowRanges(data, start, scan - min, min, rowIds, hashes, cells);
        min = Math.min(eqHi - hiScan, end - eqHi - 1);
        swapRowRanges(data, scan, end - min, min, rowIds, hashes, cells);
        int leftLen;
        if((leftLen = scan - eqLo) > 1){
            sortDescending(data, start, leftLen, rowIds, hashes, cells);
        }
        int rightLen;
        if((rightLen = eqHi - hiScan) > 1){
            sortDescending(data, end - rightLen, rightLen, rowIds, hashes, cells);
        }
    }

    private void sortAscending(double[] data, int start, int length, Vector rowIds, int[][] hashes, Object[][] cells){

        if(length < 7){
            for(int outer = start; outer < length + start; outer++){
                for(int inner = outer; inner > start && data[inner - 1] > data[inner]; inner--){
                    swapRows(data, inner, inner - 1, rowIds, hashes, cells);
                }
            }
            return;
        }
        int mid = start + length / 2;
        if(length > 7){
            int lo = start;
            int hi = start + length - 1;
            if(length > 40){
                int step = length / 8;
                lo = medianAsc(data, lo, lo + step, lo + 2 * step);
                mid = medianAsc(data, mid - step, mid, mid + step);
                hi = medianAsc(data, hi - 2 * step, hi - step, hi);
            }
            mid = medianAsc(data, lo, mid, hi);
        }
        double pivot = data[mid];
        int eqLo = start;
        int scan = eqLo;
        int hiScan = start + length - 1;
        int eqHi = hiScan;
        while(true){
            for(; scan <= hiScan && data[scan] <= pivot; scan++){
                if(data[scan] == pivot){
                    swapRows(data, eqLo++, scan, rowIds, hashes, cells);
                }
            }
            for(; hiScan >= scan && data[hiScan] >= pivot; hiScan--){
                if(data[hiScan] == pivot){
                    swapRows(data, hiScan, eqHi--, rowIds, hashes, cells);
                }
            }
            if(scan > hiScan){
                break;
            }
            swapRows(data, scan++, hiScan--, rowIds, hashes, cells);
        }
        int end = start + length;
        int min = Math.min(eqLo - start, scan - eqLo);
        swapRowRanges(data, start, scan - min, min, rowIds, hashes, cells);
        min = Math.min(eqHi - hiScan, end - eqHi - 1);
        swapRowRanges(data, scan, end - min, min, rowIds, hashes, cells);
        int leftLen;
        if((leftLen = scan - eqLo) > 1){
            sortAscending(data, start, leftLen, rowIds, hashes, cells);
        }
        int rightLen;
        if((rightLen = eqHi - hiScan) > 1){
            sortAscending(data, end - rightLen, rightLen, rowIds, hashes, cells);
        }
    }

    private void swapRows(double[] data, int i, int j, Vector rowIds, int[][] hashes, Object[][] cells){
        double tmp = data[i];
        data[i] = data[j];
        data[j] = tmp;
        swapRowKeys(i, j, rowIds, hashes, cells);
    }

    private void swapRowKeys(int i, int j, Vector rowIds, int[][] hashes, Object[][] cells){
        Object tmpRow = rowIds.elementAt(i);
        rowIds.setElementAt(rowIds.elementAt(j), i);
        rowIds.setElementAt(tmpRow, j);
        if(hashes != null){
            for(int h = 0; h < hashes.length; h++){
                int t = hashes[h][i];
                hashes[h][i] = hashes[h][j];
                hashes[h][j] = t;
            }
            for(int c = 0; c < cells.length; c++){
                Object tmpCell = cells[c][i];
                cells[c][i] = cells[c][j];
                cells[c][j] = tmpCell;
            }
        }
    }

    private void swapRowRanges(double[] data, int i, int j, int count, Vector rowIds, int[][] hashes, Object[][] cells){
        int step = 0;
        while(step < count){
            swapRows(data, i, j, rowIds, hashes, cells);
            step++;
            i++;
            j++;
        }
    }

    private int medianAsc(double[] data, int a, int b, int c){
        if(data[a] < data[b]){
            if(data[b] < data[c]){
                return b;
            }
            if(data[a] < data[c]){
                return c;
            }
            return a;
        }
        if(data[b] > data[c]){
            return b;
        }
        if(data[a] > data[c]){
            return c;
        }
        return a;
    }

    private int medianDesc(double[] data, int a, int b, int c){
        if(data[a] > data[b]){
            if(data[b] > data[c]){
                return b;
            }
            if(data[a] > data[c]){
                return c;
            }
            return a;
        }
        if(data[b] < data[c]){
            return b;
        }
        if(data[a] < data[c]){
            return c;
        }
        return a;
    }

    private void sortStringsAscending(String[] strings, int start, int length, Vector rowIds, int[][] hashes, Object[][] cells){

        if(length < 7){
            for(int outer = start; outer < length + start; outer++){
                for(int inner = outer; inner > start && strings[inner - 1].compareTo(strings[inner]) > 0; inner--){
                    swapStrings(strings, inner, inner - 1, rowIds, hashes, cells);
                }
            }
            return;
        }
        int mid = start + length / 2;
        if(length > 7){
            int lo = start;
            int hi = start + length - 1;
            if(length > 40){
                int step = length / 8;
                lo = medianStringAsc(strings, lo, lo + step, lo + 2 * step);
                mid = medianStringAsc(strings, mid - step, mid, mid + step);
                hi = medianStringAsc(strings, hi - 2 * step, hi - step, hi);
            }
            mid = medianStringAsc(strings, lo, mid, hi);
        }
        String pivot = strings[mid];
        int eqLo = start;
        int scan = eqLo;
        int hiScan = start + length - 1;
        int eqHi = hiScan;
        while(true){
            for(; scan <= hiScan && strings[scan].compareTo(pivot) <= 0; scan++){
                if(strings[scan].compareTo(pivot) == 0){
                    swapStrings(strings, eqLo++, scan, rowIds, hashes, cells);
                }
            }
            for(; hiScan >= scan && strings[hiScan].compareTo(pivot) >= 0; hiScan--){
                if(strings[hiScan].compareTo(pivot) == 0){
                    swapStrings(strings, hiScan, eqHi--, rowIds, hashes, cells);
                }
            }
            if(scan > hiScan){
                break;
            }
            swapStrings(strings, scan++, hiScan--, rowIds, hashes, cells);
        }
        int end = start + length;
        int min = Math.min(eqLo - start, scan - eqLo);
        swapStringRanges(strings, start, scan - min, min, rowIds, hashes, cells);
        min = Math.min(eqHi - hiScan, end - eqHi - 1);
        swapStringRanges(strings, scan, end - min, min, rowIds, hashes, cells);
        int leftLen;
        if((leftLen = scan - eqLo) > 1){
            sortStringsAscending(strings, start, leftLen, rowIds, hashes, cells);
        }
        int rightLen;
        if((rightLen = eqHi - hiScan) > 1){
            sortStringsAscending(strings, end - rightLen, rightLen, rowIds, hashes, cells);
        }
    }

    private int medianStringDesc(String[] strings, int a, int b, int c){
        if(strings[a].compareTo(strings[b]) > 0){
            if(strings[b].compareTo(strings[c]) > 0){
                return b;
            }
            if(strings[a].compareTo(strings[c]) > 0){
                return c;
            }
            return a;
        }
        if(strings[b].compareTo(strings[c]) < 0){
            return b;
        }
        if(strings[a].compareTo(strings[c]) < 0){
            return c;
        }
        return a;
    }

    private void swapStringRanges(String[] strings, int i, int j, int count, Vector rowIds, int[][] hashes, Object[][] cells){
        int step = 0;
        while(step < count){
            swapStrings(strings, i, j, rowIds, hashes, cells);
            step++;
            i++;
            j++;
        }
    }

    private void swapStrings(String[] strings, int i, int j, Vector rowIds, int[][] hashes, Object[][] cells){
        String tmp = strings[i];
        strings[i] = strings[j];
        strings[j] = tmp;
        swapRowKeys(i, j, rowIds, hashes, cells);
    }

    private void sortStringsDescending(String[] strings, int start, int length, Vector rowIds, int[][] hashes, Object[][] cells){

        if(length < 7){
            for(int outer = start; outer < length + start; outer++){
                for(int inner = outer; inner > start && strings[inner - 1].compareTo(strings[inner]) < 0; inner--){
                    swapStrings(strings, inner, inner - 1, rowIds, hashes, cells);
                }
            }
            return;
        }
        int mid = start + length / 2;
        if(length > 7){
            int lo = start;
            int hi = start + length - 1;
            if(length > 40){
                int step = length / 8;
                lo = medianStringDesc(strings, lo, lo + step, lo + 2 * step);
                mid = medianStringDesc(strings, mid - step, mid, mid + step);
                hi = medianStringDesc(strings, hi - 2 * step, hi - step, hi);
            }
            mid = medianStringDesc(strings, lo, mid, hi);
        }
        String pivot = strings[mid];
        int eqLo = start;
        int scan = eqLo;
        int hiScan = start + length - 1;
        int eqHi = hiScan;
        while(true){
            for(; scan <= hiScan && strings[scan].compareTo(pivot) >= 0; scan++){
                if(strings[scan].compareTo(pivot) == 0){
                    swapStrings(strings, eqLo++, scan, rowIds, hashes, cells);
                }
            }
            for(; hiScan >= scan && strings[hiScan].compareTo(pivot) <= 0; hiScan--){
                if(strings[hiScan].compareTo(pivot) == 0){
                    swapStrings(strings, hiScan, eqHi--, rowIds, hashes, cells);
                }
            }
            if(scan > hiScan){
                break;
            }
            swapStrings(strings, scan++, hiScan--, rowIds, hashes, cells);
        }
        int end = start + length;
        int min = Math.min(eqLo - start, scan - eqLo);
        swapStringRanges(strings, start, scan - min, min, rowIds, hashes, cells);
        min = Math.min(eqHi - hiScan, end - eqHi - 1);
        swapStringRanges(strings, scan, end - min, min, rowIds, hashes, cells);
        int leftLen;
        if((leftLen = scan - eqLo) > 1){
            sortStringsDescending(strings, start, leftLen, rowIds, hashes, cells);
        }
        int rightLen;
        if((rightLen = eqHi - hiScan) > 1){
            sortStringsDescending(strings, end - rightLen, rightLen, rowIds, hashes, cells);
        }
    }

    private int medianStringAsc(String[] strings, int a, int b, int c){
        if(strings[a].compareTo(strings[b]) < 0){
            if(strings[b].compareTo(strings[c]) < 0){
                return b;
            }
            if(strings[a].compareTo(strings[c]) < 0){
                return c;
            }
            return a;
        }
        if(strings[b].compareTo(strings[c]) > 0){
            return b;
        }
        if(strings[a].compareTo(strings[c]) > 0){
            return c;
        }
        return a;
    }

    private Object cellValue(int columnIndex, int table) throws SQLException {
        try {
            switch(tables[table].columns[columnIndex - 1].type){
                case Types.BIT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.DECIMAL:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.TINYINT:
                case Types.NUMERIC:
                    String text = readCell(columnIndex, table);
                    if(text == null){
                        return null;
                    }
                    try {
                        return Double.valueOf(text);
                    } catch(NumberFormatException ex){
                        return null;
                    }
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    Date date = getDateValue(columnIndex, table);
                    if(date == null){
                        return null;
                    }
                    return Double.valueOf(date.getTime());
                default:
                    break;
            }
        } catch(SQLException ex){
            return null;
        }
        return readCell(columnIndex, table);
    }

    
}
