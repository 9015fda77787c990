/*
 * Keeps paging state for a profile screen's lists. Three parallel lists hold a page index, a count
 * and a LoadState for each data set, and the constructor sizes them once. Seven separate long page
 * counters sit beside them. The fields are package-private, so classes in this package read and
 * update them directly, and toString reports only the seven counters.
 */
package es.fenralio.schoolmates.main.profile;

import java.util.ArrayList;
import java.util.List;

public final class FooterInfo {

    /**
     * Index i in pageIndexes, pageCounts and pageStates refers to the same data set, so any add or
     * remove must change all three lists together.
     */
    final List<Integer> pageIndexes = new ArrayList<>();

    final List<Integer> pageCounts = new ArrayList<>();

    final List<LoadState> pageStates = new ArrayList<>();

    long pagePost = 0;
    long pageBookmark = 0;
    long pageFriend = 0;
    long pageFollower = 0;
    long pageFollowing = 0;
    long pageBlocked = 0;
    long pageSchool = 0;


    FooterInfo(int dataSetCount) {
        // One entry per data set, starting at index 0, count 0 and state FIRST
        for (int i = 0; i < dataSetCount; i++) {
            pageIndexes.add(0);
            pageCounts.add(0);
            pageStates.add(LoadState.FIRST);
        }
    }

    @Override
    public String toString() {
        return "FooterInfo{" +
                "page_post=" + pagePost +
                ", page_bookmark=" + pageBookmark +
                ", page_friend=" + pageFriend +
                ", page_follower=" + pageFollower +
                ", page_following=" + pageFollowing +
                ", page_blocked=" + pageBlocked +
                ", page_school=" + pageSchool +
                '}';
    }

    enum LoadState {
        FIRST,
        NO_MORE,
        LOAD_MORE,
        RETRY
    }
}
