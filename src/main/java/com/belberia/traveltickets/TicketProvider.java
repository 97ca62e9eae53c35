/*
 * Exposes day and price records through Android's content-provider interface, routing each request
 * by its uriMatcher code to the DayDao or PriceDao method for that URI shape. Every entry point
 * first calls ensureInitialized, which loads settings and creates the two DAOs once per provider
 * instance. After writes, notifications go to the base day or price URI and, where a row id
 * results, to that row's URI, so cursors registered in query can refresh. Static fields hold the
 * authority, base URIs and MIME types shared by all instances.
 */
package com.belberia.traveltickets;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import app.util.TextBuilder;

public abstract class TicketProvider extends ContentProvider {

	// Constants used by the Uri matcher to determine specific URI types. 
	private static final int DAYS = 1;
	private static final int DAY_BY_ID = 2;
	private static final int DAY_BY_DATE = 3;

	private static final int PRICES = 11;
	private static final int PRICE_BY_ID = 12;
	private static final int PRICE_BY_CODE = 13;

	// URI authority and prefix to handle content URIs: content://<authority>/prefix
	protected static String prefix = "";
	protected static String authority = "com.belberia.traveltickets.provider";

	// UriMatcher used to match against incoming requests
	public static UriMatcher uriMatcher;

	/**
	 * These URIs are built from authority during class initialisation, so later assignments to
	 * authority do not change them.
	 */
	public static Uri contentUri = Uri.parse(TextBuilder.of("content://").append(authority).toString());
	
	// DDay URI content for providing DDay data
	public static Uri dayUri = Uri.parse(TextBuilder.of("content://").append(authority).append("/").append("day").toString());
	protected static String dayDirType = "vnd.android.cursor.dir/vnd.dah.traveltickets.day";
	protected static String dayItemType = "vnd.android.cursor.item/vnd.dah.traveltickets.day";

	// Price URI content for providing price data
	public static Uri priceUri = Uri.parse(TextBuilder.of("content://").append(authority).append("/").append("price").toString());
	protected static String priceDirType = "vnd.android.cursor.dir/vnd.dah.traveltickets.price";
	protected static String priceItemType = "vnd.android.cursor.item/vnd.dah.traveltickets.price";

	// reference to the database used by this content provider
	protected DayDao dayTable;
	protected PriceDao priceTable;

	/**
	 * Static so callers need only a Context; notifies the price base URI and then the day base
	 * URI.
	 */
	public static void notifyChanges(Context context) {
		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(priceUri, null);
		resolver.notifyChange(dayUri, null);
	}

	/**
	 * Each DAO is created only while its field is null, so repeated calls reuse them, but settings
	 * initialisation runs on every call.
	 */
	public void ensureInitialized(Context ctx) {
		AppSettings.initSettings(ctx);
		
		if (dayTable == null) {
			dayTable = new DayDao(ctx);
		}
		if (priceTable == null) {
			priceTable = new PriceDao(ctx);
		}
	}

	@Override
	// Deletes matching entries from the DB
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		Uri resUri = null;
		long ItemId = 0, resId = 0;
		ensureInitialized(getContext());

		// URIs with no delete case, including DAYS and PRICES, return -1 and send no notification.
		switch (uriMatcher.match(uri)) {

		case DAY_BY_DATE: {
			resUri = dayUri;
			// Date-based deletes pass the caller's selection through; the URI path is not read.
			resId = dayTable.deleteDays(selection, selectionArgs);
			break;
		}
		case DAY_BY_ID: {
			resUri = dayUri;
			// Path segment 1 is the row id, e.g. .../day/42 gives 42; a non-numeric segment throws
			// NumberFormatException.
			ItemId = Long.parseLong(uri.getPathSegments().get(1));
			resId = dayTable.deleteDayById(ItemId);
			break;
		}
		case PRICE_BY_CODE: {
			resUri = priceUri;
			// The price code comes from selection here, whereas query and update take it from the
			// path.
			resId = priceTable.deletePriceByCode(selection);
			break;
		}
		case PRICE_BY_ID: {
			resUri = priceUri;
			ItemId = Long.parseLong(uri.getPathSegments().get(1));
			resId = priceTable.deletePriceById(ItemId);
			break;
		}
		default:
			return -1;
		}

		// Notify the Content resolver of the changes
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(resUri, null);

		// Notify about changes of specific items
		if ((resUri != null) && (resId >= 0) && (resId != ItemId)) {
			Uri resSpecificItem = ContentUris.withAppendedId(resUri, resId);
			resolver.notifyChange(resSpecificItem, null);
		}

