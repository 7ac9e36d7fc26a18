package com.brisaria.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class use to get Database instance and
 *         performs all necessary operations on it
 */

public class Database extends CordovaActivity {

	public static SQLiteHelper dbHelper;
	public static Context context = null;
	
	public Database(Context ctx) {
		try {
			context = ctx;
			dbHelper = new SQLiteHelper(ctx);
		} catch (Exception e) {
			System.out.println("Error in constructor");
		}

	}
	/**
	 * This method open the Database ans return the instance of SQLite Database 
	 * @return SQLiteDatabase
	 */
	public static synchronized SQLiteDatabase open() {
		SQLiteDatabase db = null;
		try {
			if (dbHelper == null) {
				dbHelper = new SQLiteHelper(context);
			}
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			System.out.println("Error in Open method " + e.getMessage());
		}
		return db;
	}
	
	/**
	 * This method is used close the database
	 * @param sqlLiteDb
	 */
	public synchronized static void close(SQLiteDatabase sqlLiteDb) {
		try {
			if (sqlLiteDb != null) {
				sqlLiteDb.close();
			}
		}
		
		catch(Exception e) {
			System.out.println("Error while closing table " + e.getMessage());
		}
	}
	
	

	/**
	 * This method is used to create table and corresponding index 
	 * @param query
	 * @param createIndex
	 * @param indexName
	 * @param tableName
	 * @param columName
	 */
	public static synchronized void createNewTables(String query, boolean createIndex, String indexName, String tableName, String columName) {
		try {
			SQLiteDatabase sqLiteDb = open();
			if(sqLiteDb != null) {
				sqLiteDb.execSQL(query);
				if(createIndex) {
					String indexQry = "CREATE INDEX IF NOT EXISTS " + indexName + " on " + tableName + "("+ columName +");";
					createTableIndex(tableName, indexQry);
				}
				close(sqLiteDb);
			}
		} catch(Exception e) {
			System.out.println("Error while creating table " + e.getMessage());
		}
	}

	/**
	 * This method is used to create indexes on the table
	 * @param tbName
	 * @param indexQry
	 */
	public static void createTableIndex(String tbName, String indexQry) {
		try {
			SQLiteDatabase sqLiteDb = open();
			if(sqLiteDb != null) {
				sqLiteDb.execSQL(indexQry);
				close(sqLiteDb);
			}
		} catch (Exception e) {
			System.out.println("Error in createTableIndex method " + e.getMessage());
		}
	}

	/**
	 * Make query from passed table name and condition and return array of records from DB
	 * @param tableName
	 * @param whereCondition
	 * @return
	 */
	public synchronized static JSONArray readRecords(String tableName, String whereCondition) {
		JSONArray jsonArr = new JSONArray();
		try {
			SQLiteDatabase sqLiteDb = open();
			if(sqLiteDb != null) {
				
				String selectQry = "SELECT * FROM " + tableName + " " + whereCondition;
				Cursor cQurey = sqLiteDb.rawQuery(selectQry, null);
				if (cQurey.moveToFirst()) {
					do {
						JSONObject jsonObj = new JSONObject();
						try {
							for (int j = 0; j < cQurey.getColumnCount(); j++) {
								jsonObj.put(cQurey.getColumnName(j), cQurey.getString(j));
							}
							jsonArr.put(jsonObj);
						} catch (JSONException e) {
							System.out.println("Error in readRecords method " + e.getMessage());
						}
					} while (cQurey.moveToNext());
				}
				cQurey.close();
				close(sqLiteDb);
			}
		} catch (Exception e) {
			System.out.println("Error in readRecords method " + e.getMessage());
		} 
		return jsonArr;
	}

