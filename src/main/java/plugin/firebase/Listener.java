package plugin.firebase;

import com.google.firebase.database.DataSnapshot;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import plugin.firebase.model.User;

/**
 * Static helpers that copy Firebase query results into Lua tables for the Lua side. Each helper
 * expects the caller's table on top of the Lua stack and leaves only that table there. The
 * recurring pattern is to push a value and then call setField(-2, key): the value sits at -1 and
 * the target table at -2, and setField stores the value and pops it.
 */
public class Listener extends FirebaseUtils {

	private static final String TAG = "Firebase";

	/**
	 * Reports a missing snapshot as isError = true. Otherwise it builds a flat table of child key
	 * to the child value's toString() and stores it as "result". Nested children are flattened
	 * this way too, so a child holding a map arrives as that map's string form.
	 */
	public static void pushDataSnapshotToLua(LuaState L,
											 DataSnapshot dataSnapshot) {
		if (!dataSnapshot.exists()) {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			L.pushBoolean(false);
			L.setField(-2, "isError");
			L.newTable(0, (int) dataSnapshot.getChildrenCount());
			for (DataSnapshot ds : dataSnapshot.getChildren()) {
				L.pushString(ds.getValue().toString());
				L.setField(-2, ds.getKey());
			}
			L.setField(-2, "result");
		}
	}

	/**
	 * Only a null snapshot is an error here; a non-existent snapshot still yields an empty
	 * "result" table. Unlike pushDataSnapshotToLua, it never writes isError = false on success.
	 */
	public static void pushSnapshotObjectToLua(LuaState L,
											   DataSnapshot dataSnapshot) {

		if (dataSnapshot == null) {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			L.newTable(0, (int) dataSnapshot.getChildrenCount());
			for (DataSnapshot ds : dataSnapshot.getChildren()) {
				L.pushString(ds.getValue().toString());
				L.setField(-2, ds.getKey());
			}
			L.setField(-2, "result");
		}
	}

	/**
	 * Leaves the new table on top of the stack without storing it, so the caller must follow with
	 * its own setField to attach it.
	 */
	private static void pushMapObjectToLua(LuaState L, HashMap<String, Object> data) {
		L.newTable(0, data.size());
		for (Map.Entry<String, Object> obj : data.entrySet() ){
			L.pushString(obj.getValue().toString());
			L.setField(-2, obj.getKey());
		}
	}

	/**
	 * On the non-error path isError is never written, so the Lua side sees it as nil rather than
	 * false. The "result" table always carries successAuthFirebase.
	 */
	public static void pushSignInInfoToLua(LuaState L, boolean isError,
										   boolean successAuthFirebase, DataSnapshot dataSnapshot) {
		if(isError) {
			L.pushBoolean(isError);
			L.setField(-2, "isError");
		} else {
			User user = User.getInstance();
			L.newTable();
			L.pushBoolean(successAuthFirebase);
			L.setField(-2, "successAuthFirebase");
			// With failed Firebase auth, any existing snapshot is attached as a nested
			// "linkedUser" table inside "result".
			if(!successAuthFirebase ) {
			 if(dataSnapshot != null && dataSnapshot.exists()) {
				L.newTable(0, (int)dataSnapshot.getChildrenCount());
				for(DataSnapshot ds : dataSnapshot.getChildren()) {
					L.pushString(ds.getValue().toString());
					L.setField(-2, ds.getKey());
				}
				 L.setField(-2,"linkedUser");
			 }
				// Runs whether or not linkedUser was added, so "result" may hold only
				// successAuthFirebase = false.
				L.setField(-2, "result");
			} else {
				// The email and firebaseId fields are always pushed, while the optional profile
				// fields below are added only when non-null.
				L.pushString(user.email);
				L.setField(-2, "email");
				L.pushString(user.firebaseId);
				L.setField(-2, "firebaseId");
				if (user.googleId != null) {
					L.pushString(user.googleId);
					L.setField(-2, "googleId");
				}
				if (user.displayName != null) {
					L.pushString(user.displayName);
					L.setField(-2, "displayName");
				}
				if (user.photoURL != null) {
					L.pushString(user.photoURL);
					L.setField(-2, "photoURL");
				}
				if (user.facebookId != null) {
					L.pushString(user.facebookId);
					L.setField(-2, "facebookId");
				}
				L.setField(-2, "result");
			}
		}
	}

