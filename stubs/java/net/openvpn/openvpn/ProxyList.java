// Stand-in for the OpenVPN engine's proxy list: the app only passes it along.
package net.openvpn.openvpn;

public class ProxyList {
}
