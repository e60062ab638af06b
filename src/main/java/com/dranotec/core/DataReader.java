package com.dranotec.core;

/**
 * Reads the engine's text data format: a header line such as {@code <Level>}, then a flat run of
 * tokens, key, value, key, value... A token is a bare word, a quoted string ("a \"b\" c", with
 * \\, \" and \n escapes) or a nested object in braces, which comes back as one token holding the
 * whole nested text, header included.
 *
 * The header is read at construction; the header getters all return it with its brackets.
 */
public final class DataReader {
    private final String text;
    private int pos;
    private String header;

    public DataReader(String data) {
        text = data == null ? "" : data;
        pos = 0;
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == '<') {
            int end = text.indexOf('>', pos);
            if (end < 0) end = text.length() - 1;
            header = text.substring(pos, end + 1).trim();
            pos = end + 1;
        } else {
            header = "";
        }
    }

    public String getType() {
        return header;
    }

    public String readHeader() {
        return header;
    }

    public String getHeader() {
        return header;
    }

    public String readTag() {
        return header;
    }

    public String readLine() {
        return header;
    }

    private void skipSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') pos++;
            } else {
                break;
            }
        }
    }

    public boolean hasNext() {
        skipSpace();
        return pos < text.length();
    }

    /**
     * @return The next token; "" at the end of the data.
     */
    public String next() {
        skipSpace();
        if (pos >= text.length()) return "";
        char c = text.charAt(pos);
        if (c == '"') return readQuoted();
        if (c == '{') return readNested();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private String readQuoted() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') break;
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                sb.append(e == 'n' ? '\n' : (e == 't' ? '\t' : e));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String readNested() {
        int start = ++pos;
        int depth = 1;
        boolean quoted = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (quoted) {
                if (c == '\\') pos++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) break;
            }
            pos++;
        }
        String inner = text.substring(start, Math.min(pos, text.length())).trim();
        pos++;
        return inner;
    }

    public String nextKey() {
        return next();
    }

    public String readName() {
        return next();
    }

    public int nextInt() {
        return Integer.parseInt(next().trim());
    }

    public float readFloat() {
        return Float.parseFloat(next().trim());
    }

    /**
     * Reads "True"/"true" as true, anything else as false.
     */
    public boolean nextBoolean() {
        return Boolean.parseBoolean(next().trim());
    }

    public boolean readBoolean() {
        return nextBoolean();
    }
}
