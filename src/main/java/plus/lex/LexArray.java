package plus.lex;

import java.util.ArrayList;

/**
 * The parser's list.
 */
@SuppressWarnings("serial")
class LexArray<E> extends ArrayList<E> {
} // LexArray
