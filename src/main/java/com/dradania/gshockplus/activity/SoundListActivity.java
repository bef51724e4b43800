/*
 * Lets the user choose the sound that the phone finder plays, from sounds supplied by
 * PhoneFinderSoundPlayer plus audio files the user picks, which are stored as content URI strings.
 * SoundListAdapter shows both lists in one ListView, each under its own label row. The chosen
 * entry is marked by the checked flag on its SoundListInfo. saveCheckedItem writes that entry's
 * file name to GshockplusPrefs, while the picked music list is kept through the application's DB
 * helper. onCreate builds the built-in list, and each onStart reloads the music list (if read
 * permission is granted) and then restores the saved selection.
 */
package com.dradania.gshockplus.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SoundListActivity extends GshockplusActivityBase
{
	/**
	 * Preview length in milliseconds (15 * 1000 = 15000), passed to every playSound call.
	 */
	private static final int SOUND_PLAYTIME = 15 * 1000;
	private static final String MUSIC_MIME_TYPE = "audio/*";

	/**
	 * Request code for the audio picker; onActivityResult acts only on results carrying this code.
	 */
	private static final int REQUEST_PICK_CONTACT_AUDIO = 1;

	/**
	 * Id of the only context menu item; onContextItemSelected switches on it.
	 */
	private static final int MENU_DELETE = Menu.FIRST;

	private PhoneFinderSoundPlayer mSoundPlayer = null;
	private SoundListAdapter mSoundListAdapter = null;
	/**
	 * Built-in sounds, filled once in createSoundList; index 0 is the fallback selection, so
	 * several methods call get(0) and need the list to be non-empty.
	 */
	private List<SoundListInfo> mSoundList = null;
	/**
	 * Picked audio entries whose file names are URI strings; empty until onStart loads them from
	 * the database.
	 */
	private List<SoundListInfo> mMusicList = null;

	public SoundListActivity()
	{
		super( ScreenType.SOUND_LIST );
	}

	/**
	 * Tapping an unchecked row clears every check, checks that row and starts its preview. Tapping
	 * the row that is already checked stops the preview if one is playing, or else plays it again.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id )
		{
			Log.d( Log.Tag.USER, "onItemClick view=" + view );

			// Label rows give null here because getItem returns null for them, so taps on them are
			// ignored.
			final SoundListInfo info = ( SoundListInfo )parent.getItemAtPosition( position );

			if ( info != null )
			{
				// item

				final boolean isCheck = info.isChecked();

				if ( !isCheck )
				{
					unselectedAll();

					info.setChecked( true );
					mSoundListAdapter.notifyDataSetChanged();

					mSoundPlayer.playSound( getApplicationContext(), info.getFileName(), SOUND_PLAYTIME );

				}
				else
				{
					if ( mSoundPlayer.isPlaying() )
					{
						mSoundPlayer.reset( getApplicationContext() );
					}
					else
					{
						mSoundPlayer.playSound( getApplicationContext(), info.getFileName(), SOUND_PLAYTIME );
					}
				}

				// The selection is stored after every tap on an entry, so it is kept when the
				// screen closes.
				saveCheckedItem();
			}
		}
	};

	/**
	 * Returning true consumes the long press for every row above the first music entry (both
	 * labels and the built-in sounds), so no context menu opens. Returning false lets the context
	 * menu open for music rows.
	 */
	private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick( final AdapterView<?> parent, final View view, final int position, final long id )
		{
			Log.d( Log.Tag.USER, "onItemLongClick view=" + view );

			if ( position < mSoundListAdapter.getMusicListTopPosition() )
			{
				// 通常の着信音は対象外（ロングクリックを消費してコンテキストメニューを出さない）
				return true;
			}

			return false;
		}
	};

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setActonBarMenuIcon( R.drawable.btn_music , R.string.music_category );

		setContentView( R.layout.activity_sound_list );

		// The player must exist before createSoundList, which reads its sound names.
		mSoundPlayer = new PhoneFinderSoundPlayer( getApplicationContext(), getAssets() );

		createSoundList();

		// Created before the adapter because getCount reads its size.
		mMusicList = new ArrayList<>();

		mSoundListAdapter = new SoundListAdapter();
		final ListView listView = ( ListView )findViewById( R.id.list_sound );
		listView.setAdapter( mSoundListAdapter );
		listView.setOnItemClickListener( mOnItemClickListener );
		listView.setOnItemLongClickListener( mOnItemLongClickListener );
		listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

		// Lets a long press on a music row reach onCreateContextMenu.
		registerForContextMenu( listView );
	}

	/**
	 * Maps list positions onto the two lists. With n built-in sounds, position 0 is the sound
	 * label, 1..n are the sounds, n+1 is the music label and n+2 onward are the music entries. For
	 * example, 4 sounds and 2 music entries give a count of 8: label 0, sounds 1–4, label 5, music
	 * 6–7. When there is no music, the count leaves out the music label.
	 */
	private class SoundListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater = LayoutInflater.from( SoundListActivity.this );

		@Override
		public int getCount()
		{
			int count = mSoundList.size() + 1; // 着信音一覧 + ラベル

			if ( mMusicList.size() > 0 )
			{
				count += ( mMusicList.size() + 1 ); // 音楽一覧 + ラベル
			}

			return count;
		}

		@Override
		public Object getItem( final int position )
		{
			if ( position == getSoundLabelPosition() )
			{
				// ラベル
				return null;
			}

			if ( position == getMusicLabelPosition() )
			{
				// ラベル
				return null;
			}

			// The music range is checked first because it lies above the built-in range.
			if ( position >= getMusicListTopPosition() )
			{
				// 音楽一覧
				return mMusicList.get( position - getMusicListTopPosition() );
			}
			else if ( position >= getSoundListTopPosition() )
			{
				// 通常の着信音一覧
				return mSoundList.get( position - getSoundListTopPosition() );
			}

			return null;
		}

		@Override
		public long getItemId( final int position )
		{
			return position;
		}

		@Override
		public boolean isEnabled( final int position )
		{
			// ラベル行の選択を無効にする
			return getItem( position ) != null;
		}

		@Override
		public View getView( final int position, final View convertView, final ViewGroup parent )
		{
			// The row layout is chosen by whether the position maps to an entry (item layout) or
			// to a label (label layout).
			final SoundListInfo soundList = ( SoundListInfo )getItem( position );

			if ( soundList != null )
			{
				// item

				final ViewGroup layout = ( ViewGroup )mInflater.inflate( R.layout.sound_list_item, null );

				final CheckedTextView checkedTextView = ( CheckedTextView )layout.findViewById( R.id.checked_sound_name );

				checkedTextView.setText( soundList.getTitle() );

				if ( soundList.isChecked() )
				{
					checkedTextView.setChecked( true );
				}
				else
				{
					checkedTextView.setChecked( false );
				}

				return layout;
			}
			else
			{
				// ラベルリスト
				final ViewGroup layout = ( ViewGroup )mInflater.inflate( R.layout.sound_list_label, null );

				final TextView labelView = ( TextView )layout.findViewById( R.id.text_label );

				// Any label row that is not at position 0 must be the music label.
				if ( position == getSoundLabelPosition() )
				{
					labelView.setText( R.string.sound_category );
				}
				else
				{
					labelView.setText( R.string.music_category );
				}

				return layout;
			}
		}

		public int getSoundLabelPosition()
		{
			return 0;
		}

		public int getSoundListTopPosition()
		{
			return 1;
		}

		public int getMusicLabelPosition()
		{
			return mSoundList.size() + 1;
		}

		public int getMusicListTopPosition()
		{
			return mSoundList.size() + 2;
		}
	}

	/**
	 * Opens the picker only when the audio read permission for this platform level is granted:
	 * READ_MEDIA_AUDIO on Android 13 and later, READ_EXTERNAL_STORAGE before that. Otherwise it
	 * returns without doing anything.
	 */
	@Override
	protected void onClickedActionBarMenuIcon()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			// Android 13以降
			if ( checkSelfPermission( Manifest.permission.READ_MEDIA_AUDIO ) != PackageManager.PERMISSION_GRANTED )
			{
				return;
			}
		}
		else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU )
		{
			// Android 13未満
			if ( checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
				return;
			}
		}

		startMediaPicker();
	}

	/**
	 * Runs on every start, so music entries whose files were removed while the screen was hidden
	 * are dropped and the restored check is applied to the freshly loaded entries.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			// Android 13以降
			if ( checkSelfPermission( Manifest.permission.READ_MEDIA_AUDIO ) == PackageManager.PERMISSION_GRANTED )
			{
				loadMusicList();
			}
		}
		else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU )
		{
			// Android 13未満
			if ( checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
			{
				loadMusicList();
			}
		}

		// 保存済みの選択状態を復元
		final String fileName = GshockplusPrefs.getPhoneFinderSoundName( getApplicationContext() );

		SoundListInfo info = mSoundList.get( 0 );

		if ( fileName != null )
		{
			// Music entries are stored as URI strings, so the saved name's form decides which list
			// to search.
			boolean isMusicUri = GshockplusUtil.isUri( fileName );

			List<SoundListInfo> list = isMusicUri ? mMusicList : mSoundList;

			for ( final SoundListInfo e : list )
			{
				if ( fileName.equals( e.getFileName() ) )
				{
					info = e;
					break;
				}
			}
		}

		// If there is no saved name, or it matches no entry, the first built-in sound is checked
		// and saved in its place.
		info.setChecked( true );
		saveCheckedItem();
		mSoundListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stops any preview when the screen leaves the foreground.
		mSoundPlayer.reset( getApplicationContext() );
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		mSoundPlayer.reset( getApplicationContext() );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mSoundPlayer.reset( getApplicationContext() );
		// Frees the player after the final reset; the player is not used again after this point.
		mSoundPlayer.release();
	}

	/**
	 * Adds the picked audio URI to the music list unless an entry with the same URI string already
	 * exists. An entry whose title comes back empty is not added, but the list is still written to
	 * the database whenever the URI was new.
	 */
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		if ( resultCode == RESULT_OK )
		{
			if ( requestCode == REQUEST_PICK_CONTACT_AUDIO )
			{
				if ( data != null )
				{
					final Uri uri = data.getData();

					if ( uri != null )
					{
						final String fileName = uri.toString();

						boolean isRegistered = false;

						for ( final SoundListInfo e : mMusicList )
						{
							if ( fileName.equals( e.getFileName() ) )
							{
								isRegistered = true;
							}
						}

						if ( !isRegistered )
						{
							final String title = PhoneFinderSoundPlayer.getSoundName( this, fileName, false );

							GshockplusApplication application = ( GshockplusApplication )getApplication();

							if ( !title.isEmpty() )
							{
								// 表示名が設定されていること
								Log.d( Log.Tag.OTHER, "Edifice SoundListActivity mMusicList.add" );
								// The new entry starts unchecked; picking audio does not change
								// the current selection.
								mMusicList.add( new SoundListInfo( title, fileName, application.getConfig().mDefaultSoundTitle ) );
								mSoundListAdapter.notifyDataSetChanged();
							}

							GshockplusDBHelper dbHelper = application.getDBHelper();
							dbHelper.saveMusicList( mMusicList );
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a header and a delete item only for music rows; for any other row the menu stays empty.
	 */
	@Override
	public void onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = ( AdapterView.AdapterContextMenuInfo )menuInfo;

		if ( v.getId() == R.id.list_sound )
		{
			final int position = adapterContextMenuInfo.position;

			if ( position >= mSoundListAdapter.getMusicListTopPosition() )
			{
				// 音楽のみ対象
				final SoundListInfo info = mMusicList.get( position - mSoundListAdapter.getMusicListTopPosition() );

				menu.setHeaderTitle( info.getTitle() );
				menu.add( 0, MENU_DELETE, 0, R.string.delete );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem item )
	{
		final AdapterView.AdapterContextMenuInfo listMenuInfo = ( AdapterView.AdapterContextMenuInfo )item.getMenuInfo();

		switch ( item.getItemId() )
		{
			case MENU_DELETE:
				final int position = listMenuInfo.position;

				if ( position >= mSoundListAdapter.getMusicListTopPosition() )
				{
					// 音楽のみ対象
					final int musicIndex = position - mSoundListAdapter.getMusicListTopPosition();
					final SoundListInfo info = mMusicList.get( musicIndex );

					// Moving the selection to the default before removing the entry keeps
					// saveCheckedItem from storing a name that no longer exists.
					if ( info.isChecked() )
					{
						// 選択状態の場合はデフォルトに戻す
						selectDefaultSound();
					}

					mMusicList.remove( musicIndex );
				}

				mSoundListAdapter.notifyDataSetChanged();

				// Saves after removal so the stored selection matches the list that is left.
				saveCheckedItem();

				GshockplusApplication application = ( GshockplusApplication )getApplication();
				GshockplusDBHelper dbHelper = application.getDBHelper();
				dbHelper.saveMusicList( mMusicList );

				return true;
		}

		// Items other than delete are passed to the base class.
		return super.onContextItemSelected( item );
	}

	/**
	 * Looks for the first checked built-in sound, then the first checked music entry, and falls
	 * back to built-in index 0. If entries in both lists are checked, the built-in one wins.
	 */
	private void saveCheckedItem()
	{
		SoundListInfo selectedSoundListInfo = null;

		for ( SoundListInfo e : mSoundList )
		{
			if ( e.isChecked() )
			{
				selectedSoundListInfo = e;
				break;
			}
		}

		if ( selectedSoundListInfo == null )
		{
			for ( SoundListInfo e : mMusicList )
			{
				if ( e.isChecked() )
				{
					selectedSoundListInfo = e;
					break;
				}
			}
		}

		if ( selectedSoundListInfo == null )
		{
			selectedSoundListInfo = mSoundList.get( 0 );
		}

		GshockplusPrefs.setPhoneFinderSoundName( getApplicationContext(), selectedSoundListInfo.getFileName() );
	}

	private void createSoundList()
	{
		mSoundList = new ArrayList<>();

		// Titles come from PhoneFinderSoundPlayer.getSoundName for each file name the player
		// reports.
		for ( final String fileName : mSoundPlayer.getSoundList() )
		{
			final String title = PhoneFinderSoundPlayer.getSoundName( this, fileName, false );
			GshockplusApplication application = ( GshockplusApplication )getApplication();
			mSoundList.add( new SoundListInfo( title, fileName, application.getConfig().mDefaultSoundTitle ) );
		}

		// リスト要素のソート
		Collections.sort( mSoundList );
		// Swaps the second and third entries after sorting. For example, [A,B,C,D] becomes [A,C,D]
		// when B is removed, then [A,C,B,D] when B is inserted at index 2.
		if(mSoundList.size() >= 3) {
			SoundListInfo soundListInfo = mSoundList.remove( 1 ); // 1番目要素を一時保持
			mSoundList.add( 2, soundListInfo); // 3番目に追加
		}
	}

	/**
	 * Replaces the music list with the database contents, then removes duplicate URIs and any
	 * entry whose URI query gives a null cursor or no rows. The list is saved back only when its
	 * size changed. For example, 3 loaded entries with one duplicate and one missing file leave 1
	 * entry, which differs from 3, so the list is written back.
	 */
	private void loadMusicList()
	{
		mMusicList.clear();

		GshockplusApplication application = ( GshockplusApplication )getApplication();
		GshockplusDBHelper dbHelper = application.getDBHelper();
		dbHelper.loadMusicList( mMusicList );

		// 件数が変わった場合のみ保存し直す
		int beforeSize = mMusicList.size();

		final ContentResolver cr = getContentResolver();

		Iterator<SoundListInfo> iterator = mMusicList.iterator();
		Set<Uri> uriSet = new HashSet<Uri>();
		while ( iterator.hasNext() )
		{
			Uri uri = Uri.parse( iterator.next().getFileName() );

			// When a URI appears more than once, only its first occurrence is kept.
			if ( uriSet.contains( uri ) )
			{
				iterator.remove();
				continue;
			}

			uriSet.add( uri );

			// 音楽がデバイスに存在するかをチェック
			Cursor audioCursor = cr.query(
				uri,
				null,
				null, null, null
			);

			// The cursor is closed even if moveToFirst throws.
			try
			{
				if ( audioCursor == null || !audioCursor.moveToFirst() )
				{
					// 音楽が存在しない場合はデータ削除
					iterator.remove();
				}
			}
			finally
			{
				if ( audioCursor != null )
				{
					audioCursor.close();
				}
			}
		}

		if ( beforeSize != mMusicList.size() )
		{
			dbHelper.saveMusicList( mMusicList );
		}
	}

	/**
	 * Asks for an audio item through ACTION_PICK; the chosen URI comes back in onActivityResult
	 * under REQUEST_PICK_CONTACT_AUDIO.
	 */
	private void startMediaPicker()
	{
		try
		{
			final Intent intent = new Intent( Intent.ACTION_PICK );
			intent.setType( MUSIC_MIME_TYPE );
			intent.setData( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI );

			startActivityForResultUnMultiple( intent, REQUEST_PICK_CONTACT_AUDIO );
		}
		catch ( final ActivityNotFoundException e )
		{
			// If no app can handle the request, a warning is logged and nothing else happens.
			Log.w( Log.Tag.OTHER, "not found activity(REQUEST_PICK_CONTACT_AUDIO)", e );
		}
	}

	/**
	 * Leaves only the first built-in sound checked and stores it; the caller refreshes the
	 * adapter.
	 */
	private void selectDefaultSound()
	{
		unselectedAll();

		SoundListInfo info = mSoundList.get( 0 );
		info.setChecked( true );
		saveCheckedItem();
	}

	/**
	 * Clears the flags in both lists without notifying the adapter; each caller calls
	 * notifyDataSetChanged itself when the rows need redrawing.
	 */
	private void unselectedAll()
	{
		for ( final SoundListInfo e : mSoundList )
		{
			e.setChecked( false );
		}
		for ( final SoundListInfo e : mMusicList )
		{
			e.setChecked( false );
		}
	}
}
