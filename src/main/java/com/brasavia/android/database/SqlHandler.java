package com.brasavia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.brasavia.android.util.BrasaViaUtil;
import com.brasavia.android.util.DebugLog;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the web app's SQL, as the page gives it, from a bridge URL: the URL-encoded `query`
 * parameter on the database that `databaseName` names, or on the default one. The rows are a
 * JSON array of objects, column name to value, and go back to the page as
 * {@code xc_sqlLite_result('<lun>','<rows>');}, where each ' in the rows is written \u0027.
 */
public class SqlHandler {

	private final JavascriptDatabases databases;

	public SqlHandler(JavascriptDatabases databases) {
		this.databases = databases;
	}

	public String execute(String url) {
		String rows = jsRows(executeReturningRows(url));
		return "xc_sqlLite_result('" + BrasaViaUtil.getLun(url) + "','" + rows + "');";
	}

	/** The rows as the text of a page script's '…': each ' written \u0027. */
	public static String jsRows(JSONArray rows) {
		return String.valueOf(rows).replace("'", "\\u0027");
	}

	public JSONArray executeReturningRows(String url) {
		Hashtable<String, String> params = BrasaViaUtil.fetchParams(url);
		String query = URLDecoder.decode(params.get("query"), StandardCharsets.UTF_8);
		String name = params.get("databaseName");
		DebugLog.log("SqlHandler", name + ": " + query);
		SQLiteDatabase db = databases.open(name == null ? null : URLDecoder.decode(name, StandardCharsets.UTF_8));
		try {
			JSONArray rows = new JSONArray();
			Cursor cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_NULL: row.put(cursor.getColumnName(i), null); break;
						case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
						case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
						default: row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.put(new JSONObject(row));
			}
			cursor.close();
			return rows;
		} finally {
			db.close();
		}
	}
}
