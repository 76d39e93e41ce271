/*
 * Groups the app's requests to its two backend hosts. Each public static method builds its own
 * Retrofit or OkHttp client, enqueues one request, parses the JSON reply with the shared Gson from
 * Tools, and reports through one of the small callback interfaces declared at the bottom.
 * Session-bound calls read the session id, username and password from DBManager, and several of
 * them answer a "token_expired" error by calling signIn, which stores the new login and resets
 * SyncHelper's state. Exam sending, sync and pending cancellation all share the revision id kept
 * in SyncHelper, and a positive rev_id from a reply replaces it. File downloads go straight
 * through OkHttp with a progress-reporting body and record each finished file in FileCacheMap.
 */
package com.dormerio.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dormerio.HaamimApplication;
import com.dormerio.R;
import com.dormerio.custom.CustomLoading;
import com.dormerio.response.AllCategoriesResponseModel;
import com.dormerio.response.CancelPendingModel;
import com.dormerio.response.CategoryResponseModel;
import com.dormerio.response.ForgotPasswordModel;
import com.dormerio.response.LoginResponseModel;
import com.dormerio.response.MyCategoriesResponseModel;
import com.dormerio.response.NewsResponseModel;
import com.dormerio.response.PrivateMessageResponseModel;
import com.dormerio.response.QuizResponseMode;
import com.dormerio.response.SendMessageResponseModel;
import com.dormerio.response.SignupResponseModel;
import com.dormerio.response.SumbitExamModel;
import com.dormerio.response.SyncResponseModel;
import com.dormerio.response.TeacherResponseModel;
import com.dormerio.response.UpdateProfileResponseModel;
import com.dormerio.structure.Category;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.GCMUsername;
import com.dormerio.structure.MyCategory;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.structure.Sync;
import com.dormerio.structure.Teacher;
import com.dormerio.structure.quiz.Quiz;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NetworkManager {
    /**
     * Cause code passed to OnMyCategoryCallback.onError when no session id is stored, so a caller
     * can tell a signed-out user apart from a request failure.
     */
    public static String NO_SESSION_ID = "no_session_id";
    /**
     * Cause code for every other getMyCategories failure: an error reply, a parse failure, a
     * network failure, or an expired token that only starts a background sign-in.
     */
    public static String GENERAL = "general";
    /**
     * Set while getPrivateMessages is retrying after a re-login, so a second token_expired reply
     * fails instead of signing in again; the success path and the handled error paths clear it.
     */
    static boolean privateMessagesLoop = false;
    /**
     * Checked at the start of getMyCategories, which returns without any callback while it is
     * true.
     */
    static boolean getCategorisLoop = false;
    /**
     * Log tag shared by the download methods for their start and progress messages.
     */
    static String TAG = "download_progress";
    /**
     * Held only by getRetrofitInterface and created lazily on its first call.
     */
    private static Retrofit retrofit;
    private static RequestInterface requestInterface;

    /**
     * Returns the cached RequestInterface, building it on first call. The request methods below
     * each build their own Retrofit instance and do not go through this cache, so changing the
     * base URL or converter here does not reach them.
     */
    public static RequestInterface getRetrofitInterface() {
        if (requestInterface != null) return requestInterface;
        retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        requestInterface = retrofit.create(RequestInterface.class);
        return requestInterface;
    }

    /**
     * Sends the edited profile fields for the stored session. With no stored session it returns
     * without calling the callback at all. The server reply, whether success or error, is read
     * into the same model, and only a success field equal to the string "true" counts; anything
     * else passes the server's error text on.
     */
    public static void updateProfile(final Context context, String firstName, String lastName, String email, String password, String confirmPassword, final OnProfileUpdate callback) {

        String sessionId = DBManager.getSessionId(context);
        if (sessionId == null) return;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.updateProfile(sessionId, firstName, lastName, email, password, confirmPassword);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String response_str;
                    // Retrofit leaves body() null for non-2xx replies, so the JSON is taken from
                    // errorBody in that case; both kinds of reply share one model.
                    if (response.body() != null)
                        response_str = response.body().string();
                    else
                        response_str = response.errorBody().string();
                    UpdateProfileResponseModel updateProfileResponse = Tools.getGson().fromJson(response_str, UpdateProfileResponseModel.class);
                    // success is compared as text, and a missing field counts as failure rather
                    // than throwing.
                    if (updateProfileResponse.success != null && updateProfileResponse.success.equals("true")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (callback != null)
                            callback.onFailed(updateProfileResponse.error);
                    }
                } catch (Exception e) {
                    callback.onFailed(context.getResources().getString(R.string.error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailed(context.getResources().getString(R.string.error));
            }
        });
    }

    /**
     * Fetches private messages for the stored session. If the server answers token_expired, it
     * signs in again with the stored credentials and calls itself once more; privateMessagesLoop
     * stops a second expiry from starting another re-login. A missing session returns with no
     * callback.
     */
    public static void getPrivateMessages(final Context context, final OnPrivateMessageCallback callback) {
        String sessionId = DBManager.getSessionId(context);
        if (sessionId == null) return;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getPrivateMessages(sessionId, Util.getPackage());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String response_str = response.body().string();
                        PrivateMessageResponseModel privateMessageResponse = Tools.getGson().fromJson(response_str, PrivateMessageResponseModel.class);
                        // Clearing the flag here ends a retry cycle, so a call that succeeds after
                        // a re-login leaves the guard ready for the next expiry.
                        if (privateMessageResponse.success.equals("true")) {
                            privateMessagesLoop = false;
                            callback.onSuccess(privateMessageResponse.result);
                        } else {
                            callback.onFailed();
                        }
                    } else {
                        String response_str = response.errorBody().string();
                        PrivateMessageResponseModel privateMessageResponse = Tools.getGson().fromJson(response_str, PrivateMessageResponseModel.class);
                        // Example: the first call gets token_expired with the flag false, sets it
                        // true and re-logs in; if the repeated call gets token_expired again, the
                        // flag is true, this branch is skipped and onFailed fires.
                        if (privateMessageResponse.error.equals("token_expired") && !privateMessagesLoop) {
                            privateMessagesLoop = true;
                            String username = DBManager.getUsername(context);
                            String password = DBManager.getPassword(context);
                            // The repeated request is made inside the sign-in callback so it runs
                            // only after signIn has stored the new login data.
                            signIn(context, username, password, new OnSignin() {
                                @Override
                                public void onSuccess(String sessionId) {
                                    getPrivateMessages(context, callback);
                                }

                                @Override
                                public void onError(String error) {
                                    privateMessagesLoop = false;
                                    callback.onFailed();
                                }
                            });
                        } else {
                            privateMessagesLoop = false;
                            callback.onFailed();
                        }
                    }
                } catch (Exception e) {
                    callback.onFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailed();
            }
        });
    }

    /**
     * Loads the news list from the second host with fixed arguments. The items are read from
     * result.items, so a null body or a reply without a result object throws and ends in onError.
     */
    public static void getMessages(final Context context, final OnMessagesCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://push-service.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getMessages("haamim", "ir.haamim.namazbehtarkhatam");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String response_str = response.body().string();
                    NewsResponseModel newsResponse = Tools.getGson().fromJson(response_str, NewsResponseModel.class);
                    List<News> items = newsResponse.result.items;
                    callback.onSuccess(items);
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Posts a contact-form message; no session is needed. Success requires the reply's success
     * field to equal "true"; otherwise the server's error text is passed on, and any exception or
     * network failure becomes the generic error string.
     */
    public static void sendMessage(final Context context, final OnMessageSent callback, String name, String lastname, String cellPhone, String email, String message) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.sendContactMessage(name, lastname, email, cellPhone, message);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String response_str = response.body().string();
                    SendMessageResponseModel sendMessageResponseModel = Tools.getGson().fromJson(response_str, SendMessageResponseModel.class);
                    if (sendMessageResponseModel.success.equals("true")) {
                        callback.onSuccess();
                    } else {
                        callback.onError(sendMessageResponseModel.error);
                    }
                } catch (Exception e) {
                    callback.onError(context.getResources().getString(R.string.error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError(context.getString(R.string.error));
            }
        });
    }

    /**
     * Fetches the full category list without a session. Only a non-null body is parsed; error
     * replies, parse failures and network failures all arrive as the same onError with no detail.
     */
    public static void getAllCategories(final Context context, final OnAllCategoryCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getAllCategories();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final Gson gson = Tools.getGson();
                    if (response.body() != null) {
                        String response_str = response.body().string();
                        AllCategoriesResponseModel categoriesResponse = gson.fromJson(response_str, AllCategoriesResponseModel.class);
                        List<Category> result = categoriesResponse.result;
                        callback.onSuccess(result);
                    } else callback.onError();
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Fetches the signed-in user's categories. Without a stored session it reports NO_SESSION_ID
     * at once and sends nothing; all other failures report GENERAL.
     */
    public static void getMyCategories(final Context context, final OnMyCategoryCallback callback) {
        if (getCategorisLoop) return;
        String sessionId = DBManager.getSessionId(context);
        if (sessionId == null) {
            callback.onError(NO_SESSION_ID);
            return;
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getMyCategories(sessionId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final Gson gson = Tools.getGson();
                    if (response.body() != null) {
                        String response_str = response.body().string();
                        MyCategoriesResponseModel myCategoriesResponse = gson.fromJson(response_str, MyCategoriesResponseModel.class);
                        List<MyCategory> result = myCategoriesResponse.result;
                        callback.onSuccess(result);
                    } else {
                        String error_str = response.errorBody().string();
                        MyCategoriesResponseModel myCategoriesResponse = gson.fromJson(error_str, MyCategoriesResponseModel.class);
                        // An expired token starts a sign-in in the background with empty
                        // callbacks, but this call still reports GENERAL, so the caller has to ask
                        // again once the new session is stored.
                        if (myCategoriesResponse.error.equals("token_expired")) {
                            String username = DBManager.getUsername(context);
                            String password = DBManager.getPassword(context);
                            signIn(context, username, password, new OnSignin() {
                                @Override
                                public void onSuccess(String sessionId) {
                                }

                                @Override
                                public void onError(String error) {
                                }
                            });
                        }
                        callback.onError(GENERAL);
                    }
                } catch (Exception e) {
                    callback.onError(GENERAL);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError(GENERAL);
            }
        });
    }

    /**
     * Fetches one category by id. The parsed result object is passed on as it is, null if the
     * reply lacks it, and every failure maps to the same onError.
     */
    public static void getCategory(int id, final OnCategoryCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getCategory(id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String response_str = response.body().string();
                        Gson gson = Tools.getGson();
                        CategoryResponseModel categoryResponseModel = gson.fromJson(response_str, CategoryResponseModel.class);
                        Category result = categoryResponseModel.result;
                        callback.onSuccess(result);
                    } else callback.onError();
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Fetches one teacher by id with the same flow as getCategory, but failures are reported
     * through onFailed.
     */
    public static void getTeacher(int id, final OnTeacherCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getTeacher(id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        TeacherResponseModel teacherResponseModel = Tools.getGson().fromJson(response.body().string(), TeacherResponseModel.class);
                        callback.onSuccess(teacherResponseModel.result);
                    } else callback.onFailed();
                } catch (Exception e) {
                    callback.onFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailed();
            }
        });
    }

    /**
     * Resolves a category to a course id by reading the id of the first element of the reply's
     * result array. Example: a body of {"success":"true","result":[{"id":12}]} gives
     * onSuccess(12). A false success, an empty array, a missing field, an id of 0 or below, or a
     * null body all fall through to the single onError at the end.
     */
    public static void getCourseOfCategory(final Context context, int categoryId, final OnCourseOfCategoryCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getCourseOfCategory(categoryId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        String success = json.getString("success");
                        if (success.equals("true")) {
                            // getJSONArray and getJSONObject(0) throw on a missing or empty array,
                            // and the empty catch below turns that into the final onError.
                            int course_id = json.getJSONArray("result").getJSONObject(0).getInt("id");
                            if (course_id > 0) {
                                callback.onSuccess(course_id);
                                // Returning here is what keeps the onError below from firing after
                                // a success.
                                return;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                callback.onError();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Copies the array into a list and delegates, so both overloads share one completion counter
     * and one progress list per batch.
     */
    public static void downloadFiles(final Context context, String[] urls, final String ext, final OnDownloadFileDone callback) {
        List<String> list = new LinkedList<>();
        for (String url : urls
                ) {
            list.add(url);
        }
        downloadFiles(context, list, ext, callback);
    }

    /**
     * Starts every download at once and reports success only after each URL has finished.
     * Completion is counted in a shared Count object, and progress for each URL is kept in a
     * ProgressList and reported as one averaged percent. Each failing file forwards its own
     * onError, so the caller can receive several errors; once any file fails, the count cannot
     * reach the list size and onSuccess never fires for that batch. With an empty list no download
     * starts and neither callback fires.
     */
    public static void downloadFiles(final Context context, final List<String> urls, final String ext, final OnDownloadFileDone callback) {
        Log.d(TAG, "download files started");
        final Count count = new Count();
        final ProgressList progressList = new ProgressList(urls);
        for (final String url : urls
                ) {
            downloadFile(context, url, ext, new OnDownloadFileDone() {
                @Override
                public void onSuccess() {
                    // Each download ends on its own OkHttp thread.
                    synchronized (count) {
                        count.count++;
                        // Equality works because each downloadFile call reports success once,
                        // including a URL already cached, which succeeds before downloadFile
                        // returns; duplicate URLs each count separately.
                        if (count.count == urls.size()) {
                            count.success = true;
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void onError() {
                    callback.onError();
                }

                @Override
                public void onProgress(long current, long total, int percent, String url) {
                    // Progress from downloadFile arrives with percent -1 and its URL, so it is
                    // stored per URL here and the caller receives only the averaged percent, with
                    // zero sizes and a null URL in the other slots.
                    progressList.add(url, current, total);
                    Log.d(TAG, url + current + total);
                    callback.onProgress(0, 0, progressList.getPercent(), null);
                }
            });
        }
    }

    /**
     * Downloads one URL into the app's cache directory and records the local path in FileCacheMap.
     * A URL whose mapping already differs from the URL itself was stored before, so success is
     * reported at once with no request. Progress is reported while the body is copied to disk,
     * through a wrapped response body.
     */
    public static void downloadFile(final Context context, final String url, final String defaultExtnsion, final OnDownloadFileDone callback) {
        if (!FileCacheMap.getLocalAddress(url).equals(url)) {
            callback.onSuccess();
            return;
        }
        // The extension, dot included, is taken after the last dot unless a path separator follows
        // it. Example: .../audio/track.mp3 gives ".mp3"; .../v1.2/file gives ".2/file", which
        // holds a slash and is dropped in favour of the default.
        int dotIndex = url.lastIndexOf(".");
        String ext = null;
        if (dotIndex > 0 && dotIndex < url.length()) {
            ext = url.substring(dotIndex);
            if (ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0) {
                ext = null;
            }
        }
        if (ext == null || ext.equals("")) {
            ext = defaultExtnsion;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressDownloader(originalResponse.body(), new ProgressDownloader.DownloadProgressInterface() {
                                    @Override
                                    public void onProgress(long now, long total) {
                                        // Percent -1 marks a raw byte report; downloadFiles turns
                                        // these into an average.
                                        callback.onProgress(now, total, -1, url);
                                        Log.d(TAG, "state " + now + " : " + total);
                                    }
                                }))
                                .build();
                    }
                })
                .build();
        Request request = new Request.Builder().url(url).build();
        // Copied into a final local so the anonymous callback below can read it.
        final String extension = ext;

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                try {
                    // The local name is a random number from 0 to 99999 plus the extension, for
                    // example 4821.mp3, inside the context's cache directory.
                    String localFile = new Random().nextInt(100000) + extension;
                    File outFile = new File(context.getCacheDir().getAbsolutePath(), localFile);
                    BufferedSource source = response.body().source();

                    try (BufferedSink sink = Okio.buffer(Okio.sink(outFile))) {
                        sink.writeAll(source);
                    }
                    // The mapping is recorded only after the whole body was written, so a failed
                    // copy leaves the URL unmapped and a later call downloads it again.
                    FileCacheMap.setLocalAddress(url, outFile.getAbsolutePath());
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError();
                } finally {
                    // Closing the response in finally releases the connection on both success and
                    // failure.
                    response.close();
                }
            }
        });

    }

    /**
     * Fetches a quiz by id, stores it through DBManager.saveDownloadedQuiz and then hands it to
     * the caller, so the stored copy exists before onSuccess runs.
     */
    public static void downloadQuiz(Context context, int quiz_id, final OnQuizDownload callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.getQuiz("" + quiz_id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final Gson gson = Tools.getGson();
                    if (response.body() != null) {
                        String response_str = response.body().string();
                        QuizResponseMode quizModel = gson.fromJson(response_str, QuizResponseMode.class);
                        Quiz result = quizModel.result;
                        DBManager.saveDownloadedQuiz(result);
                        callback.onSuccess(result);
                    } else {
                        String error = response.errorBody().string();
                        QuizResponseMode quizModel = gson.fromJson(response.body().string(), QuizResponseMode.class);
                    }
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Asks the server to start password recovery for a username, using its own OkHttp client with
     * 45-second connect and read timeouts. The reply, whether success or error, goes through one
     * model: success "true" passes the server's result message to onSuccess, anything else passes
     * its error text to onError.
     */
    public static void forgotPassword(final Context context, String username, final OnForgotPassword callback) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.forgotPAssword(username);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String response_str;
                    if (response.errorBody() == null)
                        response_str = response.body().string();
                    else
                        response_str = response.errorBody().string();
                    Gson gson = Tools.getGson();
                    ForgotPasswordModel model = gson.fromJson(response_str, ForgotPasswordModel.class);
                    if (model.success.equals("true")) {
                        callback.onSuccess(model.result);
                    } else callback.onError(model.error);
                } catch (Exception e) {
                    callback.onError(context.getResources().getString(R.string.error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failure whose message is exactly "timeout" is reported with an empty error
                // text rather than the generic error string.
                if (t != null && "timeout".equals(t.getMessage())) {
                    callback.onError("");
                    return;
                }
                callback.onError(context.getResources().getString(R.string.error));
            }
        });
    }

    /**
     * Logs in with the given credentials plus the current category and course ids from
     * HaamimApplication. On success it stores the session and user names through DBManager,
     * registers the push token, calls back with the session id, and then resets sync state. An
     * error reply passes the server's error text to the caller, and a 401 also deletes all
     * user-bound data; every other failure becomes the generic error string.
     */
    public static void signIn(final Context context, final String username, final String password, final OnSignin callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.login(username, password, HaamimApplication.categoryId, HaamimApplication.courseId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.errorBody() != null) {
                        String response_str = response.errorBody().string();
                        Gson gson = Tools.getGson();
                        LoginResponseModel loginResponseModel = gson.fromJson(response_str, LoginResponseModel.class);
                        // The callback runs before the 401 cleanup, so a caller that reacts at
                        // once still sees the stored user data.
                        callback.onError(loginResponseModel.getError());
                        if (response.code() == 401) {
                            DBManager.deleteAllUserBasedData(context);
                        }
                        return;
                    }
                    Gson gson = Tools.getGson();
                    String response_str = response.body().string();
                    LoginResponseModel loginResponseModel = gson.fromJson(response_str, LoginResponseModel.class);
                    // A reply without a result, that is without a session id, leaves the try and
                    // reaches the generic error below; the user block is optional, and the names
                    // are stored as null when it is absent.
                    if (loginResponseModel != null && loginResponseModel.getResult() != null) {
                        if (loginResponseModel.user != null) {
                            DBManager.userSignedIn(context, loginResponseModel.getResult(), loginResponseModel.user.first_name, loginResponseModel.user.last_name, username, password);
                        } else
                            DBManager.userSignedIn(context, loginResponseModel.getResult(), null, null, username, password);
                        // sendFCMToken reads the username back from DBManager, so it is called
                        // only after userSignedIn has stored this login.
                        sendFCMToken(context);
                        callback.onSuccess(loginResponseModel.getResult());
                        // These resets run after callback.onSuccess returns, so code in the
                        // callback that reads SyncHelper or the private news flag still sees the
                        // values from before this login.
                        SyncHelper.setSynAble(context, true);
                        SyncHelper.setRevId(context, -1);
                        SyncHelper.sync = false;
                        DBManager.setPrivateNewsFlag(context, false);

                        return;
                    }
                } catch (Exception ignored) {
                }
                callback.onError(context.getResources().getString(R.string.error));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError(context.getResources().getString(R.string.error));
            }
        });
    }

    /**
     * Registers a new account with the fixed argument "yes" and the current category and course
     * ids. On success it stores the session, names, phone and password through
     * DBManager.userSignedUp, registers the push token, calls back and resets sync state as signIn
     * does, but leaves the private news flag unchanged. An error reply is parsed with the login
     * model to extract its error text.
     */
    public static void signUp(final Context context, String name, String lastname, final String cellphone, final String password, String sex, final OnSignup callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.signup(name, lastname, cellphone, password, sex, "yes", HaamimApplication.categoryId, HaamimApplication.courseId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.errorBody() != null) {
                        String response_str = response.errorBody().string();
                        Gson gson = Tools.getGson();
                        LoginResponseModel loginResponseModel = gson.fromJson(response_str, LoginResponseModel.class);
                        callback.onError(loginResponseModel.getError());
                        return;
                    }
                    Gson gson = Tools.getGson();
                    String response_str = response.body().string();
                    SignupResponseModel signupResponseModel = gson.fromJson(response_str, SignupResponseModel.class);
                    if (signupResponseModel != null && signupResponseModel.getResult() != null) {
                        DBManager.userSignedUp(context, signupResponseModel.getResult(), name, lastname, cellphone, password);
                        sendFCMToken(context);
                        callback.onSuccess(signupResponseModel.getResult());
                        SyncHelper.setSynAble(context, true);
                        SyncHelper.setRevId(context, -1);
                        SyncHelper.sync = false;
                        return;
                    }
                } catch (Exception ignored) {
                }
                callback.onError(context.getResources().getString(R.string.error));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError(context.getResources().getString(R.string.error));
            }
        });
    }

    /**
     * Posts one serialized exam result with the stored revision id. On success, a positive rev_id
     * from the server becomes the new stored revision. A "not synced" error, in either a success
     * or an error reply, starts a sync with no callback and still reports onError, so the caller
     * has to resend later.
     */
    private static void sendExamResult(final Context context, String sessionId, String result, final OnExamResultSending callback, int courseID) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        // Only one request goes out: the per-course call built here is replaced before enqueue
        // when courseID selects the other endpoint.
        Call<ResponseBody> call = retrofitInterface.sendExam(sessionId, result, "" + SyncHelper.getRevId(context), courseID);
        // -2 sends the result through the previous-users endpoint instead
        if (courseID == -2)
            call = retrofitInterface.sendExamPreviousUsers(sessionId, result, "" + SyncHelper.getRevId(context));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() == null) {
                    try {
                        String response_str = response.body().string();
                        SumbitExamModel sumbitExamModel = Tools.getGson().fromJson(response_str, SumbitExamModel.class);
                        if (sumbitExamModel.success.equals("true")) {
                            int revid = sumbitExamModel.rev_id;
                            // A rev_id of 0 or less leaves the stored revision untouched.
                            if (revid > 0)
                                SyncHelper.setRevId(context, revid);
                            callback.onSucces();
                        } else {
                            if (sumbitExamModel.error.equals("not synced")) {
                                NetworkManager.sync(context, null);
                                callback.onError();
                            } else {
                                callback.onError();
                            }
                        }
                    } catch (Exception e) {
                        callback.onError();
                    }
                } else {
                    try {
                        String response_str = response.errorBody().string();
                        SumbitExamModel sumbitExamModel = Tools.getGson().fromJson(response_str, SumbitExamModel.class);
                        if (sumbitExamModel.error.equals("not synced")) {
                            NetworkManager.sync(context, null);
                        }
                        callback.onError();
                    } catch (Exception e) {
                        callback.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    /**
     * Serializes a finished quiz through SyncHelper and sends it. Pre-level quizzes go with course
     * id -1 instead of their own course id; the wrapper callback only forwards the outcome.
     */
    public static void sendExamResult(final Context context, final String sessionID, final FinishedQuiz finishedQuiz, final OnExamResultSending callback) {
        String result = SyncHelper.convertFinishedQuizToString(finishedQuiz);
        sendExamResult(context, sessionID, result, new OnExamResultSending() {
            @Override
            public void onSucces() {
                callback.onSucces();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        }, finishedQuiz.isPreLevel ? -1 : finishedQuiz.courseId);

    }

    /**
     * Resends results that were not sent before. Unless HaamimApps.universal equals the literal
     * checked here, raw results from DBManager's not-sent set are posted through the
     * previous-users endpoint, and each one is removed from the set once accepted. Then every
     * finished quiz not yet marked sent is posted again, then marked and saved on success. All
     * requests run at once, and failures leave their entries in place for the next call.
     */
    public static void handleNotSents(final Context context) {
        final String sessionId = DBManager.getSessionId(context);
        if (!"namazbehtarkhatam".equals(HaamimApps.universal)) {
            Set<String> data = DBManager.getNotSent(context);

            for (final String failedRequest : data
                    ) {
                if (failedRequest == null) return;
                sendExamResult(context, sessionId, failedRequest, new OnExamResultSending() {
                    @Override
                    public void onSucces() {
                        // Removal happens only on acceptance, so an entry leaves the set exactly
                        // when the server took it.
                        DBManager.removeFromNotSent(context, failedRequest);
                    }

                    @Override
                    public void onError() {

                    }
                }, -2);
            }
        }
        List<FinishedQuiz> finishedQuizes = DBManager.getAllFinishedQuizes(true);
        for (final FinishedQuiz finishedQuiz : finishedQuizes
                ) {
            if (!finishedQuiz.isSent)
                sendExamResult(context, sessionId, finishedQuiz, new OnExamResultSending() {
                    @Override
                    public void onSucces() {
                        // The flag is saved so later calls to this method skip the quiz.
                        finishedQuiz.isSent = true;
                        finishedQuiz.save();
                    }

                    @Override
                    public void onError() {

                    }
                });
        }
    }

    /**
     * Marks the quiz cache as invalidated once; later calls see the flag already set and do
     * nothing.
     */
    private static void invalidateQuizChache(Context context) {
        if (SyncHelper.isQuizCacheInvalidated(context)) return;
        SyncHelper.setQuizCacheInvalidated(context);
    }

    /**
     * Asks the server for changes since the stored revision id for the current category and
     * course, and hands the result to SyncHelper.handleSyncResponse, whose callback decides
     * success or failure. The callback may be null, as sendExamResult passes it. An error reply
     * can turn syncing off ("not_sync_able") or start a background re-login ("token_expired")
     * without retrying, and any pre_exam_enabled value it carries is still saved.
     */
    public static void sync(final Context context, final OnSyncDone callback) {
        final int categoryId = HaamimApplication.categoryId;
        final int courseId = HaamimApplication.courseId;
        invalidateQuizChache(context);
        final CustomLoading loading = new CustomLoading();
        String sessionId = DBManager.getSessionId(context);
        int rev_id = SyncHelper.getRevId(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Call<ResponseBody> call = retrofit.create(RequestInterface.class).sync(sessionId, rev_id, categoryId, courseId, 1000);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final Gson gson = Tools.getGson();
                    if (response.errorBody() == null) {
                        String response_str = response.body().string();
                        Log.d("sync_respo", response_str);
                        SyncResponseModel syncResponseModel = gson.fromJson(response_str, SyncResponseModel.class);
                        Sync sync = syncResponseModel.getResult();
                        SyncHelper.handleSyncResponse(context, sync, new SyncHelper.Callback() {
                            @Override
                            public void onSuccess() {
                                loading.hideLoading();
                                if (callback != null) callback.onSuccess();
                            }

                            @Override
                            public void onError() {
                                loading.hideLoading();
                                if (callback != null) callback.onFailed();
                            }
                        });
                        // This runs right after handleSyncResponse is called, which may be before
                        // that method's callback fires.
                        DBManager.setIsPreExamEnalbed(context, sync.pre_exam_enabled);
                    } else {
                        loading.hideLoading();
                        String response_str = response.errorBody().string();
                        Log.e("sync_respo", response_str);
                        SyncResponseModel syncResponseModel = gson.fromJson(response_str, SyncResponseModel.class);
                        // The re-login has empty callbacks, so this sync still fails, and the
                        // caller has to sync again with the new session.
                        if (syncResponseModel.error.equals("token_expired")) {
                            String username = DBManager.getUsername(context);
                            String password = DBManager.getPassword(context);
                            signIn(context, username, password, new OnSignin() {
                                @Override
                                public void onSuccess(String sessionId) {

                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        } else if (syncResponseModel.error.equals("not_sync_able")) {
                            // The next successful signIn or signUp sets syncing back to true.
                            SyncHelper.setSynAble(context, false);
                        }
                        if (syncResponseModel != null && syncResponseModel.result != null && syncResponseModel.result.pre_exam_enabled != null)
                            DBManager.setIsPreExamEnalbed(context, syncResponseModel.result.pre_exam_enabled);
                        if (callback != null) callback.onFailed();
                    }
                } catch (Exception e) {
                    loading.hideLoading();
                    if (callback != null) callback.onFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading.hideLoading();
                if (callback != null) callback.onFailed();
            }
        });

    }

    /**
     * Registers the Firebase token for the stored username with the second host, once per
     * username. The first call while the refresh flag is unset clears every stored GCM username,
     * so each user registers again. Only a successful reply saves the username, so failures and
     * error replies are retried on the next call; no result is reported to the caller.
     */
    public static void sendFCMToken(final Context context) {
        if (!DBManager.isRefreshTokenHandled(context)) {
            DBManager.setRefreshTokenHandled(context);
            DBManager.removeGCMUsers();
        }
        final String username = DBManager.getUsername(context);
        // getToken returns null while Firebase has no token yet, and then nothing is sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !DBManager.isGCMUsername(username)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://push-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
            Call<ResponseBody> call = retrofitInterface.sendFCMToken(context.getResources().getString(R.string.app_name), Util.getUniqueId(), token, Util.getPackage(), Util.getVersion(), username);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    try {
                        if (response.errorBody() != null) {
                            String response_str = "" + response.errorBody().string();
                        } else {
                            String response_str = response.body().string();
                            DBManager.saveGCMUsername(new GCMUsername(username));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Cancels the pending operation for the given session, and a positive rev_id in the reply
     * becomes the stored revision id. On an error reply Retrofit leaves body() null, so the read
     * below throws and the catch reports onError.
     */
    public static void cancelPending(final Context context, String sessionId, final OnCancelPending callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);
        Call<ResponseBody> call = retrofitInterface.cancelPending(sessionId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.errorBody() != null) {
                        String response_str = "" + response.errorBody().string();
                    }
                    Gson gson = Tools.getGson();
                    String response_str = response.body().string();
                    CancelPendingModel cancelPendingModel = gson.fromJson(response_str, CancelPendingModel.class);

                    if (cancelPendingModel.success.equals("true")) {
                        int revId = cancelPendingModel.rev_id;
                        if (revId > 0)
                            SyncHelper.setRevId(context, revId);
                        callback.onSuccess();
                    } else callback.onError();
                } catch (Exception e) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError();
            }
        });
    }

    public interface OnPrivateMessageCallback {
        void onSuccess(List<PrivateMessage> list);

        void onFailed();
    }

    public interface OnMessagesCallback {
        void onSuccess(List<News> items);

        void onError();
    }

    public interface OnMessageSent {
        void onSuccess();

        void onError(String error);
    }

    public interface OnProfileUpdate {
        void onSuccess();

        void onFailed(String error);
    }

    /**
     * onSuccess receives the session id from the login result; onError receives the server's error
     * text or the generic error string.
     */
    public interface OnSignin {
        void onSuccess(String sessionId);

        void onError(String error);
    }

    public interface OnSignup {
        void onSuccess(String sessionId);

        void onError(String error);
    }

    public interface OnForgotPassword {
        void onSuccess(String msg);

        void onError(String error);
    }

    /**
     * onSuccess gets the quiz after it has already been stored through DBManager.
     */
    public interface OnQuizDownload {
        void onSuccess(Quiz quiz);

        void onError();
    }

    /**
     * Shared by downloadFile and downloadFiles: percent is -1 on per-file byte reports, and on
     * batch reports an averaged 0 to 100 value with zero sizes and a null URL.
     */
    public interface OnDownloadFileDone {
        void onSuccess();

        void onError();

        void onProgress(long current, long total, int percent, String url);
    }

    /**
     * sync accepts a null instance, and then neither method is called.
     */
    public interface OnSyncDone {
        void onSuccess();

        void onFailed();
    }

    public interface OnExamResultSending {
        void onSucces();

        void onError();
    }

    public interface OnCancelPending {
        void onSuccess();

        void onError();
    }

    public interface OnAllCategoryCallback {
        void onSuccess(List<Category> categories);

        void onError();
    }

    /**
     * cause is either NO_SESSION_ID or GENERAL.
     */
    public interface OnMyCategoryCallback {
        void onSuccess(List<MyCategory> categories);

        void onError(String cause);
    }

    public interface OnCourseOfCategoryCallback {
        void onSuccess(int courseId);

        void onError();
    }

    public interface OnTeacherCallback {
        void onSuccess(Teacher teacher);

        void onFailed();
    }

    public interface OnCategoryCallback {
        void onSuccess(Category category);

        void onError();
    }

    /**
     * Completion counter for one downloadFiles batch and also the lock that guards it; success
     * turns true when the count reaches the batch size.
     */
    static class Count {
        public int count;
        public boolean success;
    }

    /**
     * Per-URL progress for one download batch, used to report one averaged percent.
     */
    static class ProgressList {
        public List<Item> list = new LinkedList<>();

        public ProgressList(List<String> urls) {
            for (String url : urls) {
                list.add(new Item(url));
            }
        }

        /**
         * Updates only the first entry with a matching URL; an unknown URL is ignored.
         */
        public void add(String url, long current, long total) {
            for (Item item : list) {
                if (item.url.equals(url)) {
                    item.current = current;
                    item.total = total;
                    break;
                }
            }
        }

        /**
         * Averages the per-file percentages with integer truncation. Example: two files at 50 of
         * 100 and 300 of 400 bytes give 50 + 75 = 125, then 125 / 2.0 = 62.5, stored back into the
         * int as 62.
         */
        public int getPercent() {
            int percent = 0;
            try {
                for (Item item : list) {
                    // Each file's share is truncated before summing, so 1 of 3 bytes adds 33.
                    percent += (int) ((item.current * 100d) / item.total);
                }
                // The compound assignment casts the double quotient back to int; for an empty
                // list, 0 / 0.0 is NaN, which that cast turns into 0.
                percent /= (double) list.size();
            } catch (Exception ignored) {
            }
            return percent;
        }

        /**
         * Progress of one URL; current and total hold the latest byte counts reported for it.
         */
        public static class Item {
            public String url;
            public long current, total;

            public Item(String url) {
                this.url = url;
                current = 0;
                // The large starting total makes a file that has reported nothing yet count as 0
                // percent in the average.
                total = Integer.MAX_VALUE;
            }
        }
    }
}
