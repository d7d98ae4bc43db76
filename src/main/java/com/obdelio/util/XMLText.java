package com.obdelio.util;

/**
 * Helpers for XML names.
 */
public final class XMLText
{
    private XMLText()
    {
    }

    /**
     * Returns true if the string is an NCName of Namespaces in XML 1.0: an XML Name (XML 1.0 fifth
     * edition) without ':'. Null and the empty string are not.
     */
    public static boolean isNCName(String string)
    {
        if (string == null || string.length() == 0) {
            return false;
        }
        int i = 0;
        while (i < string.length()) {
            int c = string.codePointAt(i);
            if (i == 0) {
                if (!isNCNameStartChar(c)) {
                    return false;
                }
            } else {
                if (!isNCNameChar(c)) {
                    return false;
                }
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * NameStartChar of XML 1.0 fifth edition, without ':'.
     */
    private static boolean isNCNameStartChar(int c)
    {
        return (c >= 'A' && c <= 'Z')
            || c == '_'
            || (c >= 'a' && c <= 'z')
            || (c >= 0xC0 && c <= 0xD6)
            || (c >= 0xD8 && c <= 0xF6)
            || (c >= 0xF8 && c <= 0x2FF)
            || (c >= 0x370 && c <= 0x37D)
            || (c >= 0x37F && c <= 0x1FFF)
            || (c >= 0x200C && c <= 0x200D)
            || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF)
            || (c >= 0x3001 && c <= 0xD7FF)
            || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * NameChar of XML 1.0 fifth edition, without ':'.
     */
    private static boolean isNCNameChar(int c)
    {
        return isNCNameStartChar(c)
            || c == '-'
            || c == '.'
            || (c >= '0' && c <= '9')
            || c == 0xB7
            || (c >= 0x300 && c <= 0x36F)
            || (c >= 0x203F && c <= 0x2040);
    }
}
