/*
 * Builds the text form in one buffer that toString returns. The open list is a stack with one
 * entry per begun object, and its size sets the indent depth. pendingKey links writeKey to the
 * next begin or writeEmpty, so that the value stays on the key's line. A top-level object writes
 * only its header and no braces. A keyed object is wrapped in braces that end closes.
 */
package com.dranotec.core;

import java.util.ArrayList;

/**
 * Writes the format DataReader reads. begin() opens an object with its header; after
 * writeKey(), the next begin() opens a nested object as that key's value, and end() closes it.
 */
public final class DataWriter {
    private final StringBuilder sb = new StringBuilder();
    /**
     * Each entry tells whether that object opened a brace and so needs a closing one.
     */
    private final ArrayList<Boolean> open = new ArrayList<Boolean>();
    private boolean pendingKey;

    public void begin(String type) {
        // Opening after writeKey is what makes an object nested. Clearing pendingKey before indent
        // lets the header line indent again.
        boolean nested = pendingKey;
        if (nested) {
            sb.append("{\n");
            pendingKey = false;
        }
        indent();
        sb.append('<').append(type).append(">\n");
        open.add(nested);
    }

    public void beginObject(String type) {
        begin(type);
    }

    public void writeHeader(String type) {
        begin(type);
    }

    public void end() {
        // An end without a matching begin is ignored, and closing a top-level object writes
        // nothing.
        if (open.isEmpty()) return;
        boolean nested = open.remove(open.size() - 1);
        if (nested) {
            indent();
            sb.append("}\n");
        }
    }

    public void endObject() {
        end();
    }

    public void endElement() {
        end();
    }

    /**
     * Names the key whose value is the object written next.
     */
    public void writeKey(String key) {
        indent();
        sb.append(quote(key)).append(' ');
        pendingKey = true;
    }

    public void beginElement(String key) {
        writeKey(key);
    }

    /**
     * Writes an empty object as the value of the key named last.
     */
    public void writeEmpty() {
        if (!pendingKey) indent();
        sb.append("{}\n");
        pendingKey = false;
    }

    public void write(String key, String value) {
        indent();
        sb.append(quote(key)).append(' ').append(quote(value == null ? "" : value)).append('\n');
    }

    public void write(String key, int value) {
        write(key, Integer.toString(value));
    }

    public void write(String key, boolean value) {
        write(key, value ? "True" : "False");
    }

    public void writeFloat(String key, float value) {
        write(key, Float.toString(value));
    }

    public void writeBoolean(String key, boolean value) {
        write(key, value);
    }

    public void writeField(String key, String value) {
        write(key, value);
    }

    private void indent() {
        // After writeKey the value continues on the key's line, so no indent is written.
        if (pendingKey) return;
        for (int i = 0; i < open.size(); i++) sb.append("  ");
    }

    /**
     * Leaves plain words bare and quotes the rest.
     */
    private static String quote(String s) {
        // A word stays bare only if the reader would read it back as one token. It must be
        // non-empty and must not start with < (a header) or # (a comment). For example, start
        // stays bare, but hello world becomes "hello world".
        boolean plain = s.length() > 0 && s.charAt(0) != '<' && s.charAt(0) != '#';
        for (int i = 0; plain && i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '"' || c == '{' || c == '}' || c == '\\') plain = false;
        }
        if (plain) return s;
        StringBuilder q = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only quote marks, backslashes and newlines are escaped. A tab is written as it
            // stands inside the quotes.
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c == '\n') q.append("\\n");
            else q.append(c);
        }
        return q.append('"').toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
