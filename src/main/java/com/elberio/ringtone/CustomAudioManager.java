/*
 * Lists audio from the device's external media store and, optionally, the internal one as a single
 * merged cursor, filtered and sorted by settings kept in shared state. Each row becomes a
 * MediaInfo that also lists the contacts using it as a custom ringtone. initialize() must run
 * first: it stores the ContentResolver, builds the merged cursor, caches column indexes from it,
 * loads the contact map and notifies listeners. The setters for filter, sort order and internal
 * inclusion only store values, which take effect at the next refresh(), updateAudio() or
 * deleteAudio(); each of these rebuilds the cursor and calls every registered IChangedListener.
 */
package com.elberio.ringtone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elberio.ringtone.model.ContactInfo;
import com.elberio.ringtone.model.MediaInfo;
import com.elberio.ringtone.utils.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A single shared instance holds the open cursors, the cached column indexes and the contact map,
 * so every screen that uses it sees the same list and filters.
 */
public class CustomAudioManager {

	// The last column is a quoted literal so each row carries the content URI it came from
	private static final String[] E_COLUMNS = new String[]{ 
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.TITLE_KEY,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ARTIST_KEY,
		MediaStore.Audio.Media.ARTIST_ID,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.ALBUM_KEY,
		MediaStore.Audio.Media.DURATION, 
		MediaStore.Audio.Media.MIME_TYPE, 
		MediaStore.Audio.Media.IS_ALARM,
		MediaStore.Audio.Media.IS_MUSIC,
		MediaStore.Audio.Media.IS_NOTIFICATION,
		MediaStore.Audio.Media.IS_RINGTONE,
		"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""	 	
	};
	
	/**
	 * The first sixteen entries must stay in the same order as E_COLUMNS, because column indexes
	 * are read once from the merged cursor and then used for rows from either store.
	 */
	private static final String[] I_COLUMNS = new String[]{ 
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.TITLE_KEY,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ARTIST_KEY,
		MediaStore.Audio.Media.ARTIST_ID,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.ALBUM_KEY,
		MediaStore.Audio.Media.DURATION, 
		MediaStore.Audio.Media.MIME_TYPE, 
		MediaStore.Audio.Media.IS_ALARM,
		MediaStore.Audio.Media.IS_MUSIC,
		MediaStore.Audio.Media.IS_NOTIFICATION,
		MediaStore.Audio.Media.IS_RINGTONE,
		"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""	 	
	};	
	
	/**
	 * Created lazily by getInstance(); it stays unusable until initialize() has supplied a
	 * ContentResolver.
	 */
	private static CustomAudioManager instance = null;
	
	/**
	 * The source cursors are kept so refreshMergeCursor() can close them before querying again.
	 */
	private Cursor extCursor = null;
	private Cursor intCursor = null;
	private MergeCursor mergeCursor = null;
	private ContentResolver contentResolver = null;
	private String sortOrder = null;
	/**
	 * Stored with single quotes doubled, ready to be placed inside the SQL LIKE literals built by
	 * getFilters().
	 */
	private String filterSongName = null;	
	private int count = 0;
	private Utility.FILTER_TYPE filterType = null;
	/**
	 * Starts true, so the internal store is queried unless setIncludeInternal(false) is called
	 * before a refresh.
	 */
	private boolean isIncludeInternal = true;
	
	public interface  IChangedListener {
		public void onListChanged(); 
	}
	
	/**
	 * All start at -1 and are filled by assignColIndex() during initialize();
	 * getMediaInfoFromCursor() relies on them even for cursors it did not read them from.
	 */
	private int colIsMusicIndex = -1;
	private int colIsNotifIndex = -1;
	private int colIsAlarmIndex = -1;
	private int colIsRingIndex = -1;
	private int colDurationIndex = -1;
	private int colAlbumKeyIndex = -1;
	private int colAlbumIdIndex = -1;
	private int colAlbumIndex = -1;
	private int colArtistIdIndex = -1;
	private int colArtistKeyIndex = -1;
	private int colArtistIndex = -1;
	private int colTitleKeyIndex = -1;
	private int colTitleIndex = -1;
	private int colDataIndex = -1;
	private int colIdIndex = -1;
	private Vector<IChangedListener> listeners = new Vector<IChangedListener>();
	/**
	 * Maps a custom_ringtone URI string to the contacts that use it; rebuilt in full by
	 * assignContactMap().
	 */
	private Map<String, Vector<ContactInfo>> contactMap = new HashMap<String, Vector<ContactInfo>>();
	
