/*
 * Immutable value that pairs a name with an address. Equality and hash code cover both fields and
 * treat two nulls as equal, so a contact can serve as a map key or set member.
 */
package com.gallavio.client.services;

/**
 * A recipient of a share through a service: a name and an e-mail address or phone number.
 */
public class ContactShareViaService {

    private final String name;
    private final String address;

    public ContactShareViaService(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContactShareViaService)) {
            return false;
        }
        ContactShareViaService other = (ContactShareViaService) o;
        // Both fields must match, so a contact with the same address but another name counts as
        // different.
        return same(name, other.name) && same(address, other.address);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Combines the two hashes as name*31+address, with 0 for a null field, consistent with
        // equals.
        return (name == null ? 0 : name.hashCode()) * 31 + (address == null ? 0 : address.hashCode());
    }

    public String toString() {
        return name + " <" + address + ">";
    }
}
