/*
 * A node of the parsed expression tree, evaluated recursively against one shared, mutable variable
 * map that assignments, for loops and catch clauses write into. The node's type decides how its
 * value and children are used. Numbers are computed as BigDecimal, and only Boolean.TRUE counts as
 * true. Return, break and continue unwind by throwing the stackless Jump, which for loops and
 * Delegate catch. Calls reach Java objects by reflection, matching by method name and argument
 * count.
 */
package com.af.v4.system.common.expression.core;

import static com.af.v4.system.common.expression.core.ExpressionType.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

class Expression {
    final ExpressionType type;
    /**
     * Holds the constant, or a name: the variable for Identy, For, Validate and Catch, the
     * property for Property, the method for Attr, the key for Param; otherwise null.
     */
    final Object value;
    final List<Expression> children;

    Expression(ExpressionType type, Object value, Expression... children) {
        this(type, value, Arrays.asList(children));
    }

    Expression(ExpressionType type, Object value, List<Expression> children) {
        this.type = type;
        this.value = value;
        this.children = children;
    }

    Object invoke(Map<String, Object> vars) {
        return switch (type) {
            case Constant -> value;
            // A Map or Collection found in a variable is wrapped as JSON and written back under
            // the same name, so later reads of that variable return the same wrapped object and
            // writes through it persist, as in list[0] = 9, list giving [9,2,3].
            case Identy -> {
                Object result = vars.get((String) value);
                if (result instanceof Map || result instanceof Collection) {
                    result = JSONObject.wrap(result);
                    vars.put((String) value, result);
                }
                yield result;
            }
            // The parser makes a Comma node only when there are two or more items; each is
            // evaluated in order and the last result is kept.
            case Comma -> {
                Object result = null;
                for (Expression child : children) {
                    result = child.invoke(vars);
                }
                yield result;
            }
            case Assign -> assign(vars);
            // Only the chosen branch is evaluated; a test that is null or any non-Boolean value
            // selects the else branch.
            case Condition -> isTrue(eval(0, vars)) ? eval(1, vars) : eval(2, vars);
            // Java's || and && short-circuit, so false && missing.x never evaluates the right
            // side.
            case Or -> isTrue(eval(0, vars)) || isTrue(eval(1, vars));
            case And -> isTrue(eval(0, vars)) && isTrue(eval(1, vars));
            case Not -> !isTrue(eval(0, vars));
            // All six comparisons share compare, which reads this node's type to pick the test.
            case Equal, NotEqual, GreaterThan, GreaterThanOrEqual, LessThan, LessThanOrEqual -> compare(eval(0, vars), eval(1, vars));
            // Operands are parsed from their string form, so '2' + 3 gives 5, while ++ below joins
            // text instead.
            case Add -> number(eval(0, vars)).add(number(eval(1, vars)));
            case Subtract -> number(eval(0, vars)).subtract(number(eval(1, vars)));
            case Multiply -> number(eval(0, vars)).multiply(number(eval(1, vars)));
            // DECIMAL64 rounds to 16 significant digits, so 1 / 3 yields a rounded result instead
            // of throwing; 10 / 4 gives 2.5, and a zero divisor still throws ArithmeticException.
            case Divide -> number(eval(0, vars)).divide(number(eval(1, vars)), MathContext.DECIMAL64);
            case Modulo -> number(eval(0, vars)).remainder(number(eval(1, vars)));
            case Concat -> String.valueOf(eval(0, vars)) + eval(1, vars);
            case Property -> get(eval(0, vars), value);
            case ArrayIndex -> get(eval(0, vars), eval(1, vars));
            // These wrappers just evaluate their single child; the name in their value is read by
            // the parent Call, Json or Try node.
            case Attr, Param, Catch -> eval(0, vars);
            case Call -> call(vars);
            case Array -> {
                JSONArray result = new JSONArray();
                for (Expression child : children) {
                    result.put(child.invoke(vars));
                }
                yield result;
            }
            case Json -> {
                JSONObject result = new JSONObject();
                for (Expression param : children) {
                    result.put((String) param.value, param.invoke(vars));
                }
                yield result;
            }
            // The loop variable is written into the shared map for each item and stays after the
            // loop. A Continue jump only ends the current body, Break leaves the loop, and Return
            // is rethrown so it reaches Delegate. The list must evaluate to an Iterable, such as a
            // JSONArray, or the cast fails.
            case For -> {
                for (Object item : (Iterable<?>) eval(0, vars)) {
                    vars.put((String) value, item);
                    try {
                        eval(1, vars);
                    } catch (Jump jump) {
                        if (jump.type == Return) {
                            throw jump;
                        }
                        if (jump.type == Break) {
                            break;
                        }
                    }
                }
                yield null;
            }
            // Jumps are rethrown before the general catch so return, break and continue pass
            // through a try; any other runtime error stores its message under the catch variable
            // and then evaluates the Catch node, which runs its block.
            case Try -> {
                try {
                    yield eval(0, vars);
                } catch (Jump jump) {
                    throw jump;
                } catch (RuntimeException e) {
                    vars.put((String) children.get(1).value, e.getMessage());
                    yield eval(1, vars);
                }
            }
            case Return -> throw new Jump(type, eval(0, vars));
            case Break, Continue -> throw new Jump(type, null);
            // The message is the value's string form, so throw 'bad' leaves e as bad in a catch.
            case Throw -> throw new RuntimeException(String.valueOf(eval(0, vars)));
            // Reads the map directly and fails on a missing, null or empty-string variable;
            // otherwise the value is the result.
            case Validate -> {
                Object result = vars.get((String) value);
                if (result == null || "".equals(result)) {
                    throw new RuntimeException("变量不能为空：" + value);
                }
                yield result;
            }
            case Assert -> {
                if (!isTrue(eval(0, vars))) {
                    // The second child is the optional message given after a colon.
                    throw new RuntimeException(children.size() > 1 ? String.valueOf(eval(1, vars)) : "断言失败");
                }
                yield null;
            }
        };
    }

