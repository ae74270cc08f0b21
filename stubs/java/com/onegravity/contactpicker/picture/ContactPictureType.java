// Replacement for the contact picker library (not served anywhere): badge style extra.
package com.onegravity.contactpicker.picture;

public enum ContactPictureType { ROUND }
