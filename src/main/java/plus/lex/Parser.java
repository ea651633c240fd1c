/*
 * Turns program text into node trees by recursive descent, reading one token ahead through tok.
 * The constructor sorts top-level items into begin, rules and end. Inside a block, action hands
 * each statement to gen, and block swaps the code buffer around it so that a nested block's code
 * is returned to the caller. Expressions descend from expression through logical, comparison,
 * concat, arithmetic and term to primary, and each level builds its operators left to right over
 * the next. print sets printDepth, which concat and comparison also read, so that > and | at the
 * print's own parenthesis depth are left for redirection.
 */
package plus.lex;

import java.util.List;
import java.util.Map;

/**
 * Parser - the statements, expressions and items of a program.
 */
public final class Parser extends Function {
    private static final LexRegx rxADDITIVE = new LexRegx("^[-+]$");
    private static final LexRegx rxMULTIPLICATIVE = new LexRegx("^[*/%]$");
    private static final LexRegx rxASSIGN = new LexRegx("^[-+*/%]?=$");
    /**
     * A print's argument list is empty when it starts at one of these: ;, }, newline, |, > or >>.
     */
    private static final LexRegx rxPRINTEND = new LexRegx("^([;}\n|]|>>?)$");
    private static final LexRegx rxRELATION = new LexRegx("^([<>]=?|[=!]=)$");
    public final List<Object> begin = new LexArray<>();
    public final List<Object> rules = new LexArray<>();
    public final List<Object> end = new LexArray<>();
    public final Map<String, Node.Func> func = functionMap;
    /** The parenthesis depth of the print statement being parsed, where > and | redirect. */
    private int printDepth = -1;

    public Parser(String program) {
        // Symbols keeps its tables in static fields, so the types from any earlier parse are
        // dropped first.
        Symbols.clear();
        text = program;
        advance();
        // Newlines between top-level items are skipped; the loop ends when the lexer reaches the
        // end of the text and tok is null.
        for (nl(); null != tok; nl()) {
            if (Keyword.BEGIN == tok || Keyword.END == tok) {
                // BEGIN and END may each appear many times; each block is appended in source
                // order.
                List<Object> x = (Keyword.BEGIN == tok) ? begin : end;
                advance();
                x.add(block());
            } else if (Keyword.FUNCTION == tok) {
                advance();
                Node.Root x = functionDecl();
                // A top-level anonymous function runs with the BEGIN actions.
                if (x instanceof Node.Call) {
                    begin.add(x);
                }
            } else if ("{".equals(tok)) {
                rules.add(block());
            } else {
                // Any other item is a pattern and its action, wrapped as an if node so that the
                // action runs only when the pattern is true; block fails with a syntax error when
                // no { follows the pattern.
                Object x = expression();
                rules.add(new Node.Op("if", x, block(), null));
            }
        }
        // Runs once every top-level item has been read.
        updateFunctionDef();
    }

    /**
     * Parses a braced statement list; a null result, from an empty statement or a named nested
     * function, produces no code. At the end of the text tok is null, statement falls through to
     * primary and that throws, so an unclosed brace is a syntax error.
     */
    @Override
    void action() {
        eat("{");
        for (nl(); !"}".equals(tok); nl()) {
            Object x = statement();
            if (null != x) {
                gen(x);
            }
        }
        advance();
    }

    @Override
    void advance() {
        super.advance();
        lexlinenumber = yyLexNumber;
    }

    /** Marks a variable as written to, for the types of function parameters. */
    private Object assigned(Object x) {
        // Anything other than a Node.YyVariable passes through unchanged; the argument is returned
        // so callers can wrap it inline.
        if (x instanceof Node.YyVariable) {
            updateType((Node.YyVariable) x, 0x401f, Flags.ASSIGNED);
        }
        return x;
    }

    /**
     * unloadBuffer takes the code gathered so far, action then generates into a fresh buffer that
     * becomes this block's code, and restoreBuffer puts the enclosing code back so the caller's
     * own statements continue after it.
     */
    private Object[] block() {
        Object[] backup = unloadBuffer();
        action();
        Object[] x = unloadBuffer();
        restoreBuffer(backup);
        return x;
    }

    /** The parenthesized condition after if or while. */
    private Object condition() {
        // The first advance steps over the if or while keyword; newlines after ) are skipped so
        // the body may start on the next line.
        advance();
        eat("(");
        Object x = expression();
        eat(")");
        nl();
        return x;
    }