		// Callers get 1 for a non-negative DAO result, 0 for a negative one, and -1 only from the
		// default case.
		return (resId < 0 ? 0 : 1);
	}

	@Override
	// Returns the content mime type for a given URI
	public String getType(Uri uri) {
		// Date and code URIs report single-item types even though they address a row by value
		// rather than by id.
		switch (uriMatcher.match(uri)) {
		case DAYS:
			return dayDirType;
		case DAY_BY_ID:
		case DAY_BY_DATE:
			return dayItemType;
		case PRICES:
			return priceDirType;
		case PRICE_BY_CODE:
		case PRICE_BY_ID:

			return priceItemType;
		default:
			throw new IllegalArgumentException("Unknown (type) URI " + uri);
		}
	}

	@Override
	// Inserts a new record
	public Uri insert(Uri uri, ContentValues values) {

		long ItemId;
		Uri resUri = null;
		ensureInitialized(getContext());

		// Every day or price URI shape is accepted; the target row is chosen from the values, not
		// from the path.
		switch (uriMatcher.match(uri)) {
		case DAY_BY_ID:
		case DAYS:
		case DAY_BY_DATE: {
			// If values has no "date" entry, getAsString returns null and trim throws
			// NullPointerException; whitespace is stripped before the upsert.
			String date = values.getAsString("date").trim();
			ItemId = dayTable.upsertDay(date, values);
			resUri = dayUri;
			break;
		}
		case PRICE_BY_CODE:
		case PRICE_BY_ID:
		case PRICES: {
			// The price is keyed by the trimmed "_title" value, with the same missing-key
			// behaviour as the date.
			String code = values.getAsString("_title").trim();
			ItemId = priceTable.savePrice(code, values);
			resUri = priceUri;
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown (insert) URI " + uri);
		}

		// If everything is OK we return an uri of the inserted item (using 'ItemId')
		if (ItemId > 0) {

			resUri = ContentUris.withAppendedId(resUri, ItemId);
			ContentResolver resolver = getContext().getContentResolver();
			resolver.notifyChange(resUri, null);
			return resUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	// Returns a cursor after queries the DB for a specific Content URI
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ensureInitialized(getContext());

		// Execute a different query according to the path
		Cursor c = null;

		switch (uriMatcher.match(uri)) {
		case DAY_BY_ID: {
			// The id is parsed as an int from path segment 1 and then widened to long.
			long ItemId = Integer.parseInt(uri.getPathSegments().get(1));
			c = dayTable.queryDayById(ItemId);
			break;
		}
		case DAYS: {
			c = dayTable.queryDays(selection);
			break;
		}
		case DAY_BY_DATE: {
			// These queries pass selection straight to the DAO; projection, selectionArgs and
			// sortOrder are not used.
			c = dayTable.queryDayByDate(selection);
			break;
		}
		case PRICE_BY_ID: {
			long ItemId = Integer.parseInt(uri.getPathSegments().get(1));
			c = priceTable.getPriceById(ItemId);
			break;
		}
		case PRICE_BY_CODE: {
			// The code is taken from path segment 2, not from selection.
			String priceCode = uri.getPathSegments().get(2);
			c = priceTable.getPriceByCode(priceCode);
			break;
		}
		case PRICES: {
			c = priceTable.getPrices(selection);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown (query) URI " + uri);
		}

		// Registering the request URI lets notifications sent for it mark this cursor stale.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	// Updates existing records in the database.
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// resId starts at -1, so DAYS and PRICES, which call no DAO, return 0.
		long itemId = 0, resId = -1;

		Uri resUri = null;
		ensureInitialized(getContext());

		switch (uriMatcher.match(uri)) {
		case DAY_BY_ID: {
			resUri = dayUri;
			itemId = Long.parseLong(uri.getPathSegments().get(1));
			resId = dayTable.updateDayById(itemId, values);
			break;
		}
		case DAY_BY_DATE: {
			resUri = dayUri;
			String date = uri.getPathSegments().get(2);
			resId = dayTable.updateDay(date, values);
			break;
		}
		case PRICE_BY_CODE: {
			resUri = priceUri;
			String code = uri.getPathSegments().get(2);
			resId = priceTable.updatePriceByCode(code, values);
			break;
		}
		case PRICE_BY_ID: {
			resUri = priceUri;
			itemId = Long.parseLong(uri.getPathSegments().get(1));
			resId = priceTable.updatePriceById(itemId, values);
			break;
		}
		// Collection URIs are accepted but change no rows; notifications are still sent below.
		case DAYS:
		case PRICES:
			break;
		default:
			throw new IllegalArgumentException("Unknown (update) URI " + uri);
		}

		// Notify the Content resolver of the changes
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);

		// Notify about changes of specific items
		if ((resUri != null) && (resId > 0) && (resId != itemId)) {
			Uri resSpecificItem = ContentUris.withAppendedId(resUri, resId);
			resolver.notifyChange(resSpecificItem, null);
		} else {
			resolver.notifyChange(uri, null);
		}

		// Reports 1 for a positive DAO result and 0 otherwise, so callers never see a row count.
		return (resId <= 0 ? 0 : 1);
	}
}
