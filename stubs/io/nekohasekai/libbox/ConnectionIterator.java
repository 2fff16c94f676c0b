// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Single-pass list of connection rows, handed out by Connections.iterator().
public interface ConnectionIterator {
    boolean hasNext();

    Connection next();
}
