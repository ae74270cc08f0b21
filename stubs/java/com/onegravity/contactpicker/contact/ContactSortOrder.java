// Replacement for the contact picker library (not served anywhere): sort order extra.
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder { AUTOMATIC }
