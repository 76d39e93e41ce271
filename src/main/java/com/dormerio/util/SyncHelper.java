/*
 * Applies a server sync response to local storage: it saves the advertised last version, turns
 * each group of server answers into a finished quiz marked as sent, turns each user request into a
 * recorded entry and a level response, and then stores the response's revision id.
 * handleSyncResponse is the entry point. Before applying answers it checks that every answered
 * quiz is downloaded, and if one is missing it downloads it and re-enters itself with the same
 * response. The revision id is kept either per category in the database or in a shared preference,
 * and reads and writes make the same choice from HaamimApps.universal.
 */
package com.dormerio.util;

import android.content.Context;

import com.dormerio.HaamimApplication;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.structure.Sync;
import com.dormerio.structure.quiz.Answer;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHelper {
    public static boolean updateDialoge;
    public static boolean sync;

    public static void handleSyncResponse(final Context context, final Sync sync,final Callback callback) {
        // Responses for any other category are ignored entirely: nothing is stored and neither
        // callback method is called.
        if (sync.category_id == HaamimApplication.categoryId) {

            final Sync.UserRequest[] requests = sync.getRequests();
            final Sync.UserAnswer[][] userAnswers = sync.getUserAnswers();
            // This runs before any quiz download, so it is written again on each re-entry after a
            // download.
            DBManager.setLastAvailableVersion(context ,sync.last_available_version );

            // When sync is switched off or there are no answers, the download check is skipped and
            // the else branch still applies the requests.
            if (userAnswers != null && isSyncAble(context)) {

                // Make sure every answered quiz is available locally before applying the answers
                for (int i = 0; i < userAnswers.length; i++) {
                    // Each inner array holds the answers of one exam, and its first element
                    // supplies the quiz id for the whole group, as in convertExamToFinishedQuiz.
                    int quizId = userAnswers[i][0].exam_id;
                    Quiz quiz = DBManager.getDownloadedQuiz(quizId);
                    if (quiz == null) {
                        // Only the first missing quiz is fetched on each pass, and on success the
                        // whole response is handled again; with three missing quizzes there are
                        // three downloads and four passes before keepSyncing runs.
                        NetworkManager.downloadQuiz(context, quizId, new NetworkManager.OnQuizDownload() {
                            @Override
                            public void onSuccess(Quiz quiz) {
                                SyncHelper.handleSyncResponse(context, sync ,callback);
                            }

                            @Override
                            public void onError() {
                                callback.onError();
                            }
                        });

                        // Returning here holds back keepSyncing and onSuccess until the download
                        // finishes; onError ends the sync without storing answers or requests.
                        return;
                    }
                }

                keepSyncing(context, sync, requests, userAnswers);
                callback.onSuccess();
            } else {

                keepSyncing(context, sync, requests, userAnswers);
                callback.onSuccess();
            }
        }
    }


    /**
     * Stores the converted answers and the requests, then the revision id, which is written even
     * when both the answer step and the request step are skipped.
     */
    private static void keepSyncing(Context context, Sync sync, Sync.UserRequest[] requests, Sync.UserAnswer[][] userAnswers) {
        if(isSyncAble(context)) {
            final List<FinishedQuiz> finishedQuizsSaveList = new LinkedList<>();
            if (userAnswers != null) {
                for (int i = 0; i < userAnswers.length; i++) {
                    FinishedQuiz finishedQuiz = convertExamToFinishedQuiz(userAnswers[i]);
                    // Groups whose quiz is not downloaded, or that fail to convert, are dropped
                    // and the rest are still saved.
                    if (finishedQuiz != null)
                        finishedQuizsSaveList.add(finishedQuiz);
                }
            }
            DBManager.fqBucketSave(context, finishedQuizsSaveList);
        }


        // Requests are applied only when HaamimApps.universal is not "namazbehtarkhatam".
        if(!"namazbehtarkhatam".equals(HaamimApps.universal)) {
            final List<Recorded> recordedSaveList = new LinkedList<>();
            final List<LevelResponse> levelResponsesSaveList = new LinkedList<>();

            if (requests != null) {
                for (Sync.UserRequest request : requests) {
                    Recorded r = new Recorded(request.level_id, "https://vendor.example/app/request_audio/" + request.voice);
                    LevelResponse lr = new LevelResponse(request.level_id, "", request.status, request.submission_token, request.issue);
                    lr.custom_file = request.custom_file;
                    lr.operator_message = request.operator_message;
                    r.setSubmissionToken(request.submission_token);
                    // A request whose submission token already exists locally only refreshes its
                    // level response. A new one also adds a Recorded entry marked as sent, which
                    // points at the server audio file named by request.voice.
                    if (!DBManager.exists(r.submissionToken)) {
                        r.setSent(true);
                        recordedSaveList.add(r);
                        levelResponsesSaveList.add(lr);
                    } else {
                        levelResponsesSaveList.add(lr);
                    }
                }
                DBManager.lrBucketSave(context, levelResponsesSaveList);
                DBManager.rBucketSave(recordedSaveList);
            }
        }
        SyncHelper.setRevId(context, sync.getRevId());
    }

    /**
     * Marks as chosen every answer in the downloaded quiz whose id matches any id in the group;
     * ids 4 and 9 mark exactly those two answers across all questions. Returns null for a null or
     * empty group, for a quiz not yet downloaded, or on any exception.
     */
    public static FinishedQuiz convertExamToFinishedQuiz(Sync.UserAnswer[] exam) {
        try {
            if (exam == null || exam.length < 1)
                return null;

            int quizId = exam[0].exam_id;
            Quiz quiz = DBManager.getDownloadedQuiz(quizId);

            if (quiz == null)
                return null;

            for (Question question : quiz.getQuestions())
                for (Answer answer : question.getAnswers())
                    for (Sync.UserAnswer userAnswer : exam)
                        if (userAnswer.answer_id == answer.getAnswerId())
                            answer.setUserChose(true);

            // The attempt came from the server, so it is stored as already sent.
            FinishedQuiz finishedQuiz = new FinishedQuiz(quiz, false);
            finishedQuiz.isSent = true;
            return finishedQuiz;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the JSON for a finished quiz: the pre-exam flag, whether evaluating the quiz
     * succeeds, the exam id, and the related id under level_id for a pre-level quiz or lesson_id
     * otherwise, followed by chosen answer ids in question order. Returns null if any step throws.
     */
    public static String convertFinishedQuizToString(FinishedQuiz finishedQuiz) {
        try {
            Quiz quiz = finishedQuiz.getQuiz();

            JSONObject jQuiz = new JSONObject();
            jQuiz.put("preexam", finishedQuiz.isPreLevel);
            jQuiz.put("success", Quiz.evaluateQuiz(quiz, false).isSuccess());
            jQuiz.put("exam_id", quiz.getTheId());
            jQuiz.put(finishedQuiz.isPreLevel ? "level_id" : "lesson_id", finishedQuiz.correspondId);

            JSONArray jAnswers = new JSONArray();

            for (Question question : quiz.getQuestions()) {
                for (Answer answer : question.getAnswers()) {
                    if (answer.isUserChosen()) {
                        jAnswers.put(answer.getAnswerId());
                    }
                }
            }
            jQuiz.put("answers", jAnswers);
            return jQuiz.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sync counts as enabled until setSynAble stores false.
     */
    public static boolean isSyncAble(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context , "sync_able" ,  true);
    }

    public static void setSynAble(Context context , boolean able) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context,"sync_able" , able);
    }

    public static void setQuizCacheInvalidated(Context context) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context ,"cache_quiz_invalidated" , true);
    }

    public static boolean isQuizCacheInvalidated(Context context) {
        // This reads false until setQuizCacheInvalidated runs; nothing in this class clears it.
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context ,"cache_quiz_invalidated" , false);
    }

    /**
     * The preference path returns -1 when no revision has been stored yet.
     */
    public static int getRevId(Context context) {
        if ("namazbehtarkhatam".equals(HaamimApps.universal))
            return DBManager.getRevId(HaamimApplication.categoryId);
        return DBManager.SharedPrefrenceHelper.getIntegerValue(context , "rev_id" ,  -1);
    }

    public static void setRevId(Context context , int revId) {
        if ("namazbehtarkhatam".equals(HaamimApps.universal))
            DBManager.setRevId(HaamimApplication.categoryId, revId);
        else
            DBManager.SharedPrefrenceHelper.saveIntegerValue(context ,"rev_id" , revId);
    }

    /**
     * Reports the outcome of handleSyncResponse; onError is raised only when a needed quiz
     * download fails.
     */
    public interface Callback{
        void onSuccess();
        void onError();
    }
}
