package com.inet.csv;

/**
 * A parsed INSERT ... VALUES: the cell text of each table column and the column of each parameter.
 */
class CsvResultData {
    CsvFileFormat tableInfo;

    String[] values;

    int[] paramIndexes;
}
