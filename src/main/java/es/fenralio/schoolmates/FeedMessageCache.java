/*
 * Local cache over one greenDAO session on the SQLite database schoolmates-db. It stores feed
 * posts in two parallel tables chosen by an isSecret flag, along with private-message groups and
 * their messages, cached users, images, link previews and a school directory. The shared static
 * daoSession is created by initDatabase. Many methods check it for null and then do nothing or
 * return null, false or an empty result, while others read it directly and so need initDatabase to
 * have run first. School rows come from a bundled asset or from a paged remote RPC, and
 * schoolsLoading stops refreshSchools from starting a second paging chain while one is running.
 */
package es.fenralio.schoolmates;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.dao.query.CloseableListIterator;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import es.fenralio.dao.DaoMaster;
import es.fenralio.dao.DaoSession;
import es.fenralio.dao.Image;
import es.fenralio.dao.ImageDao;
import es.fenralio.dao.Link;
import es.fenralio.dao.LinkDao;
import es.fenralio.dao.Message;
import es.fenralio.dao.MessageDao;
import es.fenralio.dao.MessageGroup;
import es.fenralio.dao.MessageGroupDao;
import es.fenralio.dao.SchoolDBData;
import es.fenralio.dao.SchoolDBDataDao;
import es.fenralio.dao.SecretFeed;
import es.fenralio.dao.SecretFeedDao;
import es.fenralio.dao.SocialFeed;
import es.fenralio.dao.SocialFeedDao;
import es.fenralio.dao.User;
import es.fenralio.dao.UserDao;
import es.fenralio.schoolmates.audio.MediaUploadTask;
import es.fenralio.schoolmates.main.feed.FeedTypeUtils;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.SchoolResume;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.playlist.Playlist;
import es.fenralio.schoolmates.pm.conversation.Conversation;
import es.fenralio.schoolmates.pm.conversation.ConversationBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Final, with only static members, so every caller works through the one shared daoSession held
 * below.
 */
public final class FeedMessageCache {
    /**
     * Opening of the social feed query. It ends inside a single-quoted literal, so the tab text is
     * appended after it and one of the suffixes below closes the quote. The cursor carries Id and
     * FeedJsonString, in that order.
     */
    private static final String socialFeedQueryPrefix = "SELECT DISTINCT " + SocialFeedDao.Properties.Id.columnName + ","
            + SocialFeedDao.Properties.FeedJsonString.columnName + " FROM SOCIAL_FEED WHERE " + SocialFeedDao.Properties.Tab.columnName + "='";
    /**
     * Ordering for ordinary tabs: highest Priority first, with ties broken by the higher post id.
     * It also keeps only rows whose status column equals 1.
     */
    private static final String socialFeedOrderByPriority = "' AND " + SocialFeedDao.Properties.Status.columnName + "=1"
            + " ORDER BY " + SocialFeedDao.Properties.Priority.columnName + " DESC , " + SocialFeedDao.Properties.PostId.columnName + " DESC";
    /**
     * Ordering for tabs that FeedTypeUtils.isNewType accepts: newest create time first, then the
     * higher post id.
     */
    private static final String socialFeedOrderByTime = "' AND " + SocialFeedDao.Properties.Status.columnName + "=1"
            + " ORDER BY " + SocialFeedDao.Properties.Create_time.columnName + " DESC , " + SocialFeedDao.Properties.PostId.columnName + " DESC";

    /**
     * Same shape as the social prefix but reads SECRET_FEED. It must be paired with one of the
     * secret suffixes so that the quote opened here gets closed.
     */
    private static final String secretFeedQueryPrefix = "SELECT DISTINCT " + SecretFeedDao.Properties.Id.columnName + ","
            + SecretFeedDao.Properties.FeedJsonString.columnName + " FROM SECRET_FEED WHERE " + SecretFeedDao.Properties.Tab.columnName + "='";
    /**
     * Priority ordering for the secret table, with the same tie-break on post id as the social
     * variant.
     */
    private static final String secretFeedOrderByPriority = "' AND " + SocialFeedDao.Properties.Status.columnName + "=1"
            + " ORDER BY " + SecretFeedDao.Properties.Priority.columnName + " DESC , " + SecretFeedDao.Properties.PostId.columnName + " DESC";
    /**
     * Time ordering for the secret table, used when the tab is of the new type.
     */
    private static final String secretFeedOrderByTime = "' AND " + SocialFeedDao.Properties.Status.columnName + "=1"
            + " ORDER BY " + SecretFeedDao.Properties.Create_time.columnName + " DESC , " + SocialFeedDao.Properties.PostId.columnName + " DESC";

	/**
	 * Shared session used by every method. It stays null until initDatabase succeeds and is never
	 * reassigned in this class once set.
	 */
	public static DaoSession daoSession;
    /**
     * Set by refreshSchools. The paging callbacks clear it when the chain ends, fails or gets an
     * unusable reply, and while it is true, refreshSchools returns at once.
     */
    private static boolean schoolsLoading = false;

    // Column indexes of the cursor returned by queryMessagesPage
    public static int columnId = 0;
    /**
     * These positions follow the select list in queryMessagesPage, so change both together. Id is
     * aliased to _id there, the column name Android cursor adapters look up.
     */
    public static int columnName = 1;
    public static int columnAvatarHost = 2;
    public static int columnAvatarUrl = 3;
    public static int columnCreateTime = 4;
    public static int columnIsCurrentUser = 5;
    public static int columnMessage = 6;
    public static int columnUid = 7;
    public static int columnImages = 8;
    public static int columnMedias = 9;
    public static int columnAppMessageId = 10;
    public static int columnStatus = 11;
    public static int columnPendingAudio = 12;

	/**
	 * Empties both feed tables for every tab. Does nothing if the database was never opened.
	 */
	public static void clearFeeds() {
		if (daoSession != null) {
			daoSession.getSecretFeedDao().deleteAll();
			daoSession.getSocialFeedDao().deleteAll();
		}
	}

    /**
     * Returns a raw cursor of distinct (Id, FeedJsonString) rows for one tab of the chosen table,
     * and the caller must close it. Tabs of the new type get time ordering and all others get
     * priority ordering. This needs an open session and a non-null tab, because escapeSql calls
     * replaceAll on the tab.
     */
    public static Cursor queryFeedsByTab(final boolean isSecret, final String tab) {
        // Doubling quotes keeps the value inside the literal opened by the prefix. For example, a
        // tab text of ab'c is sent as ab''c and matched as ab'c.
        String safeTab = escapeSql(tab);
        boolean isNew = FeedTypeUtils.isNewType(tab);
        if (isSecret) {
            if (isNew) {
                return FeedMessageCache.daoSession.getDatabase().rawQuery(secretFeedQueryPrefix + safeTab + secretFeedOrderByTime, null);
            } else {
                return FeedMessageCache.daoSession.getDatabase().rawQuery(secretFeedQueryPrefix + safeTab + secretFeedOrderByPriority, null);
            }
        } else {
            if (isNew) {
                return FeedMessageCache.daoSession.getDatabase().rawQuery(socialFeedQueryPrefix + safeTab + socialFeedOrderByTime, null);
            } else {
                return FeedMessageCache.daoSession.getDatabase().rawQuery(socialFeedQueryPrefix + safeTab + socialFeedOrderByPriority, null);
            }
        }
    }

