/*
 * Nodes built by the parser and read by the evaluator through public final fields. Each Root
 * subclass reads Advance's line when constructed, so the parser must set that line before building
 * a node; Func does the same though it is no Root. Eval dispatches on these classes: Op for
 * statements and operators, Call and Invoke for calls, YyVariable and its subclass NAME for
 * variables, FnI for nested declarations.
 */
package plus.lex;

import java.util.Arrays;

/**
 * The nodes of a parsed program.
 */
public final class Node {

    private Node() {
    }

    /** A statement or expression; it keeps the line that it was parsed on. */
    public static class Root {
        /**
         * The initializer runs at construction; Eval copies this into its own line before running
         * the statement.
         */
        public final int linenumber = Advance.yyLineNumber();
    }

    /** A variable: name[index]; $ is the fields. */
    public static class YyVariable extends Root {
        public final String name;
        /**
         * An empty index means a plain variable; otherwise the subscript expressions are evaluated
         * and joined into one key.
         */
        public final Object[] index;

        YyVariable(String name, Object[] index) {
            this.name = name;
            this.index = index;
        }

        @Override
        public String toString() {
            return name + Arrays.toString(index);
        }
    }

    /** A plain name. */
    public static final class NAME extends YyVariable {
        final Keyword id;

        NAME(Keyword id, String name) {
            super(name, Function.EMPTY_ARRAY);
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class YyCall extends Root {
        public final String name;
        public final Object[] args;
        /**
         * A type word made of Flags bits.
         */
        public final int nType;

        YyCall(String name, Object[] args, int nType) {
            this.name = name;
            this.args = args;
            this.nType = nType;
        }
    }

    /** A call of a function. */
    public static final class Call extends YyCall {
        Call(String name, Object[] args, int nType) {
            super(name, args, nType);
        }
    }

    /** A method of obj: a call, or without parentheses a method value. */
    public static final class Invoke extends YyCall {
        final Keyword id;
        /**
         * A NAME is evaluated for the object; any other value's text is used as a class name.
         */
        public final Object obj;
        public final String sType;
        /**
         * False when written without parentheses: Eval then makes a Function value instead of
         * calling the method.
         */
        public final boolean isMethod;

        Invoke(Keyword id, Object obj, String name, Object[] args, int nType, String sType, boolean isMethod) {
            super(name, args, nType);
            this.id = id;
            this.obj = obj;
            this.sType = sType;
            this.isMethod = isMethod;
        }
    }

    /** The place where a nested function is declared. */
    public static final class FnI extends Root {
        public final String name;

        FnI(String name) {
            this.name = name;
        }
    }

    /** A function parameter. */
    public static final class FnP {
        public final String name;
        public final int nType;
        public final String sType;

        FnP(String name, int nType, String sType) {
            this.name = name;
            this.nType = nType;
            this.sType = sType;
        }
    }

    /** A function. */
    public static final class Func {
        public final String name;
        public final FnP[] parm;
        public final int argsLength;
        public final int nType;
        public final String sType;
        public final String[] comment;
        public final String[] annotation;
        public final Object[] stmt;
        public final int linenumber = Advance.yyLineNumber();

        Func(String name, FnP[] parm, int argsLength, int nType, String sType, String[] comment,
             String[] annotation, Object[] stmt) {
            this.name = name;
            this.parm = parm;
            this.argsLength = argsLength;
            this.nType = nType;
            this.sType = sType;
            this.comment = comment;
            this.annotation = annotation;
            this.stmt = stmt;
        }
    }

    /** The other statements and operators: op and its operands. */
    public static final class Op extends Root {
        public final String op;
        /**
         * The layout depends on op: "if" holds condition, then-branch, else-branch or null; "for"
         * holds start, condition or null, step, body.
         */
        public final Object[] x;

        Op(String op, Object... x) {
            this.op = op;
            this.x = x;
        }
    }

} // Node
