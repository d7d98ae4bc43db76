package com.obdelio.davclient;

/**
 * The value of the <code>resourcetype</code> property.
 */
public class Resourcetype
{
    public final boolean isCollection;

    public Resourcetype(boolean isCollection)
    {
        this.isCollection = isCollection;
    }
}
