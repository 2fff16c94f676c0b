// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Single-pass list of strings; the app implements it and the stand-in hands out list-backed ones.
public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
