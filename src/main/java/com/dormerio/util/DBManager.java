/*
 * Persists and queries the app's local learning data. Courses, levels, recordings, review
 * responses, quizzes, news and messages live in SQLite tables reached through ActiveAndroid Select
 * and Delete queries. Login details, one-off flags and the not-sent token set live in one private
 * SharedPreferences file. Many readers load a whole table and, when HaamimApps.universal equals
 * the literal they compare against, keep only rows whose category or course matches
 * HaamimApplication's current id, so id lookups, next/previous navigation and status checks all
 * see that filtered view. Saving a new message, news item, review response or post-course quiz
 * raises a per-category badge counter in BadgeManager.
 */
package com.dormerio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.dormerio.HaamimApplication;
import com.dormerio.R;
import com.dormerio.custom.CustomProgress;
import com.dormerio.structure.BadgeCount;
import com.dormerio.structure.CategoryCourseMap;
import com.dormerio.structure.CategoryStatus;
import com.dormerio.structure.Course;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.GCMUsername;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.MyCategory;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.structure.Recorded;
import com.dormerio.structure.SyncRevId;
import com.dormerio.structure.quiz.Quiz;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DBManager {

    /**
     * Name of the single private SharedPreferences file used by every preference helper here,
     * including the not-sent token set.
     */
    public static final String SHARED_PREFRENCE_NAME = "ffdd";

    /**
     * Upserts courses by the_id. A course with no stored row is saved whole; for a stored one only
     * its video array is copied onto each matching row, so other changed fields of the incoming
     * course are not written.
     */
    public static void setCources(List<Course> cources) {
        for (Course course : cources) {
            List<Course> cachedCourses = null;
            try {
                cachedCourses =
                        new Select().from(Course.class).where("the_id =" + course.getTheId()).execute();

            } catch (Exception e) {
            }

            // A failed query leaves cachedCourses null, which sends the course down the insert
            // path.
            if (cachedCourses == null || cachedCourses.size() <= 0) {
                course.save();
            } else {
                // if course already exists in sqlLite so just update new videos.
                for (Course cachedCourse : cachedCourses) {
                    cachedCourse.setVideos_array(course.getVideoArray());
                    cachedCourse.save();
                }
            }
        }
    }

    /**
     * Inserts only levels whose the_id is not stored yet; an existing level is skipped entirely
     * and never updated.
     */
    public static void setLevels(List<Level> levels) {
        for (Level level : levels) {
            if (new Select().from(Level.class).where("the_id = " + level.getTheId()).exists()) {
                continue;
            }
            level.save();
        }
    }

    public static void setLessonsReset(Context context) {
        SharedPrefrenceHelper.saveBooleanValue(context, "lessons_reset", true);
    }

    public static boolean isLessonsReset(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "lessons_reset", false);
    }

    /**
     * Stores each incoming message whose theID is not already saved, stamping it with the current
     * date and adding one to the private badge count. The saved list is read once before the loop,
     * so two incoming messages with the same theID are both stored. For example, 3 incoming with 1
     * already saved gives 2 saves and a badge increase of 2.
     */
    public static void savePrivateMessages(Context context, List<PrivateMessage> privateMessages) {
        List<PrivateMessage> saved = getPrivateMessages();
        for (PrivateMessage privateMessage : privateMessages) {
            boolean exists = false;
            if (saved != null && saved.size() > 0) {
                for (PrivateMessage savedMessage : saved) {
                    if (privateMessage.theID == savedMessage.theID) {
                        exists = true;
                    }
                }
            }
            if (exists) {
                continue;
            }
            privateMessage.date = Util.getCurrentDate();
            privateMessage.save();
            BadgeManager.setPrivateCount(context, BadgeManager.getPrivateCount(context) + 1);
        }
    }

    /**
     * Returns every stored PrivateMessage row, or null if the query throws.
     */
    public static List<PrivateMessage> getPrivateMessages() {
        List<PrivateMessage> pv = null;
        try {
            pv = new Select().from(PrivateMessage.class).execute();
        } catch (Exception e) {
        }
        return pv;
    }

    public static void setLevelsSeenShowcase(Context context) {
        SharedPrefrenceHelper.saveBooleanValue(context, "seen_showcase_levels", true);
    }

    public static boolean isLevelsSeenShowCase(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "seen_showcase_levels", false);
    }

    /**
     * A null value is ignored, so the previously stored setting stays.
     */
    public static void setIsPreExamEnalbed(Context context, String value) {
        if (value != null) {
            SharedPrefrenceHelper.saveStringValue(context, "pre_exam_enabled", value);
        }
    }

    /**
     * True only for the exact stored string "enabled"; a missing value falls back to "disabled"
     * and reads false.
     */
    public static boolean isPreExamEnabled(Context context) {
        String value =
                SharedPrefrenceHelper.getStringValue(context, "pre_exam_enabled", "disabled");
        return value != null && value.equals("enabled");
    }

    /**
     * -1 means no version has been stored.
     */
    public static int getLastAvailableVersion(Context context) {
        return SharedPrefrenceHelper.getIntegerValue(context, "last_available_version", -1);
    }

    public static void setLastAvailableVersion(Context context, int version) {
        SharedPrefrenceHelper.saveIntegerValue(context, "last_available_version", version);
    }

    /**
     * Loads all Course rows and filters them in memory by course_id, without the universal filter
     * that getCourses applies. The result is never null and is empty when nothing matches.
     */
    public static List<Course> getLessonsOfCourse(int courseId) {
        List<Course> courses = new LinkedList<Course>();
        List<Course> allCourses = new Select().from(Course.class).execute();
        if (allCourses != null) {
            for (Course course : allCourses) {
                if (course.course_id == courseId) {
                    courses.add(course);
                }
            }
        }
        return courses;
    }

    /**
     * In filtered mode rows are kept by course_id against HaamimApplication.courseId, not by
     * category. A query exception yields an empty list; with the filter off the raw query result
     * is returned as is.
     */
    public static List<Course> getCourses() {
        List<Course> courses;

        try {
            List<Course> all = new Select().from(Course.class).execute();
            if (all == null || !"namazbehtarkhatam".equals(HaamimApps.universal)) {
                courses = all;
            } else {
                courses = new LinkedList<>();
                for (Course course : all) {
                    if (course.course_id == HaamimApplication.courseId) {
                        courses.add(course);
                    }
                }
            }
        } catch (Exception e) {
            courses = new LinkedList<>();
        }

        return courses;
    }

    /**
     * Same pattern as getCourses, but levels are matched on category_id against
     * HaamimApplication.categoryId.
     */
    public static List<Level> getLevels() {
        List<Level> levels;
        try {
            List<Level> all = new Select().from(Level.class).execute();
            if (all == null || !"namazbehtarkhatam".equals(HaamimApps.universal)) {
                levels = all;
            } else {
                levels = new LinkedList<>();
                for (Level level : all) {
                    if (level.category_id == HaamimApplication.categoryId) {
                        levels.add(level);
                    }
                }
            }
        } catch (Exception e) {
            levels = new LinkedList<>();
        }

        return levels;
    }

    /**
     * Searches the category-filtered recordings, so a recording from another category does not
     * count while the filter is active.
     */
    public static boolean existsRecordedForLeve(int levelId) {
        List<Recorded> recordeds = getAllRecordeds();
        for (Recorded recorded : recordeds) {
            if (recorded.getLevelId() == levelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A recording counts as pending when it has a submission token and its response is missing,
     * CHECKING or IN_PROGRESS. getLevelResponse returns an IN_PROGRESS placeholder when no stored
     * response matches, so a sent recording with no response yet also makes this true.
     */
    public static boolean existsInProgress() {
        List<Recorded> recordeds = getAllRecordeds();
        for (Recorded s : recordeds) {
            String submissionToken = s.getSubmissionToken();
            // Recordings without a token were never submitted, so they cannot be waiting on a
            // response.
            if (submissionToken == null) {
                continue;
            }
            LevelResponse levelResponse = getLevelResponseOfSentFile(s);
            if (levelResponse == null || levelResponse.getSubmissionStatus().equals(LevelResponse.CHECKING) ||
                   levelResponse.getSubmissionStatus().equals(LevelResponse.IN_PROGRESS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the course's post-course quiz result, looked up with isPrelevel false, onto the
     * progress widget's FAILED, SUCCESS or NOTHING codes.
     */
    public static int getCourseStatus(Course course) {
        int quizStatus = getQuizStatus(course.getExamId(), false);
        int status;
        if (quizStatus == Quiz.FAILED) {
            status = CustomProgress.FAILED ;
        } else if(quizStatus == Quiz.PASSED){
            status = CustomProgress.SUCCESS ;
        } else {
            status = CustomProgress.NOTHING ;
        }
        return status;

    }

    /**
     * Returns 1 if any stored response for the level is SUCCESSFUL, -1 if none succeeded but at
     * least one is ERROR, and otherwise 2; a query exception also gives 2. For example, [ERROR,
     * SUCCESSFUL] gives 1, [ERROR, null status] gives -1, and no rows gives 2. Unlike
     * getAllLevelResponses, this query is not category-filtered.
     */
    public static int getLevelStatus(Level level) {
        try {
            List<LevelResponse> levelResponses =
                    new Select().from(LevelResponse.class).where("level_id = " + level.getTheId())
                            .execute();
            int status = 2;// means nothing
            if (levelResponses != null && levelResponses.size() >= 1) {
                boolean hasAnyError = false;
                boolean hasAnySuccess = false;
                for (LevelResponse levelResponse : levelResponses) {
                    String submissionStaus = levelResponse.getSubmissionStatus();
                    // Responses with no status yet neither pass nor fail the level.
                    if (submissionStaus == null) continue;

                    if (submissionStaus.equals(LevelResponse.SUCCESSFUL)) {
                        hasAnySuccess = true;
                        status = 1;
                        // One success settles the level, so later responses are not examined.
                        break;
                    } else if (submissionStaus.equals(LevelResponse.ERROR)) {
                        hasAnyError = true;
                    }
                }

                if (hasAnySuccess) {

                } else if (hasAnyError) {
                    status = -1;
                }
            }
            return status;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Returns the last sent recording for the level in query order, or null when none was sent.
     */
    public static Recorded getSentFile(int levelid) {
        List<Recorded> recordeds = getRecordeds(levelid);
        Recorded last = null;

        for (Recorded recordedNew : recordeds) {
            if (recordedNew.isSent()) {
                last = recordedNew;
            }
        }

        return last;
    }

    /**
     * Searches only the filtered level list, so in filtered mode an id outside the current
     * category returns null.
     */
    public static Level getLevel(int levelId) {
        List<Level> list = getLevels();
        for (Level level : list) {
            if (level.getTheId() == levelId) {
                return level;
            }
        }

        return null;
    }

    /**
     * Searches only getCourses' current view, so a course outside it returns null.
     */
    public static Course getCourse(int courseId) {
        List<Course> courseList = getCourses();
        for (Course course : courseList) {
            if (course.getTheId() == courseId) {
                return course;
            }
        }

        return null;
    }

    /**
     * A null argument never matches, because a stored non-null token never equals null.
     */
    public static boolean exists(String submissionToken) {
        List<Recorded> recordeds = getAllRecordeds();
        for (Recorded recorded : recordeds) {
            if (recorded.getSubmissionToken() != null && recorded.getSubmissionToken()
                    .equals(submissionToken)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Upserts the mapping keyed by category_id: every stored row for that category gets the new
     * courseId, and otherwise the item itself is inserted.
     */
    public static void saveCategoryCourseMap(CategoryCourseMap item) {
        List<CategoryCourseMap> result =
                new Select().from(CategoryCourseMap.class).where("category_id = " + item.categoryId)
                        .execute();
        if (result != null && result.size() > 0) {
            for (CategoryCourseMap c : result) {
                c.courseId = item.courseId;
                c.save();
            }
        } else {
            item.save();
        }
    }

    /**
     * Returns the courseId of the last row for the category, or -1 when none is stored.
     */
    public static int getCourseIdOf(int categoryId) {
        List<CategoryCourseMap> result =
                new Select().from(CategoryCourseMap.class).where("category_id = " + categoryId)
                        .execute();
        int courseId = -1;
        if (result != null && result.size() > 0) {
            CategoryCourseMap last = result.get(result.size() - 1);
            courseId = last.courseId;
        }

        return courseId;
    }

    /**
     * Replaces the whole table: all stored categories are deleted first, then the given ones are
     * saved. Passing null just clears it.
     */
    public static void saveMyCategoreis(List<MyCategory> categories) {
        List<MyCategory> deleteList = getMyCategories();
        for (MyCategory cm : deleteList) {
            cm.delete();
        }

        if (categories != null) {
            for (MyCategory cm : categories) {
                cm.save();
            }
        }
    }

    /**
     * Never returns null; a null result and a query exception both become an empty list.
     */
    public static List<MyCategory> getMyCategories() {
        List<MyCategory> myCategories;
        try {
            myCategories = new Select().from(MyCategory.class).execute();
            if (myCategories == null) {
                myCategories = new LinkedList<>();
            }
        } catch (Exception e) {
            myCategories = new LinkedList<>();
        }

        return myCategories;
    }

    /**
     * Builds the list in memory rather than from the database. It holds one synthetic News item
     * dated now, and only when Util reports all levels finished; otherwise it is empty.
     */
    public static List<News> getPrivateMessages(Context context) {
        List<News> privateMessages = new LinkedList<>();
        if (Util.isFinishedAllLevels(context)) {
            News fakePrivate = new News("finished_levels",
                    context.getResources().getString(R.string.user_finisehd_levels_private_message_title),
                    context.getResources().getString(R.string.user_finisehd_levels_private_message_body),
                    Util.getCurrentDate());
            privateMessages.add(fakePrivate);
        }

        return privateMessages;
    }

    /**
     * Returns all stored News rows and substitutes an empty list when the query yields null; the
     * context argument is not used.
     */
    public static List<News> getNewsVersion2(Context context) {
        List<News> news = new Select().from(News.class).execute();
        if (news == null) {
            return new LinkedList<>();
        }

        return news;
    }

    /**
     * Saves each incoming item whose theId is not among those read once before the loop. The call
     * below resolves to the private single-item overload, which also raises the public badge.
     */
    public static void saveNews(Context context, List<News> newsList) {
        List<News> fetchedBefore = getNewsVersion2(context);
        for (News news : newsList) {
            boolean exists = false;
            for (News fetchedOne : fetchedBefore) {
                if (fetchedOne.getTheId() == news.getTheId()) {
                    exists = true;
                }
            }

            if (!exists) {
                saveNews(context, news);
            }
        }
    }

    public static void setPrivateNewsFlag(Context context, boolean flag) {
        SharedPrefrenceHelper.saveBooleanValue(context, "PRIVATE_NEWS_FLAG", flag);
    }

    public static boolean getPrivateNewsFlag(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "PRIVATE_NEWS_FLAG", false);
    }

    public static boolean getNewsFlag(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "NEWS_FLAG", false);
    }

    public static void setNewsFlag(Context context, boolean flag) {
        SharedPrefrenceHelper.saveBooleanValue(context, "NEWS_FLAG", flag);
    }

    /**
     * Dates the item with the current date before saving, then adds one to the public badge count
     * for the current category.
     */
    private static void saveNews(Context context, News news) {
        news.setDate(Util.getCurrentDate());
        news.save();

        BadgeManager.setPublicCount(context, BadgeManager.getPublicCount(context) + 1);
    }

    public static List<News> getNews(Context context) {
        return getNewsVersion2(context);
    }



    /**
     * Applies the same category filter as the other readers, based on each response's categoryId.
     */
    public static List<LevelResponse> getAllLevelResponses() {
        List<LevelResponse> list;
        try {
           List<LevelResponse> all = new Select().from(LevelResponse.class).execute();

           // keep only current category items.
           if (all == null || !"namazbehtarkhatam".equals(HaamimApps.universal)) {
               list = all;
           } else {
               list = new LinkedList<>();
               for (LevelResponse levelResponse : all) {
                    if (levelResponse.categoryId == HaamimApplication.categoryId) {
                        list.add(levelResponse);
                    }
               }
           }
        } catch (Exception e) {
            list = new LinkedList<>();
        }

        return list;
    }

    public static LevelResponse getLevelResponseOfSentFile(Recorded sentFile) {
        String submissionToken = sentFile.getSubmissionToken();
        return getLevelResponse(submissionToken);
    }

    /**
     * Matches on submission token within the filtered responses. When nothing matches, it returns
     * a new unsaved IN_PROGRESS response with id -1 that carries the token, so callers never
     * receive null.
     */
    public static LevelResponse getLevelResponse(String submissionToken) {
        List<LevelResponse> levelResponses = getAllLevelResponses();
        for (LevelResponse levelResponse : levelResponses) {
            if (levelResponse.getSubmissionToken() != null && levelResponse.getSubmissionToken().equals(submissionToken)) {
                return levelResponse;
            }
        }

        return new LevelResponse(-1, "", LevelResponse.IN_PROGRESS, submissionToken, null);
    }

    /**
     * Any exception from delete is swallowed.
     */
    public static void deleteLevelResponse(LevelResponse levelResponse) {
        try {
            levelResponse.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Accepts a response whose categoryId is 0 or the current category, and stamps it with the
     * current one. For example, with current category 5, an incoming 0 is saved as 5, while an
     * incoming 7 is dropped with no badge change.
     */
    public static void saveLevelResponse(Context context, LevelResponse levelResponse) {
        if (levelResponse.categoryId != 0 && levelResponse.categoryId != HaamimApplication.categoryId) {
            return;
        }

        levelResponse.categoryId = HaamimApplication.categoryId;

        String submissionToken = levelResponse.getSubmissionToken();
        // The query is unfiltered, so stored responses with the same non-null token are removed
        // from every category, leaving exactly one row for that token after the save.
        List<LevelResponse> levelResponses =
                new Select().from(LevelResponse.class).execute();
        if (levelResponses != null) {  /* delete old responses */
            for (LevelResponse lr : levelResponses) {
                String submissionTokenLevelResponse = lr.getSubmissionToken();
                if (submissionToken != null && submissionTokenLevelResponse != null
                        && submissionToken.equals(submissionTokenLevelResponse)) {
                    lr.delete();
                }
            }
        }

        levelResponse.save();

        // The feedback badge rises for every accepted response, then the all-levels-finished check
        // runs against the updated data.
        BadgeManager.setFeedbackCount(context, BadgeManager.getFeedbackCount(context) + 1);
        checkIfAllLevelsFinished(context);
    }

    /**
     * Reads the per-category sync revision from the SyncRevId table, or -1 when no row exists.
     */
    public static int getRevId(int categoryId) {
        SyncRevId syncRevId =
                new Select().from(SyncRevId.class).where("category_id = " + categoryId)
                        .executeSingle();
        return syncRevId != null ? syncRevId.revId : -1;
    }

    /**
     * Upserts that revision row, creating it with the category id when it is missing.
     */
    public static void setRevId(int categoryId, int revId) {
        SyncRevId syncRevId =
                new Select().from(SyncRevId.class).where("category_id = " + categoryId)
                        .executeSingle();
        if (syncRevId == null) {
            syncRevId = new SyncRevId();
            syncRevId.categoryId = categoryId;
        }

        syncRevId.revId = revId;
        syncRevId.save();
    }

    /**
     * Returns true and calls Util.userFinishedAllLevels only when every level in the filtered list
     * has status 1; an empty level list goes straight to that call. An exception inside the loop
     * also falls through to that finished path.
     */
    public static boolean checkIfAllLevelsFinished(Context context) {
        try {
            List<Level> l = getLevels();
            for (Level level : l) {
                if (getLevelStatus(level) == 1) {
                    continue;
                }
                return false;
            }
        } catch (Exception e) {
        }

        Util.userFinishedAllLevels(context);
        return true;
    }

    public static void updateLevelResponse(LevelResponse levelResponse) {
        levelResponse.save();
    }

    public static void removeRest(Recorded recorded) {
        // not implemented.
    }

    public static void removeRecorded(Recorded recorded) {
        recorded.delete();
    }

    public static Recorded getRecorded(String submissionToken) {
        List<Recorded> recordeds = getAllRecordeds();
        for (Recorded s : recordeds) {
            if (s.getSubmissionToken() != null && s.getSubmissionToken().equals(submissionToken)) {
                return s;
            }
        }

        return null;
    }

    /**
     * Filters the category-filtered recordings by level id; the returned list is never null.
     */
    public static List<Recorded> getRecordeds(int levelId) {
        List<Recorded> recordeds = getAllRecordeds();
        List<Recorded> list = new LinkedList<>();
        for (Recorded s : recordeds) {
            if (s.getLevelId() == levelId) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Tags the recording with the current category before saving, so the filtered readers will
     * find it.
     */
    public static void saveRecorded(Recorded recorded) {
        recorded.category_id = HaamimApplication.categoryId;
        recorded.save();
    }

    private static List<Recorded> getAllRecordeds() {
        List<Recorded> all = new Select().from(Recorded.class).execute();
        List<Recorded> filtered;
        if (all == null || !"namazbehtarkhatam".equals(HaamimApps.universal)) {
            filtered = all;
        } else {
            filtered = new LinkedList<>();
            for (Recorded recorded : all) {
                if (recorded.category_id == HaamimApplication.categoryId) {
                    filtered.add(recorded);
                }
            }
        }

        return filtered;
    }

    /**
     * Returns true when levelInfo is null or the level already has a recording. Otherwise a level
     * with exam id 0 or with pre_exam_enabled 0 is open. A level with an active pre-exam needs
     * either its pre-level quiz passed or the post-course quiz of its course passed.
     */
    public static boolean canSendAudio(Context context, Level levelInfo) {
        if (levelInfo != null && !existsRecordedForLeve(levelInfo.getTheId())) {
            int preLevelExamId = levelInfo.getExamId();
            boolean preExamEnabled = levelInfo.pre_exam_enabled != 0;
            if (preLevelExamId == 0 || !preExamEnabled) {
                return true;
            }

            int courseId = levelInfo.getCourseId();
            Course courseInfo = DBManager.getCourse(courseId);
            boolean passedPreQuiz =
                    DBManager.getQuizStatus(levelInfo.getExamId(), true) == Quiz.PASSED;
            boolean passedPostQuiz =
                    courseInfo != null && DBManager.getQuizStatus(courseInfo.getExamId(), false) ==
                            Quiz.PASSED;
            return passedPreQuiz || passedPostQuiz;
        }

        return true;
    }

    /**
     * Looks up finished attempts by quiz id with the given pre-level flag, across all categories.
     * It returns PASSED if Quiz.evaluateQuiz reports success for any of them, and PURE otherwise.
     */
    public static int getQuizStatus(int quizId, boolean isPrelevel) {
        List<Quiz> finishedQuizs = getFinishedQuiz(quizId, true, isPrelevel);
        for (Quiz quiz : finishedQuizs) {
            if (quiz != null && Quiz.evaluateQuiz(quiz, isPrelevel).isSuccess()) {
                return Quiz.PASSED ;
            }
        }

        return Quiz.PURE ;
    }

    public static void saveDownloadedQuiz(Quiz quiz) {
        quiz.save();
    }

    /**
     * Linear search over every downloaded quiz by theId; null when absent.
     */
    public static Quiz getDownloadedQuiz(int quizId) {
        List<Quiz> quizs = getAllDownloadedQuizes();
        for (Quiz q : quizs) {
            if (q.getTheId() == quizId) {
                return q;
            }
        }

        return null;
    }

    public static List<Quiz> getAllDownloadedQuizes() {
        return new Select().from(Quiz.class).execute();
    }

    /**
     * Filtering needs both onlyThisCategory and the universal literal; otherwise the raw query
     * result is returned. A query exception gives an empty list.
     */
    public static List<FinishedQuiz> getAllFinishedQuizes(boolean onlyThisCategory) {
        List<FinishedQuiz> list;
        try {
            List<FinishedQuiz> all = new Select().from(FinishedQuiz.class).execute();
            if (all == null || !onlyThisCategory || !"namazbehtarkhatam".equals(HaamimApps.universal)) {
                list = all;
            } else {
                list = new LinkedList<>();
                for (FinishedQuiz finishedQuiz : all) {
                    if (finishedQuiz.categoryId == HaamimApplication.categoryId) {
                        list.add(finishedQuiz);
                    }
                }
            }

        } catch (Exception e) {
            list = new LinkedList<>();
        }

        return list;
    }

    /**
     * Keeps only the post-course attempts from the current category's view.
     */
    public static List<FinishedQuiz> getAllPostCourseFinishedQuizes() {
        List<FinishedQuiz> result = new LinkedList<>();
        List<FinishedQuiz> quizs = getAllFinishedQuizes(true);
        for (FinishedQuiz fq : quizs) {
            if (!fq.isPreLevel) {
                result.add(fq);
            }
        }

        return result;
    }

    /**
     * Returns the last matching attempt in query order, or null when there is none.
     */
    public static Quiz getLastFinishedQuiz(long id, boolean isThisQuizId, boolean preLevel) {
        List<Quiz> list = getFinishedQuiz(id, isThisQuizId, preLevel);

        if (list != null && !list.isEmpty()) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * When isThisQuizId is true, id is compared with the quiz's own theId; otherwise it is
     * compared with the FinishedQuiz row id. Rows whose pre-level flag differs are skipped first,
     * and the result keeps query order.
     */
    private static List<Quiz> getFinishedQuiz(long id, boolean isThisQuizId,
            boolean preLevel) {
        List<Quiz> result = new LinkedList<>();
        List<FinishedQuiz> list = getAllFinishedQuizes(false);
        for (FinishedQuiz finishedQuiz : list) {
            if (finishedQuiz.isPreLevel != preLevel) {
                continue;
            }
            long theId = isThisQuizId ? finishedQuiz.getQuiz().getTheId() : finishedQuiz.getId();
            if (theId != id) {
                continue;
            }
            if (finishedQuiz == null) {
                continue;
            }

            result.add(finishedQuiz.getQuiz());
        }

        return result;
    }

    /**
     * Returns the course after currentCourse in getCourses order, or null when it is last or not
     * in the list.
     */
    public static Course getNextCourse(Course currentCourse) {
        List<Course> list = DBManager.getCourses();
        for (int i = 0; i < list.size(); i++) {
            Course c = list.get(i);
            if (c.getTheId() == currentCourse.getTheId()) {
                if (i < list.size() - 1) {
                    return list.get(i + 1);
                }
                break;
            }
        }

        return null;
    }

    /**
     * Returns the level after currentLevel, matched by theId in getLevels order, or null when it
     * is last or absent.
     */
    public static Level getNextLevel(Level currentLevel) {
        List<Level> list = DBManager.getLevels();
        for (int i = 0; i < list.size(); i++) {
            Level c = list.get(i);
            if (c.getTheId() == currentLevel.getTheId()) {
                if (i < list.size() - 1) {
                    return list.get(i + 1);
                }
                break;
            }
        }

        return null;
    }

    /**
     * Returns the level before currentLevel, or null when it is first or absent.
     */
    public static Level getPreviousLevel(Level currentLevel) {
        List<Level> list = DBManager.getLevels();
        for (int i = 0; i < list.size(); i++) {
            Level c = list.get(i);
            if (c.getTheId() == currentLevel.getTheId()) {
                if (i > 0) {
                    return list.get(i - 1);
                }
            }
        }

        return null;
    }

    /**
     * Clears, in order, recordings, finished quizzes and responses, GCM usernames, stored names,
     * the SyncHelper revision and syncable flag, and the not-sent token set, and then runs the
     * sign-out steps.
     */
    public static void deleteAllUserBasedData(Context context) {
        new Delete().from(Recorded.class).execute();
        new Delete().from(FinishedQuiz.class).execute();
        new Delete().from(LevelResponse.class).execute();
        DBManager.removeGCMUsers();
        DBManager.setUserDetails(context, null, null);
        SyncHelper.setRevId(context, -1);
        SyncHelper.setSynAble(context, true);
        DBManager.setNotSents(context, new HashSet<String>());
        userSignedOut(context);
    }

    /**
     * Clears the login preferences and zeroes the four badge counters. BadgeCount rows are keyed
     * by category, so only the current category's counters are reset. Deleting MyCategory rows
     * ignores any exception.
     */
    private static void userSignedOut(Context context) {
        setSessionId(context, null);
        setUsername(context, null);
        setPassword(context, null);
        BadgeManager.setPrivateCount(context, 0);
        BadgeManager.setPublicCount(context, 0);
        BadgeManager.setFeedbackCount(context, 0);
        BadgeManager.setQuizCount(context, 0);
        try {
            new Delete().from(MyCategory.class).execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stamps the current category before saving; only post-course attempts raise the quiz badge.
     */
    public static void saveFinishedQuiz(Context context, FinishedQuiz finishedQuiz) {
        finishedQuiz.categoryId = HaamimApplication.categoryId;
        finishedQuiz.save();

        if (!finishedQuiz.isPrelevel()) {
            BadgeManager.setQuizCount(context, BadgeManager.getQuizCount(context) + 1);
        }
    }

    /**
     * Saves the batch inside one ActiveAndroid transaction. An exception skips
     * setTransactionSuccessful, so endTransaction discards the rows written so far, and the
     * exception is not rethrown.
     */
    public static void fqBucketSave(Context context, List<FinishedQuiz> finishedQuizs) {
        ActiveAndroid.beginTransaction();
        try {
            for (FinishedQuiz finishedQuiz : finishedQuizs) {
                saveFinishedQuiz(context, finishedQuiz);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The same all-or-nothing batch for recordings, each going through saveRecorded.
     */
    public static void rBucketSave(List<Recorded> recordeds) {
        ActiveAndroid.beginTransaction();
        try {
            for (Recorded recorded : recordeds) {
                saveRecorded(recorded);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The same batch for responses. Each one still goes through saveLevelResponse's category
     * check, old-token deletion, badge update and finished check.
     */
    public static void lrBucketSave(Context context, List<LevelResponse> levelResponses) {
        ActiveAndroid.beginTransaction();
        try {
            for (LevelResponse levelResponse : levelResponses) {
                saveLevelResponse(context, levelResponse);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The boolean is appended to the key, giving separate flags "all_finished_senttrue" and
     * "all_finished_sentfalse" for pre-level and post-course quizzes.
     */
    public static boolean isAllFinishedSent(Context context, boolean preLevel) {
        return SharedPrefrenceHelper
                .getBooleanValue(context, "all_finished_sent" + preLevel, false);
    }

    public static void setAllFinishedSent(Context context, boolean preLevel) {
        SharedPrefrenceHelper
                .saveBooleanValue(context, "all_finished_sent" + preLevel, true);
    }

    /**
     * Returns the stored token prefixed with "Bearer ", or null when none is stored.
     */
    public static String getSessionId(Context context) {
        String sessionId = SharedPrefrenceHelper.getStringValue(context, "session_id", null);
        if (sessionId != null) {
            sessionId = "Bearer " + sessionId;
        }
        return sessionId;
    }

    public static void setSessionId(Context context, String value) {
        SharedPrefrenceHelper.saveStringValue(context, "session_id", value);
    }

    public static void setIntro(Context context) {
        SharedPrefrenceHelper.saveBooleanValue(context, "intro", true);
    }

    public static boolean getIntro(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "intro", false);
    }

    public static void setUsername(Context context, String username) {
        SharedPrefrenceHelper.saveStringValue(context, "username", username);
    }

    public static String getUsername(Context context) {
        return SharedPrefrenceHelper.getStringValue(context, "username", null);
    }

    public static void setPassword(Context context, String password) {
        SharedPrefrenceHelper.saveStringValue(context, "password", password);
    }

    public static String getPassword(Context context) {
        return SharedPrefrenceHelper.getStringValue(context, "password", null);
    }

    /**
     * Stores the session, credentials and names in SharedPreferences, each with a synchronous
     * commit.
     */
    public static void userSignedIn(Context context, String sessionId, String firstName,
            String lastName, String username, String password) {
        setSessionId(context, sessionId);
        DBManager.setUsername(context, username);
        DBManager.setPassword(context, password);
        setUserDetails(context, firstName, lastName);
    }

    /**
     * Sign-up stores exactly what sign-in stores.
     */
    public static void userSignedUp(Context context, String sessionId, String firstName,
            String lastName, String username, String password) {
        userSignedIn(context, sessionId, firstName, lastName, username, password);
    }

    private static void setUserDetails(Context context, String firstName, String lastName) {
        SharedPrefrenceHelper.saveStringValue(context, "first_name", firstName);
        SharedPrefrenceHelper.saveStringValue(context, "last_name", lastName);
    }

    /**
     * Missing names default to empty strings, so with nothing stored the result is a single space.
     */
    public static String getUserDetails(Context context) {
        String firstName = SharedPrefrenceHelper.getStringValue(context, "first_name", "");
        String lastName = SharedPrefrenceHelper.getStringValue(context, "last_name", "");
        return firstName + " " + lastName;
    }

    /**
     * A null username asks whether any GCMUsername row exists at all; otherwise the name is bound
     * as a query argument.
     */
    public static boolean isGCMUsername(String username) {
        if (username == null) {
            return new Select().from(GCMUsername.class).execute().size() > 0;
        }

        return new Select().from(GCMUsername.class).where("username = ?", username).exists();
    }

    public static void saveGCMUsername(GCMUsername username) {
        username.save();
    }

    public static void removeGCMUsers() {
        try {
            new Delete().from(GCMUsername.class).execute();
        } catch (Exception ignored) {

        }
    }

    public static boolean isRefreshTokenHandled(Context context) {
        return SharedPrefrenceHelper
                .getBooleanValue(context, "refresh_token_handled", false);
    }

    public static void setRefreshTokenHandled(Context context) {
        SharedPrefrenceHelper.saveBooleanValue(context, "refresh_token_handled", true);
    }

    /**
     * Overwrites the whole not-sent token set with a synchronous commit.
     */
    private static void setNotSents(Context context, Set<String> notSent) {
        SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefrence.edit();

        editor.putStringSet("not_set_list", notSent);
        editor.commit();
    }

    /**
     * Read-modify-write on a copy: it reads the set, adds the token and writes the whole set back.
     * Adding a token that is already present leaves the set unchanged.
     */
    public static void addNotSent(Context context, String submissionToken) {
        Set<String> notSentList = getNotSent(context);
        notSentList.add(submissionToken);
        setNotSents(context, notSentList);
    }

    /**
     * The numeric id is removed by its decimal string form; for example, 42 removes "42".
     */
    public static void removeFromNotSent(Context context, long theId) {
        Set<String> set = getNotSent(context);
        set.remove(String.valueOf(theId));
        setNotSents(context, set);
    }

    public static void removeFromNotSent(Context context, String submissionToken) {
        Set<String> set = getNotSent(context);
        set.remove(submissionToken);
        setNotSents(context, set);
    }

    public static Set<String> getNotSent(Context context) {
        SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> notSentList = new HashSet<String>(sharedPrefrence.getStringSet("not_set_list", new HashSet<String>()));
        return notSentList;
    }

    public static void newsGot(Context context, boolean got) {
        SharedPrefrenceHelper.saveBooleanValue(context, "news_got", got);
    }

    public static boolean isNewsGot(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "news_got", false);
    }

    public static boolean isCacheEnabled(Context context) {
        return SharedPrefrenceHelper.getBooleanValue(context, "is_cache_enabled", false);
    }

    public static void setCacheEnabled(Context context, boolean value) {
        SharedPrefrenceHelper.saveBooleanValue(context, "is_cache_enabled", value);
    }

    /**
     * Returns every mapping row, or null if the query throws.
     */
    public static List<CategoryCourseMap> getCategoryCourseMap() {
        List<CategoryCourseMap> m = null;
        try {
            m = new Select().from(CategoryCourseMap.class).execute();
        } catch (Exception e) {
        }
        return m;
    }

    /**
     * Keeps four notification counters in BadgeCount rows keyed by field name and the current
     * category. The Context parameters are unused, so changing HaamimApplication.categoryId
     * changes which counters are read and written.
     */
    public static class BadgeManager {
        static String PRIVATE = "private_count";
        static String PUBLIC = "public_count";
        static String QUIZ = "quiz_count";
        static String FEEDBACK = "feedback_count";

        /**
         * Upserts the row for this key and category, creating it when absent.
         */
        private static void setValue(String key, int value) {
            BadgeCount badgeCount =
                    new Select().from(BadgeCount.class).where("field_name = '" + key + "'").and(
                            "category_id=" + HaamimApplication.categoryId)
                            .executeSingle();
            if (badgeCount != null) {
                badgeCount.count = value;
            } else {
                badgeCount = new BadgeCount();
                badgeCount.category_id = HaamimApplication.categoryId;
                badgeCount.count = value;
                badgeCount.field_name = key;
            }

            badgeCount.save();
        }

        /**
         * A missing row counts as 0.
         */
        private static int getValue(String key) {
            BadgeCount badgeCount =
                    new Select().from(BadgeCount.class).where("field_name = '" + key + "'").and(
                            "category_id=" + HaamimApplication.categoryId)
                            .executeSingle();

            return badgeCount != null ? badgeCount.count : 0;
        }

        public static int getPrivateCount(Context context) {
            return getValue(PRIVATE);
        }

        public static int getPublicCount(Context context) {
            return getValue(PUBLIC);
        }

        public static int getQuizCount(Context context) {
            return getValue(QUIZ);
        }

        public static int getFeedbackCount(Context context) {
            return getValue(FEEDBACK);
        }

        public static void setPrivateCount(Context context, int count) {
            setValue(PRIVATE, count);
        }

        public static void setPublicCount(Context context, int count) {
            setValue(PUBLIC, count);
        }

        public static void setQuizCount(Context context, int count) {
            setValue(QUIZ, count);
        }

        public static void setFeedbackCount(Context context, int count) {
            setValue(FEEDBACK, count);
        }

        /**
         * Sum of the four counters for the current category; for example, 2 private, 1 public, 0
         * quiz and 3 feedback give 6.
         */
        public static int allNotificationsCount(Context context) {
            int prc = getPrivateCount(context);
            int puc = getPublicCount(context);
            int qc = getQuizCount(context);
            int fc = getFeedbackCount(context);
            int sum = prc + puc + qc + fc;
            return sum;
        }
    }

    /**
     * Stores the selected category id, its course id and its title in preferences. The ids default
     * to -1 and the title to an empty string.
     */
    public static class UniversalHelper {
        static String SELECTED_CATEGORY = "selected_category_id";
        static String COURSE_ID = "u_course_id";
        static String CATEGORY_TITLE = "selected_category_title";

        public static int getSelectedCategory(Context context) {
            return SharedPrefrenceHelper.getIntegerValue(context, SELECTED_CATEGORY, -1);
        }

        public static void setSelectedCategory(Context context, int value) {
            SharedPrefrenceHelper.saveIntegerValue(context, SELECTED_CATEGORY, value);
        }

        public static int getCourseId(Context context) {
            return SharedPrefrenceHelper.getIntegerValue(context, COURSE_ID, -1);
        }

        public static void setCourseId(Context context, int value) {
            SharedPrefrenceHelper.saveIntegerValue(context, COURSE_ID, value);
        }

        public static void setCategoryTitle(Context context, String value) {
            SharedPrefrenceHelper.saveStringValue(context, CATEGORY_TITLE, value);
        }

        public static String getCategoryTitle(Context context) {
            return SharedPrefrenceHelper.getStringValue(context, CATEGORY_TITLE, "");
        }

        /**
         * Builds one status per category that has a usable course mapping; a null mapping list
         * returns an empty result.
         */
        public static List<CategoryStatus> getCategoriesStatus(List<MyCategory> myCategoryList) {
            List<CategoryStatus> categoryStatusList = new LinkedList<>();
            List<CategoryCourseMap> categoryCourseMaps = DBManager.getCategoryCourseMap();

            if (categoryCourseMaps == null) return categoryStatusList;

            for (MyCategory myCategory : myCategoryList) {
                CategoryStatus categoryStatus = new CategoryStatus();
                categoryStatus.id = myCategory.id;
                int courseId = -1;

                // If several mapping rows share a category, the last one in the list wins.
                for (CategoryCourseMap map : categoryCourseMaps) {
                    if (map.categoryId == categoryStatus.id) {
                        courseId = map.courseId;
                    }
                }

                // A courseId of 0 or -1 means there is no usable course, so the category gets no
                // status entry.
                if (courseId == 0 || courseId == -1) continue;

                // Total lessons are the Course rows with this course_id, and passed lessons are
                // those whose getCourseStatus is SUCCESS. For example, 4 lessons with 3 passed
                // quizzes give a total of 4 and 3 passed.
                List<Course> courses = DBManager.getLessonsOfCourse(courseId);
                int totalLessons = courses.size();
                int passedLessons = 0;

                for (Course lesson : courses) {
                    if (DBManager.getCourseStatus(lesson) == CustomProgress.SUCCESS) {
                        passedLessons ++;
                    }
                }

                categoryStatus.totalLessons = totalLessons;
                categoryStatus.passedLessons = passedLessons;

                categoryStatusList.add(categoryStatus);
            }

            return categoryStatusList;
        }
    }

    /**
     * Typed wrappers over the one private preferences file. Every save uses commit, which writes
     * synchronously before returning.
     */
    public static class SharedPrefrenceHelper {
        public static void saveStringValue(Context context, String key, String value) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefrence.edit();

            editor.putString(key, value);
            editor.commit();
        }

        public static String getStringValue(Context context, String key, String defaultValue) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            return sharedPrefrence.getString(key, defaultValue);
        }



        public static void saveBooleanValue(Context context, String key, boolean value) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefrence.edit();

            editor.putBoolean(key, value);
            editor.commit();
        }

        public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            return sharedPrefrence.getBoolean(key, defaultValue);
        }

        public static void saveIntegerValue(Context context, String key, int value) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefrence.edit();

            editor.putInt(key, value);
            editor.commit();
        }

        public static int getIntegerValue(Context context, String key, int defaultValue) {
            SharedPreferences sharedPrefrence = context.getSharedPreferences(SHARED_PREFRENCE_NAME, context.MODE_PRIVATE);
            return sharedPrefrence.getInt(key, defaultValue);
        }
    }
}
