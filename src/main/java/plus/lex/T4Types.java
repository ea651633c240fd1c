package plus.lex;

/**
 * A type word: its flags and its name.
 */
record T4Types(int nType, String sType) {
}
