package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Percent-encoding of URI components (RFC 3986).
 */
public final class URIComponent
{
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * The ASCII characters, other than letters and digits, allowed in a URI path: '/', the rest of
     * the unreserved characters, the sub-delims, ':' and '@'.
     */
    private static final String PATH_CHARS = "/-._~!$&'()*+,;=:@";

    private URIComponent()
    {
    }

    /**
     * Escapes as %XX every ASCII character that may not stand in a URI path, '%' included.
     * Non-ASCII characters are left unchanged, for {@link #encode}.
     */
    public static String quoteFullPath(String path)
    {
        StringBuilder builder = new StringBuilder();
        int length = path.length();
        for (int i = 0; i < length; i++) {
            char c = path.charAt(i);
            if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || PATH_CHARS.indexOf(c) >= 0) {
                builder.append(c);
            } else {
                appendEscape(builder, c);
            }
        }
        return builder.toString();
    }

    /**
     * Escapes each non-ASCII character as %XX for each byte of its encoding in the charset. ASCII
     * characters, so also existing %XX escapes, are left unchanged. For example, "é" gives "%C3%A9"
     * in UTF-8 and "%E9" in ISO-8859-1.
     */
    public static String encode(String s, String charset)
    {
        Charset cs = Charset.forName(charset);
        StringBuilder builder = new StringBuilder();
        int length = s.length();
        int i = 0;
        while (i < length) {
            char c = s.charAt(i);
            if (c < 0x80) {
                builder.append(c);
                i++;
            } else {
                // A whole run of non-ASCII characters is encoded at once, so surrogate pairs stay
                // together.
                int end = i + 1;
                while (end < length && s.charAt(end) >= 0x80) {
                    end++;
                }
                byte[] bytes = s.substring(i, end).getBytes(cs);
                for (byte b : bytes) {
                    appendEscape(builder, b & 0xFF);
                }
                i = end;
            }
        }
        return builder.toString();
    }

    /**
     * Decodes each run of %XX escapes as bytes in the charset. Other characters, and a '%' not
     * followed by two hex digits, are copied unchanged.
     */
    public static String decode(String s, String charset)
    {
        Charset cs = Charset.forName(charset);
        StringBuilder builder = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = s.length();
        int i = 0;
        while (i < length) {
            int value = -1;
            if (s.charAt(i) == '%' && i + 2 < length) {
                int high = hexValue(s.charAt(i + 1));
                int low = hexValue(s.charAt(i + 2));
                if (high >= 0 && low >= 0) {
                    value = (high << 4) | low;
                }
            }
            if (value >= 0) {
                bytes.write(value);
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    builder.append(new String(bytes.toByteArray(), cs));
                    bytes.reset();
                }
                builder.append(s.charAt(i));
                i++;
            }
        }
        if (bytes.size() > 0) {
            builder.append(new String(bytes.toByteArray(), cs));
        }
        return builder.toString();
    }

    /**
     * Returns the value of an ASCII hex digit, or -1.
     */
    private static int hexValue(char c)
    {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    private static void appendEscape(StringBuilder builder, int b)
    {
        builder.append('%');
        builder.append(HEX_DIGITS.charAt(b >> 4));
        builder.append(HEX_DIGITS.charAt(b & 0xF));
    }
}
