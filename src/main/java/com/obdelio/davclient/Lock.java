package com.obdelio.davclient;

/**
 * A write lock on a resource.
 */
public class Lock
{
    /** The decoded path of the locked resource. */
    public final String resource;
    /** The lock token, or null when unknown. */
    public String id;
    public final boolean isExclusive;
    public final boolean isDeep;
    /** In seconds. 0 or less is infinite. */
    public final int timeout;
    /** Null when unknown. */
    public final String owner;

    /** When this Lock was made, in milliseconds: the timeout counts from then. */
    private final long creationTime;

    public Lock(String resource, String id, boolean exclusive, boolean deep,
                int seconds, String owner)
    {
        this.resource = resource;
        this.id = id;
        this.isExclusive = exclusive;
        this.isDeep = deep;
        this.timeout = seconds;
        this.owner = owner;

        creationTime = System.currentTimeMillis();
    }

    /**
     * True once the timeout has passed since this Lock was made. An infinite lock never expires.
     */
    public boolean hasExpired()
    {
        if (timeout <= 0) {
            return false;
        }

        return System.currentTimeMillis() - creationTime > timeout * 1000L;
    }
}
