package com.dranotec.core.util;

/**
 * Splits a string at a delimiter, which is matched as a whole string (such as CRLF). Empty
 * pieces are skipped.
 */
public final class Tokenizer {
    private final String text;
    private String delimiter;
    private int pos;

    public Tokenizer(String text) {
        this(text, " ");
    }

    public Tokenizer(String text, String delimiter) {
        this.text = text == null ? "" : text;
        this.delimiter = delimiter;
        pos = 0;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    private void skipDelimiters() {
        while (delimiter.length() > 0 && text.startsWith(delimiter, pos)) pos += delimiter.length();
    }

    public boolean hasNext() {
        skipDelimiters();
        return pos < text.length();
    }

    /**
     * @return The next piece; "" when there is none.
     */
    public String next() {
        skipDelimiters();
        if (pos >= text.length()) return "";
        int end = delimiter.length() == 0 ? -1 : text.indexOf(delimiter, pos);
        if (end < 0) end = text.length();
        String s = text.substring(pos, end);
        pos = end;
        return s;
    }

    public int nextInt() {
        return Integer.parseInt(next().trim());
    }

    public float nextFloat() {
        return Float.parseFloat(next().trim());
    }
}
