package plus.lex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The types of the names that the parser has seen: globals, and the locals of each function that
 * is being parsed.
 */
final class Symbols {

    /**
     * Static and shared by every parser; Parser clears it before each program.
     */
    private static final Map<String, Integer> GLOBALS = new HashMap<>();
    private static final Deque<String> IDS = new ArrayDeque<>();
    private static final Deque<Map<String, Integer>> LOCALS = new ArrayDeque<>();
    private static boolean localDefMode;

    private Symbols() {
    }

    static void clear() {
        GLOBALS.clear();
        IDS.clear();
        LOCALS.clear();
        localDefMode = false;
    }

    /**
     * Returns the enclosing function's id; a nested function's short name becomes a closure symbol
     * there.
     */
    static String endLocal(String id) {
        // Must pair with startLocal. For "outer$inc" the name "inc" goes into outer's locals as
        // CLOSURE; a top-level function has no enclosing id and records nothing.
        IDS.pop();
        LOCALS.pop();
        String outer = IDS.isEmpty() ? "" : IDS.peek();
        if (!outer.isEmpty()) {
            LOCALS.peek().put(id.substring(id.lastIndexOf('$') + 1), Flags.CLOSURE);
        }
        return outer;
    }

    static boolean findType(String name) {
        return scopeOf(name).containsKey(name);
    }

    static int getType(String name) {
        // 524323 for a name never recorded.
        return scopeOf(name).getOrDefault(name, 524323);
    }

    static boolean isClosure(String name) {
        return 0 != (Flags.CLOSURE & getType(name));
    }

    /**
     * While defining, names go to the current function; otherwise a name is local only where that
     * function already has it.
     */
    private static Map<String, Integer> scopeOf(String name) {
        Map<String, Integer> x = LOCALS.peek();
        // The globals whenever no function is being parsed.
        return (null != x && (localDefMode || x.containsKey(name))) ? x : GLOBALS;
    }

    static void setLocalDefMode(boolean x) {
        localDefMode = x;
    }

    static void setType(String name, int type) {
        scopeOf(name).put(name, type);
    }

    static String startLocal(String id) {
        IDS.push(id);
        LOCALS.push(new HashMap<>());
        return id;
    }

} // Symbols
