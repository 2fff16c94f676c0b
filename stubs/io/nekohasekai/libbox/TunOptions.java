// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The tun settings the CommandServer reads from a config's "tun" inbound and passes to
// PlatformInterface.openTun. Each getter returns a fresh single-pass iterator.
public final class TunOptions {
    // Used when the inbound has no "mtu" (sing-box's own tun default).
    static final int DEFAULT_MTU = 9000;

    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    private final List<String> dnsServerAddress = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;

    // Reads "address" (plus the older "inet4_address"/"inet6_address"), "mtu", "auto_route",
    // "route_address", "route_exclude_address", "include_package" and "exclude_package"; each
    // address field is a CIDR string or an array of them. The DNS server is the host after the
    // first IPv4 address (172.19.0.1/30 -> 172.19.0.2), none without an IPv4 address.
    TunOptions(JSONObject inbound) throws JSONException {
        mtu = inbound.optInt("mtu", DEFAULT_MTU);
        autoRoute = inbound.optBoolean("auto_route", false);
        List<String> addresses = strings(inbound, "address");
        addresses.addAll(strings(inbound, "inet4_address"));
        addresses.addAll(strings(inbound, "inet6_address"));
        split(addresses, inet4Address, inet6Address);
        split(strings(inbound, "route_address"), inet4RouteAddress, inet6RouteAddress);
        split(strings(inbound, "route_exclude_address"), inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
        if (!inet4Address.isEmpty()) {
            dnsServerAddress.add(nextIPv4(inet4Address.get(0).address()));
        }
    }

    private static List<String> strings(JSONObject o, String key) throws JSONException {
        List<String> out = new ArrayList<>();
        Object v = o.opt(key);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getString(i));
            }
        } else if (v instanceof String) {
            out.add((String) v);
        }
        return out;
    }

    private static void split(List<String> cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        for (String cidr : cidrs) {
            RoutePrefix p = RoutePrefix.parse(cidr);
            (p.isIPv6() ? v6 : v4).add(p);
        }
    }

    private static String nextIPv4(String address) {
        String[] parts = address.split("\\.");
        long value = 0;
        for (String part : parts) {
            value = (value << 8) | Integer.parseInt(part.trim());
        }
        value = (value + 1) & 0xFFFFFFFFL;
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return ListIterators.prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return ListIterators.prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return ListIterators.prefixes(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return ListIterators.prefixes(inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return ListIterators.prefixes(inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return ListIterators.prefixes(inet6RouteExcludeAddress);
    }

    public StringIterator getDnsServerAddress() {
        return ListIterators.strings(dnsServerAddress);
    }

    public StringIterator getIncludePackage() {
        return ListIterators.strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return ListIterators.strings(excludePackage);
    }
}
