package com.obdelio.util;

/**
 * Receives the messages of a program or of a command it runs.
 */
public interface Console
{
    /**
     * The kind of a message.
     */
    enum MessageType
    {
        INFO,
        ERROR
    }

    /**
     * Shows a message of the given type.
     */
    void showMessage(String message, MessageType type);
}
