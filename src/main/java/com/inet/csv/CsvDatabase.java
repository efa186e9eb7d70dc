package com.inet.csv;

/**
 * A parsed SELECT: the tables it reads and the mapping of its columns, filter and sort key.
 */
class CsvDatabase {
    static boolean readOnly;

    static CsvLogger logger = new CsvLogger();

    CsvFileFormat[] tables;

    // [0][i] = 1-based column, [1][i] = table index of output column i
    int[][] columnMap;

    // [0][k] = 1-based column, [1][k] = table index of the k-th column reference in WHERE
    int[][] keyColumns;

    // the slot of each column reference, or null when every slot is a column reference in order
    int[] columnOffsets;

    int[][] orderBy;

    // true sorts descending
    boolean[] orderDirections;

    CsvRowWriter rowWriter;

    // the slot of each parameter
    int[] paramIndexes;
}
