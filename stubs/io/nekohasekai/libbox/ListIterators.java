// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

// Package-private helper: list-backed, single-pass iterators over a copy of the given list.
final class ListIterators {
    private ListIterators() {
    }

    static StringIterator strings(List<String> items) {
        final List<String> copy = new ArrayList<>(items);
        return new StringIterator() {
            private int i;

            @Override
            public int len() {
                return copy.size();
            }

            @Override
            public boolean hasNext() {
                return i < copy.size();
            }

            @Override
            public String next() {
                return copy.get(i++);
            }
        };
    }

    static RoutePrefixIterator prefixes(List<RoutePrefix> items) {
        final List<RoutePrefix> copy = new ArrayList<>(items);
        return new RoutePrefixIterator() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < copy.size();
            }

            @Override
            public RoutePrefix next() {
                return copy.get(i++);
            }
        };
    }

    static ConnectionIterator connections(List<Connection> items) {
        final List<Connection> copy = new ArrayList<>(items);
        return new ConnectionIterator() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < copy.size();
            }

            @Override
            public Connection next() {
                return copy.get(i++);
            }
        };
    }
}
