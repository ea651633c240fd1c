/*
 * Reads the program text one token at a time for the parser that extends this class, which
 * supplies expression. advance fills tok and yyText from text at pos, and records the line, the
 * column, whether whitespace came before the token, and how many parentheses are open. # comments
 * and @ annotations are kept in lists until getCommentArray or moveArray takes them. The other
 * helpers build on advance to read comma lists, optional type words and regex literals, and
 * syntaxError builds its message from the current token.
 */
package plus.lex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lexer, and the helpers that the parser shares.
 */
abstract class PerseHelper {
    /**
     * Alternatives are tried in order: a number, a name with optional dotted parts, a string body
     * with escapes, then the multi-character operators, and any single character, newline
     * included, last. "..." is never a number, since both number forms need a digit.
     */
    private static final Pattern RX_TOKEN = Pattern.compile(
            "(\\d+\\.?\\d*(?:[eE][-+]?\\d+)?|\\.\\d+(?:[eE][-+]?\\d+)?)" // number
                    + "|([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)" // name, dotted for invocations
                    + "|\"((?:[^\"\\\\\\n]|\\\\.)*)\"" // string
                    + "|\\.\\.\\.|[-+*/%=!<>]=|\\+\\+|--|&&|\\|\\||>>|[\\s\\S]");
    private static final List<String> TYPE_NAMES = List.of("Integer", "Number", "String", "Array", "Ref", "Object");
    /**
     * Parallel to TYPE_NAMES: the type word at index i gets the flags at index i.
     */
    private static final int[] TYPES = {Flags.INTEGER, Flags.NUMBER, Flags.STRING, Flags.ARRAY, Flags.REFERENCE, 16};
    final Annotations yyAnnotation = new Annotations();
    private final List<String> comments = new LexArray<>();
    Object tok;
    String yyText = "";
    boolean yyHasLEFTSPACE;
    int yyLexNumber;
    int yyLexColumn;
    /** Open parentheses before the current token. */
    int parenDepth;
    String text = "";
    private int pos;
    private int line = 1;
    private int lineStart;

    /** Reads the next token; comments and annotations are kept aside, a newline is a token. */
    void advance() {
        // The depth changes as the lexer moves past a parenthesis, so parenDepth counts the ones
        // opened before the new token.
        if ("(".equals(tok)) {
            ++parenDepth;
        } else if (")".equals(tok)) {
            --parenDepth;
        }
        int start = pos;
        while (text.length() > pos) {
            char c = text.charAt(pos);
            // A # comment or @ annotation runs to the end of its line but not past the newline,
            // which is still read as a token.
            if ('#' == c || '@' == c) {
                int end = text.indexOf('\n', pos);
                end = (0 > end) ? text.length() : end;
                (('#' == c) ? comments : yyAnnotation).add(text.substring(pos, end).trim());
                pos = end;
            } else if (' ' == c || '\t' == c || '\r' == c) {
                ++pos;
            } else {
                break;
            }
        }
        // Skipped comments count as leading space too.
        yyHasLEFTSPACE = pos > start;
        // Set before the token is read, so a newline token reports the line it ends.
        yyLexNumber = line;
        yyLexColumn = pos - lineStart;
        Advance.yyLineNumber(line);
        if (text.length() <= pos) {
            tok = null;
            yyText = "";
            return;
        }
        Matcher m = RX_TOKEN.matcher(text).region(pos, text.length());
        m.lookingAt();
        yyText = m.group();
        pos = m.end();
        if (null != m.group(1)) {
            double d = Double.parseDouble(yyText);
            // Whole values become Integer: 3.0 gives 3 and 2.5 stays a Double. 3000000000 also
            // stays a Double, because the int cast saturates and no longer equals it.
            tok = (d == (int) d) ? (Object) (int) d : d;
        } else if (null != m.group(2)) {
            Keyword k = Keyword.of(yyText);
            // A keyword word becomes its Keyword, and any other name a Node.NAME.
            tok = (null != k) ? k : new Node.NAME(Keyword.SyyNAME, yyText);
        } else if (null != m.group(3)) {
            tok = new Term.STRING(unescape(m.group(3)));
        } else {
            tok = yyText;
            if ("\n".equals(yyText)) {
                ++line;
                lineStart = pos;
            }
        }
    }

