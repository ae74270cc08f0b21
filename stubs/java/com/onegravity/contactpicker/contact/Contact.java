// Replacement for the contact picker library (not served anywhere): one device contact with its
// display name and its emails and phone numbers by ContactsContract type.
package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Contact implements Serializable {
    final String displayName;
    final LinkedHashMap<Integer, String> emails = new LinkedHashMap<>();
    final LinkedHashMap<Integer, String> phones = new LinkedHashMap<>();

    public Contact(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The email of the given type, else the contact's first email, else null. */
    public String getEmail(int type) {
        return ofType(emails, type);
    }

    /** The phone number of the given type, else the contact's first number, else null. */
    public String getPhone(int type) {
        return ofType(phones, type);
    }

    public void add(boolean phone, int type, String value) {
        (phone ? phones : emails).putIfAbsent(type, value);
    }

    public boolean hasPhone() {
        return !phones.isEmpty();
    }

    private static String ofType(LinkedHashMap<Integer, String> values, int type) {
        if (values.containsKey(type)) return values.get(type);
        return values.isEmpty() ? null : values.values().iterator().next();
    }
}
