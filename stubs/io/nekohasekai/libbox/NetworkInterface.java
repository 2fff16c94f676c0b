// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Plain holder the platform fills in for each system network interface.
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private int flags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
