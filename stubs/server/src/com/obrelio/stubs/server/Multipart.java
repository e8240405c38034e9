/*
 * Stand-in for the app's backend (https://203.0.113.10/api): a small multipart/form-data parser for
 * the app's uploads (question create, head image, community auth). Parts keep their order.
 */
package com.obrelio.stubs.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class Multipart {
    static class Part {
        String name, filename, contentType;
        byte[] body;

        String text() {
            Charset cs = StandardCharsets.UTF_8;
            if (contentType != null) {
                for (String p : contentType.split(";")) {
                    p = p.trim();
                    if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                        try {
                            cs = Charset.forName(unquote(p.substring(8)));
                        } catch (RuntimeException ignored) {
                            // keep UTF-8
                        }
                    }
                }
            }
            return new String(body, cs);
        }
    }

    /** Splits body on the boundary named in contentType; a malformed body is a failure answer. */
    static List<Part> parse(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = unquote(p.substring(9));
        }
        if (boundary == null || boundary.isEmpty()) throw StubServer.fail("请求格式错误：缺少 boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] lfDelim = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw StubServer.fail("请求格式错误：multipart");
        while (true) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break; // closing delimiter
            int headStart = skipLineEnd(body, after);
            int headEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, headStart);
            int sepLen = 4;
            if (headEnd < 0) {
                headEnd = indexOf(body, new byte[]{'\n', '\n'}, headStart);
                sepLen = 2;
            }
            if (headEnd < 0) throw StubServer.fail("请求格式错误：multipart");
            int dataStart = headEnd + sepLen;
            // the part ends at CRLF--boundary (bare LF accepted)
            int dataEnd = indexOf(body, crlfDelim, dataStart);
            int next = dataEnd + 2;
            if (dataEnd < 0) {
                dataEnd = indexOf(body, lfDelim, dataStart);
                next = dataEnd + 1;
            }
            if (dataEnd < 0) throw StubServer.fail("请求格式错误：multipart");
            Part part = new Part();
            // header values may carry raw UTF-8 (RFC 6532), as the app's httpmime sends names
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r?\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String hn = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
                String hv = line.substring(c + 1).trim();
                if (hn.equals("content-disposition")) {
                    part.name = param(hv, "name");
                    part.filename = param(hv, "filename");
                } else if (hn.equals("content-type")) {
                    part.contentType = hv;
                }
            }
            part.body = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (part.name != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] b, int i) {
        while (i < b.length && (b[i] == ' ' || b[i] == '\t')) i++;
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    /** name="value" (or name=value) from a Content-Disposition value; null if absent. */
    private static String param(String header, String key) {
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char ch = header.charAt(i);
            if (quoted && ch == '\\' && i + 1 < header.length()) {
                cur.append(header.charAt(++i));
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ';' && !quoted) {
                tokens.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        tokens.add(cur.toString());
        for (String t : tokens) {
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) return t.substring(eq + 1).trim();
        }
        return null;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
