package com.inet.csv;

import java.util.Date;

/**
 * One value expression: columns, literals and parameters joined by + - * /. A slot is a column
 * reference or a parameter; numbers and dates are held as Double, text as String.
 */
class CsvColumnWriter {
    // the 1-based column of each slot, or 0 for a parameter
    int[] columns;

    // postfix order: Integer slot, Double or String constant, null, Character operator
    Object[] program;

    private Object[] values;

    CsvColumnWriter(Object[] program, int[] columns) {
        this.program = program;
        this.columns = columns;
        this.values = new Object[columns.length];
    }

    /**
     * Type codes: 0 null, 11 text, 12 number, 13 date. Text can't go into an arithmetic slot.
     */
    void setType(byte type, int slot) {
        if (type == 11 && program.length > 1) throw new ArithmeticException("Text can't be used in an arithmetic expression.");
    }

    void setValue(Object value, int slot) {
        if (value instanceof Number) value = Double.valueOf(((Number) value).doubleValue());
        else if (value instanceof Date) value = Double.valueOf(((Date) value).getTime());
        values[slot] = value;
    }

    /**
     * The value of the expression, or null when a value it needs is null.
     */
    Object getValue() {
        Object[] stack = new Object[program.length];
        int top = 0;
        for (Object item : program) {
            if (item instanceof Integer) {
                stack[top++] = values[(Integer) item];
            } else if (item instanceof Character) {
                Double right = toNumber(stack[--top]);
                Double left = toNumber(stack[--top]);
                stack[top++] = left == null || right == null ? null : Double.valueOf(compute(left, (Character) item, right));
            } else {
                stack[top++] = item;
            }
        }
        return stack[0];
    }

    private static double compute(double left, char operator, double right) {
        switch (operator) {
        case '+':
            return left + right;
        case '-':
            return left - right;
        case '*':
            return left * right;
        default:
            return left / right;
        }
    }

    /**
     * A number, or text read as a number; null when it is none.
     */
    static Double toNumber(Object value) {
        if (value instanceof Double) return (Double) value;
        try {
            return value == null ? null : Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
