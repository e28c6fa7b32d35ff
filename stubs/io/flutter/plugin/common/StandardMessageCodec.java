/*
 * Stand-in for the Flutter engine's standard message codec (the Flutter host is not served
 * here). It holds only the shared instance that a platform view factory is built with; the host
 * decodes creation params with it, so nothing here encodes or decodes.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
