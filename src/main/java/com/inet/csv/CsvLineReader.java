package com.inet.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads the lines of one table file. Each line comes as its chars followed by CR, LF and one more
 * char, so a field index at or past the length less three lies beyond the text. After reset()
 * the lines are replayed from rows.
 */
class CsvLineReader {
    Vector<char[]> rows = new Vector<>();

    int lineNumber;

    private CsvFileFormat format;

    private BufferedReader reader;

    private boolean keepRows;

    // the next row to replay, or -1 while reading the file
    private int replayIndex = -1;

    CsvLineReader(CsvResultSet resultSet, CsvFileFormat format, boolean keepRows) throws IOException {
        this.format = format;
        this.keepRows = keepRows;
        String charset = format.getCharsetName();
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(format.file), charset == null ? "ISO-8859-1" : charset));
        if (format.hasHeader && reader.readLine() != null) lineNumber++;
    }

    /**
     * The next line, or null at the end. Empty lines are skipped.
     */
    char[] readLine() throws IOException {
        if (replayIndex >= 0) return replayIndex < rows.size() ? rows.elementAt(replayIndex++) : null;
        String text;
        do {
            text = reader.readLine();
            if (text == null) return null;
            lineNumber++;
        } while (text.length() == 0);
        char[] line = new char[text.length() + 3];
        text.getChars(0, text.length(), line, 0);
        line[text.length()] = '\r';
        line[text.length() + 1] = '\n';
        if (keepRows) rows.addElement(line);
        return line;
    }

    char[] getRow(int index) {
        return rows.elementAt(index);
    }

    void reset() {
        replayIndex = 0;
    }

    void close() throws IOException {
        reader.close();
    }

    /**
     * The chars of one separated field with its quotes; a separator inside double quotes is text.
     */
    char[] getField(char[] line, int index) {
        int end = line.length - 3;
        int field = 0;
        int start = 0;
        boolean quoted = false;
        for (int pos = 0; pos <= end; pos++) {
            if (pos == end || (line[pos] == format.separator && !quoted)) {
                if (field++ == index) return Arrays.copyOfRange(line, start, pos);
                start = pos + 1;
            } else if (line[pos] == '"') {
                quoted = !quoted;
            }
        }
        return new char[0];
    }

    /**
     * The text chars of a fixed-length line.
     */
    char[] decodeLine(char[] line) {
        return Arrays.copyOf(line, line.length - 3);
    }
}
