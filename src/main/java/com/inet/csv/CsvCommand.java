package com.inet.csv;

/**
 * A parsed INSERT ... SELECT: one column writer per target column, evaluated for each source row.
 */
class CsvCommand {
    CsvFileFormat tableInfo;

    // the target column of each column writer
    int[] targetColumns;

    // the source rows, with the WHERE of the select
    CsvDatabase source;

    int paramCount;

    // the parameter slots of each column writer, or null when it has none
    int[][] rowParamColumns;

    CsvColumnWriter[] columnWriters;

    CsvRowWriter rowWriter;

    int[] paramIndexes;
}
