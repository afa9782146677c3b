/*
 * Returns a random 32-character lowercase hexadecimal string, made from a random UUID with its
 * dashes removed.
 */
package entity;

import java.util.UUID;

/**
 * Makes the random chat messages that Robot sends into group conversations.
 */
public class RandomString {
    public String getRandomStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
