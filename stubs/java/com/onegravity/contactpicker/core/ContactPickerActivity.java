// Replacement for the contact picker library (not served anywhere): lists the device's contacts
// (ContactsContract) with check boxes and returns the ticked ones as RESULT_CONTACT_DATA, with no
// groups in RESULT_GROUP_DATA. Honours EXTRA_THEME, EXTRA_SELECT_CONTACTS_LIMIT (0: no limit) and
// EXTRA_ONLY_CONTACTS_WITH_PHONE.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.group.Group;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactPickerActivity extends Activity {
    private final ArrayList<Contact> contacts = new ArrayList<>();
    private ListView list;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("EXTRA_THEME", 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        limit = getIntent().getIntExtra("EXTRA_SELECT_CONTACTS_LIMIT", 0);
        boolean onlyWithPhone = getIntent().getBooleanExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", false);
        ArrayList<String> labels = new ArrayList<>();
        for (Contact contact : readContacts()) {
            if (onlyWithPhone && !contact.hasPhone()) continue;
            contacts.add(contact);
            String phone = contact.getPhone(Phone.TYPE_MOBILE);
            labels.add(contact.getDisplayName() + (phone == null ? "" : "  " + phone));
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (limit > 0 && list.getCheckedItemCount() > limit) {
                list.setItemChecked(position, false);
                Toast.makeText(this, "You can pick at most " + limit + " contacts", Toast.LENGTH_SHORT).show();
            }
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> returnPicked());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    /**
     * Only phone and email rows are kept, and the list is ordered by display name alone. The
     * library's ContactPickerActivity also reads address data for its contact descriptions and
     * applies its sort-order and badge extras, none of which this stub reads.
     */
    private ArrayList<Contact> readContacts() {
        LinkedHashMap<Long, Contact> byId = new LinkedHashMap<>();
        Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2},
                null, null, Data.DISPLAY_NAME);
        if (c == null) return new ArrayList<>();
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                Contact contact = byId.get(id);
                if (contact == null) byId.put(id, contact = new Contact(c.getString(1)));
                String mime = c.getString(2);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime) || Email.CONTENT_ITEM_TYPE.equals(mime))
                    contact.add(Phone.CONTENT_ITEM_TYPE.equals(mime), c.getInt(4), c.getString(3));
            }
        } finally {
            c.close();
        }
        return new ArrayList<>(byId.values());
    }

    private void returnPicked() {
        ArrayList<Contact> picked = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) if (checked.get(i)) picked.add(contacts.get(i));
        setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked)
                .putExtra("RESULT_GROUP_DATA", new ArrayList<Group>()));
        finish();
    }
}
