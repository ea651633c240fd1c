/*
 * Bit masks for the parser's type words; several may be combined in one word, and each isX tests a
 * single bit.
 */
package plus.lex;

/**
 * The type words of the parser.
 */
public final class Flags {

    /**
     * Combined with |, NUMBER | ARRAY is 0x402, for which isNumber and isArray both hold.
     */
    static final int INTEGER = 0x1;
    static final int NUMBER = 0x2;
    static final int ARRAY = 0x400;
    static final int STRING = 0x1000;
    static final int ASSIGNED = 0x4000;
    static final int CLOSURE = 0x10000;
    static final int VARARGS = 0x100000;
    static final int REFERENCE = 0x200000;

    private Flags() {
    }

    public static boolean isArray(int x) {
        return 0 != (ARRAY & x);
    }

    public static boolean isInteger(int x) {
        return 0 != (INTEGER & x);
    }

    public static boolean isNumber(int x) {
        return 0 != (NUMBER & x);
    }

    public static boolean isReference(int x) {
        return 0 != (REFERENCE & x);
    }

    public static boolean isString(int x) {
        return 0 != (STRING & x);
    }

    public static boolean isVarArgs(int x) {
        return 0 != (VARARGS & x);
    }

} // Flags
