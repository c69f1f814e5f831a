package com.mivorio.dev661033.app945972;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: a new one on every call, so no two PendingIntents replace each
 * other.
 */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger();

    public static int next()
    {
        return last.incrementAndGet();
    }
}
