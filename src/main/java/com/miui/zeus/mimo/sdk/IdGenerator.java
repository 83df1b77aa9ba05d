/*
 * Returns a fresh random UUID string on every call.
 */
package com.miui.zeus.mimo.sdk;

import java.util.UUID;

/**
 * Makes unique ids.
 */
public class IdGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
