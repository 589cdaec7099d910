/*
 * Drives a home-screen widget that shows the buttons of one saved home at a time and runs each
 * button's action over HTTP. Every broadcast enters onReceive, which reloads homes from DBHelper,
 * keeps the visible ones in the shared jsonObject, applies the device language and calls
 * refreshPage. refreshPage draws either a configuration prompt or the current home, then acts on
 * the tapped view, whose identity arrives as the intent action built by getPendingSelfIntent. The
 * current home index is stored in SharedPreferences per layout, and an in-flight flag set through
 * ConstantMethod.setApiStatus stops paging while a request runs. Results go from getResponse to
 * showActionResult, which shows a banner and posts hideActionResult three seconds later;
 * savedContext and savedIntent must be set by onReceive before any of these run.
 */
package com.welvera.domoveav2.widgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.welvera.domoveav2.widgets.model.AllResponse;
import com.welvera.domoveav2.widgets.model.ButtonsBean;
import com.welvera.domoveav2.widgets.model.Language;
import com.welvera.domoveav2.widgets.model.MultipleJsonModel;
import com.welvera.domoveav2.widgets.utility.ApiInterface;
import com.welvera.domoveav2.widgets.utility.ConstantMethod;
import com.welvera.domoveav2.widgets.utility.DBHelper;
import com.welvera.domoveav2.widgets.utility.NetworkAlertUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Each tag is the broadcast action of one tappable view, and refreshPage switches on these
     * exact strings to decide what a tap does.
     */
    private static final String CLICK_TAG_WIDGET_1 = "CLICK_TAG_WIDGET_1";
    private static final String CLICK_TAG_WIDGET_2 = "CLICK_TAG_WIDGET_2";
    private static final String CLICK_TAG_WIDGET_3 = "CLICK_TAG_WIDGET_3";
    private static final String CLICK_TAG_WIDGET_4 = "CLICK_TAG_WIDGET_4";
    private static final String CLICK_TAG_WIDGET_5 = "CLICK_TAG_WIDGET_5";
    private static final String CLICK_TAG_WIDGET_6 = "CLICK_TAG_WIDGET_6";
    private static final String CLICK_TAG_WIDGET_7 = "CLICK_TAG_WIDGET_7";
    private static final String CLICK_TAG_WIDGET_8 = "CLICK_TAG_WIDGET_8";
    private static final String CLICK_TAG_ERROR_1 = "CLICK_TAG_ERROR_1";
    private static final String CLICK_TAG_ERROR_2 = "CLICK_TAG_ERROR_2";
    private static final String CLICK_TAG_ERROR_3 = "CLICK_TAG_ERROR_3";
    private static final String CLICK_TAG_ERROR_4 = "CLICK_TAG_ERROR_4";
    private static final String CLICK_TAG_CONFIGURATION = "CLICK_TAG_CONFIGURATION";
    private static final String CLICK_TAG_PREVIOUS = "CLICK_TAG_PREVIOUS";
    private static final String CLICK_TAG_NEXT = "CLICK_TAG_NEXT";

    /**
     * clickActions and widgetButtons are parallel, so entry k of one names the view id bound to
     * the action at entry k of the other; both need the same length and order. Index 9 pairs
     * configration_id with CLICK_TAG_CONFIGURATION, between the first and second error tags.
     */
    private static final String clickActions[] = {"IvWidget1","IvWidget2","IvWidget3","IvWidget4","IvWidget5","IvWidget6","IvWidget7","IvWidget8","IvError1" ,"configration_id", "IvError2","IvError3","IvError4"};
    private static final String widgetButtons[] = {CLICK_TAG_WIDGET_1, CLICK_TAG_WIDGET_2, CLICK_TAG_WIDGET_3, CLICK_TAG_WIDGET_4, CLICK_TAG_WIDGET_5, CLICK_TAG_WIDGET_6, CLICK_TAG_WIDGET_7,CLICK_TAG_WIDGET_8,CLICK_TAG_ERROR_1, CLICK_TAG_CONFIGURATION,CLICK_TAG_ERROR_2,CLICK_TAG_ERROR_3,CLICK_TAG_ERROR_4};
    /**
     * The same tags without the configuration one, 12 in all; updateAppWidget pairs entry i with
     * view IvWidget(i+1), so the four error tags land on IvWidget9 to IvWidget12.
     */
    private static final String widgetButtonsWithoutConfig[] = {CLICK_TAG_WIDGET_1, CLICK_TAG_WIDGET_2, CLICK_TAG_WIDGET_3, CLICK_TAG_WIDGET_4, CLICK_TAG_WIDGET_5, CLICK_TAG_WIDGET_6, CLICK_TAG_WIDGET_7,CLICK_TAG_WIDGET_8,CLICK_TAG_ERROR_1,CLICK_TAG_ERROR_2,CLICK_TAG_ERROR_3,CLICK_TAG_ERROR_4};
    /**
     * A tag's index here is the 0-based index into the current home's button list, e.g.
     * CLICK_TAG_WIDGET_3 gives 2.
     */
    private static final String widgetsRefreshPageForUpdateData[] = {CLICK_TAG_WIDGET_1,CLICK_TAG_WIDGET_2,CLICK_TAG_WIDGET_3,CLICK_TAG_WIDGET_4,CLICK_TAG_WIDGET_5,CLICK_TAG_WIDGET_6,CLICK_TAG_WIDGET_7,CLICK_TAG_WIDGET_8};
    /**
     * A tag's index here plus one is its banner number, e.g. CLICK_TAG_ERROR_3 gives 2 and so
     * RlError3.
     */
    private static final String widgetsKillRunnable[] = {CLICK_TAG_ERROR_1,CLICK_TAG_ERROR_2,CLICK_TAG_ERROR_3,CLICK_TAG_ERROR_4};


    /**
     * AppwidgetId is written by updateAppWidget and read by attachClick, so attachClick uses
     * whichever id was stored last, or 0 if none was. rows and columns are written only by
     * getRemoteViews.
     */
    int AppwidgetId,columns,rows;
    /**
     * widgetSize is the number of button slots the layout offers; above 4 the second row
     * LlWidgets2 is shown. layout is the layout's resource name and is also part of the position
     * preference key. clazz is the provider class whose instances get updated.
     */
    int widgetSize;
    String layout;
    Class clazz;


    /**
     * All three values are read on every refresh, so each subclass instance must supply them here.
     */
    public WidgetProvider(int widgetSize,String layout,Class clazz) {
        this.widgetSize = widgetSize;
        this.layout = layout;
        this.clazz = clazz;
    }

    /**
     * Converts the host's minimum width and height into cell counts stored in columns and rows,
     * then inflates the layout found by name. getIdentifier returns 0 when no resource has that
     * name.
     */
    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight) {
        rows = getCellsForSize(minHeight);
        columns = getCellsForSize(minWidth);
        String packageName = context.getPackageName();
        return new RemoteViews(packageName, context.getResources().getIdentifier(layout,"layout",packageName));
    }

    /**
     * Returns the smallest n of at least 2 with 70n - 30 >= size, minus 1. For size 110 it gives
     * 1, for 180 it gives 2, for 250 it gives 3. Zero or negative sizes give 1.
     */
    private static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

    /**
     * Binds previous, next and configuration first, then every clickActions and widgetButtons
     * pair, so configration_id is bound twice to the same action. Each intent carries the
     * AppwidgetId field, not a parameter.
     */
    public void attachClick(Context context,RemoteViews views,String packageName){
        views.setOnClickPendingIntent(context.getResources().getIdentifier("IbPrevious","id",packageName), getPendingSelfIntent(context, CLICK_TAG_PREVIOUS,AppwidgetId));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("IbNext","id",packageName), getPendingSelfIntent(context, CLICK_TAG_NEXT,AppwidgetId));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("configration_id","id",packageName), getPendingSelfIntent(context, CLICK_TAG_CONFIGURATION,AppwidgetId));

        for (int i = 0; i < widgetButtons.length; i++) {
            views.setOnClickPendingIntent(context.getResources().getIdentifier(clickActions[i],"id",packageName), getPendingSelfIntent(context, widgetButtons[i],AppwidgetId));
        }
    }

    /*====================================================*/
    //       When we start and update widget
    //
    /*====================================================*/

    RemoteViews remoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance is rebuilt separately. updateAppWidget also overwrites AppwidgetId, so
        // after the loop it holds the last id in the array.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Sizes come from the options the manager holds for this id, in dp, and getRemoteViews
        // turns them into cell counts. The pushed views are a bare layout: no data, text or click
        // intents are set on them here.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, minWidth, minHeight));
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object

        String packageName = context.getPackageName();
        // Remembered for attachClick, which takes the id from this field.
        AppwidgetId = appWidgetId;
        // These views carry only navigation and button intents. refreshPage, which onReceive runs
        // right after super.onReceive has called onUpdate, then replaces them for all instances
        // with a fully drawn set.
        remoteViews = new RemoteViews(packageName, context.getResources().getIdentifier(layout,"layout",packageName));
        remoteViews.setOnClickPendingIntent(context.getResources().getIdentifier("IbPrevious","id",packageName), getPendingSelfIntent(context, CLICK_TAG_PREVIOUS,appWidgetId));
        remoteViews.setOnClickPendingIntent(context.getResources().getIdentifier("IbNext","id",packageName), getPendingSelfIntent(context, CLICK_TAG_NEXT,appWidgetId));


        // With 12 tags, i from 0 to 11 binds IvWidget1 to IvWidget8 to the button tags and
        // IvWidget9 to IvWidget12 to CLICK_TAG_ERROR_1 to 4. Ids the layout lacks resolve to 0.
        for (int i = 0; i < widgetButtonsWithoutConfig.length; i++) {
            remoteViews.setOnClickPendingIntent(context.getResources().getIdentifier("IvWidget"+(i+1),"id",packageName), getPendingSelfIntent(context, widgetButtonsWithoutConfig[i],appWidgetId));
        }
        remoteViews.setOnClickPendingIntent(context.getResources().getIdentifier("configration_id","id",packageName), getPendingSelfIntent(context, CLICK_TAG_CONFIGURATION,appWidgetId));

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Targets getClass(), so the broadcast reaches the concrete subclass, whose onReceive runs
     * refreshPage with this action. Every PendingIntent uses request code 0, so two of them differ
     * only by action and target class; the widget-id extra does not count in that match.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action,int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // API 22 gets a one-shot intent and every other level an immutable one.
        return PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT==22?PendingIntent.FLAG_ONE_SHOT:PendingIntent.FLAG_IMMUTABLE);
    }


    //---------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts such as ACTION_APPWIDGET_UPDATE into
        // onUpdate and the other callbacks. The rest of this method then runs for every broadcast,
        // custom tap actions included.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Kept for setLocale, the asset loader, preference access and the asynchronous callbacks,
        // which all read these fields rather than parameters.
        savedContext = context;
        savedIntent = intent;

        // Homes are reloaded from the database on every broadcast, so each redraw reflects the
        // stored state.
        DBHelper db = new DBHelper(savedContext);
        JSONArray allData = db.getAllJson();
        if(allData.length() > 0){
            JSONArray allVisibleData = new JSONArray();
            try{
                for (int j = 0; j < allData.length(); j++) {
                    JSONObject eachData =  allData.getJSONObject(j);
                    // A home without "serverHidden" is shown.
                    Boolean isHidden = eachData.optBoolean("serverHidden");
                    if(!isHidden){
                        allVisibleData.put(allData.get(j));
                    }
                }
            }catch (Exception e){
                // If reading fails part way, the homes already copied are kept.
                e.printStackTrace();
            }
            // user_data selects refreshPage's branch: "1" draws homes and "0" draws the
            // configuration prompt.
            if(allVisibleData.length() > 0){
                user_data = "1";
                try {
                    // put replaces any earlier "homes" array in the shared jsonObject. When
                    // nothing is visible the old array stays, but user_data "0" keeps refreshPage
                    // from using it.
                    jsonObject.put("homes",allVisibleData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                user_data = "0";
            }
        }else{
            user_data = "0";
        }

        // Runs before refreshPage so the layout is resolved under the device language.
        setLocale(Locale.getDefault().getLanguage());
        refreshPage(intent,context,appWidgetManager);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that creates this object. It holds
     * the delayed hide step posted by showActionResult.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * user_data, jsonObject and myModel carry the homes from onReceive into refreshPage and the
     * click handlers; responseCall holds the last request built.
     */
    String user_data = "";
    JSONObject jsonObject = new JSONObject();
    Call<AllResponse> responseCall = null;
    MultipleJsonModel myModel;
    Language strings;
    Locale myLocale;
    Context savedContext;
    /**
     * Starts as "en", so setLocale leaves resources untouched while the device language is
     * English.
     */
    String currentLanguage = "en";
    Intent savedIntent;
    /**
     * Languages with a bundled www/assets/i18n/<code>.json file; refreshPage loads English for any
     * other device language.
     */
    private static final String[] availableLanguages = {"cs", "nl", "en", "fr", "de", "it", "pl", "pt", "es", "sv", "uk"};


    /**
     * Acts only when the language differs from the last one applied. It then rewrites the locale
     * in the app's resource configuration so that resource lookups follow it.
     */
    public void setLocale(String lang) {
        if(!lang.equals(currentLanguage)){
            myLocale = new Locale(lang);
            Resources res = savedContext.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
            currentLanguage = lang;
        }
    }

    /**
     * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and returns
     * only the WIDGET object, serialised again as a string. For path "de" it opens
     * www/assets/i18n/de.json. A missing file or a missing WIDGET key returns null.
     */
    private String loadJSONFromAsset(String path) {
        String json = null;
        try {
            InputStream is = savedContext.getAssets().open("www/assets/i18n/"+path+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            return new JSONObject(json).get("WIDGET").toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the whole widget on each call and pushes it to every instance of clazz, so every
     * view state that should persist must be set here. It also acts on the tapped action. Actions
     * without a case, such as the standard update action, only redraw.
     */
    private void refreshPage(Intent intent,Context context,AppWidgetManager appWidgetManager){
        String packageName = context.getPackageName();
        String myAction = intent.getAction();

        String currentLc = Locale.getDefault().getLanguage();
        List<String> preloaded = Arrays.asList(availableLanguages);
        // Only listed codes load their own file, compared in lower case; any other language loads
        // en.json.
        String output = preloaded.contains(currentLc.toLowerCase()) ? loadJSONFromAsset(currentLc.toLowerCase()) : loadJSONFromAsset("en");
        // Gson maps the WIDGET strings into Language; refreshPage and showActionResult read their
        // labels from this field.
        strings = new Gson().fromJson(output, Language.class);

        // A new RemoteViews with no earlier state, so views not set below appear as the layout
        // defines them.
        remoteViews = new RemoteViews(packageName, context.getResources().getIdentifier(layout,"layout",packageName));
        // Names the provider class, so the final update reaches every instance of it, not only the
        // tapped one.
        ComponentName watchWidget = new ComponentName(context, clazz);

        if (user_data.equals("0")){
            // Configuration prompt: the progress view is hidden, the prompt shown, and both button
            // rows and the bottom bar hidden.
            remoteViews.setViewVisibility(context.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
            remoteViews.setInt(context.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", context.getResources().getIdentifier("bg_round","drawable",packageName));
            remoteViews.setViewVisibility(context.getResources().getIdentifier("configration_relative","id",packageName), View.VISIBLE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets1","id",packageName),View.GONE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets2","id",packageName),View.GONE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("bottom_bar","id",packageName),View.GONE);
            remoteViews.setTextViewText(context.getResources().getIdentifier("auth_text","id",packageName), "" + strings.getLABEL_CONFIG());
            remoteViews.setTextViewText(context.getResources().getIdentifier("config_text","id",packageName), "" + strings.getCONFIG());

            // With no visible homes only the configuration and error-banner taps do anything;
            // button and paging taps only redraw the prompt.
            switch (myAction) {

                case CLICK_TAG_CONFIGURATION:
                    // Opens the configuration page only if some activity can handle the URL, so no
                    // ActivityNotFoundException is raised when none is installed. NEW_TASK is
                    // needed because the start comes from a non-activity context.
                    Uri uri = Uri.parse(ConstantMethod.CONFIG_URL);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (savedContext.getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0)
                        savedContext.startActivity(browserIntent);

                    break;

                case CLICK_TAG_ERROR_1:
                case CLICK_TAG_ERROR_2:
                case CLICK_TAG_ERROR_3:
                case CLICK_TAG_ERROR_4:
                    // E.g. CLICK_TAG_ERROR_2 has index 1, so banner RlError2 is hidden and the
                    // pending hide step is cancelled.
                    int pos = Arrays.asList(widgetsKillRunnable).indexOf(myAction);
                    deleteRunnableOnCLick(context,remoteViews,pos+1,runnable,handler);
                    break;



            }

        }else{
            // Homes view. The second row only appears for layouts with more than four slots.
            remoteViews.setViewVisibility(context.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
            remoteViews.setInt(context.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", context.getResources().getIdentifier("bg_round","drawable",packageName));
            remoteViews.setViewVisibility(context.getResources().getIdentifier("configration_relative","id",packageName),View.GONE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("bottom_bar","id",packageName), View.VISIBLE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets1","id",packageName),View.VISIBLE);
            remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets2","id",packageName),widgetSize>4 ? View.VISIBLE : View.GONE);

            // row_count is reset to "2" and the click flag to "0" on every refresh that has homes.
            ConstantMethod.SetPreferenceRowCountContext("row_count", "2", savedContext);
            ConstantMethod.SetPreferenceClickContext("click", "0",savedContext);
            // from_ionic_do is parsed as an int, and a non-numeric value throws. A nonzero value
            // reapplies the row setup and is then cleared to "0" below, so it takes effect once.
            if (Integer.parseInt(ConstantMethod.GetPreferenceFromIonicDoContext("from_ionic_do", "0",context))>0) {
                remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets1","id",packageName),View.VISIBLE);
                remoteViews.setViewVisibility(context.getResources().getIdentifier("LlWidgets2","id",packageName),widgetSize>4 ? View.VISIBLE : View.GONE);
                ConstantMethod.SetPreferenceRowCountContext("row_count", "2",savedContext);
            }
            ConstantMethod.SetPreferenceFromIonicDoContext("from_ionic_do", "0",savedContext);

            // Gson turns the filtered {"homes": [...]} object into the model read by this method
            // and by the click handlers.
            myModel = new Gson().fromJson(jsonObject.toString(),MultipleJsonModel.class);

            // The key contains the layout name, so all instances sharing one layout page together,
            // while each layout keeps its own index.
            int currentPosition = Integer.parseInt(ConstantMethod.GetPreferenceDataContext("WIDGET_POSITION_"+layout, "0",savedContext));
            int sizeHomes = myModel.getHomes().size();
            int itemsCount;

            // E.g. a stored position 3 with only two homes left throws an index error, which
            // resets the preference and uses home 0.
            try{
                itemsCount = myModel.getHomes().get(currentPosition).getButtons().size();

            }catch (Exception e){
                // Stored position no longer exists, fall back to the first home
                ConstantMethod.SetPreferenceDataContext("WIDGET_POSITION_"+layout, "0",savedContext);
                itemsCount = myModel.getHomes().get(0).getButtons().size();
                currentPosition = 0;
            }

            String base = String.valueOf(myModel.getHomes().get(currentPosition).getBaseUrl());
            String credentials = "";

            // Credentials are stored per home under "_SS_" plus its serial number. The default "0"
            // means none were saved, and the value read is also copied to CURRENTCREDENTIALS.
            try {
                itemsCount = myModel.getHomes().get(currentPosition).getButtons().size();
                base = String.valueOf(myModel.getHomes().get(currentPosition).getBaseUrl());
                credentials = ConstantMethod.GetPreferenceDataContext("_SS_" + myModel.getHomes().get(currentPosition).getSerialNumber(), "0",savedContext);
                ConstantMethod.SetPreferenceDataContext("CURRENTCREDENTIALS",credentials,savedContext);

            } catch (Exception e) {
                e.printStackTrace();
            }



            // Paging writes a new position to preferences. Button taps start or open an action and
            // change views through the remoteViews field, which is this same object pushed at the
            // end.
            switch (myAction) {
                case CLICK_TAG_PREVIOUS:
                case CLICK_TAG_NEXT:
                    refreshPageOnPreviousOrNextClick(savedContext,remoteViews,myAction, sizeHomes, currentPosition, credentials,itemsCount,base);
                    break;

                case CLICK_TAG_WIDGET_1:
                case CLICK_TAG_WIDGET_2:
                case CLICK_TAG_WIDGET_3:
                case CLICK_TAG_WIDGET_4:
                case CLICK_TAG_WIDGET_5:
                case CLICK_TAG_WIDGET_6:
                case CLICK_TAG_WIDGET_7:
                case CLICK_TAG_WIDGET_8:
                    // Index 0 to 7 into the current home's button list.
                    int pos = Arrays.asList(widgetsRefreshPageForUpdateData).indexOf(myAction);
                    updateDataOnWidgetsActionClick(savedContext,appWidgetManager,watchWidget,currentPosition,credentials, base,pos);
                    break;

                case CLICK_TAG_ERROR_1:
                case CLICK_TAG_ERROR_2:
                case CLICK_TAG_ERROR_3:
                case CLICK_TAG_ERROR_4:
                    int pos2 = Arrays.asList(widgetsKillRunnable).indexOf(myAction);
                    deleteRunnableOnCLick(savedContext,remoteViews,pos2+1,runnable,handler);
                    break;



                case CLICK_TAG_CONFIGURATION:
                    Uri uri = Uri.parse(ConstantMethod.CONFIG_URL);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (savedContext.getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0)
                        savedContext.startActivity(browserIntent);

                    break;


            }

            // Read again after the switch so that a paging tap draws the newly chosen home; item
            // is that home's button count.
            int  sameP = Integer.parseInt(ConstantMethod.GetPreferenceDataContext("WIDGET_POSITION_"+layout, "0",savedContext));
            int item = myModel.getHomes().get(sameP).getButtons().size();

            // The arrows show only when there is more than one home. These lines override what
            // onPreviousOrNextClick set on the same views.
            remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext","id",packageName),sizeHomes > 1 ? View.VISIBLE: View.GONE);
            remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext1","id",packageName),View.GONE);
            remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious","id",packageName),sizeHomes > 1 ? View.VISIBLE: View.GONE);
            remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious1","id",packageName),View.GONE);
            // With row_count "2" the arrows follow the rule above; any other value hides all four
            // arrow views.
            if (ConstantMethod.GetPreferenceRowCountContext("row_count", "2",savedContext).equals("2")){
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext","id",packageName),sizeHomes > 1 ? View.VISIBLE: View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext1","id",packageName),View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious","id",packageName),sizeHomes > 1 ? View.VISIBLE: View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious1","id",packageName),View.GONE);
            }else {
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext","id",packageName),View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbNext1","id",packageName),View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious","id",packageName),View.GONE);
                remoteViews.setViewVisibility(savedContext.getResources().getIdentifier("IbPrevious1","id",packageName),View.GONE);

            }

            int currentP = Integer.parseInt(ConstantMethod.GetPreferenceDataContext("WIDGET_POSITION_"+layout, "0",savedContext));
            try {
                // Slots beyond the button count are hidden, e.g. widgetSize 8 with 3 buttons shows
                // widget_1 to widget_3 and hides widget_4 to widget_8.
                for (int i = 0; i < widgetSize; i++) {
                    remoteViews.setViewVisibility(context.getResources().getIdentifier("widget_"+(i+1),"id",packageName),i<item ? View.VISIBLE : View.GONE);
                }

                final List<ButtonsBean> buttons = myModel.getHomes().get(currentP).getButtons();


                remoteViews.setTextViewText(context.getResources().getIdentifier("tv_text","id",packageName), "" + myModel.getHomes().get(currentP).getName());
                // Draws the label, icon and round background of each of the home's buttons,
                // numbering the views from 1.
                for (int j = 0; j < item; j++) {
                    remoteViews.setTextViewText(context.getResources().getIdentifier("TvWidget"+(j+1),"id",packageName), "" + buttons.get(j).getDisplay().getLabel());
                    // Map the icon path to the bundled PNG asset
                    String img = buttons.get(j).getDisplay().getIcon();
                    // E.g. "./assets/images/lamp.svg" becomes "www/assets/images/lamp.png".
                    // replace acts on every "svg" in the path, not only on the extension.
                    img = img.replace("./assets/images","www/assets/images");
                    img = img.replace("svg","png");
                    remoteViews.setImageViewBitmap(context.getResources().getIdentifier("IvWidget"+(j+1),"id",packageName), loadBitmapFromAssets(savedContext,img));
                    // The _1 view gets a circle in the button's background and border colours.
                    remoteViews.setImageViewBitmap(context.getResources().getIdentifier("IvWidget"+(j+1)+"_1","id",packageName), getBitmapWithStroke(buttons.get(j).getDisplay().getBackgroundColor(),buttons.get(j).getDisplay().getBorderColor()));

                }

                attachClick(context,remoteViews,packageName);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Runs on both branches, and also after an exception above, so the prompt and the home
        // view both get click intents. The next line then pushes the views to every instance of
        // clazz.
        attachClick(context,remoteViews,packageName);
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }


    /**
     * Hides banner RlError+pos and cancels the delayed hide step that was passed in; only that one
     * runnable can be cancelled. The caller pushes the views afterwards.
     */
    private void deleteRunnableOnCLick(Context context,RemoteViews remoteViews,int pos,Runnable runnable,Handler handler){
        String packageName = context.getPackageName();
        remoteViews.setViewVisibility(context.getResources().getIdentifier("RlError"+pos,"id",packageName),View.GONE);
        if(runnable!=null) handler.removeCallbacks(runnable);

    }


    /**
     * An empty or missing color falls back to #424242. Color.parseColor throws
     * IllegalArgumentException for text it cannot parse.
     */
    public Bitmap getBitmapWithStroke(String color, String border_c) {
        String color1,color2;
        if (color == null || color.equals(""))  {
            color1 = "#424242";
        }else
            color1 = color;

        if (border_c == null || border_c.equals(""))  {
            color2 = "#424242";
        }else
            color2 = border_c;

        // The border colour is parsed first, so text it cannot parse throws before the fill colour
        // is checked.
        final int strokeColor = Color.parseColor(color2);
        final int fillColor = Color.parseColor(color1);

        final GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setColor(fillColor);
        fillDrawable.setShape(GradientDrawable.OVAL);
        fillDrawable.setStroke(10, strokeColor);

        // A 196 by 196 ARGB bitmap, so the area outside the oval stays transparent; the oval fills
        // the whole bitmap and has a 10 px border.
        Bitmap bitmap = Bitmap.createBitmap(196, 196, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        fillDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        fillDrawable.draw(canvas);
        return bitmap;

    }

    /**
     * Returns the decoded asset. If that path cannot be opened it returns the interrogation icon,
     * and null if the fallback fails too. decodeStream itself returns null for data it cannot
     * decode.
     */
    public Bitmap loadBitmapFromAssets(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(path);
            Log.e("icon",path);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            try {
                is = assetManager.open("www/assets/images/null-status/interrogation.png");
                return BitmapFactory.decodeStream(is);
            } catch (IOException ex) {
                ex.printStackTrace();
            }


        } finally {
            // Closes whichever stream was opened last; when the first open failed, that is the
            // fallback stream.
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Outcomes depend on the response. A 2xx response with a body whose isSatisfied() is true
     * reports the passed error, which is 0 from the only caller. HTTP 404 adds 4, any other HTTP
     * failure adds 1, a socket timeout adds 2, and any other failure adds 1. A successful response
     * with a null or unsatisfied body makes no further call. position is the button's index.
     */
    public void getResponse(final int error, final AppWidgetManager widgetManager, final Context applicationContext, final ComponentName watchWidget, Call<AllResponse> responseCall, final int position) {

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("arguments", new JSONArray());
            // enqueue runs the request off the calling thread, and Retrofit on Android delivers
            // these callbacks on the main thread, where the widget is updated.
            responseCall.enqueue(new Callback<AllResponse>() {
                @Override
                public void onResponse(Call<AllResponse> call, Response<AllResponse> response) {

                    // This clears the in-flight flag set before enqueue, which
                    // refreshPageOnPreviousOrNextClick checks before it will page.
                    ConstantMethod.setApiStatus(savedContext, false);

                    // Only status 200 takes this path. Other 2xx codes go to the else branch and
                    // report error + 1.
                    if (response.isSuccessful() && response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().isSatisfied()) {
                                // 99999 marks a login check. It also records user_data "1" in the
                                // login_status preferences before reporting.
                                if (position == 99999) {
                                    SharedPreferences.Editor ed = savedContext.getSharedPreferences("login_status", savedContext.MODE_PRIVATE).edit();
                                    ed.putString("user_data", "1");
                                    ed.apply();
                                    showActionResult(error, widgetManager, applicationContext, watchWidget, position);
                                } else {
                                    showActionResult(error, widgetManager, applicationContext, watchWidget, position);
                                }
                            }
                        }
                    } else {

                        if(response.code() == 404) {

                            // The button's entry under its index in button_status is set to "0",
                            // and 404 is reported as banner 4.
                            SharedPreferences.Editor editor = savedContext.getSharedPreferences("button_status", savedContext.MODE_PRIVATE).edit();
                            editor.putString("" + position, "0");
                            editor.apply();

                            showActionResult(error + 4, widgetManager, applicationContext, watchWidget, position);

                        }else {

                            SharedPreferences.Editor editor = savedContext.getSharedPreferences("button_status", savedContext.MODE_PRIVATE).edit();
                            editor.putString("" + position, "0");
                            editor.apply();

                            showActionResult(error + 1, widgetManager, applicationContext, watchWidget, position);
                        }
                    }
                }

                @Override
                public void onFailure(Call<AllResponse> call, Throwable t) {
                    // Clears the in-flight flag as onResponse does, so paging works again after a
                    // network failure.
                    ConstantMethod.setApiStatus(savedContext, false);

                    // Example: a timeout with error 0 reports 2, and any other throwable reports
                    // 1.
                    int err = 1;
                    if (t instanceof SocketTimeoutException) {
                        err =  2;
                    }
                    showActionResult(error + err, widgetManager, applicationContext, watchWidget, position);

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }



    }


    // Shows the result of a button action and schedules hiding it again
    private void showActionResult(final int error,final AppWidgetManager widgetManager, final Context applicationContext, final ComponentName watchWidget, final int i) {
        // Error numbers double as banner numbers. 0 is success, 1 a general failure, 2 missing
        // credentials or a timeout, 3 no connection and 4 not found. i is the 0-based button
        // index.
        String packageName = applicationContext.getPackageName();

        // Clears the in-flight flag again, since this also runs on paths that never started a
        // request.
        ConstantMethod.setApiStatus(savedContext, false);
        RemoteViews remoteViews = new RemoteViews(applicationContext.getPackageName(), applicationContext.getResources().getIdentifier(layout,"layout",packageName));

        // Success shows the result icon IbWidget(i+1) and hides the spinner PbWidget(i+1).
        if(error == 0){
            remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("IbWidget"+(i+1),"id",packageName),View.VISIBLE);
            remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("PbWidget"+(i+1),"id",packageName),View.GONE);
        }else{
            if (i==9){
                if (error == 0){

                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
                    remoteViews.setInt(applicationContext.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", applicationContext.getResources().getIdentifier("bg_round","drawable",packageName));
                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("configration_relative","id",packageName),View.GONE);
                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("bottom_bar","id",packageName),View.VISIBLE);
                }else{

                    // The banner with the error's number gets the localized error text, e.g. error
                    // 3 fills TvError3 and shows RlError3.
                    remoteViews.setTextViewText(applicationContext.getResources().getIdentifier("TvError"+error,"id",packageName), "" + strings.getERROR());
                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("RlError"+error,"id",packageName),View.VISIBLE);

                    // For button index 9 with error 1 or 2, the progress view is also hidden and
                    // the configuration background reset.
                    if(error==1){

                        remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
                        remoteViews.setInt(applicationContext.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", applicationContext.getResources().getIdentifier("bg_round","drawable",packageName));

                    }else if(error==2){

                        remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
                        remoteViews.setInt(applicationContext.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", applicationContext.getResources().getIdentifier("bg_round","drawable",packageName));

                    }


                }

            }else{
                // Other buttons show their banner and stop their spinner.
                remoteViews.setTextViewText(applicationContext.getResources().getIdentifier("TvError"+error,"id",packageName), "" + strings.getERROR());
                remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("RlError"+error,"id",packageName),View.VISIBLE);
                remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("PbWidget"+(i+1),"id",packageName),View.GONE);
            }
        }
        // Sends the saved intent again as a standard update for every instance of clazz, so
        // onReceive runs again and redraws from stored data. The intent object is changed in
        // place.
        savedIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(savedContext);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(savedContext, clazz));
        savedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        savedContext.sendBroadcast(savedIntent);


        // The hide step runs 3000 ms later with i+1, so hideActionResult works with 1-based
        // numbers. Only the latest runnable is kept in the field, so a tap on an error banner can
        // cancel only that one.
        runnable = new Runnable() {
            public void run() {
                hideActionResult(error,widgetManager,applicationContext,watchWidget,i+1);
            }
        };
        handler.postDelayed(runnable, 3000);
        // Pushes these views to every instance of the provider class right away.
        widgetManager.updateAppWidget(watchWidget, remoteViews);

    }

    /**
     * Here i is 1-based, so IbWidget+i is the same view that showActionResult showed as
     * IbWidget(i+1). For a nonzero error it hides the RlError slot with that number.
     */
    private void hideActionResult(final int error,final AppWidgetManager widgetManager, final Context applicationContext, final ComponentName watchWidget, final int i){

        String packageName = applicationContext.getPackageName();
        RemoteViews remoteViews = new RemoteViews(applicationContext.getPackageName(), applicationContext.getResources().getIdentifier(layout,"layout",packageName));
        // Success hides the result icon shown three seconds earlier.
        if (error == 0){
            remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("IbWidget"+(i),"id",packageName),View.GONE);
        }else{
            // With i at 9 and error 4, the progress view is hidden and the configuration
            // background reset instead of hiding a banner.
            if (i==9){
                if (error == 4){
                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("auth_progress_id","id",packageName),View.GONE);
                    remoteViews.setInt(applicationContext.getResources().getIdentifier("configration_id","id",packageName), "setBackgroundResource", applicationContext.getResources().getIdentifier("bg_round","drawable",packageName));
                }else{
                    remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("RlError"+error,"id",packageName),View.GONE);
                }

            }else{
                remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("RlError"+error,"id",packageName),View.GONE);
            }
        }

        // The same update broadcast as in showActionResult, so the widget is redrawn again once
        // the banner is hidden.
        savedIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(savedContext);
        int[] ids =  appWidgetManager.getAppWidgetIds(new ComponentName(savedContext, clazz));
        savedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        savedContext.sendBroadcast(savedIntent);
        widgetManager.updateAppWidget(watchWidget, remoteViews);

    }

    // Runs the action of the tapped widget button
    private void  updateDataOnWidgetsActionClick(Context applicationContext,AppWidgetManager widgetManager,ComponentName watchWidget,int currentPosition,String credentials, String base,int pos){

        // Marks that a button was tapped; refreshPage resets the flag to "0" on its next refresh
        // with homes.
        ConstantMethod.SetPreferenceClickContext("click", "1",savedContext);
        // Offline reports banner 3 without reading the home's data.
        if (NetworkAlertUtility.isConnectingToInternet(applicationContext)) {
            // Any exception below, such as malformed stored credentials or a button index past the
            // list, reports banner 1.
            try {
                JSONObject jsonObject = new JSONObject();
                final List<ButtonsBean> buttons = myModel.getHomes().get(currentPosition).getButtons();
                String type = String.valueOf(buttons.get(pos).getAction().getType());

                // Actions need saved credentials. "0" means none were saved and reports banner 2.
                if (!credentials.equalsIgnoreCase("0")) {
                    // Throws on malformed stored credentials
                    JSONObject auth = new JSONObject(credentials);

                    // OPEN actions open the button's link in an external activity instead of
                    // calling the home. All spinners and result icons are hidden on the
                    // remoteViews field, which refreshPage pushes after this returns.
                    if (type.equals("OPEN")) {

                        for (int i = 0; i < widgetSize; i++) {
                            remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("PbWidget"+(i+1),"id",applicationContext.getPackageName()),View.GONE);
                            remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("IbWidget"+(i+1),"id",applicationContext.getPackageName()),View.GONE);
                        }

                        Uri uri = Uri.parse(String.valueOf(buttons.get(pos).getAction().getLink()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Started only when some activity resolves the link.
                        if (savedContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                            savedContext.startActivity(intent);

                    } else {

                        // Sets the in-flight flag, which blocks paging until getResponse's
                        // callback clears it.
                        ConstantMethod.setApiStatus(savedContext, true);

                        // The body is {"arguments": [...]} built from the button's stored
                        // arguments. It is sent to the action's path on the home's base URL.
                        jsonObject.put("arguments",new JSONArray(buttons.get(pos).getAction().getBody().getArguments()));
                        String path = String.valueOf(buttons.get(pos).getAction().getPath());
                        responseCall = ConstantMethod.createRetrofitService(ApiInterface.class,base,savedContext).getResponse(jsonObject.toString(), "" + path);

                        // Asynchronous. The spinner below is set on remoteViews, which refreshPage
                        // pushes when this returns; the callback, delivered on the main thread,
                        // runs only after that.
                        getResponse(0,widgetManager,applicationContext,watchWidget,responseCall,pos);
                        remoteViews.setViewVisibility(applicationContext.getResources().getIdentifier("PbWidget"+(pos+1),"id",applicationContext.getPackageName()),View.VISIBLE);


                    }
                }else
                    showActionResult(2,widgetManager,applicationContext,watchWidget,pos);

            } catch (Exception e) {
                e.printStackTrace();
                showActionResult(1,widgetManager,applicationContext,watchWidget,pos);
            }
        }else
            showActionResult(3,widgetManager,applicationContext,watchWidget,pos);
    }


    /**
     * Hides every result icon, the first two spinners and banner 1, then sets the arrows by b.
     * With b at 1, IbNext and IbPrevious1 show while IbNext1 and IbPrevious are hidden. The only
     * caller passes 1.
     */
    private void onPreviousOrNextClick(Context context,RemoteViews remoteViews,int b){
        String packageName = context.getPackageName();
        for (int i = 0; i < widgetSize; i++) {
            remoteViews.setViewVisibility(context.getResources().getIdentifier("IbWidget"+(i+1),"id",packageName),View.GONE);
        }
        remoteViews.setViewVisibility(context.getResources().getIdentifier("PbWidget2","id",packageName),View.GONE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("IbWidget2","id",packageName),View.GONE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("PbWidget1","id",packageName),View.GONE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("RlError1","id",packageName),View.GONE);

        remoteViews.setViewVisibility(context.getResources().getIdentifier("IbNext","id",packageName),b==1 ?View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("IbNext1","id",packageName),b==1 ? View.GONE :View.VISIBLE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("IbPrevious","id",packageName),b==1 ? View.GONE :View.VISIBLE);
        remoteViews.setViewVisibility(context.getResources().getIdentifier("IbPrevious1","id",packageName),b==1 ? View.VISIBLE :View.GONE);
    }

    /**
     * Pages only while no request is in flight. The stored position replaces the currentPosition
     * passed in, and the new index is saved to preferences, which is how refreshPage sees it.
     * Reassigning the parameters below does not reach the caller.
     */
    private void refreshPageOnPreviousOrNextClick(Context context ,RemoteViews view,String action, int sizeHomes, int currentPosition, String credentials, int itemsCount, String base){

        if (!ConstantMethod.getApiStatus(context)){
            onPreviousOrNextClick(context,view,1);
            currentPosition = Integer.parseInt(ConstantMethod.GetPreferenceDataContext("WIDGET_POSITION_"+layout, "0",savedContext));
            if (action.equals(CLICK_TAG_PREVIOUS)) {

                // Wraps around: with 3 homes, previous from 0 goes to 2 and next from 2 goes to 0.
                // Next leaves a stored index above the last one unchanged.
                if (currentPosition > 0) currentPosition--;
                else
                    currentPosition = sizeHomes - 1;

            } else
            {
                if (currentPosition < sizeHomes - 1) {
                    currentPosition++;
                } else if (currentPosition == sizeHomes - 1) {

                    currentPosition = 0;

                }
            }

            ConstantMethod.SetPreferenceDataContext("WIDGET_POSITION_"+layout, String.valueOf(currentPosition),context);
            try {
                itemsCount = myModel.getHomes().get(currentPosition).getButtons().size();
                base = String.valueOf(myModel.getHomes().get(currentPosition).getBaseUrl());
                credentials = ConstantMethod.GetPreferenceDataContext("_SS_" + myModel.getHomes().get(currentPosition).getSerialNumber(), "0",savedContext);
                // CURRENTCREDENTIALS is updated for the new home; this preference and the saved
                // position are the only lasting effects here.
                ConstantMethod.SetPreferenceDataContext("CURRENTCREDENTIALS",credentials,context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }





}
