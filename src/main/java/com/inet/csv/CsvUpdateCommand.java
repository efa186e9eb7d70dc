package com.inet.csv;

/**
 * A parsed UPDATE. The row writer holds the comparisons of WHERE and then one operand per SET
 * expression.
 */
class CsvUpdateCommand {
    CsvFileFormat tableInfo;

    // the target column of each SET expression
    int[] setColumns;

    CsvRowWriter rowWriter;

    int[] paramIndexes;
}
