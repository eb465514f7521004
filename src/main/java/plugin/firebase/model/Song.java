/*
 * Describes a song entry in the Firebase database and converts it to a map for writes, dropping
 * fields that were never set. IgnoreExtraProperties lets database entries with unknown keys load
 * without error.
 */
package plugin.firebase.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Song {
    public String filePath;
    public String coverPath;
    public String songId;
    public String title;
    public String artist;
    /**
     * -1 marks price and difficults as unset, and toMap leaves them out, so a value of -1 is never
     * written.
     */
    public long price = -1;
    public long difficults = -1;
    /**
     * Starts empty rather than null, so the size check in toMap needs no null test, and an empty
     * map is left out.
     */
    public Map<String, Object> categories = new HashMap<>();
    public boolean isReward = false;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        if (artist != null) {
            result.put("artist", artist);
        }
        if (filePath != null) {
            result.put("filePath", filePath);
        }
        if (songId != null) {
            result.put("songId", songId);
        }
        if (title != null) {
            result.put("title", title);
        }
        if (coverPath != null) {
            result.put("coverPath", coverPath);
        }
        if (categories.size() > 0) {
            result.put("categories", categories);
        }
        // false is never written, so a missing isReward key stands for false.
        if (isReward) {
            result.put("isReward", isReward);
        }
        if (difficults != -1) {
            result.put("difficults", difficults);
        }
        if (price != -1) {
            result.put("price", price);
        }
        return result;
    }
}
