/*
 * Parses JSON text by recursive descent over one shared cursor, at, which each method moves past
 * what it consumes. parse reads a single value and then rejects anything but whitespace after it.
 * value looks at the next non-space character and hands off to object, array, string or number,
 * each of which starts with at on the value's first character. object and array call value again
 * for their members. Errors report the cursor offset at the moment they are raised.
 */
package com.daldenor.ds3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader: objects become Maps with String keys, arrays Lists, whole numbers Long,
 * other numbers Double, and true, false and null themselves.
 */
final class MiniJson {

    /** Malformed text; the message says what was wrong and where. */
    static final class ParseException extends Exception {
        ParseException(String message) { super(message); }
    }

    private final String text;
    private int at;

    private MiniJson(String text) { this.text = text; }

    static Object parse(String text) throws ParseException {
        MiniJson p = new MiniJson(text);
        Object value = p.value();
        p.space();
        // For "1 2": value stops at 1, space moves to 2, and 2 < 3 throws with offset 2.
        if (p.at < text.length()) throw p.error("unexpected text after the value");
        return value;
    }

    private ParseException error(String what) {
        return new ParseException(what + " at offset " + at);
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    /**
     * Skips whitespace but leaves the character unconsumed; callers advance at themselves once
     * they accept it.
     */
    private char next() throws ParseException {
        space();
        if (at >= text.length()) throw error("unexpected end of text");
        return text.charAt(at);
    }

    private void expect(char c) throws ParseException {
        if (next() != c) throw error("expected '" + c + "'");
        at++;
    }

    private Object value() throws ParseException {
        char c = next();
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        // Literals match by prefix at the cursor; whatever follows is judged by the caller's next
        // expect or by parse's trailing check.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        throw error("unexpected character '" + c + "'");
    }

    private Map<String, Object> object() throws ParseException {
        Map<String, Object> map = new LinkedHashMap<>();
        at++;
        // The empty case is handled before the loop, since the loop insists on a key first.
        if (next() == '}') { at++; return map; }
        while (true) {
            if (next() != '"') throw error("expected a key");
            String key = string();
            expect(':');
            // A repeated key overwrites the earlier value but keeps the position where the key was
            // first inserted.
            map.put(key, value());
            if (next() == '}') { at++; return map; }
            expect(',');
        }
    }

    private List<Object> array() throws ParseException {
        List<Object> list = new ArrayList<>();
        at++;
        // Without this check, "[]" would send ']' to value and fail.
        if (next() == ']') { at++; return list; }
        while (true) {
            list.add(value());
            if (next() == ']') { at++; return list; }
            expect(',');
        }
    }

    private String string() throws ParseException {
        StringBuilder sb = new StringBuilder();
        at++;
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            // A backslash as the last character leaves the loop and reports an unterminated
            // string.
            if (at >= text.length()) break;
            char e = text.charAt(at++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw error("short \\u escape");
                    try {
                        // Each escape yields one UTF-16 char, so a surrogate pair is rebuilt from
                        // two consecutive escapes.
                        sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    at += 4;
                    break;
                case '"': case '\\': case '/': sb.append(e); break;
                default: throw error("bad escape '\\" + e + "'");
            }
        }
        throw error("unterminated string");
    }

    private Object number() throws ParseException {
        int start = at;
        boolean whole = true;
        while (at < text.length()) {
            char c = text.charAt(at);
            // The scan takes any run of digits, signs, dots and exponent letters and leaves
            // validity to the parsers. For example, "1-2" is scanned whole and then rejected.
            if (c == '.' || c == 'e' || c == 'E') whole = false;
            else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) break;
            at++;
        }
        String n = text.substring(start, at);
        try {
            // A whole number too large for a long, such as twenty nines, fails here rather than
            // falling back to Double.
            if (whole) return Long.parseLong(n);
            return Double.parseDouble(n);
        } catch (NumberFormatException x) {
            // Resetting the cursor makes the error point at the number's start.
            at = start;
            throw error("bad number '" + n + "'");
        }
    }
}
