// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Plain holder the platform fills in when asked who owns a connection.
public final class ConnectionOwner {
    private int userId;
    private StringIterator androidPackageNames;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public StringIterator getAndroidPackageNames() {
        return androidPackageNames;
    }

    public void setAndroidPackageNames(StringIterator androidPackageNames) {
        this.androidPackageNames = androidPackageNames;
    }
}
