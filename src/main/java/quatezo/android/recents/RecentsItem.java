/*
 * Drives one expandable row of the recents list for a grouped call log. The constructor keeps the
 * group's first call log and its UMS message. bindView must run first, because it looks up the
 * row's views and wires the call, video, chat and details buttons that update, expanded and
 * release then use. update fills in the type text, the icon and the date lines, and expanded and
 * release fade the header and button areas in and out. The details button opens a contact details
 * fragment, either in the tablet detail pane or stacked over the phone layout.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.util.Utilities;

/**
 * Has package access, and downloadLayout, errorLayout and the data fields are left
 * package-visible.
 */
class RecentsItem
{
    private static final String LOG_TAG = "RecentsItem";

    private View                mHeaderLayout;
    View                        downloadLayout;
    View                        errorLayout;
    private View                mButtonLayout;

    private TextView            typeTextView;
    private ImageView           typeImageView;
    private TextView            dateTextView;
    GroupedCallLog              mGroupedCallLog;
    UmsMessage                  mUmsMessage;
    CallLog                     mCallLog;

    /**
     * The group's first call log is the one shown for the icon, the number and the details.
     */
    RecentsItem(GroupedCallLog aGroupedCallLog)
    {
        mGroupedCallLog = aGroupedCallLog;
        mCallLog = aGroupedCallLog.getFirstCallLog();
        mUmsMessage = mCallLog.getUmsMessage();

        ClientLog.d(LOG_TAG, "RecentsItem id=" + mCallLog.callLogId);
    }

