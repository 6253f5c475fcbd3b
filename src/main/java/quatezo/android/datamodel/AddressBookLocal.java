/*
 * Reads the device's own contacts on a background thread and adds them to this address book. Only
 * one read can run at a time. readAll sets mReadThread, and the thread clears it when done. Each
 * contact is read with three content provider queries: the contact rows, then its structured name,
 * then its phone numbers. Contacts that AndroidContacts reports as imported are skipped, and so
 * are contacts with a blank name or with no non-empty number. stopPendingOperations sets a flag
 * that the read loop checks before each contact. That lets a read stop early and keeps
 * Data.onAddressBookChanged from being called.
 */
package quatezo.android.datamodel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.GenericListener;

public class AddressBookLocal extends AddressBook {

    private final static String LOG_TAG = AddressBookLocal.class.getSimpleName();


    /**
     * Set by readAll before the thread starts and cleared by the thread itself. Non-null means a
     * read is in progress. It is volatile so the two threads see each other's writes.
     */
    private volatile Thread mReadThread;
    /**
     * Cleared at the start of each readAll and set by stopPendingOperations. It is read by both
     * the fetch loop and the thread's finish step.
     */
    private volatile boolean mShoudTerminate;

    /**
     * numberSet and pictureList are fields this class inherits from AddressBook.
     */
    public AddressBookLocal() {
        numberSet = new HashMap<>();
        pictureList = new HashSet<>();
        mReadThread = null;
        mShoudTerminate = false;

    }

    /**
     * If a read is already running, the listener gets false at once and no new read starts.
     * Otherwise it gets true after the thread finishes, even when the read was stopped early or
     * ended on a caught exception.
     */
    void readAll(final GenericListener listener) {
        if (mReadThread != null) {
            ClientLog.i(LOG_TAG, "readAll: read thread pending");
            if (listener != null)
                listener.invoke(false);
            return;
        }
        mShoudTerminate = false;
        mReadThread =
                new Thread() {
                    public void run() {
                        fetchContacts();
                        // Cleared before the notifications, so code run from the listener can
                        // start a new readAll.
                        mReadThread = null;
                        // When stopPendingOperations was called during the read, the change notice
                        // is skipped. The listener is still called with true.
                        if (mShoudTerminate == false)
                            Data.onAddressBookChanged();
                        if (listener != null)
                            listener.invoke(true);
                    }
                };
        mReadThread.start();
    }

    @Override
    public void stopPendingOperations() {
        // Has an effect only while a read runs. The loop stops before its next contact, and the
        // contacts already added stay.
        if (mReadThread != null) {
            mShoudTerminate = true;
        }
    }

