package com.inet.csv;

/**
 * A WHERE condition: comparison k is operands[2k] operators[k] operands[2k+1]. Slots are numbered
 * across all operands in order. An UPDATE appends its SET expressions to the operands.
 */
class CsvRowWriter {
    CsvColumnWriter[] operands;

    // 1 <, 2 >, 3 =, 4 <>, 5 <=, 6 >=
    int[] operators;

    // joins comparison k to k + 1: 0 AND, 1 OR
    int[] links;

    // the depth of link k: two for each parenthesis, one more for AND, which binds before OR
    int[] levels;

    // postfix order: comparison index, -1 AND, -2 OR
    private int[] logic;

    CsvRowWriter(CsvColumnWriter[] operands, int[] operators, int[] links, int[] levels, int[] logic) {
        this.operands = operands;
        this.operators = operators;
        this.links = links;
        this.levels = levels;
        this.logic = logic;
    }

    void setValue(Object value, int slot) {
        int index = 0;
        while (slot >= operands[index].columns.length) slot -= operands[index++].columns.length;
        operands[index].setValue(value, slot);
    }

    void setType(byte type, int slot) {
        int index = 0;
        while (slot >= operands[index].columns.length) slot -= operands[index++].columns.length;
        operands[index].setType(type, slot);
    }

    /**
     * One comparison; false when a side is null. A number against text compares the text as a
     * number.
     */
    boolean evaluate(int index) {
        Object left = operands[2 * index].getValue();
        Object right = operands[2 * index + 1].getValue();
        int result;
        if (left instanceof String && right instanceof String) {
            result = ((String) left).compareTo((String) right);
        } else {
            Double leftNumber = CsvColumnWriter.toNumber(left);
            Double rightNumber = CsvColumnWriter.toNumber(right);
            if (leftNumber == null || rightNumber == null) return false;
            result = leftNumber < rightNumber ? -1 : leftNumber > rightNumber ? 1 : 0;
        }
        switch (operators[index]) {
        case 1:
            return result < 0;
        case 2:
            return result > 0;
        case 3:
            return result == 0;
        case 4:
            return result != 0;
        case 5:
            return result <= 0;
        default:
            return result >= 0;
        }
    }

    /**
     * The whole condition: AND before OR, parentheses first.
     */
    boolean matches() {
        boolean[] stack = new boolean[logic.length + 1];
        int top = 0;
        for (int item : logic) {
            if (item >= 0) {
                stack[top++] = evaluate(item);
            } else {
                boolean right = stack[--top];
                boolean left = stack[--top];
                stack[top++] = item == -1 ? left && right : left || right;
            }
        }
        return top == 0 || stack[0];
    }
}
