/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not served: parses JSON
 * text into JSONObject / JSONArray (integers as Long, other numbers as Double) and writes it back.
 */
package com.ibm.json.java;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

public class JSON {

    public static JSONArtifact parse(String str) throws IOException {
        return (JSONArtifact) parseAs(str, JSONArtifact.class);
    }

    static Object parseAs(String str, Class<?> type) throws IOException {
        if (str == null) {
            throw new IOException("null JSON text");
        }
        JSON p = new JSON(str);
        p.skip();
        Object v = p.value();
        p.skip();
        if (p.pos != str.length()) {
            throw p.error("unexpected text after the value");
        }
        if (!type.isInstance(v)) {
            throw new IOException("JSON text is not a " + type.getSimpleName());
        }
        return v;
    }

    static String read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private final String s;
    private int pos;

    private JSON(String s) {
        this.s = s;
    }

    private IOException error(String what) {
        return new IOException(what + " at " + pos);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private char next() throws IOException {
        skip();
        if (pos >= s.length()) {
            throw error("unexpected end of JSON text");
        }
        return s.charAt(pos++);
    }

    @SuppressWarnings("unchecked")
    private Object value() throws IOException {
        char c = next();
        switch (c) {
        case '{': {
            JSONObject o = new JSONObject();
            if (next() == '}') {
                return o;
            }
            pos--;
            do {
                if (next() != '"') {
                    throw error("expected a key");
                }
                String key = string();
                if (next() != ':') {
                    throw error("expected ':'");
                }
                o.put(key, value());
                c = next();
            } while (c == ',');
            if (c != '}') {
                throw error("expected '}'");
            }
            return o;
        }
        case '[': {
            JSONArray a = new JSONArray();
            if (next() == ']') {
                return a;
            }
            pos--;
            do {
                a.add(value());
                c = next();
            } while (c == ',');
            if (c != ']') {
                throw error("expected ']'");
            }
            return a;
        }
        case '"':
            return string();
        default:
            pos--;
            int start = pos;
            while (pos < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            String word = s.substring(start, pos);
            switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try {
                    if (word.matches("-?\\d+")) {
                        return Long.valueOf(word);
                    }
                    return Double.valueOf(word);
                } catch (NumberFormatException e) {
                    pos = start;
                    throw error("unexpected '" + word + "'");
                }
            }
        }
    }

    private String string() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) {
                throw error("unterminated string");
            }
            char c = s.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    static void write(Object v, StringBuilder sb) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Object e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(String.valueOf(((Map.Entry<?, ?>) e).getKey()), sb);
                sb.append(':');
                write(((Map.Entry<?, ?>) e).getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object e : (Collection<?>) v) {
                sb.append(sep);
                write(e, sb);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }
}
