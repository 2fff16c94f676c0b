// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// One address with its prefix length, e.g. "172.19.0.1/30" -> address() "172.19.0.1", prefix() 30.
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    // Parses "address/prefix"; without "/prefix" the whole address is meant (32 or 128).
    static RoutePrefix parse(String cidr) {
        String s = cidr.trim();
        int slash = s.indexOf('/');
        if (slash < 0) {
            return new RoutePrefix(s, s.indexOf(':') >= 0 ? 128 : 32);
        }
        return new RoutePrefix(s.substring(0, slash), Integer.parseInt(s.substring(slash + 1).trim()));
    }

    boolean isIPv6() {
        return address.indexOf(':') >= 0;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
