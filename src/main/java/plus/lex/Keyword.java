/*
 * Maps source words to keywords; of scans the constants in order and gives null for a word that is
 * no keyword.
 */
package plus.lex;

/**
 * The keywords of the language; SyyNAME marks a plain name.
 */
enum Keyword {
    BEGIN("BEGIN"), END("END"), FUNCTION("function"), IF("if"), ELSE("else"), WHILE("while"), FOR("for"),
    IN("in"), BREAK("break"), CONTINUE("continue"), RETURN("return"), PRINT("print"), GETLINE("getline"),
    SyyNAME("");

    private final String text;

    Keyword(String text) {
        this.text = text;
    }

    static Keyword of(String x) {
        for (Keyword k : values()) {
            if (k.text.equals(x)) {
                return k;
            }
        }
        return null;
    }

    static String toName(Keyword kw) {
        return kw.text;
    }

} // Keyword
