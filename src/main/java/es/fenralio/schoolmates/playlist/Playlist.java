/*
 * Describes one school category: an id, Chinese and English display names, an icon resource, and
 * optional filter lists that stay null until set. The with-methods assign one list and return the
 * same object, so each catalog entry can be built in a single chained expression.
 */
package es.fenralio.schoolmates.playlist;

import java.util.Arrays;
import java.util.List;

public final class Playlist {

    public long id;

    public String chineseName;

    public String englishName;

    public int iconResId;

    public List<Integer> schoolIds;

    public List<Integer> levelIds;

    public List<Integer> languageIds;

    public List<Integer> districtIds;

    public List<Integer> modeIds;

    public List<Integer> genderIds;

    public List<Integer> religionIds;

    public List<String> englishTags;

    public boolean selected = false;

    Playlist(long id, String chineseName, String englishName, int iconResId) {
        this.id = id;
        this.chineseName = chineseName;
        this.englishName = englishName;
        this.iconResId = iconResId;
    }

    /**
     * Arrays.asList gives a fixed-size list over the varargs array, so calling add or remove on it
     * throws.
     */
    public final Playlist withLevelIds(Integer... levelIds) {
        this.levelIds = Arrays.asList(levelIds);
        return this;
    }
    public final Playlist withDistrictIds(Integer... districtIds) {
        this.districtIds = Arrays.asList(districtIds);
        return this;
    }
    public final Playlist withGenderIds(Integer... genderIds) {
        this.genderIds = Arrays.asList(genderIds);
        return this;
    }
}
