/*
 * Keeps the device's GCM push registration and reports device details to the app's server, through
 * a lazily created singleton. init reads the cached registration id, the server-assigned
 * registration number and flags from one private preferences file. When either value is missing,
 * or the stored app version differs from the installed one, it registers in the background;
 * otherwise it periodically sends timezone, location and language on a separate thread.
 * Registration posts the new id to a backend whose reply becomes the registration number, which is
 * saved and then used as the id in every update URL. All entry points need
 * MainActivity.getInstance() to return a live activity.
 */
package com.caltatro.musictube.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.FileUtil;
import app.codec.Logger;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.SignalKeys;
import com.caltatro.musictube.data.Track;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushnotifyUtils {
    /**
     * Preference keys inside the file opened by getGcmPreferences; storeRegistrationId writes the
     * registration id and the app version together.
     */
    public static final String PROPERTY_REG_ID = "registration_id7";
    /**
     * Number returned by the backend for this registration, sent as the id parameter of the
     * timezone, location, language and status updates.
     */
    public static final String PROPERTY_REG_NUMBER = "registration_number";

    /**
     * Holds the versionCode the id was obtained under; a different installed versionCode makes
     * init discard the cached id.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ENABLE_PUSH = "push_enable";
    public static final String DEVICE_ID = "device_id";

    public static final String NOTIFY_PLAYLIST = "Notification";
    GoogleCloudMessaging gcm;
    Context context;
    String mRegID;
    String mRegNumber;
    /**
     * Registration id seen at init, or empty when a new registration is due;
     * sendRegistrationIdToBackend posts only when the current id differs from it.
     */
    String mOldRegID;
    int deviceID;
    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public  long ONE_DAY =86400000;//24h

    /**
     * Three days: 3 × 86400000 = 259200000 ms.
     */
    public long DELTA_TIME_CHECK_ENABLE_PUSH =ONE_DAY *3;// 3 ngay
    // ngay nhan duoc notification push
    public long lastReceivePush;
    public long lastCreatePush;
    public boolean isEnablePush;
    public boolean isCloudEnable;
    AtomicInteger msgId = new AtomicInteger();
    public static PushnotifyUtils instance;
    /**
     * Unlike getInstance, this always builds a new instance and runs init again, which repeats the
     * registration check.
     */
    public static PushnotifyUtils recreateInstance() {
        instance = new PushnotifyUtils();
        instance.init();
        return instance;
    }

    /**
     * The instance is created and initialised on first use; later calls return the same object
     * until destroy or recreateInstance.
     */
    public static PushnotifyUtils getInstance() {
        if (instance == null) {
            instance = new PushnotifyUtils();
            instance.init();
        }
        return instance;
    }

    public static void destroy() {

        // After this, the next getInstance call builds and initialises a fresh instance.
        instance = null;
    }

    public void init() {
        context = MainActivity.getInstance().getApplicationContext();
        // Without usable Play Services nothing is loaded, isCloudEnable stays false, and no
        // registration or update is attempted.
        if (checkPlayServices()) {
            gcm =  GoogleCloudMessaging.getInstance(MainActivity.getInstance());
            this.isCloudEnable = true;
            SharedPreferences preference = getGcmPreferences(context);
            mRegID = preference.getString(PROPERTY_REG_ID, "");
            mRegNumber =preference.getString(PROPERTY_REG_NUMBER, "");
            this.mOldRegID = mRegID;
            this.deviceID = preference.getInt(DEVICE_ID, 0);
            this.isEnablePush = preference.getBoolean(PROPERTY_ENABLE_PUSH,false);
            int registeredVersion = preference.getInt(PROPERTY_APP_VERSION,
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // An app upgrade invalidates the id, which forces registration below even when a
            // registration number is cached.
            if (registeredVersion != currentVersion) {
                mRegID = "";
            }
            AppContext.getInstance().registrationId = mRegID;
            // A missing number also triggers registration, since only the backend reply to a new
            // id supplies it.
            if (mRegID.isEmpty() || mRegNumber.isEmpty()) {
                // Clearing the old id guarantees that sendRegistrationIdToBackend treats the fresh
                // id as changed and posts it.
                mOldRegID = "";
                registerInBackground();
            } else {
                // Writes the pair as text to tmp.txt in the data path; for example, number 42 and
                // id abc give "Num=42\nID=abc".
                byte[] data = (""+"Num="+mRegNumber+"\n"+"ID="+mRegID).getBytes();
                FileUtil.writeFile(data,data.length, AppConfig.dataPath,"tmp.txt");

                int now = Logger.getStartDateCode();
                int oldUpdate = preference.getInt("last_update", 0);
                // Updates run only when the date codes differ by more than 2: now 10 with stored 7
                // sends, while stored 8 skips. A first run compares against 0.
                if ((now - oldUpdate)>2)
                {
                    SharedPreferences.Editor editor1 = preference.edit();
                    // The new date code is saved before the work starts, so a failed update is not
                    // retried until the gap exceeds 2 again.
                    editor1.putInt("last_update", now);
                    editor1.commit();
                    // Runs on its own thread because the location step does a blocking HTTP
                    // lookup; a throw in one step skips the steps after it.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateTimeZone();
                                updateLocation();
                                updateLanguage();

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                    th.start();

                }

            }
        } else {
            Logger.log("No valid Google Play Services APK found.");
        }
    }
    public void updateAfterReceiveMovie(Track track) {

        addToLocalPlaylist_and_History(track);

    }
    /**
     * Reverse-geocodes a coordinate with the Google Geocoding API and returns the last
     * comma-separated part of the first result's formatted_address; for example, "1 Main St,
     * Springfield, USA" gives "USA". Returns null when the status is not OK or there are no
     * results. Blocks on the network, so callers must be off the main thread.
     */
    public static String getCountryNameFromLocation(double latitude, double longitude) throws ClientProtocolException, IOException, JSONException {
        // Locale.ENGLISH keeps the decimal point as '.' in the formatted coordinates, whatever the
        // device locale.
        String url = String.format(Locale.ENGLISH,"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=%3$s",
                latitude, longitude, "en");
        HttpGet httpGet = new HttpGet(url);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            int b;
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }

            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    String result = results.getJSONObject(i).getString("formatted_address");
                    String[] strArr = result.split("[,]");
                    // split always yields at least one element, so the loop returns from the first
                    // result.
                    if (strArr.length > 0) {
                        result = strArr[strArr.length - 1].trim();
                        return result;
                    }
                }
            }
        return null;
    }
    /**
     * Returns true only on SUCCESS. For a user-recoverable error it also shows the Play Services
     * resolution dialog on the main activity before returning false.
     */
    public  boolean checkPlayServices() {

        MainActivity activity = MainActivity.getInstance();
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
    /**
     * Saves the id with the current versionCode, so that init and getRegistrationId can detect an
     * app upgrade.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * Returns "" when no id is stored or when it was stored under a different versionCode;
     * otherwise returns the stored id.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, the registration ID is cleared.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    private void registerInBackground() {
        // gcm.register blocks on the network, so registration runs in an AsyncTask; onPostExecute
        // does nothing with the message.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    String senderId = "";
                    String customSenderId = AppContext.getInstance().developerKeys
                            .gcmSenderId;
                    // register with a custom sender id if present
                    if (customSenderId == null || customSenderId.length() == 0)
                        senderId = "YOUR_GCM_SENDER_ID";
                    else senderId = customSenderId;
                    String regid = gcm.register(senderId);
                    // A repeated id is only logged; the steps below run the same either way.
                    if (mRegID != null && mRegID.equals(regid)) {
                        Logger.log("Device registered already:"+regid);
                    }
                    msg = "Device registered, registration ID=" + regid;
                    mRegID = regid;
                    AppContext.getInstance().registrationId = mRegID;
                    // The backend post comes before the id is persisted. If no number comes back,
                    // mRegNumber stays empty and the next init registers again.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, mRegID);
                } catch (IOException ex) {
                    // On failure nothing is stored, so the next init retries registration.
                    msg = "Error :" + ex.getMessage();
                    Logger.log(msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void getlocalPushnotifyInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                getlocalPushnotify();
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Looks up the installed versionCode; a missing own package is rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Ignores its argument and opens the file through MainActivity, so all keys share one private
     * file.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return MainActivity.getInstance().getSharedPreferences(
                "musictube2_google_cloud_message",
                Context.MODE_PRIVATE);
    }
    public void updateTimeZone() {
        // Each update URL comes from the signal config under notificationUrls, falling back to a
        // built-in format. Its first %s is the registration number, which is empty until the
        // backend has replied.
        String urlfmt = AppContext.getInstance().getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateTimeZone, "http://203.0.113.10/app/android/updateTimeZone.php?id=%s&timezone=%s");
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneID = timeZone.getID();
        timeZoneID = Logger.urlencode(timeZoneID);
        String sendString = String.format(urlfmt
                ,mRegNumber,timeZoneID);
        DownloadThread dwlthread = new DownloadThread(new DownloadListener() {
            @Override
            public void onEvent(Object source, int event, int code,
                                Object data) {
                // Event 3 carries the response bytes; the reply is only logged.
                if (event == 3) {

                    byte[] arrData = (byte[]) data;
                    String sData = new String(arrData);
                    Logger.log("Response" + sData);

                }
            }
        }, sendString);
        dwlthread.startDownload();

    }
    public void updateLocation(){

        double latitude = MainActivity.getInstance().latitude;
        double longitude = MainActivity.getInstance().longitude;
        // A latitude of exactly 0 is treated as no fix, so the lookup and upload are skipped.
        if(latitude!=0)
        try{
            String name = getCountryNameFromLocation(latitude, longitude);
            // A failed or empty lookup sends nothing.
            if(name!=null)
            updateLocation(name);
        } catch (Throwable t) {
            t.printStackTrace();
        }


    }
    public void updateLocation(String location) {
        // Null means no location, so nothing is sent.
        if (location == null)
            return;
        location = Logger.urlencode(location);
        String urlfmt = AppContext.getInstance().getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateLocation, "http://203.0.113.10/app/android/updateLocation.php?id=%s&location=%s");
        String sendString = String.format(urlfmt
                ,mRegNumber,location);
        DownloadThread dwlthread = new DownloadThread(new DownloadListener() {
            @Override
            public void onEvent(Object source, int event, int code,
                                Object data) {
                if (event == 3) {

                    byte[] arrData = (byte[]) data;
                    String sData = new String(arrData);
                    Logger.log("Response" + sData);

                }
            }
        }, sendString);
        dwlthread.startDownload();

    }
    public void updateLanguage() {
        String language = MainActivity.getInstance().language;

        // Without a language from MainActivity, nothing is sent.
        if (language == null)
            return;
        language = Logger.urlencode(language);
        String urlfmt = AppContext.getInstance().getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateLanguage, "http://203.0.113.10/app/android/updateLanguage.php?id=%s&language=%s");
        String sendString = String.format(urlfmt
                ,mRegNumber,language);
        DownloadThread dwlthread = new DownloadThread(new DownloadListener() {
            @Override
            public void onEvent(Object source, int event, int code,
                                Object data) {
                if (event == 3) {

                    byte[] arrData = (byte[]) data;
                    String sData = new String(arrData);
                    Logger.log("Response" + sData);

                }
            }
        }, sendString);
        dwlthread.startDownload();

    }
    public void updateNotificationStatusToServer() {

        String urlfmt = AppContext.getInstance().getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateNotificationStatus, "http://203.0.113.10/app/android/updatedate.php?id=%s&type=%d");
        // Device type 2 fills the %d slot of the URL format; the same value is sent with the
        // token.
        int deviceType = 2;
        String sendString = String.format(urlfmt
                ,mRegNumber, deviceType);
        DownloadThread dwlthread = new DownloadThread(new DownloadListener() {
            @Override
            public void onEvent(Object source, int event, int code,
                                Object data) {
                if (event == 3) {

                    byte[] arrData = (byte[]) data;
                    String sData = new String(arrData);
                    Logger.log("Response" + sData);

                }
            }
        }, sendString);
        dwlthread.startDownload();

    }
    public void updateTimeNotifyToServer() {
    }

    /**
     * Sends the registration ID to the server over HTTP
     */
    private void sendRegistrationIdToBackend() {

        // Posts only when the id has changed from the one seen at init, or when that one is null.
        // Since init clears it before registering, a fresh non-empty id is always posted.
        if(mOldRegID!=null && !mOldRegID.equals(mRegID)|| mOldRegID==null){
            String urlfmt = AppContext.getInstance().getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateNotificationToken, "http://203.0.113.10/app/android/insertUIID.php?uiid=%s&type=%d");
            int deviceType = 2;
            String sendString = String.format(urlfmt,mRegID, deviceType);
            DownloadThread dwlthread = new DownloadThread(new DownloadListener() {
                @Override
                public void onEvent(Object source, int event, int code,
                                    Object data) {
                    if (event == 3) {

                        byte[] arrData = (byte[]) data;
                        String sData = new String(arrData);
                        Logger.log("device:" + sData);
                        // The trimmed reply counts as the registration number only if it has no
                        // space; for example, " 1234\n" becomes "1234", while a message with
                        // spaces is ignored. An empty reply clears mRegNumber without saving it.
                        String id = sData.trim();
                        if(id.indexOf(' ')==-1){
                            mRegNumber = id;
                            if(mRegNumber!=null&&mRegNumber.length()>0){
                                SharedPreferences prefs = getGcmPreferences(context);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(PROPERTY_REG_NUMBER, mRegNumber);
                                editor.commit();
                            }
                            // The new number is used at once to send the timezone.
                            updateTimeZone();
                        }
                    }
                }
            }, sendString);
            dwlthread.startDownload();
        }

    }

    public void sendNotification(Track movie) {
    }

    public void getlocalPushnotify() {


    }

    public void addToLocalPlaylist_and_History(Track movie) {


    }
}