	public static void pushAuthFirebaseInfoToLua(LuaState L, boolean isSuccess,
												 DataSnapshot snapshot) {
		// isError is the inverse of isSuccess, so both outcomes set it explicitly.
		L.pushBoolean(!isSuccess);
		L.setField(-2, "isError");
		if(isSuccess) {
			User user = User.getInstance();
			L.pushString(user.firebaseId);
			L.setField(-2, "firebaseId");
		} else {
		 // On failure, linkedUser is attached directly to the caller's table, not wrapped in a
		 // "result" table.
		 if(snapshot != null && snapshot.exists()) {
			L.newTable(0, (int)snapshot.getChildrenCount());
			for (DataSnapshot ds : snapshot.getChildren()) {
				L.pushString(ds.getValue().toString());
				L.setField(-2, ds.getKey());
			}
			L.setField(-2, "linkedUser");
		 }
		}
	}

	public static void pushAllUserInfoToLua(LuaState L,
											Object result) {
		if(result == null) {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			// Expects a map with a "user" map and a "records" list of maps; other shapes fail the
			// casts with ClassCastException.
			HashMap<String, Object> map = (HashMap) result;
			HashMap<String, Object> userInfo = (HashMap) map.get("user");
			List<HashMap<String, Object>> scoreList =
				(List<HashMap<String, Object> >) map.get("records");
			L.newTable(0, 2);
			// This inner table becomes "user" and is stored once the loop ends.
			L.newTable();
			for(Map.Entry<String, Object> ds : userInfo.entrySet()) {
			 // The recordList value is replaced by the string "synced" instead of being copied.
			 if( ds.getKey().equals("recordList")) {
				 L.pushString("synced");
			 } else if (ds.getKey().equals("purchasedSongs")) {
				 List<String> purchasedList = (ArrayList<String>) ds.getValue();
				 // purchasedSongs becomes a Lua array starting at index 1, e.g. ["a","b"] gives
				 // {[1]="a",[2]="b"}.
				 L.newTable(purchasedList.size(), 0);
				 for(int i = 0; i < purchasedList.size(); i++) {
					 L.pushString(purchasedList.get(i));
					 L.rawSet(-2, i+1);
				 }
			 } else {
				 L.pushString(ds.getValue().toString());
			 }
				// Stores whichever value the branch above pushed under the entry's own key.
				L.setField(-2, ds.getKey());
			}
			L.setField(-2, "user");
			// An empty records list leaves "records" absent from "result" rather than set to an
			// empty table.
			if(scoreList.size() > 0 ) {
				L.newTable(scoreList.size(), 0);
				for(int i = 0; i < scoreList.size(); i++) {
					HashMap<String, Object> dataMap = scoreList.get(i);
					L.newTable(0, dataMap.size());
					for (Map.Entry<String, Object> ds : dataMap.entrySet()) {
						L.pushString(ds.getValue().toString());
						L.setField(-2, ds.getKey());
					}
					// Each record table is placed at a 1-based array index, matching Lua
					// convention.
					L.rawSet(-2, i+1);
				}
				L.setField(-2,"records");
			}
			L.setField(-2, "result");
		}
	}

	public static void pushAllSongPathToLua(LuaState L,
											DataSnapshot dataSnapshot) {

		if (dataSnapshot != null && dataSnapshot.exists()) {
			L.pushBoolean(false);
			L.setField(-2, "isError");
			L.newTable(0, (int) dataSnapshot.getChildrenCount());
			for (DataSnapshot ds : dataSnapshot.getChildren()) {
				L.newTable(0, (int) ds.getChildrenCount());
				for (DataSnapshot dsChild : ds.getChildren()) {
					L.pushString(dsChild.getValue().toString());
					L.setField(-2, dsChild.getKey());
				}
				// Stores the child table under its key and pops it. Without this, the next
				// setField(-2, "result") would write into the child table instead of the caller's
				// table.
				L.setField(-2, ds.getKey());// very important, don't forget it.
			}
			L.setField(-2, "result");
		} else {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		}
	}

