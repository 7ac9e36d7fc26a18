package com.brisaria.sukam.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.client.db.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's form records (jobs) in the AppsJobs table. JobProcessor calls the public methods
 * that take a JSONObject by their name, with the job as the argument.
 */
public class DataInventoryXML {

	private static final String TABLE = "AppsJobs";

	String fileName = null;

	public DataInventoryXML(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Saves a record queued by saveInventoryXML. A record saved again under the same reqId (an
	 * edited record) replaces the stored one.
	 */
	public void serializeData(JSONObject json) throws JSONException {
		ContentValues row = new ContentValues();
		row.put("reqId", json.getString("postReqID"));
		row.put("data", json.getString("details"));
		row.put("imageURIAttribute", json.getString("imageURIAttribute"));
		row.put("date", json.getString("date"));
		row.put("targetUrl", json.getString("targetUrl"));
		row.put("dataParam", json.getString("postParametrName"));
		row.put("dateToCheck", json.getString("currDate"));
		row.put("categoryName", json.getString("categoryName"));
		row.put("uploadChoice", json.getString("upChoice"));
		row.put("status", json.getString("postStatus"));
		row.put("isMultiUpload", String.valueOf("MultiUpload".equalsIgnoreCase(json.getString("postParametrName"))));
		row.put("attempts", "0");
		row.put("userName", json.getString("userName"));
		row.put("reason", json.getString("postReason"));
		row.put("dateInMilli", System.currentTimeMillis());
		row.put("blopUpload", json.getString("postBlobUpload"));
		row.put("blopUploadUrls", json.getString("postBlobUploadURL"));
		row.put("logCategory", json.getString("logCategory"));
		row.put("isEngaged", json.optString("engageStatus", "N"));
		row.put("engagedAt", json.optLong("engagedAt", 0));
		synchronized (Database.class) {
			SQLiteDatabase db = Database.open();
			db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
			Database.close(db);
		}
	}

	/**
	 * Deletes the records whose reqIds reqIdList holds (a JSON array as text).
	 */
	public void deleteSelectedNodes(JSONObject json) throws JSONException {
		Database.deleteMultiple(TABLE, "reqId", new JSONArray(json.getString("reqIdList")));
	}

	public void changeAttributeValue(JSONObject json) throws JSONException {
		updateColumn(json.getString("reqID"), json.getString("attributeName"), json.getString("attributeValue"));
	}

	public void updateStatusByID(JSONObject json) throws JSONException {
		updateColumn(json.getString("reqID"), "status", json.getString("status"));
	}

	public void updateReasonByID(JSONObject json) throws JSONException {
		updateColumn(json.getString("reqID"), "reason", json.getString("reason"));
	}

	public void updateblopUploadByID(JSONObject json) throws JSONException {
		updateColumn(json.getString("reqID"), "blopUpload", json.getString("blopUpload"));
	}

	public void updateblopUploadUrlsByID(JSONObject json) throws JSONException {
		updateColumn(json.getString("reqID"), "blopUploadUrls", json.getString("blopUploadUrls"));
	}

	/**
	 * Removes the records saved more than LOGS_KEEPING_DURATION days before CurrentTimeInMilli.
	 * Records still Pending are kept.
	 */
	public void periodicLogsCleaner(JSONObject json) throws JSONException {
		long keepFrom = json.getLong("CurrentTimeInMilli") - Constants.LOGS_KEEPING_DURATION * 24L * 60 * 60 * 1000;
		synchronized (Database.class) {
			SQLiteDatabase db = Database.open();
			db.delete(TABLE, "dateInMilli < ? AND status != ?", new String[] { String.valueOf(keepFrom), "Pending" });
			Database.close(db);
		}
	}

	/**
	 * The records waiting to be sent: Pending, chosen to Send, and not engaged by a post, or engaged
	 * longer than XML_NODE_UNLOCK_THRESHOLD ago.
	 */
	public List<DataInventoryModel> getInventoryModels() {
		long unlockedBefore = System.currentTimeMillis() - Constants.XML_NODE_UNLOCK_THRESHOLD;
		return query("SELECT * FROM " + TABLE + " WHERE status = ? AND uploadChoice = ?"
				+ " AND (isEngaged IS NULL OR isEngaged != ? OR engagedAt < ?)",
				new String[] { "Pending", "Send", "Y", String.valueOf(unlockedBefore) });
	}

	/**
	 * The Store In records with no Store Out record saved after them.
	 */
	public List<DataInventoryModel> getTimeLimitModels() {
		return query("SELECT * FROM " + TABLE + " a WHERE a.categoryName = ? AND NOT EXISTS"
				+ " (SELECT 1 FROM " + TABLE + " b WHERE b.categoryName = ? AND b.dateInMilli > a.dateInMilli)",
				new String[] { "Store In", "Store Out" });
	}

	private void updateColumn(String reqID, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		synchronized (Database.class) {
			SQLiteDatabase db = Database.open();
			db.update(TABLE, values, "reqId = ?", new String[] { reqID });
			Database.close(db);
		}
	}

	private List<DataInventoryModel> query(String sql, String[] args) {
		List<DataInventoryModel> models = new ArrayList<DataInventoryModel>();
		synchronized (Database.class) {
			SQLiteDatabase db = Database.open();
			Cursor c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				models.add(new DataInventoryModel(c));
			}
			c.close();
			Database.close(db);
		}
		return models;
	}

	/**
	 * One record of the AppsJobs table.
	 */
	public static class DataInventoryModel {
		private String reqId;
		private String data;
		private String imageURIAttribute;
		private String date;
		private String targetUrl;
		private String dataParam;
		private String dateToCheck;
		private String categoryName;
		private String uploadChoice;
		private String userName;
		private String dateInMilli;
		private String logCategory;

		DataInventoryModel(Cursor c) {
			reqId = c.getString(c.getColumnIndexOrThrow("reqId"));
			data = c.getString(c.getColumnIndexOrThrow("data"));
			imageURIAttribute = c.getString(c.getColumnIndexOrThrow("imageURIAttribute"));
			date = c.getString(c.getColumnIndexOrThrow("date"));
			targetUrl = c.getString(c.getColumnIndexOrThrow("targetUrl"));
			dataParam = c.getString(c.getColumnIndexOrThrow("dataParam"));
			dateToCheck = c.getString(c.getColumnIndexOrThrow("dateToCheck"));
			categoryName = c.getString(c.getColumnIndexOrThrow("categoryName"));
			uploadChoice = c.getString(c.getColumnIndexOrThrow("uploadChoice"));
			userName = c.getString(c.getColumnIndexOrThrow("userName"));
			dateInMilli = c.getString(c.getColumnIndexOrThrow("dateInMilli"));
			logCategory = c.getString(c.getColumnIndexOrThrow("logCategory"));
		}

		public String getReqId() {
			return reqId;
		}

		public String getData() {
			return data;
		}

		public String getImageURIAttribute() {
			return imageURIAttribute;
		}

		public String getDate() {
			return date;
		}

		public String getTargetUrl() {
			return targetUrl;
		}

		public String getDataParam() {
			return dataParam;
		}

		public String getDateToCheck() {
			return dateToCheck;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getUploadChoice() {
			return uploadChoice;
		}

		public String getUserName() {
			return userName;
		}

		public String getDateInMilli() {
			return dateInMilli;
		}

		public String getLogCategory() {
			return logCategory;
		}
	}
}
