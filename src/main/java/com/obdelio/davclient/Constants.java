package com.obdelio.davclient;

import javax.xml.namespace.QName;

/**
 * Global {@DAV} symbols.
 */
public interface Constants
{
    /** XML namespace used by {@DAV}. */
    String DAV_NS = "DAV:";

    // -----------------------------------------------------------------------
    
    /** The <code>creationdate</code> property. */ 
    QName CREATIONDATE_PROP = 
        new QName(DAV_NS, "creationdate");
    
    /** The <code>displayname</code> property. */ 
    QName DISPLAYNAME_PROP = 
        new QName(DAV_NS, "displayname");
    
    /** The <code>getcontentlanguage</code> property. */ 
    QName GETCONTENTLANGUAGE_PROP = 
        new QName(DAV_NS, "getcontentlanguage");
    
    /** The <code>getcontentlength</code> property. */ 
    QName GETCONTENTLENGTH_PROP = 
        new QName(DAV_NS, "getcontentlength");
    
    /** The <code>getcontenttype</code> property. */ 
    QName GETCONTENTTYPE_PROP = 
        new QName(DAV_NS, "getcontenttype");
    
    /** The <code>getetag</code> property. */ 
    QName GETETAG_PROP = 
        new QName(DAV_NS, "getetag");
    
    /** The <code>getlastmodified</code> property. */ 
    QName GETLASTMODIFIED_PROP = 
        new QName(DAV_NS, "getlastmodified");
    
    /** The <code>lockdiscovery</code> property. */ 
    QName LOCKDISCOVERY_PROP = 
        new QName(DAV_NS, "lockdiscovery");
    
    /** The <code>resourcetype</code> property. */ 
    QName RESOURCETYPE_PROP = 
        new QName(DAV_NS, "resourcetype");
    
    /** The <code>source</code> property. */ 
    QName SOURCE_PROP = 
        new QName(DAV_NS, "source");
    
    /** The <code>supportedlock</code> property. */ 
    QName SUPPORTEDLOCK_PROP = 
        new QName(DAV_NS, "supportedlock");

    /** The <code>checked-in</code> property (from DeltaV). */
    QName CHECKEDIN_PROP = 
        new QName(DAV_NS, "checked-in");

    /** The <code>checked-out</code> property (from DeltaV). */
    QName CHECKEDOUT_PROP = 
        new QName(DAV_NS, "checked-out");

    /** Instead of a list of property names, "DAV: allprop" means all properties. */
    QName[] ALL_PROPERTIES = new QName[0];

    /** Instead of a list of property names and their values, "DAV: propname" 
     * means all property names. */
    QName[] PROPERTY_NAMES = new QName[0];
}