	/**
	 * The url and isError = false are written only for a non-null url; otherwise only isError =
	 * true.
	 */
	public static void pushFileURLToLua(LuaState L, String url) {

		if(url != null) {
			L.pushString(url);
			L.setField(-2, "url");
			L.pushBoolean(false);
			L.setField(-2, "isError");
		} else {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		}
	}

	public static void pushNewVersionDataToLua(LuaState L, Object result) {

		// A null result throws a NullPointerException at the size() call. An empty list pushes
		// nothing at all, with neither result nor isError written.
		List<HashMap<String, String>> newVersionList = (List) result;
		if(newVersionList.size() != 0) {
			L.newTable(newVersionList.size(), 0);
			for (int i = 0; i  < newVersionList.size(); i++) {
				L.newTable(0, 2);
				HashMap<String, String> newVersion = newVersionList.get(i);
				// A missing key yields null from the map, which is passed to pushString as is.
				L.pushString(newVersion.get("versionCode"));
				L.setField(-2, "versionCode");
				L.pushString(newVersion.get("changeLogs"));
				L.setField(-2, "changeLogs");
				L.rawSet(-2, i+1);
			}
			L.setField(-2, "result");
		}

	}

	/**
	 * Every top-level entry except "remain" is a challenge. Each one becomes a table under its own
	 * key with records, songId and startTime.
	 */
	public static void pushChallengeRecordToLua(LuaState L, Object tops) {
		HashMap<String, Object> challengeList = (HashMap) tops;

		for(Map.Entry<String, Object> ds : challengeList.entrySet()) {
			if(ds.getKey().equals("remain")){
				L.pushString(ds.getValue().toString());
				L.setField(-2, "remain");
				// Skips the table-building below, because "remain" is a plain value and not a
				// challenge map.
				continue;
			}
			L.newTable();
			HashMap<String, Object> userKey = (HashMap)ds.getValue();
			List<HashMap<String, Object>> recordList =
				(List) userKey.get("records");

			L.newTable(recordList.size(), 0);
			for(int i = 0; i < recordList.size(); i++) {
				L.newTable(0, 2);
				HashMap<String, Object> records = recordList.get(i);

				HashMap<String, Object> userMap =
					(HashMap<String, Object>)records.get("user");
				// Leaves the user table on the stack so the next setField can nest it as "user"
				// inside the record table.
				pushMapObjectToLua(L, userMap);
				L.setField(-2, "user");

				L.pushString(records.get("scoreViolin").toString());
				L.setField(-2, "scoreViolin");
				L.rawSet(-2, i+1);
			}
			L.setField(-2, "records");
			L.pushString(userKey.get("songId").toString());
			L.setField(-2, "songId");

			L.pushString(userKey.get("startTime").toString());
			L.setField(-2, "startTime");
			// Stores the completed challenge table in the caller's table under the challenge key
			// and pops it.
			L.setField(-2, ds.getKey());

		}
	}

	public static void pushLastExpToLua(LuaState L, Object exp) {

		if(exp != null) {
			// Parses the value's string form. For example, a Long 120 becomes "120" and then 120;
			// non-numeric or out-of-int-range text throws NumberFormatException.
			L.pushInteger(Integer.parseInt(exp.toString()));
			L.setField(-2, "exp");
			L.pushBoolean(false);
			L.setField(-2, "isError");
		} else {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		}
	}

	public static void pushLastRubyToLua(LuaState L, Object ruby) {

		if(ruby != null) {
			// Uses the same parse as pushLastExpToLua, so a ruby value such as 5 becomes the Lua
			// integer 5.
			L.pushInteger(Integer.parseInt(ruby.toString()));
			L.setField(-2, "ruby");
			L.pushBoolean(false);
			L.setField(-2, "isError");
		} else {
			L.pushBoolean(true);
			L.setField(-2, "isError");
		}
	}

