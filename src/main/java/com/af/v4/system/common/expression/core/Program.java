/*
 * Turns source text into an expression tree with a recursive-descent parser over a token list that
 * is built completely first. parse tokenizes, then descends through comma, assign, condition, the
 * binary levels, unary, postfix and primary; each step consumes tokens through the shared index
 * and builds Expression nodes. Everything up to the end token must be consumed. Errors carry a row
 * and column computed from the offending token's offset. The token list and index are never reset,
 * so each instance supports one parse call.
 */
package com.af.v4.system.common.expression.core;

import static com.af.v4.system.common.expression.core.ExpressionType.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class Program {
    /**
     * Words rejected as variable, loop, catch or member names; catch, which primary does not
     * handle, also fails when used as a value.
     */
    private static final Set<String> RESERVED = Set.of("true", "false", "null", "for", "try", "catch",
            "return", "throw", "validate", "assert", "break", "continue");
    /**
     * The first match by startsWith wins, so each two-character operator is listed before its
     * one-character prefix: ++ before +, == before =, >= before >.
     */
    private static final String[] OPERATORS = {"++", "==", "!=", ">=", "<=", "&&", "||",
            "+", "-", "*", "/", "%", "!", ">", "<", "=", "?", ":", ",", ".", "(", ")", "[", "]", "{", "}"};
    // binary operators, lowest precedence first
    private static final List<Map<String, ExpressionType>> LEVELS = List.of(
            Map.of("||", Or),
            Map.of("&&", And),
            Map.of("==", Equal, "!=", NotEqual, ">", GreaterThan, ">=", GreaterThanOrEqual, "<", LessThan, "<=", LessThanOrEqual),
            Map.of("+", Add, "-", Subtract, "++", Concat),
            Map.of("*", Multiply, "/", Divide, "%", Modulo));

    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Position of the next unread token; it never moves past the end token.
     */
    private int index;

    public Program(String source) {
        this.source = source;
    }

    public Delegate parse() {
        tokenize();
        Expression root = comma();
        // The end token must be next; a leftover such as the 2 in 1 2 is reported here.
        if (peek().kind != 'e') {
            throw error(peek().position, "多余的内容：" + peek().text);
        }
        return new Delegate(root);
    }

    /**
     * Wraps the items in a Comma node only when a comma follows the first one; a single expression
     * is returned as it is.
     */
    private Expression comma() {
        Expression first = assign();
        if (!is(",")) {
            return first;
        }
        List<Expression> list = new ArrayList<>(List.of(first));
        while (accept(",")) {
            list.add(assign());
        }
        return new Expression(Comma, null, list);
    }

    /**
     * Right-associative, since the right side recurses into assign, so a = b = 1 sets both. The
     * left side is parsed in full before being checked as a target, so 1 = 2 fails with 不能赋值 at
     * the position saved in start.
     */
    private Expression assign() {
        int start = peek().position;
        Expression left = condition();
        if (!accept("=")) {
            return left;
        }
        if (left.type != Identy && left.type != Property && left.type != ArrayIndex) {
            throw error(start, "不能赋值");
        }
        return new Expression(Assign, null, left, assign());
    }

    private Expression condition() {
        Expression test = binary(0);
        if (!accept("?")) {
            return test;
        }
        // Both branches are parsed as assign, so they may hold assignments or jumps, as in i == 2
        // ? continue : sum = sum + i.
        Expression yes = assign();
        expect(":");
        return new Expression(Condition, null, test, yes, assign());
    }

    /**
     * Each level takes the next higher level as operands and loops left-associatively, so 1 + 2 *
     * 3 builds Add(1, Multiply(2, 3)) and 10 - 2 - 3 builds Subtract(Subtract(10, 2), 3). Past the
     * last level it falls through to unary.
     */
    private Expression binary(int level) {
        if (level == LEVELS.size()) {
            return unary();
        }
        Expression left = binary(level + 1);
        // Checking the token kind keeps a string literal such as '+' from being read as an
        // operator.
        while (peek().kind == 'o' && LEVELS.get(level).containsKey(peek().text)) {
            ExpressionType type = LEVELS.get(level).get(next().text);
            left = new Expression(type, null, left, binary(level + 1));
        }
        return left;
    }

    private Expression unary() {
        if (accept("!")) {
            return new Expression(Not, null, unary());
        }
        if (accept("-")) {
            // Negation is built as 0 minus the operand, so -n + 1 with n of 4 evaluates
            // Add(Subtract(0, n), 1) to -3.
            return new Expression(Subtract, null, new Expression(Constant, BigDecimal.ZERO), unary());
        }
        return postfix();
    }

    /**
     * Chains of .name(args) become Call nodes, .name becomes Property and [expr] becomes
     * ArrayIndex, applied left to right, as in p.tags[1].
     */
    private Expression postfix() {
        Expression result = primary();
        while (true) {
            if (accept(".")) {
                String name = name();
                if (accept("(")) {
                    List<Expression> list = new ArrayList<>();
                    list.add(new Expression(Attr, name, result));
                    list.addAll(items(")", this::assign));
                    result = new Expression(Call, null, list);
                } else {
                    result = new Expression(Property, name, result);
                }
            } else if (accept("[")) {
                result = new Expression(ArrayIndex, null, result, comma());
                expect("]");
            } else {
                return result;
            }
        }
    }

    private Expression primary() {
        Token token = next();
        if (token.kind == 'n') {
            return new Expression(Constant, new BigDecimal(token.text));
        }
        if (token.kind == 's') {
            return new Expression(Constant, token.text);
        }
        // String and number tokens returned above, so only names, operators and the end token
        // reach these cases.
        switch (token.text) {
            case "(":
                Expression result = comma();
                expect(")");
                return result;
            case "[":
                return new Expression(Array, null, items("]", this::assign));
            case "{":
                return new Expression(Json, null, items("}", this::param));
            case "true":
                return new Expression(Constant, Boolean.TRUE);
            case "false":
                return new Expression(Constant, Boolean.FALSE);
            case "null":
                return new Expression(Constant, null);
            // The form is for (name : list) { body }; the list may be any assign expression.
            case "for":
                expect("(");
                String item = name();
                expect(":");
                Expression list = assign();
                expect(")");
                return new Expression(For, item, list, block());
            // A catch clause with a variable name is required after every try block.
            case "try":
                Expression body = block();
                expect("catch");
                expect("(");
                String name = name();
                expect(")");
                return new Expression(Try, null, body, new Expression(Catch, name, block()));
            case "return":
                return new Expression(Return, null, assign());
            case "throw":
                return new Expression(Throw, null, assign());
            case "break":
                return new Expression(Break, null);
            case "continue":
                return new Expression(Continue, null);
            case "validate":
                // Takes only a bare name, not an expression.
                return new Expression(Validate, name());
            case "assert":
                Expression test = assign();
                // A colon after the test introduces the optional failure message.
                return accept(":") ? new Expression(Assert, null, test, assign()) : new Expression(Assert, null, test);
            default:
                if (token.kind == 'i' && !RESERVED.contains(token.text)) {
                    return new Expression(Identy, token.text);
                }
                // Reaching the end token means the expression stopped early, as in 1 +.
                throw error(token.position, token.kind == 'e' ? "表达式不完整" : "不认识的内容：" + token.text);
        }
    }

    /**
     * A key may be a name or a quoted string, so {a: 1, 'b c': 2} is accepted.
     */
    private Expression param() {
        Token key = next();
        if (key.kind != 'i' && key.kind != 's') {
            throw error(key.position, "属性名必须是名字或字符串");
        }
        expect(":");
        return new Expression(Param, key.text, assign());
    }

    private Expression block() {
        expect("{");
        // Empty braces become a null constant, so for (i : []) {} parses and yields null.
        if (accept("}")) {
            return new Expression(Constant, null);
        }
        Expression result = comma();
        expect("}");
        return result;
    }

    /**
     * Parses items separated by commas up to close, and returns an empty list when close comes
     * first; a trailing comma fails because another item is then required.
     */
    private List<Expression> items(String close, Supplier<Expression> item) {
        List<Expression> result = new ArrayList<>();
        if (!accept(close)) {
            do {
                result.add(item.get());
            } while (accept(","));
            expect(close);
        }
        return result;
    }

    private String name() {
        Token token = next();
        if (token.kind != 'i' || RESERVED.contains(token.text)) {
            throw error(token.position, "需要名字");
        }
        return token.text;
    }

    private Token peek() {
        return tokens.get(index);
    }

    /**
     * Stays on the end token once it is reached, so parse can still check for it after a failed
     * descent.
     */
    private Token next() {
        Token token = tokens.get(index);
        if (token.kind != 'e') {
            index++;
        }
        return token;
    }

    /**
     * Name tokens match too, which is how expect("catch") finds that keyword; string tokens never
     * match, so ',' is not a separator.
     */
    private boolean is(String text) {
        return peek().kind != 's' && peek().text.equals(text);
    }

    private boolean accept(String text) {
        if (!is(text)) {
            return false;
        }
        index++;
        return true;
    }

    private void expect(String text) {
        if (!accept(text)) {
            throw error(peek().position, "缺少" + text);
        }
    }

    // token kinds: n number, s string, i name, o operator, e end
    private void tokenize() {
        // Token kinds: n number, s string, i name, o operator, e end. One pass over the source,
        // skipping whitespace before each token.
        int i = 0, length = source.length();
        while (true) {
            while (i < length && Character.isWhitespace(source.charAt(i))) {
                i++;
            }
            int start = i;
            if (i == length) {
                // The end token sits at the source length, so errors at the end point just past
                // the last character.
                tokens.add(new Token('e', "", start));
                return;
            }
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                while (i < length && Character.isDigit(source.charAt(i))) {
                    i++;
                }
                // A fraction is taken only when a digit follows the dot, so 1.5 is one number but
                // 1.x is 1, a dot and a name; there is no sign or exponent.
                if (i + 1 < length && source.charAt(i) == '.' && Character.isDigit(source.charAt(i + 1))) {
                    i++;
                    while (i < length && Character.isDigit(source.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token('n', source.substring(start, i), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < length && Character.isJavaIdentifierPart(source.charAt(i))) {
                    i++;
                }
                tokens.add(new Token('i', source.substring(start, i), start));
            } else if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                i++;
                while (i < length && source.charAt(i) != c) {
                    // A backslash makes the next character literal, so 'it\'s' gives it's and \n
                    // gives just n.
                    if (source.charAt(i) == '\\') {
                        i++;
                    }
                    if (i < length) {
                        text.append(source.charAt(i++));
                    }
                }
                // The post-increment also steps past the closing quote; running off the end means
                // the string was never closed.
                if (i++ >= length) {
                    throw error(start, "字符串没有结束");
                }
                tokens.add(new Token('s', text.toString(), start));
            } else {
                String operator = null;
                for (String o : OPERATORS) {
                    if (source.startsWith(o, i)) {
                        operator = o;
                        break;
                    }
                }
                if (operator == null) {
                    throw error(start, "不认识的字符：" + c);
                }
                tokens.add(new Token('o', operator, start));
                i += operator.length();
            }
        }
    }

    /**
     * Row and column start at 1 and every non-newline character counts as one column; for 1 + the
     * end position 3 gives row 1, column 4.
     */
    private RuntimeException error(int position, String message) {
        int row = 1, column = 1;
        for (int i = 0; i < position; i++) {
            if (source.charAt(i) == '\n') {
                row++;
                column = 1;
            } else {
                column++;
            }
        }
        return new RuntimeException("语法错误，" + message + "，行：" + row + ", 列：" + column + ", 内容：" + source);
    }

    private static class Token {
        final char kind;
        final String text;
        final int position;

        Token(char kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }
    }
}
