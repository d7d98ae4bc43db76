package com.obdelio.davclient;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the package, from com/obdelio/davclient/Messages.properties.
 */
final class Msg
{
    private static final ResourceBundle messages =
        ResourceBundle.getBundle("com.obdelio.davclient.Messages");

    private Msg()
    {
    }

    /**
     * Returns message <code>id</code> formatted with <code>args</code> by
     * {@link java.text.MessageFormat}.
     */
    public static String msg(String id, Object... args)
    {
        return MessageFormat.format(messages.getString(id), args);
    }
}
