package plus.lex;

/**
 * Terms that are not nodes.
 */
final class Term {

    private Term() {
    }

    /** A class-name receiver of an invocation. */
    record BOXING(String name) {
        @Override
        public String toString() {
            // Prints as the bare class name.
            return name;
        }
    }

    /** A string literal token, so that no literal is a String. */
    record STRING(String value) {
    }

} // Term
