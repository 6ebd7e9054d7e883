/*
 * Holds an IPv4 address as a packed 32-bit int along with its dotted text. It can also carry a
 * highest (broadcast) address, either set directly or computed from a CIDR prefix with commons-net
 * SubnetUtils. compareTo orders addresses by their unsigned bytes, and sortList applies that
 * ordering to a list.
 */
package com.pelrovik.boltnetvpn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.util.SubnetUtils;

public class IPV4Address implements Comparable {

    private final int value;
    /**
     * Holds the text exactly as given to the String constructor, or else toString's output.
     * setSubnetMask builds its input from this field.
     */
    private final String strvalue;
    private IPV4Address highestAddress; // highest address before next network (broadcast address)

    public static void main(String[] args) {
        IPV4Address first = new IPV4Address("192.168.0.0");
        IPV4Address second = new IPV4Address("127.0.0.1");
        System.out.println(first.compareTo(second));
    }

    /**
     * value is assigned first because toString reads it.
     */
    public IPV4Address(int value) {
        this.value = value;
        this.strvalue = this.toString();
    }

    /**
     * Each octet is parsed as decimal and masked to 8 bits, so 256 contributes 0. A split that
     * does not give four parts throws IllegalArgumentException, and non-numeric text throws
     * NumberFormatException.
     */
    public IPV4Address(String value) {
        this.strvalue = value;
        String[] octets = value.split("\\.");
        if (octets.length != 4)
            throw new IllegalArgumentException();
        this.value = (Integer.parseInt(octets[0], 10) << 24 & 0xff000000) |
                (Integer.parseInt(octets[1], 10) << 16 & 0xff0000) |
                (Integer.parseInt(octets[2], 10) << 8 & 0xff00) |
                (Integer.parseInt(octets[3], 10) & 0xff);
    }

    public int getOctet(int octet) {
        if (octet < 0 || octet >= 4)
            throw new IndexOutOfBoundsException();
        return value >> octet * 8 & 0xff;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < 4; i++)
            str.append(getOctet(3 - i)).append(i != 3 ? "." : "");
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IPV4Address && value == ((IPV4Address) obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    public int getValue() {
        return value;
    }

    public IPV4Address next() {
        return new IPV4Address(value + 1);
    }

    public static void sortList(ArrayList<IPV4Address> array) {
        Collections.sort(array, new CustomComparator());
    }

    /**
     * Returns this so calls can be chained.
     */
    public IPV4Address setHighestAddress(IPV4Address highestAddress) {
        this.highestAddress = highestAddress;
        return this;
    }

    public IPV4Address getHighestAddress() {
        return highestAddress;
    }

    public IPV4Address setHighestAddress(String ip) {
        this.setHighestAddress(new IPV4Address(ip));
        return this;
    }

    @Override
    public int compareTo(Object other) {
        byte[] thisIp = new byte[1];
        byte[] thatIp = new byte[1];
        try {
            thisIp = InetAddress.getByName(toString()).getAddress(); // convert to byte-array
            thatIp = InetAddress.getByName(other.toString()).getAddress();
        } catch (Exception e) {
        }

        if (thisIp.length < thatIp.length) return -1;
        if (thisIp.length > thatIp.length) return 1;

        for (int i = 0; i < thisIp.length; i++) {
            // cast to int removes sign; consider the byte 1100 0000b.  In its binary form, that's -64, but
            // since we want to compare it with other ints, (int)(byte)(1100 0000b) will be 192
            int b1 = thisIp[i] & 0xff;
            int b2 = thatIp[i] & 0xff;

            if (b1 == b2) continue;
            if (b1 < b2) return -1;
            return 1;
        }

        return 0;
    }

    public IPV4Address setSubnetMask(int cidr) {
        SubnetUtils u;
        if(cidr == 32) {
            this.highestAddress = new IPV4Address(this.strvalue);
        } else {
            u = new SubnetUtils(this.strvalue + "/" + cidr);
            SubnetUtils.SubnetInfo info = u.getInfo();
            this.highestAddress = new IPV4Address(info.getBroadcastAddress());
        }

        return this;
    }

    /**
     * Delegates to compareTo, so sortList orders addresses ascending by unsigned bytes.
     */
    private static class CustomComparator implements Comparator<IPV4Address> {
        @Override
        public int compare(final IPV4Address a, final IPV4Address b) {
            return a.compareTo(b);
        }
    }
}
