package net.mellalor.sdk;

/**
 * Marker for proxies that SDK itself notifies, chosen by which sub-interface each one implements.
 */
public interface ISdkListener {
}
