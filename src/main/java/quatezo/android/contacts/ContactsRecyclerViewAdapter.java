/*
 * Binds a list of Contact objects to RecyclerView rows or grid cells. It picks one item layout
 * from the options' layout type and fills each holder with the name, title, initials, badges,
 * presence, and optional call and drag buttons. A tap opens a detail view through the owning
 * fragment by book id, while drag moves and swipe dismissals edit the held list in place and
 * notify the view. Pictures load on background tasks, and a tag on each ImageView lets only the
 * latest task for that view set its bitmap. The list is held by reference, so edits here and by
 * the caller act on the same list.
 */
package quatezo.android.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.ui.RecyclerViewFastScroller;
import quatezo.android.ui.RecyclerViewFragment;

public class ContactsRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
						implements RecyclerViewFastScroller.SectionedAdapter, ItemTouchHelperAdapter {

	private final static String LOG_TAG = ContactsRecyclerViewAdapter.class.getSimpleName();
	/**
	 * Backing list, held by reference: onItemDismiss, onItemMove and clearListItems change it
	 * directly, and every adapter position indexes into it.
	 */
	private List<Contact> mListItems;
	private GenericListViewOptions mOptions;
	private String mFilter;
	private RecyclerViewFragment mFragment;
	/**
	 * When true, bound rows show the drag handle and hand it to the fragment; it is changed
	 * through setDragAndDropMode, which rebinds all rows.
	 */
	private boolean mDragAndDropMode;
	private RecyclerView mRecyclerView;

	/**
	 * The context argument is not kept; the filter starts empty and drag mode starts off.
	 */
	public ContactsRecyclerViewAdapter(Context context, List<Contact> listItems, GenericListViewOptions options, RecyclerViewFragment fragment) {
		mListItems = listItems;
		mOptions = options;
		mFragment = fragment;
		mFilter = "";
		mDragAndDropMode = false;
	}

	@Override
	public int getItemCount() {
		return mListItems.size();
	}

	/**
	 * Return the section name to display in the fast scroller
	 * @param position the item position in the RecyclerView
	 * @return section name to display
	 */
	@Override
	public String getSectionName(int position) {
		// A null entry gives an empty section; otherwise whatever getFirstLetter returns is
		// upper-cased, so "m" shows as "M" in the scroller bubble.
		Contact contact = mListItems.get(position);
		if(contact == null){
			return "";
		}

		return contact.getFirstLetter().toUpperCase();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView){
		super.onAttachedToRecyclerView(recyclerView);
		mRecyclerView = recyclerView;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ClientLog.v(LOG_TAG, "MAWI onCreateViewHolder ");
		final int layoutId;
		// The layout depends only on the options and not on viewType, so all items of one adapter
		// share a layout; any unlisted layout type falls back to the list row.
		switch(mOptions.layoutType){
			case GenericListViewOptions.LAYOUT_GRID_LARGE:
				// large grid
				layoutId = R.layout.contactgrid_large_item;
				break;
			case GenericListViewOptions.LAYOUT_GRID_SMALL:
				// small grid
				layoutId = R.layout.contactgrid_small_item;
				break;
			case GenericListViewOptions.LAYOUT_GRID_XXL:
				// xxl grid
				layoutId = R.layout.contactgrid_xxl_item;
				break;
			default:
				// list row
				layoutId = R.layout.contactlist_item;
				break;
		}
		// attachToRoot is false because the RecyclerView adds the view to the parent itself.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(layoutId, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		ClientLog.e(LOG_TAG, "MAWI onBindViewHolder " + position);
		final ItemViewHolder item = (ItemViewHolder)holder;
		if( mListItems.size() < position){
			return;
		}
		// The holder keeps the bound contact, so the click listeners below read item.contact when
		// clicked and act on the contact bound most recently.
		item.contact = mListItems.get(position);
		if (mOptions.useSortedNames) {
			// set sorted name that contact's last name is bold
			item.mNameTextView.setText(Html.fromHtml(item.contact.getFullNameWithSortingHTML()));
		} else {
			// set name normal, not bold
			item.mNameTextView.setText(item.contact.getFullName());
		}
		// set title
		if(item.mTitleTextView != null) {
			// Only some layouts have a title view, hence the null check above; an empty company or
			// job title uses GONE so the row collapses instead of leaving a gap.
			String companyOrJobTitle = item.contact.getCompanyOrJobTitle();
			if (!companyOrJobTitle.isEmpty()) {
				item.mTitleTextView.setVisibility(View.VISIBLE);
				item.mTitleTextView.setText(companyOrJobTitle);
			} else {
				item.mTitleTextView.setVisibility(View.GONE);
			}
		}
		// Initials show by default and are hidden only when a remote picture is about to be loaded
		// below.
		item.mInitialsTextView.setVisibility(View.VISIBLE);
		item.mInitialsTextView.setText(item.contact.getInitials());
		item.mInitialsTextView.setBackgroundResource(item.contact.getInititialsBackgroundResource());

		// set image
		if(!item.contact.isLocal() && item.contact.hasPicture() && UserInfo.showUserPictures()){
			// A recycled holder gets the placeholder first, so it never shows the previous
			// contact's picture while the task runs.
			item.mInitialsTextView.setVisibility(View.GONE);
			item.mImageView.setImageResource(R.drawable.user_profile_image);
			// download asynch and update view after image is downloaded
			new UpdateImageAsyncTask(item.contact, item.mImageView).execute();
		} else {
			item.mImageView.setImageResource(R.drawable.user_profile_image);
			// a task still loading the picture of the holder's last contact must not set it here
			item.mImageView.setTag(null);
		}
		// set local contact image
		item.mLocalImageView.setVisibility( (item.contact.isLocal() && mOptions.showLocalImage) ? View.VISIBLE : View.INVISIBLE);
		// set ldap contact image
		item.mLdapImageView.setVisibility( (item.contact.isLdap() && mOptions.showLdapImage) ? View.VISIBLE : View.INVISIBLE);
		// set favorite image
		item.mFavImageView.setVisibility( (item.contact.isFavorite() && mOptions.showFavoritesImage) ? View.VISIBLE : View.INVISIBLE);
		// set overlaid call button
		if(item.mCallButtonLayout != null) {
			// The listener is replaced on every bind and dials the default number of whichever
			// contact the holder holds at click time.
			if (mOptions.hasCallButton) {
				item.mCallButtonLayout.setVisibility(View.VISIBLE);
				item.mCallButtonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ModuleManager.getModuleManager().getDialerInterface().placeCall(item.contact.getDefaultNumber(), false);
					}
				});
			} else {
				item.mCallButtonLayout.setVisibility(View.GONE);
			}
		}
		// set overlaid drag button
		if(item.mDragButtonLayout != null) {
			// The fragment is handed this holder and its handle view on every bind while drag mode
			// is on.
			if (mDragAndDropMode) {
				item.mDragButtonLayout.setVisibility(View.VISIBLE);
				mFragment.setDragView(holder, item.mDragButtonView);
			} else {
				item.mDragButtonLayout.setVisibility(View.GONE);
			}
		}
		// set presence
		ContactsUtility.updatePresenceViews(item.contact.userId,
				true, true,
				item.mPresenceTextView,
				item.mPresenceImageView,
				item.mPresenceStatusView,
				item.mPresenceLayout,
				null);

		// set click listener
		item.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail view is identified only by the contact's bookId.
				Bundle args = new Bundle();
				args.putString("bookId", item.contact.bookId);
				mFragment.openDetailView(args);
			}
		});
	}

	@Override
	public void onItemDismiss(int position) {
		// The entry is removed before notifying, so the RecyclerView sees the new item count.
		mListItems.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// The two entries are swapped in the list and the move is reported to the view; returning
		// true marks the move as applied.
		Collections.swap(mListItems, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	/**
	 * Nothing happens on drop, because the list order already changed during the moves.
	 */
	@Override
	public void onItemDropped(int fromPosition, int toPosition) {

	}

	public void setFilter(String filter) {
		mFilter = filter;
	}

	public void setListItems(List<? extends Object> listItems) {
			// Only the reference is replaced and nothing is notified, so the view shows the new
			// items only after a notify call.
			mListItems = (List<Contact>)listItems;
	}

	/**
	 * A linear search returns the first index whose userId equals the argument, or -1 if none
	 * does; equals is called on each entry's userId, so those must not be null.
	 */
	public int getPosition(String userId) {
		for (int i = 0; i < mListItems.size(); i++) {
			if(mListItems.get(i).userId.equals(userId)){
				return i;
			}
		}
		return -1;
	}

	public void setDragAndDropMode(boolean dragAndDrop) {
		ClientLog.i(LOG_TAG, "setDragAndDropMode " + dragAndDrop + " " + this);
		mDragAndDropMode = dragAndDrop;
		// Every row is rebound because drag-handle visibility is set only in onBindViewHolder.
		notifyDataSetChanged();
	}

	/**
	 * Each child view is looked up once per inflated item; views missing from the chosen layout
	 * stay null, which is why the title, call and drag layouts are null-checked when binding.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		final ImageView mImageView;
		final TextView mNameTextView;
		final TextView mTitleTextView;
		final TextView mNumberTextView;
		final TextView mNumberTypeTextView;
		final TextView mInitialsTextView;
		final ImageView mPresenceImageView;
		final View mPresenceStatusView;
		final TextView mPresenceTextView;
		final ImageView mLocalImageView;
		final ImageView mLdapImageView;
		final ImageView mFavImageView;
		final View mPresenceLayout;
		final View mCallButtonLayout;
		final ImageView mCallButtonView;
		final View mDragButtonLayout;
		final ImageView mDragButtonView;
		public Contact contact;

		ItemViewHolder(View view) {
			super(view);
			mImageView = (ImageView)view.findViewById(R.id.contactListImage);
			mNameTextView = (TextView)view.findViewById(R.id.name);
			mTitleTextView = (TextView)view.findViewById(R.id.name_title);
			mNumberTextView = (TextView)view.findViewById(R.id.number);
			mNumberTypeTextView = (TextView)view.findViewById(R.id.number_type);
			mInitialsTextView = (TextView)view.findViewById(R.id.contactInitials);
			mPresenceImageView = (ImageView)view.findViewById(R.id.presence_image);
			mPresenceStatusView = view.findViewById(R.id.presence_status);
			mPresenceTextView = (TextView)view.findViewById(R.id.presence_text);
			mLocalImageView = (ImageView)view.findViewById(R.id.local_contact_image);
			mLdapImageView = (ImageView)view.findViewById(R.id.ldap_contact_image);
			mFavImageView = (ImageView)view.findViewById(R.id.favorite_image);
			mPresenceLayout = view.findViewById(R.id.presence_layout);
			mCallButtonLayout = view.findViewById(R.id.callButtonLayout);
			mCallButtonView = (ImageView)view.findViewById(R.id.callButton);
			mDragButtonLayout = view.findViewById(R.id.dragButtonLayout);
			mDragButtonView = (ImageView)view.findViewById(R.id.dragButton);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mNameTextView.getText();
		}
	}
	/**
	 * Loads one contact's picture for one ImageView; the result is -1 when a download was queued
	 * and 0 when the contact's bitmap was read.
	 */
	public static class UpdateImageAsyncTask extends AsyncTask<Integer, Void, Integer> {
		Contact mContact;
		ImageView mImageView;
		Bitmap mBitmap;

		public UpdateImageAsyncTask(Contact contact, ImageView imageView) {
			mContact = contact;
			mImageView = imageView;
			mBitmap = null;
			// The view's latest task; an earlier one that ends later sets nothing.
			mImageView.setTag(this);
		}

		@Override
		protected Integer doInBackground(Integer... integers) {
			// A stale picture is only queued at the image store and leaves the placeholder; when
			// requests can't be sent, the contact's bitmap is read even if it is not up to date.
			if(!mContact.isPictureUpToDate() && AppUtility.canSendPalRequests()) {
				Data.getContactImageStore().queueImageRequest( mContact.bookId );
				return -1;
			}
			mBitmap = mContact.getImageBitmap();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is set when no bitmap was loaded, so the view keeps the image it already
			// had, nor when the view was given to another task or contact since.
			if(mBitmap != null && mImageView.getTag() == this) {
				mImageView.setImageBitmap( mBitmap );
			}
		}
	}

	/**
	 * Queries presence for the given user ids off the main thread; answers come through the new
	 * PalServiceListener, not through this task's result.
	 */
	public static class QueryPresenceAsyncTask extends AsyncTask<Integer, Void, Integer> {
		List<String> mUserList;

		public QueryPresenceAsyncTask(List<String> userList) {
			mUserList = userList;
		}

		@Override
		protected Integer doInBackground(Integer... integers) {
			MobileClientApp.sPalService.palQueryUsersPresence(mUserList, new PalServiceListener());
			return 0;
		}

	}

	/**
	 * Queues a request for a stale picture when requests can be sent, touching no view; it returns
	 * -1 when queued and 0 otherwise.
	 */
	public static class DownloadImageAsyncTask extends AsyncTask<Integer, Void, Integer> {
		Contact mContact;

		public DownloadImageAsyncTask(Contact contact) {
			mContact = contact;
		}

		@Override
		protected Integer doInBackground(Integer... integers) {

			if(AppUtility.canSendPalRequests() &&
					(! mContact.isPictureUpToDate())){
				Data.getContactImageStore().queueImageRequest( mContact.bookId );
				return -1;
			}

			return 0;
		}
	}

	public void clearListItems() {
		// Empties the held list in place, so the caller's list is emptied too; no notify call is
		// made.
		mListItems.clear();
	}

	public int getListItemNumber() {
		return mListItems.size();
	}

	/**
	 * Puts the second name in HTML bold after the first, so "Ann" and "Lee" give "Ann <b>Lee</b>",
	 * while an empty first name gives "<b>Lee</b>" with no leading space.
	 */
	private String getBoldDisplay(String name1, String name2) {
		String boldName2 = "<b>" + name2 + "</b>" ;
		String name1Separator = ( name1.length() > 0 ) ? (name1+" ") : "";
		return name1Separator + boldName2;
	}
}