    /**
     * Concatenation is by juxtaposition: an operand start right after an operand adds a cat_ call.
     * Each side is a whole additive expression, so a b + 1 gives cat_(a, b + 1); - is not an
     * operand start, so a -1 stays a subtraction.
     */
    private Object concat() {
        Object x = arithmetic(rxADDITIVE);
        while (true) {
            if (tok instanceof Node.NAME || tok instanceof Number || tok instanceof Term.STRING
                    || "$".equals(tok) || "(".equals(tok)) {
                x = new Node.Call("cat_", new Object[]{x, arithmetic(rxADDITIVE)}, Flags.STRING);
            } else if ("|".equals(tok) && printDepth != parenDepth) {
                // Outside a print, or in parentheses deeper than it, cmd | getline [var] reads
                // from a command; at the print's own depth the | is left for print as a pipe.
                advance();
                eat(Keyword.GETLINE);
                x = new Node.Op("getline", "|", x, getlineVar());
            } else {
                return x;
            }
        }
    }

    /** Sums of products: + and - over * / and %. */
    private Object arithmetic(LexRegx ops) {
        // One method serves both levels, chosen by comparing ops by reference: additive operands
        // are multiplicative expressions, and multiplicative operands are terms. The loop makes
        // both levels left-associative, so 8 - 2 - 1 nests as (8 - 2) - 1, that is 5.
        Object x = (rxADDITIVE == ops) ? arithmetic(rxMULTIPLICATIVE) : term();
        while (ops.find(tok)) {
            Object op = tok;
            advance();
            x = new Node.Op((String) op, x, (rxADDITIVE == ops) ? arithmetic(rxMULTIPLICATIVE) : term());
        }
        return x;
    }

    private Object comparison() {
        Object x = concat();
        // At most one relational operator is taken, so comparisons do not chain. A bare > at the
        // print's depth is redirection: in print a > "f" it ends the arguments, while print (a >
        // b) compares because parenDepth is one deeper there. >= is always a comparison.
        if (rxRELATION.find(tok) && !(">".equals(tok) && printDepth == parenDepth)) {
            Object op = tok;
            advance();
            x = new Node.Op((String) op, x, concat());
        }
        return x;
    }

    private Object logical(String op) {
        // "||" combines && expressions and "&&" combines comparisons, so && binds tighter; a
        // newline may follow either operator.
        Object x = ("||".equals(op)) ? logical("&&") : comparison();
        while (op.equals(tok)) {
            advance();
            nl();
            x = new Node.Op(op, x, ("||".equals(op)) ? logical("&&") : comparison());
        }
        return x;
    }

    @Override
    Object expression() {
        Object x = logical("||");
        // Only a variable on the left makes an assignment. The right side is another expression,
        // so a = b = 1 nests as a = (b = 1).
        if (x instanceof Node.YyVariable && rxASSIGN.find(tok)) {
            Object op = tok;
            advance();
            nl();
            x = new Node.Op((String) op, assigned(x), expression());
        }
        return x;
    }

    private Object getlineVar() {
        // The target is a name or a $ field, read through primary; any other token means no
        // target, and null is passed on.
        return assigned((tok instanceof Node.NAME || "$".equals(tok)) ? primary() : null);
    }

    private Object primary() {
        Object x = tok;
        if (x instanceof Number) {
            advance();
            return x;
        } else if (x instanceof Term.STRING) {
            advance();
            // The literal is unwrapped here; while it is a token, it is boxed so that a literal
            // "{" is never taken for the punctuation token {.
            return ((Term.STRING) x).value();
        } else if ("/".equals(x) || "/=".equals(x)) {
            // In operand position a slash cannot be division, so the / or /= token opens a regex
            // that is read from the raw text.
            return yyRegex();
        } else if ("$".equals(x)) {
            // $ takes only a primary: $i+1 is ($i) + 1, while $(i+1) selects the later field.
            advance();
            return new Node.YyVariable("$", new Object[]{primary()});
        } else if ("(".equals(x)) {
            advance();
            Object e = expression();
            eat(")");
            return e;
        } else if (Keyword.GETLINE == x) {
            // The form is getline [var] [< file], and the file operand is a single primary.
            advance();
            Object var = getlineVar();
            if ("<".equals(tok)) {
                advance();
                return new Node.Op("getline", "<", primary(), var);
            }
            return new Node.Op("getline", "", null, var);
        } else if (x instanceof Node.NAME) {
            String name = ((Node.NAME) x).name;
            advance();
            // A dotted name such as s.toUpperCase or java.lang.Math.max becomes an invocation.
            if (0 <= name.indexOf('.')) {
                return invokeStmt(Keyword.SyyNAME, name);
            } else if ("(".equals(tok) && !yyHasLEFTSPACE) {
                return callStmt(name);
            } else if ("[".equals(tok)) {
                advance();
                Object[] index = expressionList("]");
                // Several subscripts are joined by INDEX.
                Node.YyVariable v = new Node.YyVariable(name,
                        (1 == index.length) ? index : new Object[]{new Node.Call("INDEX", index, Flags.STRING)});
                // An untyped name becomes 17439; a typed one gains ARRAY.
                updateType(v, 17439, Flags.ARRAY);
                return v;
            }
            return x;
        }
        // The message quotes the current token's text, or says newline.
        throw syntaxError("unexpected");
    }

