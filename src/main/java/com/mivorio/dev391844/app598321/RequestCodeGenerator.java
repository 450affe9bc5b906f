package com.mivorio.dev391844.app598321;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents with other extras never replace
 * one another.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
