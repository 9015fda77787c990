/*
 * Defines each predefined playlist as a public static Playlist and gathers them in allCategories,
 * the array shown by the list screen and indexed by the detail screens. Most entries set one id
 * list through a with-method; secrets uses explicit school ids and international an English tag.
 * Ids run 1 to 27 in the same order as allCategories, so an entry's index is its id minus one; for
 * example, postSecondary has id 3 at index 2.
 */
package es.fenralio.schoolmates.playlist;

import es.fenralio.R;

import java.util.Arrays;

public final class PlaylistCatalog {

    /**
     * "all" filters on level ids 0 through 6 rather than leaving levelIds unset.
     */
    public static Playlist all = new Playlist(1, "全部", "All", R.drawable.playlist_all).withLevelIds(0, 1, 2, 3, 4, 5, 6);

    /**
     * Built without a with-method because its filter is schoolIds, which has none; the static
     * block below fills in the forty-two ids 1 through 42.
     */
    public static Playlist secrets = new Playlist(2, "名校Secrets", "Schools Secrets", R.drawable.playlist_secret);

    static {
        secrets.schoolIds = Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42);
    }

    public static Playlist postSecondary = new Playlist(3, "大專院校", "Post Secondary Institutions", R.drawable.playlist_university).withLevelIds(3);

    public static Playlist secondary = new Playlist(4, "中學", "Secondary Schools", R.drawable.playlist_college).withLevelIds(2);

    /**
     * Filters on englishTags, which also has no with-method, so the tag is set in the next static
     * block.
     */
    public static Playlist international = new Playlist(5, "國際學校", "International Schools", R.drawable.playlist_international);

    static {
        international.englishTags = Arrays.asList("International");
    }

    /**
     * Gender ids 1, 2 and 3 map to boys, girls and co-educational in that order.
     */
    public static Playlist boysSchools = new Playlist(6, "男校", "Boys Schools", R.drawable.playlist_man).withGenderIds(1);

    public static Playlist girlsSchools = new Playlist(7, "女校", "Girls Schools", R.drawable.playlist_woman).withGenderIds(2);

    public static Playlist coEducational = new Playlist(8, "男女校", "Co-educational Schools", R.drawable.playlist_man_woman).withGenderIds(3);

    /**
     * District ids 1 through 19 go to these entries in declaration order, one id each, ending with
     * oversea at 19.
     */
    public static Playlist islands = new Playlist(9, "離島區", "Islands", R.drawable.playlist_island).withDistrictIds(1);

    public static Playlist kwaiTsing = new Playlist(10, "葵青區", "Kwai Tsing", R.drawable.playlist_kwai_tsing).withDistrictIds(2);

    public static Playlist north = new Playlist(11, "北區", "North", R.drawable.playlist_north).withDistrictIds(3);

    public static Playlist saiKung = new Playlist(12, "西貢區", "Sai Kung", R.drawable.playlist_sai_kung).withDistrictIds(4);

    public static Playlist shaTin = new Playlist(13, "沙田區", "Sha Tin", R.drawable.playlist_shatin).withDistrictIds(5);

    public static Playlist taiPo = new Playlist(14, "大埔區", "Tai Po", R.drawable.playlist_taipo).withDistrictIds(6);

    public static Playlist tsuenWan = new Playlist(15, "荃灣區", "Tsuen Wan", R.drawable.playlist_tsuen_wan).withDistrictIds(7);

    public static Playlist tuenMun = new Playlist(16, "屯門區", "Tuen Mun", R.drawable.playlist_tung_mun).withDistrictIds(8);

    public static Playlist yuenLong = new Playlist(17, "元朗區", "Yuen Long", R.drawable.playlist_yuen_long).withDistrictIds(9);

    public static Playlist kowloonCity = new Playlist(18, "九龍城區", "Kowloon City", R.drawable.playlist_kowloon_city).withDistrictIds(10);

    public static Playlist kwunTong = new Playlist(19, "觀塘區", "Kwun Tong", R.drawable.playlist_kung_tong).withDistrictIds(11);

    public static Playlist shamShuiPo = new Playlist(20, "深水埗區", "Sham Shui Po", R.drawable.playlist_shum_shui_po).withDistrictIds(12);

    public static Playlist wongTaiSin = new Playlist(21, "黃大仙區", "Wong Tai Sin", R.drawable.playlist_wong_tai_sin).withDistrictIds(13);

    public static Playlist yauTsimMong = new Playlist(22, "油尖旺區", "Yau Tsim Mong", R.drawable.playlist_yau_tsim_mong).withDistrictIds(14);

    public static Playlist centralWestern = new Playlist(23, "中西區", "Central and Western", R.drawable.playlist_western).withDistrictIds(15);

    public static Playlist eastern = new Playlist(24, "東區", "Eastern", R.drawable.playlist_eastern).withDistrictIds(16);

    public static Playlist southern = new Playlist(25, "南區", "Southern", R.drawable.playlist_southern).withDistrictIds(17);

    public static Playlist wanChai = new Playlist(26, "灣仔區", "Wan Chai", R.drawable.playlist_wan_chai).withDistrictIds(18);

    public static Playlist oversea = new Playlist(27, "海外", "Oversea", R.drawable.playlist_oversea).withDistrictIds(19);

    /**
     * Declared last so that every field it references is already initialized; placed above them,
     * it would hold nulls. The array holds the objects themselves, so reassigning a field after
     * class load does not change it, while changing an object's lists does.
     */
    public static Playlist[] allCategories = new Playlist[] {all, secrets, postSecondary, secondary, international, boysSchools, girlsSchools, coEducational, islands, kwaiTsing, north, saiKung, shaTin, taiPo, tsuenWan, tuenMun, yuenLong, kowloonCity, kwunTong, shamShuiPo, wongTaiSin, yauTsimMong, centralWestern, eastern, southern, wanChai, oversea};
}
