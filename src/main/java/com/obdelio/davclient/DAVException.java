package com.obdelio.davclient;

import javax.xml.namespace.QName;

/**
 * The failure of a {@DAV} request: one or more error statuses.
 */
public class DAVException extends Exception
{
    /**
     * An error status of a resource or of one of its properties.
     */
    public static class Error
    {
        /** The decoded path of the resource. */
        public final String path;
        /** Null when the error is the whole resource's. */
        public final QName property;
        public final int statusCode;
        public final String reasonPhrase;
        /** A DAV:responsedescription or a note, else null. */
        public final String description;

        public Error(String path, QName property, int statusCode,
                     String reasonPhrase, String description)
        {
            this.path = path;
            this.property = property;
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase;
            this.description = description;
        }

        /**
         * Returns the line of the exception message, for example "/dav/a: 423 Locked".
         */
        public String toString()
        {
            // The code is passed as a string so that MessageFormat does not group its digits.
            String code = Integer.toString(statusCode);
            String line;

            if (property == null) {
                line = Msg.msg("resourceError", path, code, reasonPhrase);
            } else {
                line = Msg.msg("propertyError", path, property, code, reasonPhrase);
            }

            if (description != null) {
                line = Msg.msg("errorDescription", line, description);
            }

            return line;
        }
    }

    public final Error[] errors;

    public DAVException(Error... errors)
    {
        super(message(errors));
        this.errors = errors;
    }

    /**
     * One line per error.
     */
    private static String message(Error[] errors)
    {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < errors.length; ++i) {
            if (i > 0) {
                buf.append('\n');
            }

            buf.append(errors[i].toString());
        }

        return buf.toString();
    }
}
