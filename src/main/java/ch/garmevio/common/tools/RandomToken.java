package ch.garmevio.common.tools;

import java.util.UUID;

/**
 * Unique random tokens (e.g. TextToSpeech utterance ids).
 */
public class RandomToken {
    public static String nextToken() {
        // A random version-4 UUID of 36 characters. Two tokens practically never collide.
        return UUID.randomUUID().toString();
    }
}