    /**
     * Returns nothing. Each accepted contact goes straight into the address book through
     * addContact, and the count is used only for the closing log line.
     */
    private void fetchContacts() {

        long millis = System.currentTimeMillis();
        Cursor phones = null;

        String[] projectionFields = new String[]{ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX};


        int count = 0;

        try {
            final ContentResolver contentResolver = Data.getContext().getContentResolver();
            // A null projection returns every column of the contacts table. Only _ID is read from
            // it.
            phones = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (phones != null) {
                ClientLog.i(LOG_TAG, "fetchContacts: local contacts count=" + phones.getCount());

                // isImported decides which device contact ids are skipped. Those contacts are
                // never queried for names or numbers.
                AndroidContacts androidContacts = new AndroidContacts("com.teles.c5");

                // Termination is checked before each contact, so a stop request takes effect
                // between contacts, not inside one.
                while (phones.moveToNext() && mShoudTerminate==false) {

                    String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));

                    if (androidContacts.isImported(id)){
                        ClientLog.d(LOG_TAG,"fetchContacts: ignore id="+id);
                        continue;
                    }

                    // Only StructuredName rows for this contact id are matched. If there are
                    // several, only the first row is used.
                    Cursor nameCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, projectionFields,
                            ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = '" + id + "'",
                            null, null);
                    if (nameCur != null) {
                        String firstName = "";
                        String lastName = "";
                        if (nameCur.moveToFirst()) {
                            firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        }
                        nameCur.close();
                        // The provider can return null for name columns, so nulls become empty
                        // strings before the trim test.
                        if (firstName == null)
                            firstName = "";
                        if (lastName == null)
                            lastName = "";
                        // Blank names are skipped. For example, a given name of " " and a null
                        // family name give 0 + 0 = 0, so the contact is dropped.
                        if (firstName.trim().length() + lastName.trim().length() == 0)
                            continue;
                        Contact contact = new Contact();
                        // The "_L_" prefix keeps local book ids apart from the raw provider id.
                        // For example, contact id 42 becomes "_L_42".
                        contact.bookId = ("_L_" + id);
                        contact.isLocal = true;
                        contact.firstName = firstName;
                        contact.lastName = lastName;
                        ClientLog.d(LOG_TAG, "fetchContacts: read local contact " + contact.getFullName() + " bookId=" + contact.bookId);


                        // Matches every phone row for the contact, so a contact can end up with
                        // several numbers.
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        ArrayList<String> numList = new ArrayList<>();
                        if (phoneCursor != null){
                            while (phoneCursor.moveToNext()) {
                                String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Rows with a null or empty number are left out, but the rest of
                                // the contact's numbers are still read.
                                if (number == null || (number != null && number.length() == 0)) {
                                    ClientLog.w(LOG_TAG, "skip local contact without number");
                                    continue;
                                }
                                int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                // The label is used only in the log line below. The stored type
                                // comes from the switch on the raw type code.
                                CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(MobileClientApp.getInstance().getResources(), type, "");
                                ClientLog.d(LOG_TAG, "phone number for local contact: " + number + "(" + label.toString() + ")");
                                PhoneNumber phoneNumber = new PhoneNumber();
                                phoneNumber.number = number;

                                // Maps Android phone types to the app's number type codes. Work
                                // and other share TYPE_BUSINESS, and any type not listed, custom
                                // ones included, gets TYPE_OTHER.
                                switch (type) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        phoneNumber.type = PhoneNumber.TYPE_HOME;
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        phoneNumber.type = PhoneNumber.TYPE_MOBILE;
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                        phoneNumber.type = PhoneNumber.TYPE_BUSINESS;
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        phoneNumber.type = PhoneNumber.TYPE_FAX_BUSINESS;
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        phoneNumber.type = PhoneNumber.TYPE_FAX_HOME;
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                        phoneNumber.type = PhoneNumber.TYPE_FAX_OTHER;
                                        break;
                                    default:
                                        phoneNumber.type = PhoneNumber.TYPE_OTHER;
                                        break;
                                }
                                contact.addNumber(phoneNumber);
                            }
                            phoneCursor.close();
                        }
                        // A contact whose numberList is still empty after the phone loop is
                        // neither added nor counted.
                        if (contact.numberList.size()==0)
                            continue;

                        addContact(contact);
                        count++;
                    } else {
                        ClientLog.e(LOG_TAG, "nameCur is null");
                    }
                }
            }
            else {
                ClientLog.e(LOG_TAG, "fetchContacts: null cursor");
            }

        } catch (Exception ex) {
            // Any exception ends the whole read, and only its message is logged. Contacts added
            // before the failure stay in the address book.
            ClientLog.e(LOG_TAG , "Exception * : " + ex.getMessage());
        } finally {
            // The outer cursor is closed whether the loop ends normally, stops early or throws.
            // nameCur and phoneCursor are closed inline right after they are read.
            if (phones != null) {
                phones.close();
            }
        }


        // Duration is wall-clock milliseconds for the whole fetch. count includes only contacts
        // that were actually added.
        long duration = System.currentTimeMillis() - millis;
        ClientLog.i(LOG_TAG, "fetchContacts done. count=" + count + " duration=" + duration);
    }
}
