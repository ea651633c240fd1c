/*
 * Parses function declarations, calls and method invocations, and keeps what they imply about
 * types. Declarations with a body go into functionMap and those ending in ';' go into builtinMAP.
 * Each call stores one type code per argument slot in callMAP under the resolved function id.
 * updateFunctionDef later folds these codes into parameter types, so it only sees calls parsed
 * before it runs. Nested functions get ids that join the enclosing ids with '$', and functionId
 * holds the id in force. Each body's emitted code is collected apart by unloading codeBuf and
 * restoring it afterwards.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

abstract class Function extends PerseHelper {
    static final Object[] EMPTY_ARRAY = new Object[0];
    private static final Integer[] EMPTY_INT_ARRAY = new Integer[0];
    private static final Pattern RX_DOLLAR_SPLIT = Pattern.compile("[$]");
    private static final Pattern RX_DOT_SPLIT = Pattern.compile("[.]");
    private static final LexRegx rxENDLIST = new LexRegx("^[<|>;)}\n]");
    private static final Pattern RX_METHOD_NAME = Pattern.compile("[.][^.]+$");
    /**
     * Holds the type codes of the most recent call for each id; each new call replaces the earlier
     * entry, though it keeps that entry's extra slots.
     */
    final Map<String, Integer[]> callMAP = new HashMap<>();
    final List<Object> codeBuf = new LexArray<>();
    /**
     * Holds functions that have a body; builtinMAP below holds bodyless declarations, which are
     * looked up second.
     */
    final Map<String, Node.Func> functionMap = new HashMap<>();
    private final Map<String, Node.Func> builtinMAP = new HashMap<>();
    /**
     * functionDeclImpl measures how much these counters grow while a body is parsed, then
     * subtracts that growth, so an inner function's closures and returns never reach the enclosing
     * function.
     */
    int cCLOSURE;
    int cRETURN;
    String functionId = "";
    int lexlinenumber;
    private int varSequence;

    abstract void action();

    /**
     * Returns an empty array for ids never called, so callers can loop over the result without a
     * null check.
     */
    private Integer[] applyCallMAP(String k) {
        Integer[] x = callMAP.get(k);
        return (null == x) ? EMPTY_INT_ARRAY : x;
    }

    /**
     * Parenthesized groups take full expressions, while braced groups take only terms.
     */
    private Object callArgExpr(Object op) {
        return ("(".equals(op)) ? expression() : term();
    }

    /**
     * Consecutive groups are read while the token is '(' with no space before it, or '{', and all
     * their arguments are flattened into one array; f(a,b){c} yields [a,b,c].
     */
    Object[] callArgments() {
        Collection<Object> buf = new ArrayList<>();
        for (; "(".equals(tok) && !yyHasLEFTSPACE || "{".equals(tok); ) {
            Object op = tok;
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                buf.add(callArgExpr(op));
                while (",".equals(tok)) {
                    eat(tok);
                    buf.add(callArgExpr(op));
                }
            }
            // When the closing token is wrong it is not consumed, and the loop condition is tested
            // again on that token.
            if ("(".equals(op) && ")".equals(tok) || "{".equals(op) && "}".equals(tok)) {
                advance();
            } // else unexpected token
        }
        return buf.toArray();
    }

    Node.YyCall callStmt(String name) {
        return callStmtImpl(getFunctionId(name), callArgments());
    }

    /**
     * The arity and return type come from a user function, else from a builtin; an unknown id uses
     * the argument count and 524323.
     */
    Node.YyCall callStmtImpl(String id, Object[] args) {
        boolean hasVarArgs = false;
        int argslen = args.length;
        Node.Func x = functionMap.get(id);
        int parmlen, rtyp;
        if (null != x) {
            parmlen = x.argsLength;
            rtyp = x.nType;
            if (0 < x.argsLength) {
                if (Flags.isVarArgs(x.parm[x.argsLength - 1].nType)) {
                    hasVarArgs = true;
                }
            }
        } else {
            x = builtinMAP.get(id);
            if (null != x) {
                parmlen = x.argsLength;
                rtyp = x.nType;
                if (0 < x.argsLength) {
                    if (Flags.isVarArgs(x.parm[x.argsLength - 1].nType)) {
                        hasVarArgs = true;
                    }
                }
            } else {
                parmlen = argslen;
                rtyp = 524323;
            }
        }
        Integer[] cald = applyCallMAP(id);
        int caldlen = cald.length;
        // Without varargs the slot count is the larger of this call's arguments and the recorded
        // slots. If a past call recorded 3 and this call passes 2, slot 3 keeps its recorded type.
        Integer[] arr = new Integer[(hasVarArgs) ? parmlen : Math.max(argslen, caldlen)];
        int len = arr.length;
        for (int i = 0; len > i; ++i) {
            int t1 = (caldlen > i) ? cald[i] : 524323;
            // Only the low five bits are compared; if they differ, checkType reconciles the new
            // argument type with the recorded one.
            int m1 = t1 & 0x1f;
            int t2 = (argslen > i) ? Type.getNodeType(args[i]) : t1;
            int m2 = t2 & 0x1f;
            int t3 = (m1 == m2) ? t2 : checkType(t2, t1);
            if (524323 == t1 && 524323 == t2) {
                t3 = 31;
            } else if (Flags.isArray(t3) && argslen > i) {
                if (args[i] instanceof Node.NAME) {
                    int typ = Symbols.getType(((Node.NAME) args[i]).name);
                    if (Flags.isArray(typ)) {
                        t3 = typ;
                    }
                } else {
                    t3 &= ~Flags.ARRAY;
                }
            }
            arr[i] = t3 & ~Flags.ASSIGNED;
        }
        // The second argument of split and the third of sub or gsub are written to, so their
        // variables get their types forced here; a split without an array variable is reported
        // here, a gsub target that is no variable is left to the evaluator to report.
        if ("split".equals(id)) {
            if (2 > argslen || !(args[1] instanceof Node.YyVariable)) {
                throw syntaxError("split needs a string and an array");
            }
            int typ = 17439;
            updateType((Node.YyVariable) args[1], typ, typ);
        } else if (2 < args.length && args[2] instanceof Node.YyVariable && ("gsub".equals(id) || "sub".equals(id))) {
            int typ = 20480;
            updateType((Node.YyVariable) args[2], typ, typ);
        }
        callMAP.put(id, arr);
        return new Node.Call(id, args, rtyp);
    }

    /**
     * The name comes from a NAME token, a keyword, or a generated "_anonN_" name. Anonymous
     * functions are returned as an argumentless call, so they run where they appear.
     */
    Node.Root functionDecl() {
        String name;
        boolean isAnonymous;
        if (tok instanceof Node.NAME) {
            Node.NAME x = (Node.NAME) tok;
            advance();
            name = x.name;
            isAnonymous = false;
        } else if (tok instanceof Keyword) {
            Keyword kw = (Keyword) tok;
            advance();
            name = Keyword.toName(kw);
            isAnonymous = false;
        } else {
            name = makeAnonymousName();
            isAnonymous = true;
        }

        // functionId is set before the body is parsed so that nested declarations and calls inside
        // resolve relative to this function.
        String fullname = Symbols.startLocal(makeFunctionId(name));
        functionId = fullname;
        Object[] backup = unloadBuffer();
        functionDeclImpl(fullname);
        restoreBuffer(backup);
        functionId = Symbols.endLocal(fullname);
        // A scoped id differs from the plain name, and the FnI is then emitted into the restored
        // outer buffer.
        if (!fullname.equals(name)) {
            gen(new Node.FnI(fullname));
        }
        return isAnonymous
                ? new Node.Call(fullname, EMPTY_ARRAY, Symbols.getType(fullname))
                : new Node.FnI(fullname);
    }

    /**
     * Several parenthesized parameter groups are allowed, but only the first group's size becomes
     * the call length. So f(a,b)(c) has three parameters and an argsLength of 2. Terms that are
     * not variables are skipped.
     */
    private void functionDeclImpl(String name) {
        String[] anno = yyAnnotation.moveArray();
        LexArray<Node.FnP> parm = new LexArray<>();
        int linenumber = yyLexNumber;
        Symbols.setLocalDefMode(true);
        boolean hasLength = false;
        int callPrmlen = 0;
        while ("(".equals(tok)) {
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                boolean hasNext = true;
                while (hasNext) {
                    Object o = term();
                    if (o instanceof Node.YyVariable) {
                        Node.YyVariable x = (Node.YyVariable) o;
                        T4Types rr = optType(x.name, false);
                        parm.add(new Node.FnP(x.name, rr.nType(), rr.sType()));
                    }
                    // else unexpected Object
                    if (",".equals(tok)) {
                        eat(tok);
                    } else {
                        hasNext = false;
                    }
                }
            } // else unexpected token
            eat(")");
            if (!hasLength) {
                hasLength = true;
                callPrmlen = parm.size();
            }
        }
        T4Types rr = optType(name, false);
        int typ = rr.nType();
        String sType = rr.sType();
        Symbols.setLocalDefMode(false);
        int parmlen = parm.size();
        int plen = (hasLength) ? callPrmlen : parmlen;
        String[] comment = getCommentArray();
        if (";".equals(tok)) {
            eat(tok);
            nl();
            Node.FnP[] fnp = parm.toArray(new Node.FnP[parmlen]);
            builtinMAP.put(name, new Node.Func(name, fnp, plen, typ, sType, comment, anno, EMPTY_ARRAY));
        } else {
            // action() parses the body into an emptied codeBuf. Afterwards each parameter keeps
            // its declared type, unless that is 524323, in which case it takes the type the body
            // gave its symbol, passed through checkType.
            Object[] backup = unloadBuffer();
            int closureCount = cCLOSURE;
            int returnCount = cRETURN;
            action();
            for (int i = 0; parmlen > i; ++i) {
                Node.FnP x = parm.get(i);
                int t1 = Symbols.getType(x.name);
                int w = 524323 == x.nType ? t1 : x.nType;
                w = checkType(w, t1);
                parm.set(i, new Node.FnP(x.name, w, x.sType));
            }
            Object[] stmt = unloadBuffer();
            restoreBuffer(backup);
            int x = Symbols.getType(name);
            // A return type still at 524323 after the body becomes 16.
            int ntype = (524323 == x) ? 16 : x;
            closureCount = (cCLOSURE - closureCount);
            cCLOSURE -= closureCount;
            if (0 < closureCount) {
                ntype |= Flags.CLOSURE;
            }
            returnCount = (cRETURN - returnCount);
            cRETURN -= returnCount;
            if (1 < returnCount) {
                ntype |= 0x20000;
            }
            Advance.yyLineNumber(linenumber);
            Node.FnP[] fnp = parm.toArray(new Node.FnP[parmlen]);
            functionMap.put(name, new Node.Func(name, fnp, plen, ntype, sType, comment, anno, stmt));
        }
    }

    void gen(Object x) {
        codeBuf.add(x);
    }

    /**
     * Tries the scoped id first, then a dotted name as given, then each enclosing prefix. With
     * functionId "a$b" and name "g", the keys tried are "a$b$g", then "a$g", then "a$b$g" again;
     * the fallback is plain "g".
     */
    String getFunctionId(String name) {
        String k = makeFunctionId(name);
        if (name.equals(functionId) || k.equals(functionId) || functionMap.containsKey(k) || builtinMAP.containsKey(k)) {
            return k;
        } else if (0 <= name.indexOf('.')) {
            return name;
        } else {
            // search the enclosing scopes for a nested function
            String[] parts = RX_DOLLAR_SPLIT.split(functionId);
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                sb.append(part).append('$');
                String key = sb.append(name).toString();
                if (functionMap.containsKey(key)) {
                    return key;
                } else {
                    // Removes only the name, keeping the trailing '$' so the next part extends the
                    // prefix.
                    sb.setLength(sb.length() - name.length());
                }
            }
            return name;
        }
    }

    boolean hasFunction(String name) {
        String id = getFunctionId(name);
        return builtinMAP.containsKey(id) || functionMap.containsKey(id);
    }

    /**
     * With "v.m" where v is a known symbol, the call is made on that variable. With "x.y.m" the
     * object is a BOXING of "x.y". Without a dot the object is an empty BOXING.
     */
    Node.Invoke invokeStmt(Keyword id, String name) {
        String[] parts = RX_DOT_SPLIT.split(name);
        parts[parts.length - 1] = getFunctionId(parts[parts.length - 1]);
        Object obj;
        String method;
        if (2 == parts.length && Symbols.findType(parts[0])) {
            if (Symbols.isClosure(parts[0])) {
                ++cCLOSURE;
            }
            obj = new Node.NAME(Keyword.SyyNAME, parts[0]);
            method = parts[1];
        } else if (1 < parts.length) {
            obj = new Term.BOXING(RX_METHOD_NAME.matcher(name).replaceFirst(""));
            method = parts[parts.length - 1];
        } else {
            obj = new Term.BOXING("");
            method = parts[parts.length - 1];
        }
        return invokeStmtImpl(id, obj, method);
    }

    /**
     * Arguments, and isMethod, exist only when '(' follows. A type annotation is read only when
     * the ':' token's text starts with ':', and otherwise the type is 31 with an empty sType.
     */
    Node.Invoke invokeStmtImpl(Keyword id, Object obj, String method) {
        Object[] args = EMPTY_ARRAY;
        boolean isMethod = false;
        if ("(".equals(tok)) {
            args = parenlist();
            isMethod = true;
        }
        int type;
        String sType;
        if (":".equals(tok) && yyText.startsWith(":")) {
            T4Types rr = optType(obj + "." + method, false);
            type = rr.nType();
            sType = rr.sType();
        } else {
            type = 31;
            sType = "";
        }
        // With no object, the invocation is also run through callStmtImpl only so that callMAP
        // records its argument types; the returned node is dropped.
        if (obj.toString().isEmpty()) {
            callStmtImpl(method, args);
        }
        return new Node.Invoke(id, obj, method, args, type, sType, isMethod);
    }

    private String makeAnonymousName() {
        return "_anon" + (++varSequence) + "_";
    }

    /**
     * For functionId "a$b", the name "c" gives "a$b$c", while "b" gives "a$b" itself, so a
     * self-reference inside the body keeps the same id.
     */
    private String makeFunctionId(String name) {
        if (functionId.isEmpty() || name.equals(functionId)) {
            return name;
        } else {
            String x = '$' + name;
            return functionId.endsWith(x) ? functionId : functionId + x;
        }
    }

    /**
     * Replaces the buffer contents entirely and resets the lexer line to lexlinenumber.
     */
    void restoreBuffer(Object[] a) {
        codeBuf.clear();
        codeBuf.addAll(Arrays.asList(a));
        Advance.yyLineNumber(lexlinenumber);
    }

    abstract Object term();

    Object[] unloadBuffer() {
        Object[] x = codeBuf.toArray();
        codeBuf.clear();
        return x;
    }

    /**
     * Each parameter takes its declared type, or the last recorded call type when the declared
     * type is 524323. The line and column are reset so that messages point at the declaration.
     */
    void updateFunctionDef() {
        for (Map.Entry<String, Node.Func> e : functionMap.entrySet()) {
            String k = e.getKey();
            Node.Func x = e.getValue();
            Advance.yyLineNumber(x.linenumber);
            yyLexColumn = 0;
            boolean hasCall = callMAP.containsKey(k);
            Integer[] cald = applyCallMAP(k);
            int caldlen = cald.length;
            int parmlen = x.parm.length;
            Node.FnP[] arr = new Node.FnP[parmlen];
            for (int i = 0; parmlen > i; ++i) {
                int t1 = (caldlen > i) ? cald[i] : 524323;
                int t2 = x.parm[i].nType;
                int typ = (524323 == t2) ? t1 : t2;
                // Only parameters past argsLength, which come from later parameter groups, are
                // reported when they remain untyped.
                if (524323 == typ && (x.argsLength <= i)) {
                    yyINFOMATION("uninitialized Function Parameter: " + k + "( " + x.parm[i].name + " )");
                }
                arr[i] = new Node.FnP(x.parm[i].name, typ, x.parm[i].sType);
            }
            // When every parameter is a call parameter and the recorded call has fewer slots,
            // argsLength shrinks to that count. Three parameters with a two-slot record give 2.
            int siz = (parmlen == x.argsLength) ? (hasCall && (parmlen > caldlen)) ? caldlen : x.argsLength
                    : x.argsLength;
            functionMap.put(k, new Node.Func(k, arr, siz, x.nType, x.sType, x.comment, x.annotation, x.stmt));
            assert (parmlen >= caldlen);
        }
    }

}
