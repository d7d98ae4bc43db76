package com.obdelio.davclient;

/**
 * The properties of one resource, as found by a PROPFIND.
 */
public class PropertyList
{
    /** The decoded path of the resource. */
    public final String path;
    public final Property[] properties;

    public PropertyList(String path, Property[] properties)
    {
        this.path = path;
        this.properties = properties;
    }
}