    /**
     * 524323 is what Symbols.getType gives for an unknown name, so b is used only where a has no
     * type.
     */
    int checkType(int a, int b) {
        return (524323 == a) ? b : a;
    }

    void eat(Object x) {
        // x must not be null; equals serves punctuation strings and Keyword values alike.
        if (!x.equals(tok)) {
            throw syntaxError("'" + x + "' expected");
        }
        advance();
    }

    abstract Object expression();

    /** Adds expressions separated by commas to x. */
    void commaList(List<Object> x) {
        x.add(expression());
        while (",".equals(tok)) {
            advance();
            // A newline may follow a comma.
            nl();
            x.add(expression());
        }
    }

    Object[] expressionList(String close) {
        List<Object> x = new LexArray<>();
        // A closing token right away gives an empty array, as in f().
        if (!close.equals(tok)) {
            commaList(x);
        }
        eat(close);
        return x.toArray();
    }

    String[] getCommentArray() {
        String[] x = comments.toArray(new String[0]);
        comments.clear();
        return x;
    }

    void nl() {
        while ("\n".equals(tok)) {
            advance();
        }
    }

    /** Reads an optional ": Type" and "...", and records the name's type. */
    T4Types optType(String name, boolean b) {
        // Without a type word the name keeps the untyped value, and an unknown word is an error.
        // "..." adds VARARGS, so xs: Number... gives NUMBER | VARARGS. The result is recorded in
        // the current scope of Symbols.
        int typ = 524323;
        String sType = "";
        if (":".equals(tok)) {
            advance();
            sType = yyText;
            int i = TYPE_NAMES.indexOf(sType);
            if (0 > i) {
                throw syntaxError("unknown type");
            }
            typ = TYPES[i];
            advance();
        }
        if ("...".equals(tok)) {
            advance();
            typ |= Flags.VARARGS;
        }
        Symbols.setType(name, typ);
        return new T4Types(typ, sType);
    }

    Object[] parenlist() {
        eat("(");
        return expressionList(")");
    }

    IllegalArgumentException syntaxError(String msg) {
        return new IllegalArgumentException("syntax error at line " + yyLexNumber + ": "
                + (("\n".equals(yyText)) ? "newline" : "'" + yyText + "'") + ", " + msg);
    }

    private static String unescape(String x) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; x.length() > i; ++i) {
            char c = x.charAt(i);
            // \n and \t become a newline and a tab, \" and \\ lose the backslash, and any other
            // escape keeps it, so \. still means a literal dot in a regex.
            if ('\\' == c && x.length() > i + 1) {
                char d = x.charAt(++i);
                if ('n' == d || 't' == d) {
                    d = ('n' == d) ? '\n' : '\t';
                } else if ('"' != d && '\\' != d) {
                    sb.append(c); // kept for regular expressions
                }
                c = d;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** A variable is written to: an untyped one takes a, a typed one adds b. */
    void updateType(Node.YyVariable var, int a, int b) {
        int t = Symbols.getType(var.name);
        Symbols.setType(var.name, (524323 == t) ? a : t | b);
    }

    void yyINFOMATION(String msg) {
        System.err.println("line " + Advance.yyLineNumber() + ": " + msg);
    }

    /** Reads a /regex/ whose opening slash is the current token; gives its text. */
    String yyRegex() {
        // A /= token already holds the regex's first character, so = starts the text.
        StringBuilder sb = new StringBuilder(("/=".equals(tok)) ? "=" : "");
        // Reads straight from text after the opening slash up to the first unescaped slash; \/
        // becomes /, and other escapes keep their backslash.
        while (text.length() > pos && '/' != text.charAt(pos)) {
            char c = text.charAt(pos++);
            if ('\\' == c && text.length() > pos) {
                char d = text.charAt(pos++);
                if ('/' != d) {
                    sb.append(c);
                }
                c = d;
            }
            sb.append(c);
        }
        // Steps over the closing slash before reading the next token.
        ++pos;
        advance();
        return sb.toString();
    }

    /** The annotations read since the last function. */
    @SuppressWarnings("serial")
    static final class Annotations extends LexArray<String> {
        /**
         * Hands over the annotations and empties the list, so the next function starts with none.
         */
        String[] moveArray() {
            String[] x = toArray(new String[0]);
            clear();
            return x;
        }
    }

} // PerseHelper
