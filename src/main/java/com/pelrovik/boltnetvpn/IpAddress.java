/*
 * Represents an IPv4 address as one 32-bit int with the first dotted octet in the high byte, built
 * from either dotted text or an int. Equality and hashing use only that int. Ordering resolves
 * both sides to bytes through InetAddress and compares them unsigned. withPrefixLength uses
 * commons-net SubnetUtils to find the last address of the given prefix and stores it in
 * highestAddress, which getHighestAddress returns and which stays null until then.
 */
package com.pelrovik.boltnetvpn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.util.SubnetUtils;

public class IpAddress implements Comparable {
    public final int address;
    public final String text;
    public IpAddress highestAddress;

    public IpAddress(int address) {
        this.address = address;
        // Runs after address is assigned because toString() reads it.
        this.text = toString();
    }

    public IpAddress(String text) {

        this.text = text;
        String[] octets = text.split("\\.");

        // Any part count other than four throws here, and a non-numeric part makes parseInt throw
        // NumberFormatException.
        if (octets.length == 4) {

            int first = Integer.parseInt(octets[0], 10);
            int second = Integer.parseInt(octets[1], 10);
            int third = Integer.parseInt(octets[2], 10);
            int fourth = Integer.parseInt(octets[3], 10);

            int w = (first << 24) & 0xFF000000;
            int x = (second << 16) & 0x00FF0000;
            int y = (third << 8) & 0x0000FF00;
            int z = fourth & 0x000000FF;

            this.address = w | x | y | z;

        } else {
            throw new IllegalArgumentException();
        }
    }

    public static void sortAddresses(ArrayList<IpAddress> result) {
        // Sorts the list in place, in ascending compareTo order.
        Collections.sort(result, new AddressComparator());
    }

    public IpAddress getHighestAddress() {
        return highestAddress;
    }

    public int getOctet(int num) {
        if (num < 0 || num >= 4) {
            throw new IndexOutOfBoundsException();
        }
        return (address >> (num * 8)) & 0xFF;
    }

    public int getValue() {
        return address;
    }

    @Override
    public int compareTo(Object another) {
        byte[] addr1 = new byte[1];
        byte[] addr2 = new byte[1];
        try {
            // getByName parses a dotted literal instead of resolving a name. Both sides go through
            // toString(), so any object whose string is an address can be compared.
            addr1 = InetAddress.getByName(toString()).getAddress();
            addr2 = InetAddress.getByName(another.toString()).getAddress();
        } catch (Exception e) {
        }
        // If a lookup throws, that side keeps its one-byte array, so a failed second lookup makes
        // this address compare greater.
        if (addr1.length < addr2.length) {
            return -1;
        } else if (addr1.length > addr2.length) {
            return 1;
        }
        for (int i = 0; i < addr1.length; i++) {
            int b1 = addr1[i] & 0xFF;
            int b2 = addr2[i] & 0xFF;
            if (b1 == b2) {
                continue;
            } else if (b1 < b2) {
                return -1;
            } else {
                return 1;
            }
        }
        return 0;
    }

    public IpAddress next() {
        return new IpAddress(address + 1);
    }

    /**
     * Sets highestAddress on this instance and returns the same instance, not a copy.
     */
    public IpAddress withPrefixLength(int length) {
        // A /32 prefix is the address itself; otherwise the subnet's broadcast address, the last one in it, is used
        if (length == 32) {
            this.highestAddress = new IpAddress(this.text);
        } else {
            SubnetUtils subnetUtils = new SubnetUtils(this.text + "/" + length);
            final String address = subnetUtils.getInfo().getBroadcastAddress();
            this.highestAddress = new IpAddress(address);
        }
        return this;
    }

    @Override
    public boolean equals(Object rhs) {
        return (rhs instanceof IpAddress && ((IpAddress) rhs).address == this.address);
    }

    @Override
    public int hashCode() {
        return address;
    }

    @Override
    public String toString() {
        // Rebuilt from address on every call instead of taken from text, so it always gives plain
        // dotted decimal.
        StringBuilder buf = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            buf.append(getOctet(i));
            if (i != 0) {
                buf.append(".");
            }
        }
        return buf.toString();
    }

    /**
     * Lets the raw Comparable ordering be used where a typed Comparator is needed, as in
     * sortAddresses.
     */
    public static class AddressComparator implements Comparator<IpAddress> {
        @Override
        public int compare(IpAddress lhs, IpAddress rhs) {
            return lhs.compareTo(rhs);
        }
    }
}
