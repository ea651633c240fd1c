package plus.variable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import plus.concurrent.AtomicMap;

/**
 * The global variables and the stack of local frames, one for each running function.
 */
public final class Frame {

    /**
     * Static runtime state; _clear resets it between runs.
     */
    private static final AtomicMap GLOBALS = new AtomicMap();
    private static final Deque<AtomicMap> LOCALS = new ArrayDeque<>();
    /** A closure's context, which the next local frame begins from. */
    private static AtomicMap context;

    private Frame() {
    }

    public static void _clear() {
        GLOBALS.clear();
        LOCALS.clear();
        context = null;
    }

    /**
     * A copy of the current frame's variables for a closure; empty outside any function.
     */
    public static AtomicMap _cloneLocalContext() {
        AtomicMap x = new AtomicMap();
        if (!LOCALS.isEmpty()) {
            x.putAll(LOCALS.peek());
        }
        return x;
    }

    public static void _endLocal() {
        LOCALS.pop();
    }

    public static void _putLocalVar(String id, Object x) {
        // A frame must have been started first.
        LOCALS.peek().put(id, x);
    }

    /**
     * The frame that holds name: the local frame at depth (0 the current function, 1 its caller)
     * when it has the name, else the globals.
     */
    public static AtomicMap _scope(String name, int depth) {
        // The iterator starts at the most recently started frame, so depth 0 is the running
        // function; a depth past the stack falls back to the globals.
        Iterator<AtomicMap> it = LOCALS.iterator();
        for (int i = 0; depth > i && it.hasNext(); ++i) {
            it.next();
        }
        AtomicMap x = it.hasNext() ? it.next() : GLOBALS;
        // A name missing from that one frame goes to the globals, even if a deeper frame has it.
        return x.containsKey(name) ? x : GLOBALS;
    }

    public static void _startLocal() {
        AtomicMap x = new AtomicMap();
        if (null != context) {
            x.putAll(context);
            // A context is used by one frame only; the frame after it starts empty.
            context = null;
        }
        LOCALS.push(x);
    }

    public static void _startNewContext(AtomicMap x) {
        context = x;
    }

} // Frame
