// Replacement for the contact picker library (not served anywhere): description extra.
package com.onegravity.contactpicker.contact;

public enum ContactDescription { ADDRESS }
