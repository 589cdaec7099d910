/*
 * Static helpers shared by the widget code: string flags and values kept in SharedPreferences, and
 * a factory for Retrofit services. Each Context-based get/set pair uses one fixed preference file,
 * so a value is visible only to a getter that opens the same file. SetPreferenceData and
 * GetPreferenceData instead use the calling Activity's own preferences. Every setter writes with
 * commit(), which is synchronous, except setApiStatus, which uses apply(). createRetrofitService
 * builds a new OkHttp client with CustomInterceptor for each service, so every request made
 * through that service passes through the interceptor.
 */
package com.welvera.domoveav2.widgets.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ConstantMethod {

    public static String CONFIG_URL="myapp://app.example/settings(detail:my-mobile-widgets)redirectTo=settings(detail:my-mobile-widgets)";
    /**
     * One Gson instance with default settings, reused by every Retrofit service built below.
     */
    private static Gson gson = new GsonBuilder().create();

    public static  void SetPreferenceData(String key, String value, Activity activity) {
        // getPreferences opens a file named after the Activity's class, so these values are not
        // shared with the Context-based helpers below or with other Activities.
        SharedPreferences sharedPreferences = activity.getPreferences(activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static  void setApiStatus(Context context, boolean isCall) {
        // The boolean lives in its own "api_status" file. apply() updates memory at once and
        // writes to disk in the background, unlike the commit() setters in this class.
        SharedPreferences sharedPreferences = context.getSharedPreferences("api_status",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("api_call", isCall);
        editor.apply();
    }

    public static boolean  getApiStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("api_status", Context.MODE_PRIVATE);
        // Returns false when the flag was never written.
        return prefs.getBoolean("api_call",false);
    }

    public static String GetPreferenceData(String key, String defaultValue, Activity activity) {
        SharedPreferences sharedPreferences = activity.getPreferences(activity.MODE_PRIVATE);
        // Appending "" turns a null default into the four-character string "null" instead of null.
        // The other getters in this class do the same.
        return sharedPreferences.getString(key, defaultValue + "");
    }

    public static void SetPreferenceDataContext(String key, String value, Context activity) {
        // General widget values live in the "Myciircle_widget" file, including the
        // "CURRENTCREDENTIALS" JSON that CustomInterceptor reads.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Myciircle_widget",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String GetPreferenceDataContext(String key, String defaultValue, Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Myciircle_widget",Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue + "");
    }

    public static void SetPreferenceRowCountContext(String key, String value, Context activity) {
        // Counts are kept as strings in a separate "row_count" file, so callers parse them
        // themselves.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("row_count",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String GetPreferenceRowCountContext(String key, String defaultValue, Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("row_count",Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue + "");
    }

    public static void SetPreferenceClickContext(String key, String value, Context activity) {
        // "click", "from_ionic" and "from_ionic_do" each get their own file, and
        // DomoveaWidgetsPlugin sets all three to "1". Only "from_ionic_do" has a getter in this
        // class.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("click",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void SetPreferenceFromIonicContext(String key, String value, Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("from_ionic",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void SetPreferenceFromIonicDoContext(String key, String value, Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("from_ionic_do",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String GetPreferenceFromIonicDoContext(String key, String defaultValue, Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("from_ionic_do",Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue + "");
    }


    /**
     * Each call builds a new OkHttpClient and Retrofit. Retrofit's build() throws
     * IllegalArgumentException if endPoint is not a valid base URL, or if its path does not end in
     * "/".
     */
    public static   <T> T createRetrofitService(final Class<T> clazz, final String endPoint, Context context) {


        // The 8-second timeouts match the "8000" millisecond headers that CustomInterceptor adds
        // and then applies to each request.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 8000, TimeUnit.SECONDS))
                .addInterceptor(new CustomInterceptor(context,Locale.getDefault().getLanguage(),("")))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(endPoint)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(clazz);
    }



}