	/**
	 * This method is used to insert the data into the database
	 * @param tbName
	 * @param jsonArray
	 */
	public synchronized static void insert(String tbName, JSONArray jsonArray) {
		try {
			JSONObject jsonObject = null;
			SQLiteDatabase sqLiteDb = open();
			if (sqLiteDb != null) {
				
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					
					Iterator i1 = jsonObject.keys();  
					ContentValues v1 = new ContentValues();
					
					while(i1.hasNext()){  
						String key = (String) i1.next();  
						v1.put(key,jsonObject.getString(key));
					}
					
					if (sqLiteDb == null) {
						open();
					}
					sqLiteDb.insert(tbName, null, v1);
				}
				close(sqLiteDb);
			} 
		} catch (JSONException e) {
			System.out.println("Error in inserting method " + e.getMessage());
		}
	}

	/**
	 * This method is used to delete the data from the database
	 * @param tbName
	 * @param deleteQuery
	 */
	public synchronized static void delete(String tbName, String deleteQuery) {
		
		try {
			SQLiteDatabase sqlLiteDb = open();
			
			if (sqlLiteDb != null) {
				
				String deleteQry = "";
				
				if(deleteQuery == null || deleteQuery.equals("")) {
					deleteQry = "DELETE FROM " + tbName;
				} else {
					deleteQry = "DELETE FROM " + tbName + " " + deleteQuery;
				}
				
				sqlLiteDb.execSQL(deleteQry);
				
				close(sqlLiteDb);
			}
		} catch(Exception e) {
			System.out.println("error in delete data from java SQLite " + e.getMessage());
		}
		
	}
	
	/**
	 * This method is used to update the data into the database
	 * @param tbName
	 * @param dataTobeUpdate
	 * @param columnName
	 * @param columnValue
	 */
	public synchronized static void update(String tbName, JSONObject dataTobeUpdate,	String columnName, String columnValue) {
		try {
			SQLiteDatabase sqlLiteDb = open();
			if (sqlLiteDb != null) {
				String insertQuery = "UPDATE " + tbName + " SET ";
				int iTemp = 0;
				Iterator itr = dataTobeUpdate.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					// quotes inside values are doubled so they stay within the SQL literal
					String value = String.valueOf(dataTobeUpdate.get(key)).replace("'", "''");
					if (iTemp == 0) {
						insertQuery += key + "='" + value + "'";
						iTemp++;
					} else {
						insertQuery += "," + key + "='" + value + "'";
					}
				}
				if(columnName!=null && columnValue!=null)
					insertQuery += " where " + columnName + "='" + columnValue.replace("'", "''") + "'";
				
				sqlLiteDb.execSQL(insertQuery);
				close(sqlLiteDb);
			}
		} catch (JSONException e) {
			System.out.println("Error while deleteing record " + e.getMessage());
		}
	}

	/**
	 * This method is used select Count(*) from the DataBase
	 * @param tableName
	 * @param condition
	 * @return
	 */
	public synchronized static int getCount(String tableName, String condition) {
		int count = 0;
		try {
			SQLiteDatabase sqlLiteDb = open();
			if (sqlLiteDb != null) {
				String selectQry = "SELECT COUNT (*) FROM " + tableName + " " + condition;
				Cursor cQurey = sqlLiteDb.rawQuery(selectQry, null);
				if(cQurey.getCount() > 0){
					cQurey.moveToFirst();
					count = cQurey.getInt(0);
				}
				cQurey.close();
				close(sqlLiteDb);
			}
		} catch (Exception e) {
			count = 0;
			System.out.println("Error while geting count " + e.getMessage());
		}
		return count;
	}
	
	/**
	 * This method is used to drop the table
	 * @param tbName
	 */
	public synchronized static void dropTable(String tbName) {
		try {
			SQLiteDatabase sqLiteDb = open();
			if(sqLiteDb != null) {
				String qry = "DROP TABLE IF EXISTS " + tbName;
				sqLiteDb.execSQL(qry);
				close(sqLiteDb);
			}
		} catch(Exception e) {
			System.out.println("Error in dropTable method " + e.getMessage());
		} 
	}
	
	
	/**
	 * Used to Delete record at one time using Multiple Values
	 * @param tableName
	 * @param colName
	 * @param colValue
	 */
	public synchronized static void deleteMultiple(String tableName, String colName, JSONArray colValue) {
		try {
			SQLiteDatabase sqlLiteDb = open();
			
			for(int i=0 ; i < colValue.length(); i++) {
				String whereclause =  colName +" = ?";
				sqlLiteDb.delete(tableName, whereclause, new String[] { colValue.getString(i) });
			}
			
			close(sqlLiteDb);
		} catch (Exception e) {
			System.out.println("Error while geting count");
		} 
	}
}
