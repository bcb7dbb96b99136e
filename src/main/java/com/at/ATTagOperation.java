package com.at;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One hit to send or store: either params whose URL {@link ATTag} builds when it sends, or a ready
 * URL. A hit read back from the database keeps its row id and the time it was made.
 */
public class ATTagOperation {

	/**
	 * The id of a hit that has no database row yet.
	 */
	public static final int NULL = -1;

	private final ATParams params;
	private String url;
	private final int id;
	/**
	 * When the hit was made, in milliseconds since the epoch.
	 */
	private final long timestamp;

	/**
	 * @param sendOnly true when the hit is not to be stored if it fails (OfflineModeNever,
	 * sendNow). ATTag decides this by its own mode, so the flag is not kept.
	 */
	public ATTagOperation(final ATParams params, final boolean sendOnly, final int id) {
		this(params, "", id, System.currentTimeMillis());
	}

	public ATTagOperation(final String url) {
		this(null, url, NULL, System.currentTimeMillis());
	}

	public ATTagOperation(final String url, final boolean sendOnly, final int id) {
		this(null, url, id, System.currentTimeMillis());
	}

	/**
	 * A hit stored in the database, with its row id and time.
	 */
	public ATTagOperation(final String url, final int id, final long timestamp) {
		this(null, url, id, timestamp);
	}

	private ATTagOperation(final ATParams params, final String url, final int id,
			final long timestamp) {
		this.params = params;
		this.url = url;
		this.id = id;
		this.timestamp = timestamp;
	}

	/**
	 * The row {@link ATDbHelper#insertUrl(ATTagOperation)} stores: url and time_stamps. SQLite
	 * gives a new row its _id, so rowId (0 there) is not used.
	 */
	public ContentValues getContentValue(final int rowId) {
		final ContentValues values = new ContentValues();
		values.put(ATDbHelper.URL, url);
		values.put(ATDbHelper.TIME_STAMPES, timestamp);
		return values;
	}

	public int getId() {
		return id;
	}

	public ATParams getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * True for sendNow's operation: no params and an empty URL, so nothing to send or store.
	 */
	public boolean isEmpty() {
		return params == null && TextUtils.isEmpty(url);
	}
}
