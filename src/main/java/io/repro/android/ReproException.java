package io.repro.android;

/**
 * A checked failure of the library, such as recovery data that can't be read.
 */
public class ReproException extends Exception {
    public ReproException(String message) {
        super(message);
    }
}
