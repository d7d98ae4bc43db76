package com.obdelio.davclient;

/**
 * Content that can be opened again, so that a request can send it once more.
 */
public interface PersistentContent extends Content
{
}
