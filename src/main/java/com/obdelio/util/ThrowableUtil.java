package com.obdelio.util;

/**
 * Helpers for describing exceptions in messages.
 */
public final class ThrowableUtil
{
    private ThrowableUtil()
    {
    }

    /**
     * Returns the message, or the class name when there is no message.
     */
    public static String reason(Throwable throwable)
    {
        String message = throwable.getMessage();
        if (message == null || message.length() == 0) {
            return throwable.getClass().getName();
        }
        return message;
    }

    /**
     * Returns the class name and the message of the throwable and of each of its causes, for
     * example "java.io.IOException: foo; caused by java.net.SocketException: bar".
     */
    public static String detailedReason(Throwable throwable)
    {
        StringBuilder builder = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t != throwable) {
                builder.append("; caused by ");
            }
            builder.append(t.getClass().getName());
            String message = t.getMessage();
            if (message != null && message.length() > 0) {
                builder.append(": ");
                builder.append(message);
            }
        }
        return builder.toString();
    }
}
