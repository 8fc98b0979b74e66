// Stand-in for the app's backend (see BackendServer), which cannot be had here: reads the fields
// and uploaded files of the requests it is sent.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (see BackendServer): the fields and uploaded files
 * of one request, read from its query string and from a body sent as
 * application/x-www-form-urlencoded or multipart/form-data. Bodies are parsed as bytes, so an
 * uploaded file keeps its bytes exactly.
 */
final class Form {

    /** An uploaded file part. */
    static final class Upload {
        final String filename;
        final String type;
        final byte[] bytes;

        Upload(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

    /** Reads the query string and the whole body of the exchange. */
    static Form parse(HttpExchange exchange) throws IOException {
        Form form = new Form();
        parseQuery(exchange.getRequestURI().getRawQuery(), form.fields);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            String lower = type == null ? "" : type.toLowerCase();
            if (lower.startsWith("multipart/form-data")) {
                String boundary = param(type, "boundary");
                if (boundary != null)
                    form.parseMultipart(body, boundary);
            } else if (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.ISO_8859_1), form.fields);
            }
        }
        return form;
    }

    /** Form value, or "" when the field was not sent. */
    String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    /** Adds the pairs of a URL-encoded string (UTF-8) to the map. */
    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    /** The parameters of an "Authorization: OAuth k=\"v\", ..." header, decoded. */
    static Map<String, String> parseOAuthHeader(String header) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (header != null && header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            for (String item : header.substring(6).split(",")) {
                int eq = item.indexOf('=');
                if (eq > 0)
                    result.put(decode(item.substring(0, eq).trim()), decode(unquote(item.substring(eq + 1))));
            }
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String unquote(String value) {
        String t = value.trim();
        return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    /** A parameter of a header value such as boundary=... or name="...", unquoted. */
    private static String param(String header, String name) {
        for (String item : header.split(";")) {
            String t = item.trim();
            if (t.regionMatches(true, 0, name + "=", 0, name.length() + 1))
                return unquote(t.substring(name.length() + 1));
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            // "--" after a delimiter closes the body.
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
                return;
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n')
                pos += 2;
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0)
                return;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int start = headersEnd + headerEnd.length;
            int end = indexOf(body, nextDelimiter, start);
            if (end < 0)
                return;
            addPart(headers, body, start, end);
            pos = end + 2;
        }
    }

    private void addPart(String headers, byte[] body, int start, int end) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Disposition"))
                disposition = line.substring(colon + 1).trim();
            else if (name.equalsIgnoreCase("Content-Type"))
                type = line.substring(colon + 1).trim();
        }
        if (disposition == null)
            return;
        String name = param(disposition, "name");
        String filename = param(disposition, "filename");
        if (name == null)
            return;
        byte[] bytes = new byte[end - start];
        System.arraycopy(body, start, bytes, 0, bytes.length);
        if (filename != null)
            files.put(name, new Upload(filename, type == null ? "application/octet-stream" : type, bytes));
        else
            fields.put(name, new String(bytes, StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
