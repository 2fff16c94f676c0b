// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

// Package-private helper: list-backed, single-pass iterators over a copy of the given list.
final class ListIterators {
    private ListIterators() {
    }

    // hasNext/next over the copy; each iterator type below adds only its interface.
    private static class Cursor<T> {
        final List<T> copy;
        private int i;

        Cursor(List<T> items) {
            copy = new ArrayList<>(items);
        }

        public boolean hasNext() {
            return i < copy.size();
        }

        public T next() {
            return copy.get(i++);
        }
    }

    private static final class Strings extends Cursor<String> implements StringIterator {
        Strings(List<String> items) {
            super(items);
        }

        @Override
        public int len() {
            return copy.size();
        }
    }

    private static final class Prefixes extends Cursor<RoutePrefix> implements RoutePrefixIterator {
        Prefixes(List<RoutePrefix> items) {
            super(items);
        }
    }

    private static final class Rows extends Cursor<Connection> implements ConnectionIterator {
        Rows(List<Connection> items) {
            super(items);
        }
    }

    static StringIterator strings(List<String> items) {
        return new Strings(items);
    }

    static RoutePrefixIterator prefixes(List<RoutePrefix> items) {
        return new Prefixes(items);
    }

    static ConnectionIterator connections(List<Connection> items) {
        return new Rows(items);
    }
}
