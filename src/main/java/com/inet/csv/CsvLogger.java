package com.inet.csv;

import java.sql.DriverManager;

/**
 * Writes the driver's log lines to the log writer of the DriverManager.
 */
class CsvLogger {
    void log(String message) {
        DriverManager.println("[CsvDriver] " + message);
    }
}
