/*
 * Runs a parsed expression tree against a variable map; a Jump that escapes the tree, as from a
 * return, ends the run with the value it carries.
 */
package com.af.v4.system.common.expression.core;

import java.util.Map;

public class Delegate {
    private final Expression root;

    Delegate(Expression root) {
        this.root = root;
    }

    public Object invoke(Map<String, Object> vars) {
        try {
            return root.invoke(vars);
        } catch (Expression.Jump jump) {
            return jump.value;
        }
    }
}
