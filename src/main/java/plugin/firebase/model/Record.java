/*
 * Holds one song's scores for each difficulty and turns them into a map for a Firebase database
 * write, leaving out values that were never set.
 */
package plugin.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class Record {
    public long easyScore;
    public long mediumScore;
    public long hardScore;
    public String songId;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        // Scores of zero or below are omitted. For easyScore 0, hardScore 120 and songId "s1", the
        // map holds only hardScore and songId.
        if (easyScore > 0) {
            result.put("easyScore", easyScore);
        }
        if (mediumScore > 0) {
            result.put("mediumScore", mediumScore);
        }
        if (hardScore > 0) {
            result.put("hardScore", hardScore);
        }
        if (songId != null) {
            result.put("songId", songId);
        }
        return result;
    }
}