    private Object print() {
        // printDepth records the depth at which > and | redirect; the previous value is put back
        // before returning.
        int backup = printDepth;
        printDepth = parenDepth;
        List<Object> args = new LexArray<>();
        // With no arguments, at the end of the text or before a print-ending token, args stays
        // empty.
        if (null != tok && !rxPRINTEND.find(tok)) {
            commaList(args);
        }
        Object rid = "";
        Object dest = "";
        // Without redirection rid and dest stay empty strings. The destination is a concat, so in
        // print x > "out" n the file name is "out" concatenated with n.
        if (">".equals(tok) || ">>".equals(tok) || "|".equals(tok)) {
            rid = tok;
            advance();
            dest = concat();
        }
        printDepth = backup;
        return new Node.Op("print", args.toArray(), rid, dest);
    }

    /**
     * Returns a node, a block's code array, or null for an empty statement or a named nested
     * function.
     */
    private Object statement() {
        Object x = tok;
        if ("{".equals(x)) {
            return block();
        } else if (";".equals(x)) {
            advance();
            return null;
        } else if (Keyword.IF == x) {
            Object c = condition();
            Object t = statement();
            // Newlines before else are skipped so it may start on a new line; without else the
            // false branch is null.
            nl();
            if (Keyword.ELSE != tok) {
                return new Node.Op("if", c, t, null);
            }
            advance();
            nl();
            return new Node.Op("if", c, t, statement());
        } else if (Keyword.WHILE == x) {
            Object c = condition();
            return new Node.Op("while", c, statement());
        } else if (Keyword.FOR == x) {
            advance();
            eat("(");
            // The first part is parsed as an expression either way; an IN after it makes this a
            // for (k in arr) loop, with k marked as written.
            Object init = (";".equals(tok)) ? null : expression();
            if (Keyword.IN == tok) {
                advance();
                Object e = expression();
                eat(")");
                nl();
                return new Node.Op("in", assigned(init), e, statement());
            }
            // Otherwise this is a C-style loop, and each of the three parts is null when left
            // empty, as in for (;;).
            eat(";");
            Object c = (";".equals(tok)) ? null : expression();
            eat(";");
            Object step = (")".equals(tok)) ? null : expression();
            eat(")");
            nl();
            return new Node.Op("for", init, c, step, statement());
        } else if (Keyword.FUNCTION == x) {
            advance();
            Node.Root r = functionDecl();
            // A named nested function is already in the code; an anonymous one is called here.
            return (r instanceof Node.Call) ? r : null;
        } else if (Keyword.BREAK == x || Keyword.CONTINUE == x) {
            advance();
            x = new Node.Op(Keyword.toName((Keyword) x));
        } else if (Keyword.RETURN == x) {
            advance();
            // cRETURN counts each return statement parsed.
            ++cRETURN;
            // The value is optional: there is none when the statement ends at once or the text
            // ends.
            x = new Node.Op("return", rxPRINTEND.find(tok) || null == tok ? null : expression());
        } else if (Keyword.PRINT == x) {
            advance();
            x = print();
        } else {
            x = expression();
        }
        // One trailing ; or newline is consumed; a block, if, while, for or function returns
        // before this and leaves its separator to the caller's loop.
        if (";".equals(tok) || "\n".equals(tok)) {
            advance();
        }
        return x;
    }

    @Override
    Object term() {
        Object x = tok;
        // Unary -, + and ! apply to a term, so they bind tighter than anything else: -2 * 3 is
        // (-2) * 3, and !a == b is (!a) == b.
        if ("-".equals(x) || "+".equals(x) || "!".equals(x)) {
            advance();
            return new Node.Op((String) x, term());
        } else if ("++".equals(x) || "--".equals(x)) {
            // Prefix ++ and -- build their node with false, postfix ones after a variable with
            // true; both mark the operand as written.
            advance();
            return new Node.Op((String) x, assigned(primary()), false);
        }
        Object e = primary();
        if (e instanceof Node.YyVariable && ("++".equals(tok) || "--".equals(tok))) {
            x = tok;
            advance();
            return new Node.Op((String) x, assigned(e), true);
        }
        return e;
    }

} // Parser
