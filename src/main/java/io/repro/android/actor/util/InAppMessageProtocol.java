package io.repro.android.actor.util;

import java.util.Map;

/**
 * What the tracker reads of an in-app message when it tracks an event about it.
 */
public interface InAppMessageProtocol {
    String getId();

    Map<String, Object> getMetadata();
}
