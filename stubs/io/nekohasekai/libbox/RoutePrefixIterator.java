// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Single-pass list of address prefixes, handed out by TunOptions.
public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
