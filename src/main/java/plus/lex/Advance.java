package plus.lex;

/**
 * The line that messages and new nodes take.
 */
final class Advance {

    /**
     * Static: one value for all parsers. Each node reads it when it is built.
     */
    private static int lineNumber;

    private Advance() {
    }

    static int yyLineNumber() {
        return lineNumber;
    }

    static void yyLineNumber(int x) {
        lineNumber = x;
    }

} // Advance
