package plus.lex;

import java.util.regex.Pattern;

/**
 * A pattern that is tried on String tokens only.
 */
final class LexRegx {

    private final Pattern regx;

    LexRegx(String regx) {
        this.regx = Pattern.compile(regx);
    }

    boolean find(Object tok) {
        // Tokens that are not Strings never match; find matches anywhere in the token.
        return tok instanceof String && regx.matcher((String) tok).find();
    }

} // LexRegx
