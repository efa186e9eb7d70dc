/*
 * Holds one CSV table's settings (name, file, separator, header flag, locale, date style, pattern,
 * null marker and charset) and encodes the pieces a writer appends to a RandomAccessFile.
 * getCharsetName resolves and checks the charset, and the write helpers encode through it, falling
 * back to default encodings when it yields null. The bytes for a space, the separator and CRLF are
 * encoded on first use and then kept, so the charset resolved at that moment fixes them for the
 * life of the object.
 */
package com.inet.csv;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

class CsvFileFormat
{
    String name;
    char separator;
    boolean hasHeader;
    int columnIndex;
    Locale locale;
    int dateStyle;
    ColumnInfo[] columns;
    int[] fieldTypes;
    int[] fieldEnds;
    File file;
    String pattern;
    String nullValue;
    String charset;
    private String charsetName;
    private boolean charsetResolved;
    private byte[] spaceBytes;
    private byte[] separatorBytes;
    private byte[] newlineBytes;

    CsvFileFormat(String name, File file, char separator, boolean hasHeader, Locale locale, int dateStyle, String pattern,
            String nullValue, String charset)
    {
        this.name = name;
        this.file = file;
        this.separator = separator;
        this.hasHeader = hasHeader;
        this.locale = locale;
        this.dateStyle = dateStyle;
        this.pattern = pattern;
        this.nullValue = nullValue;
        this.charset = charset;
    }

    // Resolves the configured charset once; "OEM" maps to Cp850, unsupported names yield null.
    String getCharsetName()
    {
        if (charsetResolved)
        {
            return charsetName;
        }
        if (charset == null)
        {
            return null;
        }
        if (charset.equalsIgnoreCase("OEM"))
        {
            charsetName = "Cp850";
        } else
        {
            charsetName = charset;
        }
        // The encode call only probes whether the JVM supports the name; an unsupported name
        // throws, and the null result then sends every write helper down its default-encoding
        // path.
        try
        {
            "".getBytes(charsetName);
        } catch (Exception e)
        {
            charsetName = null;
        }
        // A null charset returns above before this flag is set, so only a configured name is
        // cached.
        charsetResolved = true;
        return charsetName;
    }

    /**
     * Without a usable charset, writeBytes keeps just the low byte of each char, so characters
     * above 255 lose their high byte.
     */
    void writeText(RandomAccessFile file, String text) throws Exception
    {
        if (getCharsetName() == null)
        {
            file.writeBytes(text);
            return;
        }
        file.write(text.getBytes(charsetName));
    }

    void writeSpace(RandomAccessFile file) throws Exception
    {
        if (spaceBytes == null)
        {
            // Encoded once and reused on every call; later changes to the charset field do not
            // affect these bytes.
            spaceBytes = getCharsetName() == null ? " ".getBytes() : " ".getBytes(charsetName);
        }
        file.write(spaceBytes);
    }

    void writeSeparator(RandomAccessFile file) throws Exception
    {
        if (separatorBytes == null)
        {
            String text = new String(new char[] { separator });
            separatorBytes = getCharsetName() == null ? text.getBytes() : text.getBytes(charsetName);
        }
        file.write(separatorBytes);
    }

    /**
     * Reports whether the file already ends in the encoded CRLF so a writer knows whether to add
     * one before appending. For a 10-byte file and 2 newline bytes it seeks to 8 and compares
     * bytes 8 and 9; on a match or a mismatch the pointer ends at 10, ready to append.
     */
    boolean endsWithNewLine(RandomAccessFile file) throws Exception
    {
        if (newlineBytes == null)
        {
            newlineBytes = getCharsetName() == null ? "\r\n".getBytes() : "\r\n".getBytes(charsetName);
        }
        long length = file.length();
        if (length - newlineBytes.length >= 0L)
        {
            file.seek(length - newlineBytes.length);
            for (int i = 0; i < newlineBytes.length; i++)
            {
                if (file.read() != newlineBytes[i])
                {
                    file.seek(length);
                    return false;
                }
            }
            return true;
        }
        // A non-empty file shorter than the newline cannot end in one; an empty file counts as
        // ending in one, so nothing is added before its first row.
        if (length != 0L)
        {
            return false;
        }
        return true;
    }

    /**
     * Shares the newlineBytes cache with endsWithNewLine, so both compare and write the same
     * encoded CRLF.
     */
    void writeNewLine(RandomAccessFile file) throws Exception
    {
        if (newlineBytes == null)
        {
            newlineBytes = getCharsetName() == null ? "\r\n".getBytes() : "\r\n".getBytes(charsetName);
        }
        file.write(newlineBytes);
    }
}
