/*
 * Evaluates integer formulas by recursive descent. parseSum calls parseProduct, which calls
 * parseFactor, and parentheses recurse back into parseSum. All methods share the static text and
 * pos: each step reads at pos and moves it past what it consumed, and evaluate resets both first.
 * So one evaluation must end before another begins.
 */
package unnamed;

/**
 * Integer expression evaluator for the stat formulas, once "Lv" has been replaced by digits,
 * e.g. "(12+2)*25+60". Supports + - * / (integer, truncating), unary minus, parentheses and
 * spaces; * and / bind tighter than + and -, and equal operators go left to right.
 */
public class Formula {
    private static String text;
    private static int pos;

    public static int evaluate(String expression) {
        text = expression;
        pos = 0;
        int value = parseSum();
        skipSpaces();
        // Text left over after a complete expression, as in "3 4", throws instead of being
        // ignored.
        if (pos < text.length()) {
            throw new IllegalArgumentException("bad formula: " + expression);
        }
        return value;
    }

    private static int parseSum() {
        // Example "2+3*4": parseProduct returns 2, then after '+' it reads 3*4 as 12, giving 14.
        int value = parseProduct();
        while (true) {
            skipSpaces();
            if (accept('+')) {
                value += parseProduct();
            } else if (accept('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    private static int parseProduct() {
        int value = parseFactor();
        while (true) {
            skipSpaces();
            if (accept('*')) {
                value *= parseFactor();
            } else if (accept('/')) {
                // Integer division truncates toward zero: "7/2" gives 3 and "-7/2" gives -3. A
                // zero divisor throws ArithmeticException.
                value /= parseFactor();
            } else {
                return value;
            }
        }
    }

    private static int parseFactor() {
        skipSpaces();
        // Unary minus recurses, so "--5" gives 5 and "-2*3" is read as (-2)*3.
        if (accept('-')) {
            return -parseFactor();
        }
        if (accept('(')) {
            int value = parseSum();
            skipSpaces();
            if (!accept(')')) {
                throw new IllegalArgumentException("missing ) in formula: " + text);
            }
            return value;
        }
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("bad formula: " + text);
        }
        // Only digits reach parseInt here, so it never sees a sign. A run of digits beyond int
        // range throws NumberFormatException.
        return Integer.parseInt(text.substring(start, pos));
    }

    private static boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private static void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }
}
