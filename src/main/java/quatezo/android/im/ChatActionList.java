/*
 * Builds the action menu for one chat and runs the action the user picks. The constructor fills
 * the given list view with an adapter. Which entries appear depends on whether the chat is single
 * user or group, the user's rights in a group room, the contact's subscription state, the device
 * model and whether cached files exist. Each row's holder carries its action type, and the click
 * handler dispatches on that type to the dialer, contact details, room dialogs, subscription
 * calls, the file cache or the listener. After any click the listener is told to close the menu,
 * and it also hears when a revoke or room deletion ends the chat.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;

@SuppressWarnings("unchecked")
class ChatActionList {

	private static final String LOG_TAG = ChatActionList.class.getSimpleName();

	/**
	 * Action kinds. Each row stores its kind in its view holder, so the click handler picks the
	 * action by kind rather than by row position, which shifts as entries are left out.
	 */
	private enum ItemType {
		DIAL, 
		CONTACT,
		ROOM_INVITE, 
		ROOM_UNINVITE, 
		ROOM_DELETE, 
		GROUP_RENAME,
		GROUP_LEAVE, 
		INVITE,  
		REVOKE, 
		REMOVE_CACHE,
		SHARE_SCREEN
	}

	/**
	 * Callbacks to the owner of the menu. Every call on it is guarded by a null check, so with a
	 * null listener these events are simply dropped.
	 */
	public interface EventListener {
		public void onChatTerminated();
		public void onChatActionClose();
		public void onContactDetailsSelected(Bundle bundle);
		public void onScreenSharingSelected();
	} 
	
	private Context mContext;
	private Chat mChat;
	private InstantMessagingFileCache mFileCache;
	private EventListener mEventListener;

	/**
	 * Keeps the collaborators, then wires up the list. With a null chat it logs and returns before
	 * any adapter or click handler is set, so the list view is left untouched.
	 */
	ChatActionList(ListView lvChatMenu, Chat chat, InstantMessagingFileCache fileCache, Context context, EventListener listener)
	{
		mContext	 = context;
		mChat 		 = chat;
		mFileCache 	 = fileCache;
		mEventListener = listener;
		
		if ( mChat == null)
		{
			ClientLog.e(LOG_TAG, "no chat in constructor");
			return;
		}
		
		lvChatMenu.setAdapter(setupChatActionItemAdapter()); 
		lvChatMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The tag is the holder set in getView, so the type read here is the one last
				// bound to this row.
				ChatActionListAdapter.ItemHolder holder = (ChatActionListAdapter.ItemHolder)v.getTag();
				
				switch (holder.itemType)
				{
					// This entry is only listed for single user chats, so the chat's own contact
					// is dialled.
					case DIAL:
					{
						ModuleManager.getModuleManager().getDialerInterface()
							.placeCall(mChat.getContact().getDefaultNumber(), false);
									
						break;
					}
					case CONTACT:
					{
						// A group has several contacts, so the user picks one first; a single chat
						// opens its own contact directly.
						if (mChat.isGroupChat()) {
							showContactSelectionDialog(mChat.getMucChat());
						} else {
							openContactDetails(mChat.getContact().bookId,false);
						}

						break;
					}
					case GROUP_RENAME:
					{
						new ChatRoomDialog(ChatRoomDialog.Type.ROOM_RENAME, mContext)
							.setMucChat(mChat.getMucChat())
							.show();
						
						break;
					}
					case GROUP_LEAVE:
					{
						new ChatRoomDialog(ChatRoomDialog.Type.ROOM_LEAVE, mContext)
							.setMucChat(mChat.getMucChat())
							.show();
						
						break;
					}
					case ROOM_INVITE:
					{
						new ChatRoomDialog(ChatRoomDialog.Type.MEMBERS_INVITE, mContext)
							.setMucChat(mChat.getMucChat())
							.show();
						
						break;
					}
					case ROOM_UNINVITE:
					{
						new ChatRoomDialog(ChatRoomDialog.Type.MEMBERS_UNINVITE, mContext)
							.setMucChat(mChat.getMucChat())
							.show();
						
						break;
					}
					case ROOM_DELETE:
					{
						// Only deletion gets a listener, because a completed delete removes the
						// chat this menu belongs to.
						new ChatRoomDialog(ChatRoomDialog.Type.ROOM_DELETE, mContext)
							.setListener(new ChatRoomDeleteListener())
							.setMucChat(mChat.getMucChat())
							.show();
						
						break;
					}
					case INVITE:
					{
						ClientLog.e(LOG_TAG, "MAWI----- call invite alert dialog");
						// On tablets the main activity is passed to the subscription handler;
						// elsewhere the menu's own context is used.
						Context activity = AppUtility.isTablet() ? MobileClientApp.sMainActivity : mContext;
						ChatSubscription.handleUserAction(activity,mChat.getJabberId());
						break;
					}
					case REVOKE:
					{
						
						// The chat is reported as ended only when revoke returns true.
						if ( ChatSubscription.revoke(mChat.getJabberId()) ) {
							if (mEventListener != null) {
								mEventListener.onChatTerminated();
							}
						}
						
						break;
					}
					case REMOVE_CACHE:
					{
						// Clears this chat's cached files; the entry is only listed when the cache
						// size is above zero.
						mFileCache.deleteFiles();
						break;
					}
					case SHARE_SCREEN:
					{
						if (mEventListener != null) {
							mEventListener.onScreenSharingSelected();
						}
						break;
					}
					default:
					{
						ClientLog.e(LOG_TAG, "chat action onItemClick unknown position " + position);
						break;
					}
				}
				
				// Runs after every branch, including the unknown-type default, so the menu closes
				// whatever was chosen.
				if (mEventListener != null) {
					mEventListener.onChatActionClose();
				}
			}
		});
	}

	/**
	 * Completion callback for the room delete dialog. A false result, or a missing listener, keeps
	 * the chat open.
	 */
	private class ChatRoomDeleteListener implements ChatRoomDialog.Listener
	{
		@Override
		public void onComplete(MucChat mucChat, boolean result)
		{
			if (result && mEventListener != null)
			{
				mEventListener.onChatTerminated();
			}
		}
	}
	
	/**
	 * Lists the room's contacts by full name in the same order as the contact list, so the tapped
	 * index maps straight back to contactList.get(i). For example, with contacts A, B and C,
	 * tapping the second row opens B's details.
	 */
	private void showContactSelectionDialog(MucChat mucChat) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AppUtility.getDialogTheme());

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.simple_list_item_1);
		final ArrayList<Contact> contactList = mucChat.getContactsList();
		for(Contact contact : contactList) {
			adapter.add(contact.getFullName());
		}
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Contact selectedContact = contactList.get(i);
				openContactDetails(selectedContact.bookId,true);
			}
		});

		builder.show();
	}

	/**
	 * Hands the contact details request to the listener as a bundle; without a listener nothing
	 * happens.
	 */
	private void openContactDetails(String bookId, boolean flagFromGroupChat){
		Bundle bundle = new Bundle();
		bundle.putString("bookId",bookId);
		// The flag is inverted here: a single chat sends openedFromChat true, and a pick from a
		// group's member list sends false.
		bundle.putBoolean("openedFromChat",!flagFromGroupChat);
		if (mEventListener != null) {
			mEventListener.onContactDetailsSelected(bundle);
		}
	}
	
	private ChatActionListAdapter setupChatActionItemAdapter()
	{
		// Read up front but only used by the single user branches below.
		Contact contact = mChat.getContact();
		
		ArrayList<ChatActionItem> chatActionItems = new ArrayList<>();
		
		if ( mChat.isSingleUserChat() )
		{
			chatActionItems.add(new ChatActionItem(ItemType.DIAL,
					android.R.drawable.ic_menu_call,
					R.string.chat_action_dial));
		}
		chatActionItems.add(new ChatActionItem(ItemType.CONTACT,
				R.drawable.ic_tab_contact_unselected,
				R.string.chat_action_open_contact));
		
		if ( mChat.isGroupChat() )
		{
			MucChat mucChat = mChat.getMucChat();
			// Rename, invite, remove and delete are offered only to the room owner.
			if ( mucChat.isMeOwner() )
			{
				chatActionItems.add(new ChatActionItem(ItemType.GROUP_RENAME,
						android.R.drawable.ic_menu_edit,
						R.string.chat_action_rename_group));
			
				chatActionItems.add(new ChatActionItem(ItemType.ROOM_INVITE,
					R.drawable.ic_circle_add,
					R.string.chat_action_add_to_group));
			
				if (mucChat.getChatRoom().getMembersCount() > 1) // if more members than only me
				{
					chatActionItems.add(new ChatActionItem(ItemType.ROOM_UNINVITE,
						R.drawable.ic_circle_remove,
						R.string.chat_action_remove_from_group));
				}
			
				chatActionItems.add(new ChatActionItem(ItemType.ROOM_DELETE,
					android.R.drawable.ic_menu_delete,
					R.string.chat_action_group_delete));
			}
			if ( mucChat.canILeave() )
			{
				chatActionItems.add(new ChatActionItem(ItemType.GROUP_LEAVE,
					android.R.drawable.ic_menu_close_clear_cancel,
					R.string.chat_action_leave_group));
			}
		}
		
		// When the contact supports subscription, exactly one of invite or revoke appears. Invite
		// shows while chat is not yet possible, using a label the contact supplies, and revoke
		// shows once it is.
		if ( mChat.isSingleUserChat() && contact.canChatSubscribe() )
		{
				if ( !contact.canChat() )
				{
					chatActionItems.add(new ChatActionItem(ItemType.INVITE,
							R.drawable.ic_more_chat,
							contact.getChatSubscribeResourceId()));
				}
				else
				{
					chatActionItems.add(new ChatActionItem(ItemType.REVOKE,
							android.R.drawable.ic_menu_revert,
							R.string.chat_action_revoke_subscription));
				}
		}
		// The tablet model shows screen sharing for every chat kind, the other model only for
		// single user chats.
		if((mChat.isSingleUserChat() && AppUtility.isUC1000()) || AppUtility.isUC1000_Tablet())
		{
			chatActionItems.add(new ChatActionItem(ItemType.SHARE_SCREEN,
					R.drawable.ic_tab_screen_sharing,
					R.string.chat_action_screen_sharing));
		}
		
		if ( mFileCache.getFileStorageSize() > 0 )
		{
			chatActionItems.add(new ChatActionItem(ItemType.REMOVE_CACHE,
					android.R.drawable.ic_menu_delete,
					R.string.chat_action_remove_files));
		}	
		
		return new ChatActionListAdapter(mContext, R.layout.chat_action_item, chatActionItems);
	}
	
	/**
	 * A simple class, to support the chat action list.
	 */
	private class ChatActionItem
	{
		ItemType  mItemType;
		int mImageResource;
		int mStringResource;
		
		ChatActionItem(ItemType itemType, int imageResource, int stringResource)
		{
			mItemType = itemType;
			mImageResource = imageResource;
			mStringResource = stringResource;
		}
	}
	
	/**
	 * An array adapter that displays the chat action list view for chat actions.
	 */
	private class ChatActionListAdapter extends ArrayAdapter<ChatActionItem>
	{
		/**
		 * Copies of the constructor arguments, kept because getView inflates with this layout and
		 * reads rows from this list.
		 */
		Context context;
		int layoutResourceId;
		ArrayList<ChatActionItem> items = null;

		ChatActionListAdapter(Context context, int layoutResourceId, ArrayList<ChatActionItem> items)
		{
			super(context, layoutResourceId, items);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ItemHolder holder;

			if (row == null)
			{
				// The context is cast to an Activity to get its inflater, so the adapter must be
				// built with an activity context.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new ItemHolder();
				holder.imgIcon = (ImageView) row.findViewById(R.id.action_image);
				holder.txtTitle = (TextView) row.findViewById(R.id.action_text);

				// Storing the holder as the tag lets recycled rows skip the view lookups and lets
				// the click handler read the action type.
				row.setTag(holder);
			}
			else
			{
				holder = (ItemHolder) row.getTag();
			}

			ChatActionItem actionItem = items.get(position);
			// Set on every bind, since a recycled row may have shown a different action before.
			holder.itemType = actionItem.mItemType;
			holder.txtTitle.setText(actionItem.mStringResource);
			holder.imgIcon.setImageResource(actionItem.mImageResource);

			return row;
		}

		class ItemHolder
		{
			ItemType itemType;
			TextView txtTitle;
			ImageView imgIcon;
		}
	}
}