    private Object eval(int index, Map<String, Object> vars) {
        return children.get(index).invoke(vars);
    }

    /**
     * A plain name writes the variable map. For Property and ArrayIndex targets, the container and
     * key come from the target's own child, value or index child, and they are evaluated before
     * the right side.
     */
    private Object assign(Map<String, Object> vars) {
        Expression target = children.get(0);
        if (target.type == Identy) {
            Object result = eval(1, vars);
            vars.put((String) target.value, result);
            return result;
        }
        Object object = target.eval(0, vars);
        Object key = target.type == Property ? target.value : target.eval(1, vars);
        Object result = eval(1, vars);
        if (object instanceof JSONArray) {
            ((JSONArray) object).put(((Number) key).intValue(), result);
        } else if (object instanceof JSONObject) {
            ((JSONObject) object).put(String.valueOf(key), result);
        } else if (object instanceof Map) {
            ((Map<String, Object>) object).put(String.valueOf(key), result);
        } else {
            throw new RuntimeException("不能赋值：" + key);
        }
        return result;
    }

    /**
     * Two numbers compare by value, so 4.0 == n is true for n of 4. Other pairs use Objects.equals
     * for == and !=, and Comparable.compareTo for ordering, as with 'ab' < 'b'.
     */
    private Object compare(Object left, Object right) {
        int result;
        if (left instanceof Number && right instanceof Number) {
            result = number(left).compareTo(number(right));
        } else if (type == Equal || type == NotEqual) {
            result = Objects.equals(left, right) ? 0 : 1;
        } else {
            result = ((Comparable<Object>) left).compareTo(right);
        }
        return switch (type) {
            case Equal -> result == 0;
            case NotEqual -> result != 0;
            case GreaterThan -> result > 0;
            case GreaterThanOrEqual -> result >= 0;
            case LessThan -> result < 0;
            // Only the six comparison types reach compare, so the default case is LessThanOrEqual.
            default -> result <= 0;
        };
    }

    /**
     * The first child is the Attr node holding the method name, with the receiver as its child;
     * the rest are the arguments. The arguments are evaluated once, before the search, so their
     * side effects happen only once.
     */
    private Object call(Map<String, Object> vars) {
        Object target = eval(0, vars);
        Object[] args = new Object[children.size() - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = eval(i + 1, vars);
        }
        String name = (String) children.get(0).value;
        // getMethods lists public methods, inherited ones included; each overload with the right
        // arity is tried, and the first that invoke accepts is the result. For s.substring(0, n -
        // 3) the BigDecimals 0 and 1 become ints and give a.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] params = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = convert(args[i], types[i]);
            }
            try {
                return method.invoke(target, params);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // the arguments do not fit: try the next method of that name
            } catch (InvocationTargetException e) {
                // Errors raised inside the called method are unwrapped, so a try/catch in the
                // expression sees their own message.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
        }
        throw new RuntimeException("找不到方法：" + name + "，参数个数：" + args.length);
    }

    /**
     * Only numbers change: a whole number becomes int or long, and any number becomes double.
     * Other parameter types get the argument unchanged, so for an Integer parameter a BigDecimal
     * makes invoke refuse and the next overload is tried.
     */
    private static Object convert(Object arg, Class<?> type) {
        if (!(arg instanceof Number)) {
            return arg;
        }
        Number number = (Number) arg;
        if ((type == int.class || type == long.class) && number.doubleValue() % 1 != 0) {
            // a decimal does not fit an int or long: leave it to another method of that name
            return arg;
        }
        if (type == int.class) {
            return number.intValue();
        }
        if (type == long.class) {
            return number.longValue();
        }
        if (type == double.class) {
            return number.doubleValue();
        }
        return arg;
    }

    /**
     * Arrays take a numeric index and JSON objects a string key; opt returns null for a missing
     * key or an out-of-range index. Anything else, null included, is an error.
     */
    private static Object get(Object object, Object key) {
        if (object instanceof JSONArray) {
            return ((JSONArray) object).opt(((Number) key).intValue());
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).opt(String.valueOf(key));
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(key);
        }
        throw new RuntimeException("不能取值：" + key);
    }

    /**
     * Only Boolean.TRUE is true; 1 or the string true count as false.
     */
    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Parses the string form, so null throws NullPointerException and non-numeric text throws
     * NumberFormatException.
     */
    private static BigDecimal number(Object value) {
        return new BigDecimal(value.toString());
    }

    static class Jump extends RuntimeException {
        final ExpressionType type;
        final Object value;

        Jump(ExpressionType type, Object value) {
            // No message or cause, and with suppression and stack-trace capture switched off, so
            // throwing it for control flow stays cheap.
            super(null, null, false, false);
            this.type = type;
            this.value = value;
        }
    }
}
