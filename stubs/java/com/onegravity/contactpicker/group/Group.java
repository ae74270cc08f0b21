// Replacement for the contact picker library (not served anywhere): a picked contact group.
package com.onegravity.contactpicker.group;

import com.onegravity.contactpicker.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group implements Serializable {
    private final ArrayList<Contact> contacts = new ArrayList<>();

    public List<Contact> getContacts() {
        return contacts;
    }
}