	public static void pushSongListDataToLua(LuaState L, DataSnapshot result) {

		if (result != null && result.exists()) {
			// Builds an array of songs, using n1 as a pre-incremented 1-based index in snapshot
			// iteration order.
			L.newTable( (int)result.getChildrenCount(), 0);
			int n1 = 0;
			for (DataSnapshot ds :  result.getChildren()) {
				L.newTable(0, (int) ds.getChildrenCount());
				for (DataSnapshot dsChild : ds.getChildren()) {
					// Only the category keys are kept, as a 1-based array; the values stored under
					// them are dropped.
					if (dsChild.getKey().equals("categories")) {
						L.newTable((int) dsChild.getChildrenCount(), 0);
						int n2 = 0;
						for (DataSnapshot category : dsChild.getChildren()) {
							L.pushString(category.getKey());
							L.rawSet(-2, ++n2);
						}
						L.setField(-2, "categories");
					} else {
						L.pushString(dsChild.getValue().toString());
						L.setField(-2, dsChild.getKey());
					}
				}
				L.rawSet(-2, ++n1);
			}
			L.setField(-2, "result");
		} else { // No data, does't exist
			L.pushBoolean(true);
			L.setField(-2, "isError");
		}
	}

	public static void pushSongRecordsToLua(LuaState L, Object queryResult) {

		if (queryResult == null) { // Error cases
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			// A non-null result always gives isError = false, even when the list is empty.
			L.pushBoolean(false);
			L.setField(-2, "isError");
			List<HashMap<String, String>> top =
				(List<HashMap<String, String>>) queryResult;
			L.newTable(top.size(), 0);

			for (int i = 0; i < top.size(); i++) {
				HashMap<String, String> map = top.get(i);
				L.newTable(0, map.size());
				for(Map.Entry<String, String> ds : map.entrySet()) {
					// Calling toString() on a String returns the same string, so the values pass
					// through unchanged.
					L.pushString(ds.getValue().toString());
					L.setField(-2, ds.getKey());
				}
				L.rawSet(-2, i+1);
			}
			L.setField(-2, "result");
		}
	}

	public static void pushCategoryListToLua(LuaState L,
											 DataSnapshot dataSnapshot) {
		if (dataSnapshot == null || !dataSnapshot.exists()) { // Error cases
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			L.newTable((int) dataSnapshot.getChildrenCount(), 0);
			int n2 = 0;
			for (DataSnapshot ds : dataSnapshot.getChildren()) {
				L.newTable(0, 2);
				L.pushString(ds.getKey());
				L.setField(-2, "name");
				// The cast requires each child value to be a Long, or a ClassCastException is
				// thrown. castLongToInteger is inherited from FirebaseUtils.
				L.pushInteger(castLongToInteger((Long)ds.getValue()));
				L.setField(-2, "index");
				L.rawSet(-2, ++n2);
			}
			// Success writes "result" but never isError = false.
			L.setField(-2, "result");
		}
	}

	public static void pushTopHitSonglistToLua(LuaState L,
											   Object queryResult) {

		if (queryResult == null) { // Error cases
			L.pushBoolean(true);
			L.setField(-2, "isError");
		} else {
			List<Hashtable> listOfPojos =
				(List<Hashtable>) queryResult;
			L.newTable(listOfPojos.size(), 0);

			for (int i = 0; i < listOfPojos.size(); i++) {
				Hashtable map = listOfPojos.get(i);
				L.newTable(0, 2);
				// Each entry must contain non-null songId and playCount, or the toString() call
				// throws a NullPointerException.
				L.pushString(map.get("songId").toString());
				L.setField(-2, "songId");
				L.pushString(map.get("playCount").toString());
				L.setField(-2, "playCount");
				L.rawSet(-2, i+1);
			}
			L.setField(-2, "result");
		}
	}

}