	public static CustomAudioManager getInstance(Activity activity){
		if(instance == null){
			instance = new CustomAudioManager(); 
		}
		return instance;
	}
	
	/**
	 * The order matters: the column indexes are read from the cursor that refreshMergeCursor() has
	 * just built, and the contact map is loaded before listeners are told to redraw.
	 */
	public void initialize(Activity activity){
		contentResolver = activity.getContentResolver();		
		refreshMergeCursor();
		assignColIndex();
		assignContactMap();
		notifyListChanged();
	}
	
	/**
	 * Before initialize() there is no cursor, so the field count, which starts at 0, is returned;
	 * a closed cursor counts as empty.
	 */
	public int getCount(){
		if(mergeCursor == null){
			return count;
		}else if(!mergeCursor.isClosed()){
			return mergeCursor.getCount();
		}else{
			return 0;
		}
	}
	
	/**
	 * Reloads contacts before the cursor so rows read after the notification already carry current
	 * contact lists.
	 */
	public void refresh(){
		assignContactMap();
		refreshMergeCursor();
		notifyListChanged();
	}
	
	/**
	 * Looks in the internal store first and falls back to the external one. If neither has the id,
	 * an empty MediaInfo is returned instead of null.
	 */
	public MediaInfo getMediaById(long mediaId){
		MediaInfo mediaInfo = null;
		
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, I_COLUMNS, MediaStore.Audio.Media._ID + "=" + mediaId, null, sortOrder);
		
