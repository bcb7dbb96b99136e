package com.at;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * <b>Xiti Mobile Tagging : </b> <br>
 * ATTag is a singleton that sends hits to Xiti Mobile.<br>
 * To send a HIT, it is a two-step process: <br>
 * 1) using one of the {@code init} methods to initialise the class<br>
 * 2) using {@link ATTag#tagPage(ATParams)} to send data <br>
 * <br>
 * Depending on the {@link OfflineMode}, hits that cannot be sent are saved offline
 * and sent again with the next hit or with {@link ATTag#sendNow()}.
 */
public class ATTag {

	public static final String LOG_TAG = "ATXITI";
	private ATDbHelper dbHelper;
	private ATReachability mReachability;
	private ATPhoneInformation phoneInfo;
	private static final String BASE_AT_URL = "/hit.xitif";
	public OfflineMode offlinemode;
	private String subdomain;
	private String siteId;
	private String subsiteId;
	private String logdomain;
	private static final String VTAG = "1.1.012";
	private String protocolUrl = "http";
	private static boolean OPEN_DEBUG_URL = false;

	/**
	 * A single worker thread, so queued operations run one at a time and in order, off the
	 * caller's thread.
	 */
	private final ScheduledThreadPoolExecutor mAsyncLoader = new ScheduledThreadPoolExecutor(1);

	/**
	 * OfflineModeAlways : hits are only saved offline
	 * OfflineModeRequired : hits are sent, and saved offline when they cannot be sent
	 * OfflineModeNever : hits are sent and never saved offline
	 */
	public static enum OfflineMode {
		OfflineModeNever, OfflineModeRequired, OfflineModeAlways
	}

	// Statics
	private static ATTag INSTANCE = null;

	/**
	 * Although a Stack, it is used as a FIFO queue: add inserts at index 0 and pop takes from the
	 * end, so the oldest operation is sent first.
	 */
	private final Stack<ATTagOperation> mThingsToLoad = new Stack<ATTagOperation>();

	/**
	 * Each run pops at most one operation, and add schedules one run per operation. After stop()
	 * clears the stack, any remaining runs find it empty and do nothing.
	 */
	private final Runnable mPopStackRunnable = new Runnable() {
		@Override
		public void run() {

			ATTagOperation operation = null;
			synchronized (mThingsToLoad) {
				if (!mThingsToLoad.empty()) {
					operation = mThingsToLoad.pop();
				}
			}

			if (operation != null) {
				runSendOrSaveHits(operation);
			}
		}
	};

	SimpleDateFormat localTimePattern = new SimpleDateFormat("HH'x'mm'x'ss");

	/**
	 *
	 * @param context
	 * @param subdomain the subdomain
	 * @param siteId the site id
	 * @param subsiteId optional subsite id
	 * @param offlinemode the offline mode
	 */
	private ATTag(final Context context, final String subdomain,
			final String siteId, final String subsiteId, final OfflineMode offlinemode)
					{
		this.subdomain = subdomain;
		this.siteId = siteId;
		this.subsiteId = subsiteId;
		this.offlinemode = offlinemode;
		this.logdomain = ".xiti.com";
		initDatabase(context);
		mReachability = new ATReachability(context);
		phoneInfo = new ATPhoneInformation(context);
					}

	/**
	 * Add this operation to the stack of things to load.
	 */
	private void add(final ATTagOperation operation) {
		try{
			synchronized (mThingsToLoad) {
				mThingsToLoad.add(0, operation);
			}
			// Once stop() has shut the executor down, execute throws. The exception is swallowed
			// below, and the operation stays in the stack unsent.
			mAsyncLoader.execute(mPopStackRunnable);
		} catch (final Exception e){ // Don't add operations if stacks can't accept it (ThreadPoolExecutor.AbortPolicy)
		}
	}

	/**
	 * Appends the given time in milliseconds as seconds with their decimal fraction
	 */
	public static void addTimestampUnix(final StringBuilder sb, final long para_ts)
	{
		// Example: 1234567 ms gives dbl 1234.567 and lTs 1234. The fraction, taken from the
		// milliseconds left over (567 / 1000.0), has the text "0.567", never in exponent form; it
		// loses its leading "0", so the result is "1234.567". A whole second gives "1234.0".
		final double dbl = ((double) para_ts) / 1000;
		final long lTs = (long) dbl;
		sb.append(lTs);
		String sDbl = Double.toString((para_ts - lTs * 1000) / 1000.0);
		sDbl = (sDbl.length() > 1) ? sDbl.substring(1) : "";
		sb.append(sDbl);
	}

	private String buildUrl(final ATParams params)
	{
		final StringBuilder sb = new StringBuilder(protocolUrl);
		sb.append("://").append(this.subdomain).append(this.logdomain).append(
				BASE_AT_URL).append("?s=").append(this.siteId).append(
				"&vtag=").append(VTAG);
		if (params != null) {
			sb.append(params.toString());
			// The configured subsite is sent as s2 only when the params carry no level 2 of their
			// own, so a per-hit level 2 takes precedence.
			if (!params.hasLevel2() && !TextUtils.isEmpty(subsiteId)) {
				sb.append('&').append(ATParams.KEY.S2).append('=');
				sb.append(URLEncoder.encode(subsiteId));
			}
		} else if (!TextUtils.isEmpty(subsiteId)) {
			sb.append('&').append(ATParams.KEY.S2).append('=');
			sb.append(URLEncoder.encode(subsiteId));
		}
		sb.append(phoneInfo);
		sb.append('&').append(ATParams.KEY.NA).append('=');
		addTimestampUnix(sb, System.currentTimeMillis());
		// hl is local wall-clock time, e.g. 14:05:09 becomes "14x05x09".
		// SimpleDateFormat is not thread-safe, and URLs are built on the worker and callers' threads
		final String dateText;
		synchronized (localTimePattern) {
			dateText = localTimePattern.format(new Date());
		}
		sb.append('&').append(ATParams.KEY.HL).append('=').append(URLEncoder.encode(dateText));
		return sb.toString();

	}

	private void deleteSingleHitsFromDatabase(final int value)
	{
		dbHelper.deleteUrl(value);
	}

	private boolean doRequest(final String url)
	{
		// This is true whenever any response comes back, whatever its status code. Only a null
		// response or an exception counts as failure.
		boolean ret = false;
		final HttpGet request = new HttpGet(url);
		try
		{
			final ATHttpManager httpManager = ATHttpManager
			.getHttpManager();
			final HttpResponse response = httpManager.execute(request);
			if (response == null) {
				outputLog("AT.RequestNoResponse(" + url + ")", 1);
				return ret;
			}
			outputLog("AT.RequestSent " + response.getStatusLine().getStatusCode() + " url("
					+ url + ")", 1);
			ret = true;
		} catch (final ClientProtocolException e) {
			outputLog("ClientProtocolException AT.doRequest(" + url + ") !", e);
		} catch (final IOException e) {
			outputLog("IOException AT.doRequest(" + url + ") !", e);
		} finally {
			// The request is aborted on every path, including success, because the response body
			// is never read.
			request.abort();
		}
		return ret;

	}

	/**
	 *
	 * @param context
	 * @param subDomain resource id of the subdomain
	 * @param siteId resource id of the site id
	 * @return {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final int subDomain,
			final int siteId) {
		return init(context, context.getResources().getString(subDomain),
				context.getResources().getString(siteId), null);
	}

	/**
	 *
	 * @param context
	 * @param subDomain resource id of the subdomain
	 * @param siteId resource id of the site id
	 * @param subSiteId resource id of the subsite id
	 * @return  {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final int subDomain,
			final int siteId, final int subSiteId) {
		return init(context, context.getResources().getString(subDomain),
				context.getResources().getString(siteId), context
				.getResources().getString(subSiteId));
	}

	/**
	 *
	 * @param context
	 * @param subDomain resource id of the subdomain
	 * @param siteId resource id of the site id
	 * @param subSiteId resource id of the subsite id
	 * @param offlinemodeValue :  {@link OfflineMode}
	 * @return {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final int subDomain, final int siteId,
			final int subSiteId, final OfflineMode offlinemodeValue) {
		return init(context, context.getResources().getString(subDomain),
				context.getResources().getString(siteId), context
				.getResources().getString(subSiteId), offlinemodeValue);
	}

	/**
	 *
	 * @param context
	 * @param subDomain resource id of the subdomain
	 * @param siteId resource id of the site id
	 * @param offlinemode :  {@link OfflineMode}
	 * @return {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final int subDomain, final int siteId,
			final OfflineMode offlinemode) {
		return init(context, context.getResources().getString(subDomain),
				context.getResources().getString(siteId), null, offlinemode);
	}

	/**
	 *
	 * @param context
	 * @param subDomain the subdomain
	 * @param siteId the site id
	 * @return  {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final String subDomain,
			final String siteId) {
		// Only the first init call builds the instance. Later calls, even with other ids or
		// another mode, return it unchanged, so use the setters to change it. This overload uses
		// OfflineModeNever.
		if (INSTANCE == null) {
			INSTANCE = new ATTag(context, subDomain,
					siteId, null,
					OfflineMode.OfflineModeNever);
		}
		return INSTANCE;

	}

	/**
	 *
	 * @param context
	 * @param subDomain the subdomain
	 * @param siteId the site id
	 * @param subSiteId optional subsite id
	 * @return {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final String subDomain,
			final String siteId, final String subSiteId) {
		if (INSTANCE == null) {
			INSTANCE = new ATTag(context, subDomain,
					siteId, subSiteId,
					OfflineMode.OfflineModeNever);
		}
		return INSTANCE;
	}

	/**
	 *  Make call to this initialization class
	 * @param context : the application's context
	 * @param subdomain the subdomain
	 * @param siteId the site id
	 * @param subsiteId the sub site, sent as level 2 when the parameters have none
	 * @param mode parameter to set offlinemode
	 * @return {@link ATTag} the class manager for send hits
	 */
	public static ATTag init(final Context context, final String subdomain,
			final String siteId, final String subsiteId,
			final OfflineMode mode) {
		if (INSTANCE == null) {
			INSTANCE = new ATTag(context, subdomain, siteId, subsiteId,
					mode);
		}
		return INSTANCE;
	}

	private void initDatabase(final Context context)
	{
		dbHelper = new ATDbHelper(context);
	}

	private void launchRequest(final ATParams params)
	{
		// OfflineModeAlways stores the hit on the caller's thread without queuing it. The other
		// modes go through the executor.
		if (this.offlinemode == OfflineMode.OfflineModeAlways) {
			// The network is marked "offline" before the URL is built, so the stored hit records
			// it.
			params.setNetwork("offline");
			saveHit(buildUrl(params));
		}
		else if (this.offlinemode == OfflineMode.OfflineModeRequired) {
			add(new ATTagOperation(params, false, ATTagOperation.NULL));
		}
		else if (this.offlinemode == OfflineMode.OfflineModeNever) {
			add(new ATTagOperation(params, true, ATTagOperation.NULL));
		}
	}

	/**
	 * static method for send logs
	 * @param message
	 * @param level
	 */
	public static void outputLog(final String message, final int level) {
		if (level == 1) {
			if (OPEN_DEBUG_URL) {
				Log.d(LOG_TAG, "AT Debug Info :"+message);
			}
		}

	}

	/**
	 * static method for send logs error
	 * @param message
	 * @param e Exception
	 */
	public static void outputLog(final String message, final Exception e) {

		Log.d( ATTag.LOG_TAG, "AT Exception :" + message + " \t  Error message :" + e.getMessage());

	}

	private void runSendOrSaveHits(final ATTagOperation operation) {

		// When the network is unreachable, stored hits stay where they are and only the new hit
		// may be saved. Otherwise the stored hits are replayed first, and the first failure stops
		// the replay. The new hit is then saved rather than sent ahead of them.
		final ATReachability.NetworkStatus status = mReachability.currentReachbilityStatus();
		if (status == ATReachability.NetworkStatus.NotReachable) {
			saveOfflineHit(operation);
		} else {
			boolean hasFailed = false;
			final List<ATTagOperation> list = dbHelper.getWaitTask();
			for (final ATTagOperation element : list) {
				final boolean result = sendHits(element);
				if (!result) {
					hasFailed = true;
					break;
				}
			}
			if (!hasFailed) {
				// sendNow queues an operation whose url is empty and which has no params. When
				// isEmpty holds, nothing new is sent or saved, and the pass only replays stored
				// hits.
				if (!operation.isEmpty()) {
					final ATParams params = operation.getParams();
					if (params != null) {
						params.setNetwork(offlinemode, status);
						// The URL is rebuilt at send time, so na, hl and the network value reflect
						// the moment of sending, not of tagging.
						operation.setUrl(buildUrl(params));
					}

					final boolean result = sendHits(operation);
					if (!result) {
						saveOfflineHit(operation);
					}
				}
			} else if (!operation.isEmpty()) {
				saveOfflineHit(operation);
			}

		}
		// The database is closed after every pass, whichever branch ran.
		dbHelper.close();
	}

	private void saveHit(final ATTagOperation operation)
	{
		// Only new operations, with id NULL, are inserted. An operation that already has a
		// database id is never stored twice.
		if (operation.getId() == ATTagOperation.NULL) {
			final ATParams params = operation.getParams();
			if (params != null) {
				params.setNetwork("offline");
				operation.setUrl(buildUrl(params));
			}

			// A url without "http", such as sendNow's empty one, is never written to the database.
			if (operation.getUrl().indexOf("http", 0) != -1) {
				dbHelper.insertUrl(operation);
			}
		}
	}

	private void saveHit(final String url)
	{
		dbHelper.insertUrl(url);
	}

	private void saveOfflineHit(final ATTagOperation operation)
	{
		// In OfflineModeNever, unsent hits are dropped.
		if (offlinemode != OfflineMode.OfflineModeNever) {
			saveHit(operation);
		}
	}

	private boolean sendHits(final ATTagOperation operation)
	{
		final boolean success = doRequest(operation.getUrl());
		// The stored row is deleted only after a successful send. New hits have no row to delete.
		if (operation.getId() != ATTagOperation.NULL & success) {
			deleteSingleHitsFromDatabase(operation.getId());
		}
		return success;
	}

	/**
	 * Sends the hits saved offline
	 */
	public static void sendNow()
	{
		// Before init, this only logs. Nothing is queued or saved.
		if (INSTANCE == null) {
			outputLog("Error when trying to use ATTag", new IllegalStateException("ATTag must be initialized before use."));
		} else {
			INSTANCE.add(new ATTagOperation("", true, ATTagOperation.NULL));
		}
	}

	/**
	 * Sends or saves a hit depending on the {@link ATTag.OfflineMode}
	 * @param params the set of parameters to send
	 */
	public static void tagPage(final ATParams params)
	{
		if (INSTANCE == null) {
			outputLog("Error when trying to use ATTag", new IllegalStateException("ATTag must be initialized before use."));
		} else {
			INSTANCE.launchRequest(params);
		}
	}
	/**Delete the HIT's offline saved.
	 *
	 * @param maxValue The limit of the HIT's deleted
	 */
	public void deleteHitsOffline(final int maxValue)
	{
		dbHelper.deleteUrls(maxValue);
	}

	/**
	 * Give the date of the hit realised
	 * @param nbHits the table id for find the date of hits
	 * @return the date of the HIT selected, or null if there is none
	 */
	public Date getDateFromHit(final int nbHits)
	{

		final String numHit = dbHelper.getHitTimestamp(nbHits);
		Date date = null;
		if (numHit != null) {
			// The stored value is read as milliseconds since the epoch. A non-numeric value throws
			// NumberFormatException.
			final long longDate = Long.parseLong(numHit);
			date = new Date(longDate);
		}
		return date;
	}

	/**
	 * Return the number of HIT's offline
	 * @return the number of HIT lines in the database
	 */
	public int getNbHitsOffline()
	{
		return dbHelper.getCount();
	}

	public String getUniqueId()
	{
		return phoneInfo.getUniqueId();
	}

	/**
	 * Sets the log domain appended to the subdomain in the url
	 * @param logdomain the logdomain of the AT domain
	 */
	public void setLogDomain(final String logdomain)
	{
		this.logdomain = logdomain;
	}


	public void setModeDebug(final boolean mode)
	{
		// This is static, so it affects every level-1 log. Exception logs at outputLog(String,
		// Exception) print regardless.
		OPEN_DEBUG_URL = mode;
	}

	public void setModeHttps(final boolean mode)
	{
		if (mode) {
			this.protocolUrl = "https";
		} else {
			this.protocolUrl = "http";
		}
	}

	public void setOfflineMode(final OfflineMode mode)
	{
		this.offlinemode = mode;
	}

	public void setSiteId(final String siteId)
	{
		this.siteId = siteId;
	}


	public void setSubDomain(final String subdomain)
	{
		this.subdomain = subdomain;
	}

	/**
	 * This method stop the Asyncloader thread
	 */
	public void stop() {
		// The executor is shut down for good and INSTANCE is not reset. Later init calls return
		// this stopped instance, whose add calls are rejected.
		synchronized (mThingsToLoad) {
			mThingsToLoad.clear();
			mAsyncLoader.shutdownNow();
			if (dbHelper.isOpen()) {
				dbHelper.close();
			}
		}
	}

}
