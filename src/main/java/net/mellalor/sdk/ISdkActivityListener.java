package net.mellalor.sdk;

/**
 * Marker for proxies that SdkActivity notifies, chosen by which sub-interface each one implements.
 */
public interface ISdkActivityListener {
}
