/*
 * Tests parsing and evaluation end to end: each case parses a source string, runs it against a
 * fresh map built from VARS, and compares the result's string form or the error message.
 */
package com.af.v4.system.common.expression.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProgramTest {
    private static final String VARS = "{\"n\": 4, \"s\": \"ab\", \"p\": {\"name\": \"A\", \"tags\": [\"x\", \"y\"]}, \"list\": [1, 2, 3]}";

    private static String run(String source) {
        // A new map for every run, so assignments in one case never reach another; the nested
        // objects and lists from toMap are wrapped into JSON when a variable is first read.
        return String.valueOf(new Program(source).parse().invoke(new JSONObject(VARS).toMap()));
    }

    private static String error(String source) {
        return assertThrows(RuntimeException.class, () -> run(source)).getMessage();
    }

    @Test
    void arithmeticAndPrecedence() {
        assertEquals("7", run("1 + 2 * 3"));
        assertEquals("9", run("(1 + 2) * 3"));
        assertEquals("2.5", run("10 / 4"));
        assertEquals("1", run("7 % 3"));
        assertEquals("-3", run("-n + 1"));
        assertEquals("a1", run("'a' ++ 1"));
        // The string '2' is parsed as a number by +, while ++ above concatenates.
        assertEquals("5", run("'2' + 3"));
    }

    @Test
    void comparisonsAndLogic() {
        assertEquals("true", run("n > 3 && n <= 4"));
        assertEquals("false", run("!(n == 4) || s != 'ab'"));
        assertEquals("small", run("n >= 5 ? 'big' : 'small'"));
        // 4.0 == n holds because numbers compare by value; 'ab' < 'b' uses String ordering.
        assertEquals("true", run("s < 'b' && 4.0 == n"));
        assertEquals("false", run("false && missing.x"));
    }

    @Test
    void data() {
        assertEquals("A", run("p.name"));
        assertEquals("y", run("p.tags[1]"));
        assertEquals("A", run("p['name']"));
        assertEquals("3", run("{a: 1, 'b c': [2, 3]}['b c'][1]"));
        assertEquals("8", run("x = 2, x = x * n, x"));
        assertEquals("30", run("p.age = 30, p.age"));
        assertEquals("[9,2,3]", run("list[0] = 9, list"));
        assertEquals("it's", run("'it\\'s'"));
    }

    @Test
    void javaMethodCall() {
        assertEquals("AB", run("s.toUpperCase()"));
        assertEquals("a", run("s.substring(0, n - 3)"));
        assertEquals("2", run("p.tags.length()"));
        assertEquals("1", run("s.indexOf('b')"));
        // 2.5 is not whole, so an int or long parameter refuses it and another put overload
        // appends it.
        assertEquals("[1,2,3,2.5]", run("list.put(2.5), list"));
    }

    @Test
    void forWithBreakAndContinue() {
        assertEquals("4", run("sum = 0, for (i : list) { i == 2 ? continue : sum = sum + i }, sum"));
        // After break the loop variable still holds 2 in the shared map.
        assertEquals("2", run("for (i : list) { i == 2 ? break : null }, i"));
        assertEquals("null", run("for (i : []) {}"));
    }

    @Test
    void tryThrowAndReturn() {
        assertEquals("caught bad", run("try { throw 'bad' } catch (e) { 'caught ' ++ e }"));
        assertEquals("early", run("n > 3 ? return 'early' : null, 'late'"));
        // The return passes through both the try and the for and ends the run with 3, so the
        // trailing 0 is never evaluated.
        assertEquals("3", run("for (i : list) { try { i == 3 ? return i : null } catch (e) { 0 } }, 0"));
    }

    @Test
    void failures() {
        assertEquals("ab", run("validate s"));
        assertTrue(error("validate missing").contains("missing"));
        assertEquals("n too big", error("assert n < 3 : 'n too big'"));
        assertEquals("null", run("assert n > 3"));
        // The error sits on the end token at offset 3, which is column 4.
        assertTrue(error("1 +").contains("行：1, 列：4"));
        assertTrue(error("a = (1").contains("缺少)"));
        assertTrue(error("1 = 2").contains("不能赋值"));
    }
}
