package plus.lex;

/**
 * The type of a parsed node.
 */
final class Type {

    private Type() {
    }

    static int getNodeType(Object node) {
        if (node instanceof Node.NAME) {
            return Symbols.getType(((Node.NAME) node).name);
        }
        // Only NAME and YyCall carry a type; literals and other nodes give 31.
        return (node instanceof Node.YyCall) ? ((Node.YyCall) node).nType : 31;
    }

} // Type