    void bindView(View view)
    {
        ClientLog.d(LOG_TAG, "bindView ");

        mHeaderLayout = view.findViewById(R.id.header_layout);
        downloadLayout = view.findViewById(R.id.download_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        mButtonLayout = view.findViewById(R.id.button_layout);

        typeTextView = (TextView)view.findViewById(R.id.type_text);
        typeImageView = (ImageView)view.findViewById(R.id.type_image);
        dateTextView = (TextView)view.findViewById(R.id.ums_date);

        Contact contact = mGroupedCallLog.contact;
        // Declared final so the button listeners can capture it. The order of preference is the
        // call log's party number, then the contact's default number, then the UMS peer URI, and
        // an empty string last.
        final String number;
        if (null != mCallLog)
        {
            number = mCallLog.callPartyNumber;
        }
        else
            if (null != contact)
            {
                number = contact.getDefaultNumber();
            }
            else
                if (null != mUmsMessage)
                {
                    number = mUmsMessage.getPeerUri();
                }
                else
                {
                    number = "";
                }

        FloatingActionButton btnCall = (FloatingActionButton)view.findViewById(R.id.button_call);
        btnCall.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // An empty number makes the call button do nothing.
                if (!number.isEmpty())
                {
                    ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
                }
            }
        });

        FloatingActionButton btnVideo = (FloatingActionButton)view.findViewById(R.id.button_video);
        // Video is offered only for a contact that is not local, when the server has the VIDEO
        // feature. Otherwise the button's parent is hidden, so the button and its container go
        // together.
        if (null == contact || contact.isLocal() || !ServerInfo.isServerFeatureAvailable("VIDEO"))
        {
            ((View) btnVideo.getParent()).setVisibility(View.GONE);
        }
        else
        {
            btnVideo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ModuleManager.getModuleManager().getDialerInterface().placeVideoCall(number);
                }
            });
        }

        FloatingActionButton btnChat = (FloatingActionButton)view.findViewById(R.id.button_chat);
        // Chat is opened through the main activity's fragment manager and does nothing while that
        // activity is not set.
        if (null != contact && contact.canChat())
        {
            btnChat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (null != MobileClientApp.sMainActivity)
                    {
                        MobileClientApp.openChat(contact, MobileClientApp.sMainActivity.getSupportFragmentManager());
                    }
                }
            });
        }
        else
        {
            ((View) btnChat.getParent()).setVisibility(View.GONE);
        }
        
        ImageButton btnDetails = (ImageButton)view.findViewById(R.id.button_details);
        btnDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openContactDetails();
            }
        });

    }

    void update()
    {
        // Both status areas are reset to hidden on each update.
        downloadLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        typeTextView.setText(mGroupedCallLog.getDescriptionId());
        typeImageView.setImageDrawable(mCallLog.getDrawable());

        if (null != mGroupedCallLog)
        {
            String date = "";
            // Joins one formatted line per call in the group, separated by newlines. A group of
            // two calls shows two lines.
            for (CallLog callLog : mGroupedCallLog.getList())
            {
                if (!date.isEmpty())
                {
                    date += "\n";
                }
                date += callLog.getFormattedString(MobileClientApp.getInstance().getApplicationContext());
            }
            dateTextView.setText(date);
        }
        else
        {
            dateTextView.setText(Utilities.formatDateTime(null != mUmsMessage ? mUmsMessage.getCreatedOn() : mCallLog.callStart));
        }
    }

    /**
     * Both areas start fully transparent and fade to opaque. The button area is shown only when
     * there is no call log or its call is not anonymous, so anonymous rows show no buttons.
     */
    void expanded()
    {
        ClientLog.d(LOG_TAG, "expanded");
        mHeaderLayout.setVisibility(View.VISIBLE);
        mHeaderLayout.setAlpha(0f);
        mHeaderLayout.animate().alpha(1f);
        if (null == mCallLog || !mCallLog.isAnonymous())
        {
            mButtonLayout.setVisibility(View.VISIBLE);
            mButtonLayout.setAlpha(0f);
            mButtonLayout.animate().alpha(1f);
        }
    }

    /**
     * Fades both areas out and drops the back-key listener registered under LOG_TAG.
     */
    void release()
    {
        ClientLog.d(LOG_TAG, "release");
        mHeaderLayout.animate().alpha(0f);
        mButtonLayout.animate().alpha(0f);
        MobileClientApp.sMainActivity.unregisterBackKeyListener(LOG_TAG);
    }

    /**
     * Builds the arguments for ContactDetailsFragment. A known contact is passed as bookId and
     * number. Otherwise a display name is passed with the number: the UMS peer name if a message
     * exists, or else the call log's contact name, with the "unknown" string only when neither
     * exists.
     */
    private void openContactDetails()
    {
        ClientLog.d(LOG_TAG, "openContactDetails");
        if (null == MobileClientApp.sMainActivity)
        {
            ClientLog.e(LOG_TAG, "openContactDetails without activity");
            return;
        }

        Bundle bundle = new Bundle();
        if (null == mGroupedCallLog.contact)
        {
            // Caches the looked-up contact in the group, so later opens and the chat and video
            // checks can use it.
            mGroupedCallLog.contact = Data.getAddressBook().getContactByNumber(mCallLog.callPartyNumber);
        }
        if (null != mGroupedCallLog.contact)
        {
            bundle.putString("bookId", mGroupedCallLog.contact.bookId);
            bundle.putString("number", mCallLog.callPartyNumber);
        }
        else
        {
            String name = MobileClientApp.getInstance().getString(R.string.contact_unknown);

            if (mUmsMessage != null)
            {
                name = mUmsMessage.getPeerName();
            }
            else if (mCallLog != null)
            {
                name = mCallLog.getContactName();
            }

            bundle.putString("name", name);
            bundle.putString("number", mCallLog.callPartyNumber);
        }

        ContactDetailsFragment details = new ContactDetailsFragment();
        details.setArguments(bundle);

        if (AppUtility.isTablet())
        {
            ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(details);
        }
        else
        {
            FragmentTransaction transaction = MobileClientApp.sMainActivity.getSupportFragmentManager().beginTransaction();
            // The four animations are for enter, exit, pop-enter and pop-exit.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_out_right, android.R.anim.slide_out_right);
            transaction.add(R.id.details_container, details);
            // Adding the fragment to the back stack lets Back remove the details and show the list
            // again.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

}
