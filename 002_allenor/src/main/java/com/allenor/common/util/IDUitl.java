/*
 * Returns a random UUID with its hyphens removed, leaving 32 hex characters.
 */
package com.allenor.common.util;

import java.util.UUID;

/**
 * @Description: 唯一 ID
 */
public class IDUitl {

    public static String getID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