    /**
     * Returns the feed id of the oldest row stored under the literal tab NEW, ordered by create
     * time and then post id ascending. Returns null when that tab is empty. saveFeedsByTab stores
     * every new-type post under NEW, so this spans all new-type saves.
     */
    public static Long findFirstFeedId(final boolean isSecret) {
        if (isSecret) {
            List<SecretFeed> feeds = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.Tab.eq("NEW"))
                    .orderAsc(SecretFeedDao.Properties.Create_time)
                    .orderAsc(SecretFeedDao.Properties.PostId)
                    .limit(1).build().list();
            if (feeds != null && feeds.size() > 0) {
                return feeds.get(0).getFeedId();
            }
        } else {
            List<SocialFeed> feeds = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.Tab.eq("NEW"))
                    .orderAsc(SocialFeedDao.Properties.Create_time)
                    .orderAsc(SocialFeedDao.Properties.PostId)
                    .limit(1).build().list();
            if (feeds != null && feeds.size() > 0) {
                return feeds.get(0).getFeedId();
            }
        }
        return null;
    }

    /**
     * Mirror of findFirstFeedId with both orderings descending, so it yields the feed id of the
     * newest NEW row. Between them the two methods give both ends of the cached NEW range.
     */
    public static Long findLastFeedId(final boolean isSecret) {
        if (isSecret) {
            List<SecretFeed> feeds = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.Tab.eq("NEW"))
                    .orderDesc(SecretFeedDao.Properties.Create_time)
                    .orderDesc(SecretFeedDao.Properties.PostId)
                    .limit(1).build().list();
            if (feeds != null && feeds.size() > 0) {
                return feeds.get(0).getFeedId();
            }
        } else {
            List<SocialFeed> feeds = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.Tab.eq("NEW"))
                    .orderDesc(SocialFeedDao.Properties.Create_time)
                    .orderDesc(SocialFeedDao.Properties.PostId)
                    .limit(1).build().list();
            if (feeds != null && feeds.size() > 0) {
                return feeds.get(0).getFeedId();
            }
        }
        return null;
    }

	/**
	 * True when one row matches all three of post id, tab and create time. The updateTime argument
	 * is compared against the Create_time column. Requires an open session.
	 */
	public static boolean hasFeed(final boolean isSecret, final long postId, final String tab, final long updateTime) {
		if (isSecret) {
			// greenDAO joins the first condition and the array entries with AND.
			if (FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder()
                    .where(SecretFeedDao.Properties.PostId.eq(postId), new WhereCondition[] {SecretFeedDao.Properties.Tab.eq(tab), SecretFeedDao.Properties.Create_time.eq(updateTime)}).count() > 0) {
				return true;
			}
		}
		else if (FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder()
                .where(SocialFeedDao.Properties.PostId.eq(postId), new WhereCondition[] {SocialFeedDao.Properties.Tab.eq(tab), SocialFeedDao.Properties.Create_time.eq(updateTime)})
                .count() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes every row of one tab with a single SQL DELETE whose tab value is a bound parameter,
	 * so no quoting is needed and no entities are loaded first.
	 */
	public static void deleteFeedsByTab(final boolean isSecret, final String tab) {
		if (isSecret) {
			FeedMessageCache.daoSession.getDatabase().delete(FeedMessageCache.daoSession.getSecretFeedDao().
					getTablename(), SecretFeedDao.Properties.Tab.columnName + "=?", new String[] {tab});
		}
		else {
			FeedMessageCache.daoSession.getDatabase().delete(FeedMessageCache.daoSession.getSocialFeedDao().
					getTablename(), SocialFeedDao.Properties.Tab.columnName + "=?", new String[] {tab});
		}
	}

	/**
	 * Loads the rows of the tab whose post id is in postIds, deletes them in one transaction, and
	 * returns whether any matched. saveFeedsByTab calls this before inserting so that a re-saved
	 * post replaces its old row.
	 */
	public static boolean deleteFeedsByTabAndPostIds(final boolean isSecret, final List<Long> postIds, final String tab) {
		boolean hasDelete = true;
		if (isSecret) {
			List<SecretFeed> ret = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.Tab.eq(tab)).where(SecretFeedDao.Properties.PostId.in(postIds)).build().list();
			FeedMessageCache.daoSession.getSecretFeedDao().deleteInTx(ret);
			if (ret == null || ret.isEmpty()) {
				hasDelete = false;
			}
		}
		else {
            List<SocialFeed> ret = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.Tab.eq(tab)).where(SocialFeedDao.Properties.PostId.in(postIds)).build().list();
            FeedMessageCache.daoSession.getSocialFeedDao().deleteInTx(ret);
            if (ret == null || ret.isEmpty()) {
				hasDelete = false;
			}
		}
		return hasDelete;
	}

    /**
     * Same as deleteFeedsByTabAndPostIds but ignores the tab, so a post cached under several tabs
     * is removed from all of them. Returns false both when nothing matched and when the session is
     * not open.
     */
    public static boolean deleteFeedsByPostIds(final boolean isSecret, final List<Long> postIds) {
        boolean hasDelete = true;
        if (FeedMessageCache.daoSession != null) {
            if (isSecret) {
                List<SecretFeed> ret = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.PostId.in(postIds)).build().list();
                FeedMessageCache.daoSession.getSecretFeedDao().deleteInTx(ret);
                if (ret == null || ret.isEmpty()) {
                    hasDelete = false;
                }
            }
            else {
                List<SocialFeed> ret = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.PostId.in(postIds)).build().list();
                FeedMessageCache.daoSession.getSocialFeedDao().deleteInTx(ret);
                if (ret == null || ret.isEmpty()) {
                    hasDelete = false;
                }
            }
        }
        else {
            hasDelete = false;
        }
        return hasDelete;
    }

	/**
	 * Counts the rows of one tab. An IllegalStateException thrown by the query is caught and
	 * reported as a count of 0.
	 */
	public static long countFeedsByTab(final boolean isSecret, final String tab) {
		long count = 0L;
		try {
			if (isSecret) {
				count = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.Tab.eq(tab)).count();
			}
			else {
				count = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.Tab.eq(tab)).count();
			}
		}
		catch (IllegalStateException ex) {}
		return count;
	}

	/**
	 * Caps the NEW tab of one table. Once it holds more than 125 rows, the oldest rows by create
	 * time and then post id are deleted until 100 remain. For example, 140 rows gives an offset of
	 * 40, the subquery picks the 40 oldest ids, and the DELETE leaves 100. With 101 to 125 rows
	 * nothing is removed, so trimming happens in batches. Returns whether a delete ran.
	 */
	public static boolean trimFeeds(final boolean isSecret) {
		if (isSecret) {
			long count = FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder().where(SecretFeedDao.Properties.Tab.eq("NEW")).count();
			if (count > 125L && 100L < count) {
				long offset = count - 100L;
				// Keeps the LIMIT value below Integer.MAX_VALUE. Given the count check above, this
				// only matters for counts of about two billion rows.
				final int maxInt = Integer.MAX_VALUE - 1;
				if (offset < (long) maxInt) {
					offset = (int) offset;
				}
				else {
					offset = maxInt;
				}
				// The subquery selects ids rather than rows, so the outer DELETE can match them
				// with IN while the ordering and LIMIT pick which ones go.
				String sql =
				        "DELETE FROM " + FeedMessageCache.daoSession.getSecretFeedDao().getTablename() + " WHERE " + SecretFeedDao.Properties.Id.columnName + " IN (SELECT "
				                + SecretFeedDao.Properties.Id.columnName + " FROM " + FeedMessageCache.daoSession.getSecretFeedDao().getTablename() + " WHERE "
				                + SecretFeedDao.Properties.Tab.columnName + "='NEW' ORDER BY " + SecretFeedDao.Properties.Create_time.columnName + " ASC , "
				                + SecretFeedDao.Properties.PostId.columnName + " ASC LIMIT " + offset + ")";
				FeedMessageCache.daoSession.getDatabase().execSQL(sql);
				return true;
			}
		}
		else {
			// Same steps as above, applied to the social table.
			long count = FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder().where(SocialFeedDao.Properties.Tab.eq("NEW")).count();
			if (count > 125L && 100L < count) {
				long offset = count - 100L;
				final int maxInt = Integer.MAX_VALUE - 1;
				if (offset < (long) maxInt) {
					offset = (int) offset;
				}
				else {
					offset = maxInt;
				}
				String sql =
				        "DELETE FROM " + FeedMessageCache.daoSession.getSocialFeedDao().getTablename() + " WHERE " + SocialFeedDao.Properties.Id.columnName + " IN (SELECT "
				                + SocialFeedDao.Properties.Id.columnName + " FROM " + FeedMessageCache.daoSession.getSocialFeedDao().getTablename() + " WHERE "
				                + SocialFeedDao.Properties.Tab.columnName + "='NEW' ORDER BY " + SocialFeedDao.Properties.Create_time.columnName + " ASC , "
				                + SocialFeedDao.Properties.PostId.columnName + " ASC LIMIT " + offset + ")";
				FeedMessageCache.daoSession.getDatabase().execSQL(sql);
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes already-built secret entities in one transaction, replacing rows that share a primary
	 * key.
	 */
	public static void saveSecretFeeds(final List<SecretFeed> feeds) {
		FeedMessageCache.daoSession.getSecretFeedDao().insertOrReplaceInTx(feeds);
	}

	/**
	 * Social counterpart of saveSecretFeeds.
	 */
	public static void saveSocialFeeds(final List<SocialFeed> feeds) {
		FeedMessageCache.daoSession.getSocialFeedDao().insertOrReplaceInTx(feeds);
	}

	/**
	 * Parses each JSON string into a Post, builds entities for the target table, removes existing
	 * rows of the same tab and post ids, and then inserts the new ones. Re-saving a post therefore
	 * replaces it rather than duplicating it. Strings that fail to parse are skipped without
	 * error. New-type tabs store every post under the literal tab NEW; any other tab keeps only
	 * the posts whose tab_list names it.
	 */
	public static void saveFeedsByTab(final boolean isSecret, final List<String> feedJsons, final String tab) {
		List<SecretFeed> secretFeeds = new ArrayList<SecretFeed>();
		List<SocialFeed> socialFeeds = new ArrayList<SocialFeed>();
		List<Long> postIds = new ArrayList<Long>();
		Gson gson = new Gson();
		int count = feedJsons.size();
		for (int index = 0; index < count; ++index) {
			String feedJson = feedJsons.get(index);
			Post post = null;
			try {
				// Gson returns null for a null or empty string, and the check below treats that
				// the same as a syntax error.
				post = gson.fromJson(feedJson, Post.class);
			}
			catch (JsonSyntaxException ex) {}
			if (post != null) {
				if (isSecret) {
					if (FeedTypeUtils.isNewType(tab)) {
                        // Every post is stored under the literal tab NEW here, which is the tab
                        // findFirstFeedId, findLastFeedId and trimFeeds query.
                        secretFeeds.add(new SecretFeed(null, post.feed_id, post.id, 0, feedJson, "NEW", 0, post.status, post.update_time, post.create_time));
					}
					else {
                        // Posts that tab_list does not list for this tab are left out. The value
                        // stored alongside comes from tab_list for this tab.
                        if (post.tab_list != null && post.tab_list.containsKey(tab)) {
                            secretFeeds.add(new SecretFeed(null, post.feed_id, post.id, 0, feedJson, tab, post.tab_list.get(tab), post.status, post.update_time, post.create_time));
                        }
                    }
				}
				else {
					if (FeedTypeUtils.isNewType(tab)) {
                        socialFeeds.add(new SocialFeed(null, post.feed_id, post.id, 0, feedJson, "NEW", 0, post.status, post.update_time, post.create_time));
					}
					else {
                        if (post.tab_list != null && post.tab_list.containsKey(tab)) {
                            socialFeeds.add(new SocialFeed(null, post.feed_id, post.id, 0, feedJson, tab, post.tab_list.get(tab), post.status, post.update_time, post.create_time));
                        }
                    }
				}
				// A parsed post's id is added even when tab_list excluded it. Its stale row under
				// this tab is then deleted and not reinserted.
				postIds.add(post.id);
			}
		}
		// Deleting before inserting means only this tab's rows for these posts change; other tabs
		// keep their copies.
		FeedMessageCache.deleteFeedsByTabAndPostIds(isSecret, postIds, tab);
		if (isSecret) {
			FeedMessageCache.daoSession.getSecretFeedDao().insertOrReplaceInTx(secretFeeds);
		}
		else {
			FeedMessageCache.daoSession.getSocialFeedDao().insertOrReplaceInTx(socialFeeds);
		}
	}

    /**
     * Every cached secret row for the post, one per tab it was saved under.
     */
    public static List<SecretFeed> getSecretFeedsByPostId(long postId) {
        return FeedMessageCache.daoSession.getSecretFeedDao().queryBuilder()
                .where(SecretFeedDao.Properties.PostId.eq(postId)).build().list();
    }

    /**
     * Every cached social row for the post, one per tab it was saved under.
     */
    public static List<SocialFeed> getSocialFeedsByPostId(long postId) {
	    return FeedMessageCache.daoSession.getSocialFeedDao().queryBuilder()
                .where(SocialFeedDao.Properties.PostId.eq(postId)).build().list();
    }

    /**
     * Total number of school rows. Requires an open session.
     */
    public static long countSchoolDBData() {
        return FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder().count();
    }

    /**
     * Imports the bundled school list when fewer than 10 schools are stored. Does nothing if the
     * database is not open.
     */
    public static void ensureSchoolData(final Context context) {
        if (daoSession != null) {
            if (daoSession.getSchoolDBDataDao().count() < 10) {
                importSchoolsFromAssets(context);
            }
        }
    }

    /**
     * Starts a school-list refresh unless one is already running. With fresh set to true, the
     * bundled asset is imported first, in this thread, and then page 1 is requested. The flag is
     * cleared only inside the paging callbacks.
     */
    public static void refreshSchools(final Context context, final boolean fresh) {
        if (!schoolsLoading) {
            schoolsLoading = true;
            if (fresh) {
                importSchoolsFromAssets(context);
            }
            fetchSchoolPage(context, 1);
        }
    }

    /**
     * Posts a page_schools RPC with the page number followed by 50. A reply containing schools
     * stores them and requests the next page, and the chain repeats until a page yields none. The
     * chain stops and clears schoolsLoading on that empty page, on a network failure, on any
     * non-200 or bodiless reply, or on any exception while reading.
     */
    private static void fetchSchoolPage(final Context context, final int page) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                schoolsLoading = false;
            }

            @Override
            public void onResponse(Response response) {
                // initDatabase here lets the callback store rows even if no session was open when
                // the request began.
                if (context != null && response != null && response.code() == 200 && response.body() != null) {
                    FeedMessageCache.initDatabase(context);
                    InputStream responseStream = null;
                    try {
                        responseStream = response.body().byteStream();
                        JsonReader reader = new JsonReader(
                                    new InputStreamReader(responseStream));
                        Gson gson = new Gson();
                        int schoolCount = 0;
                        // The expected reply is an object whose body key holds an array. That
                        // array's first element is the array of school objects, and it may be
                        // followed by one integer. Other keys are skipped.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            if (key.equalsIgnoreCase("body")) {
                                // Open array of data
                                reader.beginArray();
                                // An empty body array skips straight to its closing bracket,
                                // leaving schoolCount at 0 and ending the chain.
                                if (reader.hasNext()) {
                                    reader.beginArray();
                                    List<SchoolDBData> newList = new ArrayList<SchoolDBData>();
                                    while (reader.hasNext()) {
                                        ++schoolCount;
                                        // Gson reads one school object straight from the stream,
                                        // so a page is never held as one whole string.
                                        SchoolDBData data = gson.fromJson(reader, SchoolDBData.class);
                                        newList.add(data);
                                        // A batch is written once it exceeds 100 entries, so full
                                        // transactions hold 101 rows. Without a session the rows
                                        // are collected but never stored.
                                        if (daoSession != null && newList.size() > 100) {
                                            daoSession.getSchoolDBDataDao().insertOrReplaceInTx(newList);
                                            newList.clear();
                                        }
                                    }
                                    // Writes the final partial batch, for example the last 20 rows
                                    // of a 222-row page after two batches of 101.
                                    if (daoSession != null && !newList.isEmpty()) {
                                        daoSession.getSchoolDBDataDao().insertOrReplaceInTx(newList);
                                        newList.clear();
                                    }
                                    reader.endArray();
                                }
                                // The optional trailing integer is read and discarded so that
                                // endArray below finds the closing bracket.
                                if (reader.hasNext()) {
                                    reader.nextInt();
                                }
                                // Close array of data
                                reader.endArray();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Any page with at least one school triggers the next page. If the server
                        // returns 50, 50 and 20 schools and then an empty body array, pages 1 to 4
                        // are requested and the chain stops after page 4.
                        if (schoolCount > 0) {
                            fetchSchoolPage(context, page + 1);
                        }
                        else {
                            // Only a completed chain records the update time. Failures leave the
                            // earlier time in place.
                            AppUtils.saveSchoolListUpdateTime(context);
                            schoolsLoading = false;
                        }
                    }
                    catch (Exception ex) {
                        // Any exception, including an unexpected JSON shape, ends the chain
                        // without recording the update time. Batches already written stay in the
                        // table.
                        schoolsLoading = false;
                    }
                    finally {
                        // The stream is closed on success and on failure alike.
                        if (responseStream != null) {
                            try {
                                responseStream.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    // An unusable reply still has its body closed, which releases the OkHttp
                    // connection.
                    if (response != null && response.body() != null) {
                        try {
                            response.body().close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    schoolsLoading = false;
                }
            }
        };
        RpcRequest rpcRequest = new RpcRequest("page_schools").addToArgs(page).addToArgs(50);
        // Results arrive through the callback above, and each later page is requested from inside
        // that callback.
        HttpRequestTask.postJson(context, rpcRequest, callback);
    }

    /**
     * Streams the bundled slist asset, a JSON array of school objects, into the school table in
     * batches of 101 rows, with a final partial batch. Every exception is printed and swallowed,
     * so a missing or malformed asset leaves whatever batches were already written. Needs a
     * non-null context. If the session is null, nothing is stored.
     */
    public static void importSchoolsFromAssets(final Context context) {
        AssetManager assets = context.getAssets();
        JsonReader reader = null;
        InputStream is = null;
        try {
            is = assets.open("slist");
            reader = new JsonReader(new InputStreamReader(is));
            Gson gson = new Gson();
            reader.beginArray();
            List<SchoolDBData> newList = new ArrayList<SchoolDBData>();
            while (reader.hasNext()) {
                SchoolDBData data = gson.fromJson(reader, SchoolDBData.class);
                newList.add(data);
                if (daoSession != null && newList.size() > 100) {
                    daoSession.getSchoolDBDataDao().insertOrReplaceInTx(newList);
                    newList.clear();
                }
            }
            if (daoSession != null && !newList.isEmpty()) {
                daoSession.getSchoolDBDataDao().insertOrReplaceInTx(newList);
                newList.clear();
            }
            reader.endArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The reader and the stream are closed in separate try blocks, so a failure closing
            // one does not skip the other.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the writable database through greenDAO's DevOpenHelper and creates the shared session,
     * but only when none exists and a context is given; later calls do nothing. DevOpenHelper
     * drops and recreates every table on a schema version upgrade, so cached data does not survive
     * one.
     */
    public static void initDatabase(final Context context) {
        if (FeedMessageCache.daoSession == null && context != null) {
            SQLiteOpenHelper openHelper = new DaoMaster.DevOpenHelper(context, "schoolmates-db", null);
            SQLiteDatabase db = openHelper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            FeedMessageCache.daoSession = daoMaster.newSession();
        }
    }

    /**
     * Create time of the oldest message in one conversation for the account. Returns null when
     * there are no messages or no session.
     */
    public static Long getEarliestMessageTime(final long accountId, final long conversationId) {
        if (FeedMessageCache.daoSession != null) {
            List<Message> ret = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Acc_id.eq(accountId), new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId)})
                    .orderAsc(MessageDao.Properties.Create_time).limit(1).build().list();
            if (ret != null && !ret.isEmpty()) {
                Message message = ret.get(0);
                if (message != null) {
                    return message.getCreate_time();
                }
            }
        }
        return null;
    }

    /**
     * Smallest Id among the conversation's messages that have Synced true. Together with
     * getLastSyncedMessageId it bounds the id range of synced rows.
     */
    public static Long getFirstSyncedMessageId(final long accountId, final long conversationId) {
        if (FeedMessageCache.daoSession != null) {
            List<Message> ret = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Acc_id.eq(accountId), new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId), MessageDao.Properties.Synced.eq(true)})
                    .orderAsc(MessageDao.Properties.Id).limit(1).build().list();
            if (ret != null && !ret.isEmpty()) {
                Message message = ret.get(0);
                if (message != null) {
                    return message.getId();
                }
            }
        }
        return null;
    }

    /**
     * Largest Id among the conversation's synced messages, or null if none exist.
     */
    public static Long getLastSyncedMessageId(final long accountId, final long conversationId) {
        if (FeedMessageCache.daoSession != null) {
            List<Message> ret = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Acc_id.eq(accountId), new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId), MessageDao.Properties.Synced.eq(true)})
                    .orderDesc(MessageDao.Properties.Id).limit(1).build().list();
            if (ret != null && !ret.isEmpty()) {
                Message message = ret.get(0);
                if (message != null) {
                    return message.getId();
                }
            }
        }
        return null;
    }

    /**
     * Works in two passes. First, for each incoming message with an app message id, it deletes
     * this account's rows that have a negative Id and the same app message id. Second, each
     * message gets the account id, any stored row with the same Id and account is deleted, and
     * that row's Auto_id is copied onto the incoming message. All messages are then inserted or
     * replaced in one transaction.
     */
    public static void saveMessages(final long accountId, final List<Message> messages) {
        if (FeedMessageCache.daoSession != null) {
            for (Message message : messages) {
                if (message != null) {
                    String appMessageId = message.getApp_message_id();
                    if (appMessageId != null && !appMessageId.isEmpty()) {
                        // The raw PropertyCondition builds Id <? with 0 bound, so only negative
                        // ids match. Rows with a positive Id and the same app message id are kept.
                        List<Message> oldList = FeedMessageCache.daoSession.getMessageDao().queryBuilder().where(
                                new WhereCondition.PropertyCondition(MessageDao.Properties.Id, "<?", 0),
                                new WhereCondition[] {MessageDao.Properties.Acc_id.eq(accountId),
                                MessageDao.Properties.App_message_id.isNotNull(),
                                MessageDao.Properties.App_message_id.eq(appMessageId)})
                                .build().list();
                        if (oldList != null && !oldList.isEmpty()) {
                            FeedMessageCache.daoSession.getMessageDao().deleteInTx(oldList);
                        }
                    }
                }
            }
        }
        if (FeedMessageCache.daoSession != null) {
            for (Message message : messages) {
                message.setAcc_id(accountId);
                Long autoId = null;
                // The match uses Id and account, not Auto_id. If several rows match, all are
                // deleted but only the first one's Auto_id is carried over.
                List<Message> oldList = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Id.eq(message.getId()), new WhereCondition[] {MessageDao.Properties.Acc_id.eq(accountId)})
                        .build().list();
                if (oldList != null && !oldList.isEmpty()) {
                    Message oldMessage = oldList.get(0);
                    autoId = oldMessage.getAuto_id();
                    FeedMessageCache.daoSession.getMessageDao().deleteInTx(oldList);
                }
                // Messages with no earlier row get a null Auto_id, and stored ones keep their
                // previous value.
                message.setAuto_id(autoId);
            }
            FeedMessageCache.daoSession.getMessageDao().insertOrReplaceInTx(messages);
        }
    }

    /**
     * Returns a cursor over the newest pageSize messages of one conversation, ordered oldest to
     * newest. The inner query takes the latest rows by create time and then Id descending and
     * applies the limit, and the outer query reverses that order. For example, with 30 messages
     * and a pageSize of 20, the inner query picks messages 30 down to 11 and the cursor yields 11
     * up to 30. The caller must close the cursor.
     */
    public static Cursor queryMessagesPage(final long accountId, final long conversationId, final int pageSize) {
        String sql = "SELECT " + MessageDao.Properties.Id.columnName + " AS _id," + MessageDao.Properties.Name.columnName + "," +
                MessageDao.Properties.Avatar_host.columnName + "," + MessageDao.Properties.Avatar_url.columnName + "," +
                MessageDao.Properties.Create_time.columnName + "," + MessageDao.Properties.Is_current_user.columnName + "," +
                MessageDao.Properties.Message.columnName + "," + MessageDao.Properties.Uid.columnName + "," +
                MessageDao.Properties.Images.columnName + "," + MessageDao.Properties.Medias.columnName + "," +
                MessageDao.Properties.App_message_id.columnName + "," + MessageDao.Properties.Status.columnName + "," +
                MessageDao.Properties.Pending_audio.columnName + " FROM (SELECT " + MessageDao.Properties.Id.columnName + "," +
                MessageDao.Properties.Name.columnName + "," + MessageDao.Properties.Avatar_host.columnName + "," +
                MessageDao.Properties.Avatar_url.columnName + "," + MessageDao.Properties.Create_time.columnName + "," +
                MessageDao.Properties.Is_current_user.columnName + "," + MessageDao.Properties.Message.columnName + "," +
                MessageDao.Properties.Uid.columnName + "," + MessageDao.Properties.Images.columnName + "," +
                MessageDao.Properties.Medias.columnName + "," + MessageDao.Properties.App_message_id.columnName + "," +
                MessageDao.Properties.Status.columnName + "," + MessageDao.Properties.Pending_audio.columnName +
                " FROM MESSAGE WHERE " + MessageDao.Properties.Acc_id.columnName + "='" + accountId + "'" +
                " AND " + MessageDao.Properties.Conversation_id.columnName + "='" + conversationId + "'" +
                " ORDER BY " + MessageDao.Properties.Create_time.columnName + " DESC, " + MessageDao.Properties.Id.columnName + " DESC" +
                " LIMIT " + pageSize + ") ORDER BY " + MessageDao.Properties.Create_time.columnName + " ASC, " +
                MessageDao.Properties.Id.columnName + " ASC";
        return FeedMessageCache.daoSession.getDatabase().rawQuery(sql, null);
    }

    /**
     * Loads the listed messages of one conversation and account, oldest first. Ids that are not
     * stored are simply absent from the result.
     */
    public static List<Message> getMessagesByIds(final long accountId, final long conversationId, final ArrayList<Long> ids) {
        return FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Acc_id.eq(accountId), new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId), MessageDao.Properties.Id.in(ids)})
                .orderAsc(MessageDao.Properties.Create_time).build().list();
    }

    /**
     * Doubles every single quote, the escape SQL uses inside a single-quoted literal. For example,
     * ab'c becomes ab''c. Throws on a null value.
     */
    private static String escapeSql(final String value) {
        return value.replaceAll("'", "''");
    }

    /**
     * Returns a cursor over the user's groups, unread first and then the most recently updated.
     * When the subject is not empty, only groups whose Subject contains it are returned. Subject
     * must be non-null.
     */
    public static Cursor queryMessageGroups(Context context, final long userId, final String subject) {
        if (FeedMessageCache.daoSession == null) {
            // The database is opened on demand. The next line reads the session, so a usable
            // context is required when none is open yet.
            initDatabase(context);
        }
        final SQLiteDatabase db = FeedMessageCache.daoSession.getDatabase();
        String safeSubject = escapeSql(subject);
        String sql = safeSubject.isEmpty() ? "SELECT * FROM MESSAGE_GROUP WHERE " + MessageGroupDao.Properties.Uid.columnName + "=" + userId +
                " ORDER BY " + MessageGroupDao.Properties.Unread.columnName + " DESC , " + MessageGroupDao.Properties.Update_time.columnName + " DESC"
                : "SELECT * FROM MESSAGE_GROUP WHERE " + MessageGroupDao.Properties.Uid.columnName + "=" + userId +
                        " AND " + MessageGroupDao.Properties.Subject.columnName + " LIKE '%" + safeSubject + "%'" +
                        " ORDER BY " + MessageGroupDao.Properties.Unread.columnName + " DESC , " + MessageGroupDao.Properties.Update_time.columnName + " DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Builds a new, unsaved group from a conversation. userId is the viewing account stored in
     * Uid, while Owner_uid and Owner_uid2 come from the conversation's uid and uid2. Callers set
     * Last_check themselves.
     */
    private static MessageGroup createMessageGroup(final Conversation conversation, final long userId) {
        MessageGroup group = new MessageGroup();
        group.setConversation_id(conversation.id);
        group.setSubject(conversation.subject);
        group.setCreate_time(conversation.create_time);
        group.setOwner_uid(conversation.uid);
        group.setUid(userId);
        group.setUnread(conversation.unread);
        group.setUpdate_time(conversation.update_time);
        group.setOwner_uid2(conversation.uid2);
        group.setAvatar_url(conversation.avatar_url);
        group.setAvatar_host(conversation.avatar_host);
        group.setConversation_type(conversation.conversation_type);
        return group;
    }

    /**
     * Upserts one group per conversation that has a non-null id, for the given user, in one
     * transaction. A stored group's subject, owners, avatars and type are overwritten. Its unread
     * value changes only when the incoming one is non-null. Every saved group gets Last_check set
     * to now, which getRecentConversationIds reads.
     */
    public static void saveMessageGroups(final ArrayList<Conversation> conversations, final long userId) {
        if (FeedMessageCache.daoSession != null) {
            ArrayList<MessageGroup> groups = new ArrayList<MessageGroup>();
            for (Conversation conversation : conversations) {
                if (conversation.id != null) {
                    MessageGroup group = null;
                    List<MessageGroup> groupList = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                            .where(MessageGroupDao.Properties.Conversation_id.eq(conversation.id),
                                    new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                            .limit(1).build().list();
                    if (groupList != null && !groupList.isEmpty()) {
                        group = groupList.get(0);
                    }
                    if (group == null) {
                        group = createMessageGroup(conversation, userId);
                    }
                    else {
                        // Update time only moves forward. A stored value of 500 with an incoming
                        // 400 stays 500, while an incoming 600 sets 600. A stored null stays null.
                        if (group.getUpdate_time() != null && conversation.update_time != null &&
                                group.getUpdate_time() < conversation.update_time) {
                            group.setUpdate_time(conversation.update_time);
                        }
                        group.setSubject(conversation.subject);
                        if (conversation.unread != null) {
                            group.setUnread(conversation.unread);
                        }
                        group.setOwner_uid(conversation.uid);
                        group.setOwner_uid2(conversation.uid2);
                        group.setAvatar_host(conversation.avatar_host);
                        group.setAvatar_url(conversation.avatar_url);
                        group.setConversation_type(conversation.conversation_type);
                    }
                    group.setLast_check(System.currentTimeMillis());
                    groups.add(group);
                }
            }
            FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplaceInTx(groups);
        }
    }

    /**
     * Single-conversation form of saveMessageGroups with the same merge rules, written with one
     * insertOrReplace. A null conversation, a null id or a missing session makes it do nothing.
     */
    public static void saveMessageGroup(final Conversation conversation, final long userId) {
        if (FeedMessageCache.daoSession != null && conversation != null && conversation.id != null) {
            MessageGroup group = null;
            List<MessageGroup> groupList = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(conversation.id),
                            new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                    .limit(1).build().list();
            if (groupList != null && !groupList.isEmpty()) {
                group = groupList.get(0);
            }
            if (group == null) {
                group = createMessageGroup(conversation, userId);
            }
            else {
                if (group.getUpdate_time() != null && conversation.update_time != null &&
                        group.getUpdate_time() < conversation.update_time) {
                    group.setUpdate_time(conversation.update_time);
                }
                group.setSubject(conversation.subject);
                if (conversation.unread != null) {
                    group.setUnread(conversation.unread);
                }
                group.setOwner_uid(conversation.uid);
                group.setOwner_uid2(conversation.uid2);
                group.setAvatar_host(conversation.avatar_host);
                group.setAvatar_url(conversation.avatar_url);
                group.setConversation_type(conversation.conversation_type);
            }
            group.setLast_check(System.currentTimeMillis());
            FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplace(group);
        }
    }

    /**
     * Removes the user's groups whose positive conversation id is not in the given list, treating
     * that list as the complete current set. Groups with zero or negative conversation ids are
     * never touched here. A null or empty list does nothing, so it cannot clear every group.
     */
    public static void deleteStaleMessageGroups(final ArrayList<Conversation> conversations, final long userId) {
        if (FeedMessageCache.daoSession != null && conversations != null
                && !conversations.isEmpty()) {
            ArrayList<Long> ids = new ArrayList<Long>();
            for (Conversation conversation : conversations) {
                if (conversation != null && conversation.id != null) {
                    ids.add(conversation.id);
                }
            }
            // A lazy, closeable iterator reads the groups and is closed before any delete runs.
            CloseableListIterator<MessageGroup> iterator = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                    .where(MessageGroupDao.Properties.Uid.eq(userId), new WhereCondition[] {MessageGroupDao.Properties.Conversation_id.gt(0)})
                    .build().listIterator();
            ArrayList<Long> deleteIds = new ArrayList<Long>();
            while (iterator.hasNext()) {
                MessageGroup group = iterator.next();
                if (!ids.contains(group.getConversation_id())) {
                    deleteIds.add(group.getConversation_id());
                }
            }
            try {
                iterator.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (!deleteIds.isEmpty()) {
                // Deletes in chunks of 500 ids, so each statement binds at most 502 values, well
                // under SQLite's default limit on bound parameters. For example, 1,200 stale ids
                // run as 500, 500 and 200.
                int chunkSize = 500;
                int total = deleteIds.size();
                for (int offset = 0; offset < total; offset += chunkSize) {
                    List<Long> chunk = deleteIds.subList(offset, Math.min(offset + chunkSize, total));
                    QueryBuilder<MessageGroup> deleteBuilder = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                            .where(MessageGroupDao.Properties.Uid.eq(userId), new WhereCondition[] {MessageGroupDao.Properties.Conversation_id.in(chunk),
                                    MessageGroupDao.Properties.Conversation_id.gt(0)});
                    // This deletes in SQL without detaching entities, so MessageGroup objects
                    // already cached by the session are not removed from that cache.
                    deleteBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
                }
            }
        }
    }

    /**
     * Copies a ConversationBase into a new Conversation field by field, except that unread is set
     * to 0 rather than copied.
     */
    public static Conversation toConversation(final ConversationBase base) {
        Conversation conversation = new Conversation();
        conversation.create_time = base.create_time;
        conversation.id = base.id;
        conversation.subject = base.subject;
        conversation.uid = base.uid;
        conversation.uid2 = base.uid2;
        conversation.update_time = base.update_time;
        conversation.unread = 0L;
        conversation.avatar_host = base.avatar_host;
        conversation.avatar_url = base.avatar_url;
        conversation.conversation_type = base.conversation_type;
        return conversation;
    }

    /**
     * Saves a conversation's group. When originalId is zero or negative, it moves the group and
     * messages stored under that id onto the conversation's id. With originalId -3 and
     * conversation.id 42, the group under -3 gets conversation id 42 and every message of this
     * account under -3 moves to 42. Otherwise the group is looked up by conversation.id. Unlike
     * saveMessageGroups, update time is overwritten unconditionally.
     */
    public static void saveConversation(final Conversation conversation, final long userId, final Long originalId) {
        if (FeedMessageCache.daoSession != null) {
            MessageGroup group = null;
            List<MessageGroup> groupList = null;
            if (originalId != null && originalId <= 0L) {
                groupList = FeedMessageCache.daoSession.getMessageGroupDao()
                        .queryBuilder()
                        .where(MessageGroupDao.Properties.Conversation_id.eq(originalId),
                                new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                        .limit(1).build().list();
            }
            else {
                groupList = FeedMessageCache.daoSession.getMessageGroupDao()
                        .queryBuilder()
                        .where(MessageGroupDao.Properties.Conversation_id.eq(conversation.id),
                                new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                        .limit(1).build().list();
            }
            if (groupList != null && !groupList.isEmpty()) {
                group = groupList.get(0);
            }
            if (group == null) {
                group = createMessageGroup(conversation, userId);
            }
            else {
                // Only a negative stored id is rewritten, so a group found under originalId 0
                // keeps 0 while its messages still move to the new id.
                if (group.getConversation_id() != null && group.getConversation_id() < 0) {
                    group.setConversation_id(conversation.id);
                }
                group.setUpdate_time(conversation.update_time);
                group.setSubject(conversation.subject);
                if (conversation.unread != null) {
                    group.setUnread(conversation.unread);
                }
                group.setOwner_uid(conversation.uid);
                group.setOwner_uid2(conversation.uid2);
                group.setAvatar_host(conversation.avatar_host);
                group.setAvatar_url(conversation.avatar_url);
                group.setConversation_type(conversation.conversation_type);
            }
            group.setLast_check(System.currentTimeMillis());
            FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplace(group);
            final Long id = conversation.id;
            if (FeedMessageCache.daoSession != null) {
                // Messages are matched with Acc_id equal to userId, so the same number serves as
                // both user and account id here.
                if (originalId != null && originalId <= 0L && id != null) {
                    List<Message> messages = FeedMessageCache.daoSession.getMessageDao()
                            .queryBuilder()
                            .where(MessageDao.Properties.Conversation_id.eq(originalId),
                                    new WhereCondition[] {MessageDao.Properties.Acc_id.eq(userId)})
                            .build().list();
                    if (messages != null && !messages.isEmpty()) {
                        for (Message message : messages) {
                            message.setConversation_id(id);
                        }
                        FeedMessageCache.daoSession.getMessageDao().insertOrReplaceInTx(messages);
                    }
                }
            }
        }
    }

    /**
     * Deletes every group row with this conversation id for the user. Does nothing when none
     * exists.
     */
    public static void deleteMessageGroup(final long conversationId, final long userId) {
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(conversationId),
                            new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                    .build().list();
            FeedMessageCache.daoSession.getMessageGroupDao().deleteInTx(list);
        }
    }

    /**
     * Sets Unread to 1 on the first matching group. hasUnreadMessageGroups treats any value above
     * 0 as unread. Nothing changes when no group matches.
     */
    public static void markMessageGroupUnread(final long conversationId, final long userId) {
        if (FeedMessageCache.daoSession != null) {
            MessageGroup group = null;
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(conversationId),
                            new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                    .limit(1).build().list();
            if (list != null && !list.isEmpty()) {
                group = list.get(0);
            }
            if (group != null) {
                group.setUnread(1L);
                FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplace(group);
            }
        }
    }

    /**
     * Sets Unread to 0 on the first matching group, if one exists.
     */
    public static void markMessageGroupRead(final long conversationId, final long userId) {
        if (FeedMessageCache.daoSession != null) {
            MessageGroup group = null;
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(conversationId),
                            new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(userId)})
                    .limit(1).build().list();
            if (list != null && !list.isEmpty()) {
                group = list.get(0);
            }
            if (group != null) {
                group.setUnread(0L);
                FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplace(group);
            }
        }
    }

    /**
     * True when the user has at least one group with Unread above 0; limit 1 stops the search at
     * the first one. Returns false for a null user or a missing session.
     */
    public static boolean hasUnreadMessageGroups(final Long userId) {
        if (FeedMessageCache.daoSession != null && userId != null) {
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                    .where(MessageGroupDao.Properties.Uid.eq(userId), new WhereCondition[] {MessageGroupDao.Properties.Unread.gt(0)})
                    .limit(1).build().list();
            return list != null && !list.isEmpty();
        }
        return false;
    }

    /**
     * Changes the subject for every user's copy of the conversation, because the query does not
     * filter on Uid.
     */
    public static void updateMessageGroupSubject(final long conversationId, final String subject) {
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> groups = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(conversationId))
                    .build().list();
            for (MessageGroup group : groups) {
                if (group != null) {
                    group.setSubject(subject);
                }
            }
            FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplaceInTx(groups);
        }
    }

    /**
     * Conversation ids of all the user's groups, leaving out zero and negative ids. Returns an
     * empty list, never null.
     */
    public static ArrayList<Long> getConversationIds(final long userId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> groups = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Uid.eq(userId),
                            new WhereCondition[] {MessageGroupDao.Properties.Conversation_id.gt(0)})
                    .build().list();
            for (MessageGroup group : groups) {
                ids.add(group.getConversation_id());
            }
        }
        return ids;
    }

    /**
     * Like getConversationIds, but only for groups whose Last_check falls within the last
     * 7,200,000 ms, which is two hours. Last_check is refreshed whenever a group is saved.
     */
    public static ArrayList<Long> getRecentConversationIds(final long userId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> groups = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder()
                    .where(MessageGroupDao.Properties.Uid.eq(userId),
                            new WhereCondition[] {MessageGroupDao.Properties.Last_check.gt(System.currentTimeMillis() - 7200000L),
                            MessageGroupDao.Properties.Conversation_id.gt(0)})
                    .build().list();
            for (MessageGroup group : groups) {
                ids.add(group.getConversation_id());
            }
        }
        return ids;
    }

    /**
     * Finds the user's group whose owner pair is uid and uid2 in either order, taking the highest
     * conversation id when several match. Returns null if none match. whereOr and where on one
     * builder are combined with AND, so Uid must also equal uid.
     */
    public static MessageGroup findOneToOneGroup(final long uid, final long uid2) {
        MessageGroup result = null;
        if (FeedMessageCache.daoSession != null) {
            QueryBuilder<MessageGroup> queryBuilder = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder();
            WhereCondition condition1 = queryBuilder.and(MessageGroupDao.Properties.Owner_uid.eq(uid),
                    MessageGroupDao.Properties.Owner_uid2.eq(uid2));
            WhereCondition condition2 = queryBuilder.and(MessageGroupDao.Properties.Owner_uid.eq(uid2),
                    MessageGroupDao.Properties.Owner_uid2.eq(uid));
            queryBuilder.whereOr(condition1, condition2);
            List<MessageGroup> groups = queryBuilder.where(MessageGroupDao.Properties.Uid.eq(uid))
                    .orderDesc(MessageGroupDao.Properties.Conversation_id)
                    .limit(1).build().list();
            if (groups != null && !groups.isEmpty()) {
                result = groups.get(0);
            }
        }
        return result;
    }

    /**
     * Cached user with this id, or null.
     */
    public static User getUser(final long userId) {
        User user = null;
        if (FeedMessageCache.daoSession != null) {
            List<User> users = FeedMessageCache.daoSession.getUserDao()
                    .queryBuilder()
                    .where(UserDao.Properties.Id.eq(userId))
                    .limit(1).build().list();
            if (users != null && !users.isEmpty()) {
                user = users.get(0);
            }
        }
        return user;
    }

    /**
     * Converts profile info into a User row and replaces any row with the same id. Last_check is
     * stamped with now, so cleanExpiredCache keeps the row for another 15 days. The row is built
     * even without a session but written only when one is open.
     */
    public static void saveUser(final UserInfo userInfo) {
        User user = new User();
        user.setId(userInfo.uid);
        user.setCreate_time(userInfo.create_time);
        user.setLast_check(System.currentTimeMillis());
        user.setAre_friends(userInfo.are_friends);
        user.setAvatar_host(userInfo.avatar_host);
        user.setAvatar_url(userInfo.avatar_url);
        user.setBirthday(userInfo.birthday);
        user.setEmail(userInfo.email);
        user.setGender(userInfo.gender);
        user.setIs_current_user(userInfo.is_current_user);
        user.setIs_follower(userInfo.is_follower);
        user.setIs_following(userInfo.is_following);
        user.setName(userInfo.name);
        user.setPhone_number(userInfo.phone_number);
        user.setUpdate_time(userInfo.update_time);
        // School ids and years are stored as two comma-joined strings in matching order, each with
        // a trailing comma. For example, resumes with ids 7 and 9 store 7,9, as the id list. With
        // no resumes, both fields are null.
        List<SchoolResume> schoolResumes = userInfo.school_resumes;
        if (schoolResumes != null && !schoolResumes.isEmpty()) {
            String ids = "";
            String years = "";
            for (SchoolResume resume : schoolResumes) {
                ids += resume.id + ",";
                years += resume.school_year + ",";
            }
            user.setSchool_id_list(ids);
            user.setSchool_year_list(years);
        }
        else {
            user.setSchool_id_list(null);
            user.setSchool_year_list(null);
        }
        if (FeedMessageCache.daoSession != null) {
            FeedMessageCache.daoSession.getUserDao().insertOrReplace(user);
        }
    }

    /**
     * Sets avatar host and url on every group whose Conversation_id equals the uid argument,
     * across all users, in one transaction.
     */
    public static void updateGroupAvatars(final long uid, final String avatar_host, final String avatar_url) {
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(uid))
                    .build().list();
            if (list != null) {
                for (MessageGroup group : list) {
                    if (group != null) {
                        group.setAvatar_host(avatar_host);
                        group.setAvatar_url(avatar_url);
                    }
                }
                FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplaceInTx(list);
            }
        }
    }

    /**
     * Moves Update_time forward on groups whose Conversation_id equals the uid argument. Groups
     * with a null update time, or one already equal or later, are left alone, and each change is
     * written separately.
     */
    public static void updateGroupUpdateTime(final Long uid, final Long update_time) {
        if (FeedMessageCache.daoSession != null && uid != null && update_time != null) {
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao().queryBuilder()
                    .where(MessageGroupDao.Properties.Conversation_id.eq(uid))
                    .build().list();
            if (list != null) {
                for (MessageGroup group : list) {
                    if (group != null && group.getUpdate_time() != null && group.getUpdate_time() < update_time) {
                        group.setUpdate_time(update_time);
                        FeedMessageCache.daoSession.getMessageGroupDao().insertOrReplace(group);
                    }
                }
            }
        }
    }

    /**
     * Maps each ImageItem to an Image with img_id as its Id, tags each with the conversation id,
     * and upserts the batch in one transaction. Null or empty input does nothing.
     */
    public static void saveImages(final long conversationId, final ArrayList<ImageItem> images) {
        if (FeedMessageCache.daoSession != null && images != null && !images.isEmpty()) {
            int length = images.size();
            ArrayList<Image> list = new ArrayList<Image>();
            for (int index = 0; index < length; ++index) {
                ImageItem item = images.get(index);
                Image image = new Image();
                image.setCreate_time(item.create_time);
                image.setId(item.img_id);
                image.setImg_height(item.img_height);
                image.setImg_host(item.img_host);
                image.setImg_url(item.img_url);
                image.setImg_width(item.img_width);
                image.setStatus(item.status);
                image.setThumbnail_host(item.thumbnail_host);
                image.setType(item.type);
                image.setUid(item.uid);
                image.setUpdate_time(item.update_time);
                image.setConversation_id(conversationId);
                list.add(image);
            }
            FeedMessageCache.daoSession.getImageDao().insertOrReplaceInTx(list);
        }
    }

    /**
     * Upserts prebuilt Image rows. The list must be non-null.
     */
    public static void saveImageList(final ArrayList<Image> images) {
        if (FeedMessageCache.daoSession != null && !images.isEmpty()) {
            FeedMessageCache.daoSession.getImageDao().insertOrReplaceInTx(images);
        }
    }

    /**
     * Returns null rather than an empty list when ids are null or empty or the session is missing,
     * so callers must handle both cases.
     */
    public static List<Image> getImagesByIds(final ArrayList<Long> ids) {
        if (FeedMessageCache.daoSession != null && ids != null && !ids.isEmpty()) {
            return FeedMessageCache.daoSession.getImageDao()
                    .queryBuilder()
                    .where(ImageDao.Properties.Id.in(ids))
                    .build().list();
        }
        return null;
    }

    /**
     * First group matching the conversation and user, or null.
     */
    public static MessageGroup getMessageGroup(final long conversationId, final long uid) {
        if (FeedMessageCache.daoSession != null) {
            List<MessageGroup> list = FeedMessageCache.daoSession.getMessageGroupDao()
                    .queryBuilder().where(MessageGroupDao.Properties.Conversation_id.eq(conversationId),
                            new WhereCondition[] {MessageGroupDao.Properties.Uid.eq(uid)})
                    .limit(1).build().list();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Returns a cached preview for the url only if it was refreshed within the last 1,296,000,000
     * ms, which is 15 days. Older rows count as a miss but stay until cleanExpiredCache removes
     * them after 30 days.
     */
    public static Link getLink(final String url) {
        if (FeedMessageCache.daoSession != null) {
            List<Link> list = FeedMessageCache.daoSession.getLinkDao()
                    .queryBuilder().where(LinkDao.Properties.Url.eq(url),
                            new WhereCondition[] {LinkDao.Properties.Last_update.gt(System.currentTimeMillis() - 1296000000L)})
                    .limit(1).build().list();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Updates every row with this url and resets Last_update to now. When none exists it inserts a
     * new row with a null id, so repeated saves do not add duplicates.
     */
    public static void saveLink(final String url, final String title, final String description, final String img_url) {
        if (FeedMessageCache.daoSession != null) {
            long now = System.currentTimeMillis();
            List<Link> list = FeedMessageCache.daoSession.getLinkDao()
                    .queryBuilder().where(LinkDao.Properties.Url.eq(url))
                    .build().list();
            if (list != null && !list.isEmpty()) {
                for (Link link : list) {
                    link.setTitle(title);
                    link.setDescription(description);
                    link.setImg_url(img_url);
                    link.setLast_update(now);
                }
                FeedMessageCache.daoSession.getLinkDao().insertOrReplaceInTx(list);
            }
            else {
                Link link = new Link(null, url, title, description, img_url, now);
                FeedMessageCache.daoSession.getLinkDao().insertOrReplace(link);
            }
        }
    }

    /**
     * Each call deletes at most 2,000 links not updated in 30 days and at most 2,000 users not
     * checked in 1,296,000,000 ms, which is 15 days. A larger backlog takes several calls.
     */
    public static void cleanExpiredCache() {
        if (FeedMessageCache.daoSession != null) {
            // Links older than 30 days
            List<Link> oldLinks = FeedMessageCache.daoSession.getLinkDao()
                    .queryBuilder().where(LinkDao.Properties.Last_update.lt(System.currentTimeMillis() - 2592000000L))
                    .limit(2000).build().list();
            if (oldLinks != null) {
                FeedMessageCache.daoSession.getLinkDao().deleteInTx(oldLinks);
            }
        }
        if (FeedMessageCache.daoSession != null) {
            List<User> oldUsers = FeedMessageCache.daoSession.getUserDao()
                    .queryBuilder().where(UserDao.Properties.Last_check.lt(System.currentTimeMillis() - 1296000000L))
                    .limit(2000).build().list();
            if (oldUsers != null) {
                FeedMessageCache.daoSession.getUserDao().deleteInTx(oldUsers);
            }
        }
    }

    /**
     * Opens the database if needed, then reports whether any school row exists.
     */
    public static boolean hasSchoolData(final Context context) {
        initDatabase(context);
        return FeedMessageCache.daoSession != null && FeedMessageCache.daoSession.getSchoolDBDataDao().count() > 0L;
    }

    /**
     * Loads one school by primary key and copies it into a School. Returns null when absent or
     * when there is no session.
     */
    public static School getSchoolInfo(final long id) {
        if (FeedMessageCache.daoSession != null) {
            SchoolDBData data = FeedMessageCache.daoSession.getSchoolDBDataDao().load(id);
            if (data != null) {
                School school = new School();
                school.setId(data.getId());
                school.setAddress(data.getAddress());
                school.setChinese_name(data.getChinese_name());
                school.setCreate_time(data.getCreate_time());
                school.setDetails(data.getDetails());
                school.setDistrict(data.getDistrict());
                school.setEnglish_name(data.getEnglish_name());
                school.setGender(data.getGender());
                school.setLanguage(data.getLanguage());
                school.setLevel(data.getLevel());
                school.setMode(data.getMode());
                school.setReligion(data.getReligion());
                school.setShort_name(data.getShort_name());
                school.setWebsite(data.getWebsite());
                school.setUpdate_time(data.getUpdate_time());
                return school;
            }
        }
        return null;
    }

	/**
	 * Builds one AND-combined query from the filter, which must be non-null. Each English tag must
	 * appear somewhere in Details, and each non-empty id list limits its column to those values.
	 * For example, tags a and b with district ids [3] match only schools whose Details contain
	 * both and whose district is 3. Results are sorted by short name and cut to count when count
	 * is given. Returns an empty list when no session could be opened.
	 */
	public static List<SchoolDBData> searchSchools(final Context context, final Playlist filter, final Integer count) {
        initDatabase(context);
        List<SchoolDBData> ret = null;
		if (FeedMessageCache.daoSession != null) {
            QueryBuilder<SchoolDBData> queryBuilder = FeedMessageCache.daoSession.getSchoolDBDataDao().queryBuilder();
            if (filter.englishTags != null && !filter.englishTags.isEmpty()) {
                for (String detail : filter.englishTags) {
                    queryBuilder.where(SchoolDBDataDao.Properties.Details.like("%" + detail + "%"));
                }
            }
            if (filter.districtIds != null && !filter.districtIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.District.in(filter.districtIds));
            }
            if (filter.genderIds != null && !filter.genderIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Gender.in(filter.genderIds));
            }
            if (filter.schoolIds != null && !filter.schoolIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Id.in(filter.schoolIds));
            }
            if (filter.languageIds != null && !filter.languageIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Language.in(filter.languageIds));
            }
            if (filter.levelIds != null && !filter.levelIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Level.in(filter.levelIds));
            }
            if (filter.modeIds != null && !filter.modeIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Mode.in(filter.modeIds));
            }
            if (filter.religionIds != null && !filter.religionIds.isEmpty()) {
                queryBuilder.where(SchoolDBDataDao.Properties.Religion.in(filter.religionIds));
            }
            if (count != null) {
                queryBuilder.limit(count.intValue());
            }
            ret = queryBuilder.orderAsc(SchoolDBDataDao.Properties.Short_name).build().list();
		}
		else {
            ret = new ArrayList<SchoolDBData>();
		}
		return ret;
	}

    /**
     * Sets Status from 2 to 1 on the conversation's messages. It skips those with a pending audio
     * value that MediaUploadTask still reports as pending for this conversation and app message
     * id. Returns true whenever any status-2 message was found, even if all of them were skipped.
     */
    public static boolean markPendingMessagesFailed(final Long conversationId, final Long accountId) {
        if (conversationId == null || accountId == null || FeedMessageCache.daoSession == null) {
            return false;
        }
        List<Message> messages = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Acc_id.eq(accountId), new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId),
                        MessageDao.Properties.Status.isNotNull(), MessageDao.Properties.Status.eq(2)})
                .build().list();
        if (messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                boolean pendingAudio = message != null && message.getPending_audio() != null &&
                        !message.getPending_audio().isEmpty();
                // A skipped message keeps status 2 but is still rewritten, unchanged, by the batch
                // write below.
                if (pendingAudio && MediaUploadTask.isPending(conversationId.longValue(), message.getApp_message_id())) {
                    continue;
                }
                message.setStatus(1);
            }
            FeedMessageCache.daoSession.getMessageDao().insertOrReplaceInTx(messages);
            return true;
        }
        return false;
    }

    /**
     * First message matching the account, conversation and app message id. Returns null for any
     * null argument, an empty app message id or a missing session.
     */
    public static Message getMessageByAppId(final Long accountId, final Long conversationId, final String appMessageId) {
        if (FeedMessageCache.daoSession != null && accountId != null && conversationId != null &&
                appMessageId != null && !appMessageId.isEmpty()) {
            List<Message> list = FeedMessageCache.daoSession.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Acc_id.eq(accountId),
                            new WhereCondition[] {MessageDao.Properties.Conversation_id.eq(conversationId),
                            MessageDao.Properties.App_message_id.eq(appMessageId)})
                    .build().list();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Inserts or replaces one message in its own transaction. Unlike saveMessages, it does not
     * carry over Auto_id or remove rows with a negative Id.
     */
    public static void saveMessage(final Message message) {
        if (FeedMessageCache.daoSession != null) {
            FeedMessageCache.daoSession.getMessageDao().insertOrReplaceInTx(new Message[] {message});
        }
    }
}
