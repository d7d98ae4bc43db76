package com.obdelio.davclient;

import javax.xml.namespace.QName;

/**
 * A property of a {@DAV} resource.
 */
public class Property
{
    public final QName name;
    /**
     * A String, a {@link Resourcetype}, a {@link Lock} array or an org.w3c.dom.Element: the
     * property element itself, named after the property, when the value holds child elements.
     * Null in a list of names only; in a PROPPATCH, null removes the property.
     */
    public final Object value;

    public Property(QName name, Object value)
    {
        this.name = name;
        this.value = value;
    }
}
