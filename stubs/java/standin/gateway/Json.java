/*
 * Part of the stand-in for the gateway server (see GatewayStandIn); not app code.
 * A small tolerant JSON reader for the request bodies the app sends: strict JSON as well as the
 * relaxed JS style with unquoted keys and single-quoted strings. Objects become LinkedHashMaps,
 * arrays Lists, strings and bare values (numbers, true, false) Strings, null null.
 */
package standin.gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.pos != text.length()) {
            throw json.error("trailing text");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** A JSON string literal for the text. */
    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("value expected");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (!next('}')) {
                do {
                    skipSpace();
                    char k = pos < text.length() ? text.charAt(pos) : 0;
                    String key = (k == '"' || k == '\'') ? string() : bare();
                    if (!next(':')) {
                        throw error("':' expected");
                    }
                    map.put(key, value());
                } while (next(','));
                if (!next('}')) {
                    throw error("'}' expected");
                }
            }
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            if (!next(']')) {
                do {
                    list.add(value());
                } while (next(','));
                if (!next(']')) {
                    throw error("']' expected");
                }
            }
            return list;
        }
        if (c == '"' || c == '\'') {
            return string();
        }
        String bare = bare();
        return bare.equals("null") ? null : bare;
    }

    private String string() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                return out.toString();
            }
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad \\u escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        throw error("unterminated string");
    }

    /** An unquoted key or value: everything up to a delimiter. */
    private String bare() {
        int start = pos;
        while (pos < text.length() && ",:{}[]\"' \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw error("value expected");
        }
        return text.substring(start, pos);
    }

    private boolean next(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + pos);
    }
}
