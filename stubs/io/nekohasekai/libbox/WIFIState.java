// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Empty: the stand-in only hands it back from Libbox.newWIFIState.
public class WIFIState {
}
