/*
 * Shows one chat image attachment full screen and lets the user open the file in another app. The
 * caller must set the message file and the file cache before the view is created, because view
 * setup and the menu action both read them. updateViews loads the full file when it is downloaded,
 * otherwise the preview, and shows a spinner while a download is pending. A data listener
 * registered between onResume and onPause reloads once that pending download completes. Zoom
 * support is attached only after the full image loads, and returning from the external viewer pops
 * this fragment off the back stack.
 */
package quatezo.android.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatImageFragment extends Fragment {

	private static final String LOG_TAG = ChatImageFragment.class.getSimpleName();

	private ChatMessageFile mChatMessageFile;
	private InstantMessagingFileCache mFileCache;
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private PhotoViewAttacher mPhotoViewAttacher;

	public void setChatMessageFile(ChatMessageFile chatMessageFile) {
		mChatMessageFile = chatMessageFile;
	}

	public void setFileCache(InstantMessagingFileCache fileCache){
		mFileCache = fileCache;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClientLog.v(LOG_TAG, "onCreate");
		// Created lazily after the first successful full-image load into the view and released
		// with that view in onDestroyView.
		mPhotoViewAttacher = null;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.chat_image_fragment, container, false);

		ClientLog.v(LOG_TAG, "onCreateView");
		if (view == null) {
			ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
			return container;
		}

		mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		mImageView = (ImageView)view.findViewById(R.id.image);
		updateViews();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume");
		// On tablets the main activity routes the back key here so that it pops this fragment;
		// onPause clears the handler again.
		if (AppUtility.isTablet()) {
			((MainTabletActivity) MobileClientApp.sMainActivity).setOnBackKeyPressed(LOG_TAG, new GenericListener() {
				@Override
				public boolean invoke(boolean apply) {
					dismiss();
					return true;
				}
			});
		}
		// Registered under the class simple name, which is the same key onPause uses to remove it.
		Data.addListener(getClass().getSimpleName(), new LocalDataChangeListener());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ClientLog.v(LOG_TAG, "onPause");
		if(AppUtility.isTablet()) {
			((MainTabletActivity) MobileClientApp.sMainActivity).setOnBackKeyPressed(LOG_TAG, null);
		}
		Data.removeListener(getClass().getSimpleName());
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (mPhotoViewAttacher != null) {
			mPhotoViewAttacher.cleanup();
			mPhotoViewAttacher = null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy");
		// Repeats the release in case an attacher is still held; the null reset in onDestroyView
		// keeps cleanup from running twice on the same attacher.
		if (mPhotoViewAttacher != null) {
			mPhotoViewAttacher.cleanup();
			mPhotoViewAttacher = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		ClientLog.v(LOG_TAG, "onCreateOptionsMenu() called");
		if (!isAdded()) {
			ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added");
			return;
		}

		menu.clear();
		// The item id is not checked on selection, so choosing any menu item runs the open action.
		menu.add(0, 1147, 1, getString(R.string.menu_add)).setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String contentUri = "content://" + MobileClientApp.getInstance().getString(R.string.file_provider) + "/IM" + mChatMessageFile.getFile().getAbsolutePath().replace(mFileCache.getBaseDirectory(),"");
		Uri uri = Uri.parse(contentUri);
		intent.setDataAndType(uri, mChatMessageFile.getContentType());
		// Grants the receiving app read access to this URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ClientLog.i(LOG_TAG, "onItemClicked: open file " + uri.toString());
		try
		{
			FragmentActivity activity = getActivity();
			if(activity != null){
				// Started for a result so that onActivityResult can close this fragment when the
				// viewer returns. If no app can handle the type, the exception path shows a toast
				// instead.
				startActivityForResult(intent, 0);
			}
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "Exception : " + e.getMessage());
			Utilities.showToast(R.string.fax_no_suppoted_applicaion);
		}

		return true;
	}

	private void updateViews()
	{

		// Hidden first, so the spinner stays visible only while a download is pending; the data
		// listener relies on this to refresh just once.
		mProgressBar.setVisibility(View.GONE);

		ClientLog.v(LOG_TAG, "updateViews");
		if (mChatMessageFile.isFileDownloaded()){
			ClientLog.v(LOG_TAG, "file present");
			// Only the full-file load passes a callback, so zoom is attached to the real image and
			// never to the preview.
			Picasso.with(getContext()).load(mChatMessageFile.getFile()).into(mImageView, new LocalPicassoListener());
		}
		else if (mChatMessageFile.isPreviewDownloaded()){
			ClientLog.v(LOG_TAG, "preview present");
			Picasso.with(getContext()).load(mChatMessageFile.getPreviewFile()).into(mImageView);
		}
		else
		{
			ClientLog.d(LOG_TAG, "MAWI: no preview and no file");
		}

		if (mChatMessageFile.isDownloadPending())
		{
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ClientLog.i(LOG_TAG, "onActivityResult: dismiss image fragment");
		dismiss();
	}

	private void dismiss()
	{
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Pops the top back stack entry, which is expected to be this fragment.
			activity.getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Refreshes only when the file is downloaded and the spinner is still showing, meaning a
	 * download was pending at the last update. updateViews then hides the spinner, so later chat
	 * changes do nothing.
	 */
	private class LocalDataChangeListener extends GenericDataListener
	{
		@Override
		public void onChatChange(Chat chat) {

			ClientLog.i(LOG_TAG, "onChatChange");

			if (mChatMessageFile.isFileDownloaded()){
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					ClientLog.d(LOG_TAG, "file download complete: key=" + mChatMessageFile.getKey() + " size=" + mChatMessageFile.getFileName() + "/" + mChatMessageFile.getFileSize());
					if (getActivity() != null) {
						// The view update is posted to the UI thread, where view changes must run;
						// it is skipped when the fragment has no activity.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateViews();
							}
						});
					}
				}
			}
		}

		@Override
		public void onChatElementChange(Chat chat, ChatMessage message)
		{
			// Message changes are handled the same way as a chat change.
			onChatChange(chat);
		}
	}

	private class LocalPicassoListener implements Callback {

		@Override
		public void onSuccess() {

			// Created once per view, so a repeated successful load reuses the existing attacher.
			if (mPhotoViewAttacher == null) {
				mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
			}
		}

		/**
		 * A failed full load leaves the image view without zoom support.
		 */
		@Override
		public void onError() {

		}
	}
}
