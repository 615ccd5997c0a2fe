/*
 * Hands out notification IDs from one process-wide counter: 1, 2, 3 and so on, wrapping back to 1
 * after Integer.MAX_VALUE.
 */
package com.welrilix.utiles;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {
    private final static AtomicInteger c = new AtomicInteger(0);

    public static int getID() {
        c.compareAndSet(Integer.MAX_VALUE, 0);
        return c.incrementAndGet();
    }
}