		if((cursor == null) || cursor.getCount()==0){
			closeCursor(cursor);
			cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, E_COLUMNS, MediaStore.Audio.Media._ID + "=" + mediaId, null, sortOrder);
		}
		
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			mediaInfo = getMediaInfoFromCursor(cursor);
		}else{
			mediaInfo = new MediaInfo();
		}
		closeCursor(cursor);
		
		return mediaInfo;
	}
		
	/**
	 * Out-of-range positions give null rather than an exception, since the position is checked
	 * against the current row count first.
	 */
	public MediaInfo getMediaInfoByIndex(int position){
		if(position >= 0 && position < mergeCursor.getCount() && mergeCursor.moveToPosition(position)){
			return getMediaInfoFromCursor(mergeCursor);
		}
		return null;
	}
	
	public void setFilterType(Utility.FILTER_TYPE filterType){
		this.filterType = filterType;
	}
	
	public void setIncludeInternal(boolean isIncludeInternal){
		this.isIncludeInternal = isIncludeInternal;
	}
	
	/**
	 * A null key clears the filter, while a blank key leaves the previous filter unchanged. For
	 * example, " Bob's " is stored as Bob''s so the quote stays inside the SQL string.
	 */
	public void setSongnameFilter(String key){
		if(key == null){
			filterSongName = null;
		}else if(key.trim().length() == 0){
			
		}else{
			filterSongName = key.trim().replace("'", "''");
		}
	}
	
	/**
	 * Only the date-added key is reversed, so the newest files come first; other keys use the
	 * default ascending order.
	 */
	public void setSortOrder(String sortOrder){
		this.sortOrder = sortOrder;
		
		if(sortOrder.equals(MediaStore.Audio.Media.DATE_ADDED)){
			this.sortOrder += " DESC";
		}
	}
	
	/**
	 * Returns true only when the internal store has a row with this id; the cursor is closed on
	 * both paths.
	 */
	public boolean isInternalUri(int mediaId){
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, I_COLUMNS, MediaStore.Audio.Media._ID + "=" + mediaId, null, sortOrder);		
		if(cursor == null || cursor.getCount()==0){
			closeCursor(cursor);
			return false;
		}else{
			cursor.close();
			return true;
		}
	}
	
	/**
	 * The shared fields are read through the cached indexes, but the source column has to be
	 * looked up for each row, because its name holds the URI of the store the row came from.
	 */
	private MediaInfo getMediaInfoFromCursor(Cursor cursor){
		MediaInfo info = new MediaInfo();
				
		info.id = cursor.getInt(colIdIndex);
		info.albumId = cursor.getInt(colAlbumIdIndex);
		info.artistId = cursor.getInt(colArtistIdIndex);
		info.isAlarm = cursor.getInt(colIsAlarmIndex);
		info.isMusic = cursor.getInt(colIsMusicIndex);
		info.isNotification = cursor.getInt(colIsNotifIndex);
		info.isRingtone = cursor.getInt(colIsRingIndex);
		info.duration = cursor.getInt(colDurationIndex);
		
		info.title = cursor.getString(colTitleIndex);
		info.titleKey = cursor.getString(colTitleKeyIndex);
		info.album = cursor.getString(colAlbumIndex);
		info.albumKey = cursor.getString(colAlbumKeyIndex);
		info.artist = cursor.getString(colArtistIndex);
		info.artistKey = cursor.getString(colArtistKeyIndex);
		info.fullPath = cursor.getString(colDataIndex);
		
		// If the internal URI column is found, the row came from the internal store; otherwise the
		// external URI column is tried.
		int uriIndex = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
		if(uriIndex == -1){
			uriIndex = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
			info.isInternal = false;
		}else{
			info.isInternal = true;
		}
		
		
		// When neither URI column is present, as for a cursor without that projection, a query
		// decides the store and the URI is built from it.
		if(uriIndex == -1){
			info.isInternal = isInternalUri(info.id);
			info.uri = Uri.withAppendedPath(info.isInternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(info.id));			
		}else{
			// The column's value is the quoted store URI itself, so an internal row with id 42
			// gives the internal audio URI followed by /42.
			info.uri = Uri.parse(cursor.getString(uriIndex) + "/" + info.id);
		}
		
		// The key must match a contact's custom_ringtone string exactly. The vector is cloned so
		// that changes to the returned list leave the map unchanged, though the ContactInfo
		// objects stay shared.
		if(contactMap.containsKey(info.uri.toString())){
			info.contactList = (Vector<ContactInfo>) contactMap.get(info.uri.toString()).clone();
		}else{
			info.contactList = null;
		}
		
		return info;
	}
	
	/**
	 * The filter string is built before any cursor is closed. Closing the old internal cursor also
	 * matters when internal audio is excluded: its stale reference then reads as closed and is
	 * left out of the merge.
	 */
	private void refreshMergeCursor(){		
		String where = getFilters();
		
		closeCursor(intCursor);		
		closeCursor(extCursor);		
		closeCursor(mergeCursor);
		
		extCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, E_COLUMNS, where, null, sortOrder);
		
		// Both queries use the same WHERE clause and sort order. MergeCursor places all external
		// rows before the internal ones, so the sort applies within each store only.
		if(isIncludeInternal){
			intCursor = contentResolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, I_COLUMNS, where, null, sortOrder);
		}
		
		boolean isOpenExt = (extCursor != null && !extCursor.isClosed());
		boolean isOpenInt = (intCursor != null && !intCursor.isClosed());
		
		if(isOpenExt && isOpenInt)
			mergeCursor = new MergeCursor(new Cursor[]{extCursor, intCursor});
		else if(isOpenExt)
			mergeCursor = new MergeCursor(new Cursor[]{extCursor});
		else
			mergeCursor = new MergeCursor(new Cursor[]{intCursor});
	}	
	
	/**
	 * Called only from initialize(); the indexes stay valid after later rebuilds because both
	 * projections are fixed and share the same column order.
	 */
	private void assignColIndex(){	
		colIdIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media._ID);
		colDataIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		colTitleIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		colTitleKeyIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.TITLE_KEY);
		colArtistIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		colArtistKeyIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY);
		colArtistIdIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
		colAlbumIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		colAlbumIdIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		colAlbumKeyIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY);
		colDurationIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		colIsAlarmIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
		colIsMusicIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
		colIsNotifIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
		colIsRingIndex = mergeCursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
	}
	
	/**
	 * Only the stored values are cleared; the list changes at the next refresh().
	 */
	public void clearFilters(){
		filterSongName = null;
		filterType = null;
	}
	
	/**
	 * Every contact with a non-empty custom ringtone is blanked one at a time. Then a single
	 * refresh() reloads the map and list, and it runs only if the contact query returned rows.
	 */
	public void clearCustomRingtoneFromContact(){
		Cursor cur = contentResolver.query(Utility.getContactContentUri(), new String[]{ "_id", "custom_ringtone" }, null, null, null);
		int idIndex = -1;
		int ringtoneIndex = -1;
		
		if(cur.moveToFirst()){
			idIndex = cur.getColumnIndex("_id");
			ringtoneIndex = cur.getColumnIndex("custom_ringtone");
			
			do{
				String uri = cur.getString(ringtoneIndex);
				int id = cur.getInt(idIndex);
				if(uri != null && uri.length() > 0){
					unassignRingtoneFromContact(id);
				}
			}while(cur.moveToNext());
			
			refresh();
		}
		
		cur.close();	
	}
	
	/**
	 * Writes an empty string, which assignContactMap() and clearCustomRingtoneFromContact() both
	 * treat as having no ringtone.
	 */
	public void unassignRingtoneFromContact(int contactId){
		ContentValues values = new ContentValues(1);
		values.put("custom_ringtone", "");
		contentResolver.update(ContentUris.withAppendedId(Utility.getContactContentUri(), contactId), values, null, null);
	}
	
	/**
	 * Only the id, title, album and artist are written, to the store chosen by isInternal and
	 * matched by id. The list is then rebuilt, but the contact map is not reloaded.
	 */
	public void updateAudio(MediaInfo mediaInfo){		
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.Audio.Media._ID, mediaInfo.id);
		values.put(MediaStore.Audio.Media.TITLE, mediaInfo.title);
		values.put(MediaStore.Audio.Media.ALBUM, mediaInfo.album);
		values.put(MediaStore.Audio.Media.ARTIST, mediaInfo.artist);
		
		Uri uri = mediaInfo.isInternal ? 
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI : 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		contentResolver.update(uri, values, MediaStore.Audio.Media._ID + "=" + mediaInfo.id, null);
		
		refreshMergeCursor();
		notifyListChanged();
	}
	
	/**
	 * isSuccess becomes true only if the store delete and file removal throw nothing; the list is
	 * rebuilt and listeners are notified even after a failure.
	 */
	public boolean deleteAudio(MediaInfo mediaInfo){		
		boolean isSuccess = false;
		try{
			Uri uri = mediaInfo.isInternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			
			contentResolver.delete(uri, MediaStore.Audio.Media._ID + "=" + mediaInfo.id, null);
			
			File f = new File(mediaInfo.fullPath);
			if(f.exists())
				f.delete();
			
			isSuccess = true;
		}catch(Exception ex){
		}
		
		refreshMergeCursor();
		notifyListChanged();
		return isSuccess;	
	}
	
	/**
	 * The caller's object is changed in place before it is written back through updateAudio().
	 */
	public void renameTitle(String newTitle, MediaInfo mediaInfo){
		mediaInfo.title = newTitle;
		updateAudio(mediaInfo);
	}
	
	/**
	 * The title condition always comes first, so every later clause can start with AND. Rows with
	 * an empty title are always excluded. With no filterType set, as after clearFilters(), rows of
	 * every type are kept.
	 */
	private String getFilters(){
		// With filterType MUSIC and key rock, the result is: title != ''  AND is_music=1 AND
		// ((title LIKE '%rock%') OR (artist LIKE '%rock%') OR (album LIKE '%rock%')).
		final String strOp = " AND ";
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(MediaStore.Audio.Media.TITLE).append(" != '' ");		
		if(filterType == null){
		}else if(filterType.equals(Utility.FILTER_TYPE.MUSIC)){
			strBuilder
				.append(strOp)
				.append(MediaStore.Audio.Media.IS_MUSIC).append("=1");
		}else if(filterType.equals(Utility.FILTER_TYPE.RINGTONE)){
			strBuilder
				.append(strOp)
				.append(MediaStore.Audio.Media.IS_RINGTONE).append("=1");
		}else if(filterType.equals(Utility.FILTER_TYPE.ALBUM)){
			strBuilder
				.append(strOp)
				.append(MediaStore.Audio.Media.IS_ALARM).append("=1");
		}else if(filterType.equals(Utility.FILTER_TYPE.NOTIFICATION)){
			strBuilder
				.append(strOp)
				.append(MediaStore.Audio.Media.IS_NOTIFICATION).append("=1");
		}else if(filterType.equals(Utility.FILTER_TYPE.RECORDING)){
			// Keeps audio MIME types that also contain amr or 3gp.
			strBuilder
				.append(strOp)
				.append(MediaStore.Audio.Media.MIME_TYPE).append(" LIKE '%audio%'")
				.append(" AND ( ")
				.append(MediaStore.Audio.Media.MIME_TYPE).append(" LIKE '%amr%'")
				.append(" OR ")
				.append(MediaStore.Audio.Media.MIME_TYPE).append(" LIKE '%3gp%' ")
				.append(" ) ");
		}
		
		if(filterSongName != null){
			strBuilder
				.append(strOp)
				.append("((").append(MediaStore.Audio.Media.TITLE).append(" LIKE '%").append(filterSongName).append("%')")
				.append(" OR (").append(MediaStore.Audio.Media.ARTIST).append(" LIKE '%").append(filterSongName).append("%')")
				.append(" OR (").append(MediaStore.Audio.Media.ALBUM).append(" LIKE '%").append(filterSongName).append("%'))");			
		}
		return strBuilder.toString();
	}
	
	/**
	 * Listeners are called in the order they registered, on the caller's thread.
	 */
	private void notifyListChanged(){		
		for(int i = 0; i < listeners.size(); i++){
			listeners.elementAt(i).onListChanged();
		}
	}
	
	private boolean isRegisteredChangedListener(IChangedListener lsn){
		for(int i = 0; i < listeners.size(); i++){
			if(listeners.elementAt(i) == lsn)
				return true;
		}
		return false;
	}
	
	/**
	 * Matching is by identity, so registering the same object twice returns false and adds
	 * nothing.
	 */
	public boolean registerChangedListener(IChangedListener lsn){
		if(!isRegisteredChangedListener(lsn)){
			listeners.add(lsn);
			return true;
		}
		return false;
	}
	
	public void unregisterChangedListener(IChangedListener lsn){
		for(int i = 0; i < listeners.size(); i++){
			if(listeners.elementAt(i) == lsn){
				listeners.remove(lsn);
				break;
			}
		}
	}
	
	/**
	 * The map is emptied first, so contacts whose ringtone was removed since the last load drop
	 * out.
	 */
	private void assignContactMap(){
		unassignContactMap();	
		
		Cursor cur = contentResolver.query(Utility.getContactContentUri(), new String[]{ "_id", "display_name", "custom_ringtone" }, null, null, null);
		int idIndex = -1;
		int displayNameIndex = -1;
		int ringtoneIndex = -1;
		
		if(cur.moveToFirst()){
			idIndex = cur.getColumnIndex("_id");
			displayNameIndex = cur.getColumnIndex("display_name");
			ringtoneIndex = cur.getColumnIndex("custom_ringtone");
			
			do{
				int id = cur.getInt(idIndex);
				String uri = cur.getString(ringtoneIndex);
				String displayName = cur.getString(displayNameIndex);
				
				// Inside the do-while, continue jumps to moveToNext(), so contacts without a
				// ringtone are skipped without ending the loop.
				if(uri == null || uri.length()<=0)
					continue;
				
				ContactInfo cInfo = new ContactInfo();
				cInfo.name = displayName;
				cInfo.uri = uri;
				cInfo.id = id;
				
				// Contacts that share a ringtone URI are grouped; two contacts using the same file
				// end up in one vector of size two.
				if(contactMap.containsKey(uri)){
					contactMap.get(uri).addElement(cInfo);
				}else{
					Vector<ContactInfo> list = new Vector<ContactInfo>();
					list.addElement(cInfo);
					contactMap.put(uri, list);
				}
				
			}while(cur.moveToNext());
		}
		
		cur.close();	
	}
	
	private void unassignContactMap(){
		if(contactMap.isEmpty())
			return;
		
		contactMap.clear();
	}
	
	private void closeCursor(Cursor cursor){
		if(cursor != null)
			cursor.close();
	}
}
