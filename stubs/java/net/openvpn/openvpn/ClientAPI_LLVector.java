// Stand-in for the OpenVPN engine's statistics vector: the app only passes it along.
package net.openvpn.openvpn;

public class ClientAPI_LLVector {
}
