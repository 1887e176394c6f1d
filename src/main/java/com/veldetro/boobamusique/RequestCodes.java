/*
 * Hands out increasing integers from one shared atomic counter, so the first call in a process
 * returns 1001 and concurrent callers never receive the same code.
 */
package com.veldetro.boobamusique;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Extras do not make PendingIntents distinct, so each one gets a code
 * of its own.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
