/*
 * Wraps an SBSender so an Android app can play messages in several shapes (message numbers, text
 * tokens, mixed, with an expiry date, harmonic sequences) and hear back about playback start and
 * stop through SBAPISenderCallBack. A caller builds the helper with a context, a callback and a
 * remote config, then calls Init. Init creates the sender, reads the init code and registers this
 * helper as the sender's listener; the play methods rely on that sender. Two AsyncTasks POST
 * Gson-encoded JSON: Encoding.DownloadTask returns a sender item list through getDataSender, and
 * AuthTask, started by authenticationTask, returns an OTP through onAuthorised. The static
 * instance and mBaseUrl fields are shared by all objects of this class.
 */
package com.lordevia.api.sender;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBLogWorker;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBSenderAuthRequest;
import com.lordevia.wrapper.SBSenderAuthResponse;
import com.lordevia.wrapper.SBSenderRequest;
import com.lordevia.wrapper.SBSenderResponse;
import com.lordevia.wrapper.SenderItem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SBSenderHelper implements SBSender.Listener
{
    /*************************************************************************************************
     * VARIABLES
     */
    static {
        // The native library is loaded once, when the class is first initialised and before any
        // instance exists; if it cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("AVsonicboom");
    }

    /**
     * Holds the object most recently built with the three-argument constructor; the no-argument
     * constructor leaves it unchanged.
     */
    public static SBSenderHelper instance;
    /**
     * Static default that each three-argument construction overwrites for every instance;
     * authenticationTask reads it when called and appends "/broadcast".
     */
    public static String mBaseUrl="https://development.sonicboom.co.id/api/v1/message";
    private static final String TAG = "SBAPISender";
    private SBSender mSBSender;
    private SBAPISenderCallBack senderCallBack;
    public Context _context;
    private String mcompanyId;

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Each helper has its own Encoding; SetCompanyId fills in that Encoding's sender and context
     * after every reInit.
     */
    private Encoding mEncoding = new Encoding();
    /**
     * Fraction returned by getConstantVolume; it stays 0.7 until setConstantVolume replaces it.
     */
    private float constantVolume = 0.7f;
    private int lastVolume = 0 ;
    private boolean useConstantVolume = false;
    private SBRemoteConfig remoteConfig = null;
    private boolean isMessageReceived = false;

    public void enableConstantVolume(boolean isContantVolumeEnabled) {
        useConstantVolume=isContantVolumeEnabled;
    }
    /**
     * The Float is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public void setConstantVolume(Float volumePercent) {
        constantVolume = volumePercent;
    }
    public float getConstantVolume() {
        return constantVolume;
    }
    /**
     * Leaves context, callback and remote config null, so Init fails at remoteConfig.getInitCode
     * and the sender callbacks fail on the null callback.
     */
    public SBSenderHelper() {
    }

    /*************************************************************************************************
     * Public Method
     */
    public SBSenderHelper(Context context, SBAPISenderCallBack senderCallBack, SBRemoteConfig remoteConfig)
    {
        _context = context;
        this.senderCallBack = senderCallBack;
        // Publishes this object through the shared static field; a later construction replaces it.
        instance = this;
        this.remoteConfig = remoteConfig;
        // Replaces the shared base URL for every instance, including ones built earlier.
        mBaseUrl= "https://my.sonicboom.co.id/api/v1/message";
        SBLogWorker.sendLog(1,"##INIT##");
    }


    private void getPemission() {

        // PERMISSION - med @TedPermission
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                reInit();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };
        TedPermission.with(_context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle(SBAPIReceiverService.rationaleTitle)
                .setRationaleMessage(SBAPIReceiverService.rationaleMessage)
                .setDeniedTitle(SBAPIReceiverService.deniedTitle)
                .setDeniedMessage(SBAPIReceiverService.deniedMessage)
                .setGotoSettingButtonText(SBAPIReceiverService.goToSettingsText)
                .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted; it does not request the permission.
     */
    private boolean isRecordAudioAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    /**
     * initialise SBSender
     */
    public void Init()
    {

        // A new sender is created on every Init, and it must exist before reInit calls init on it.
        mSBSender = new SBSender();
        // The init code from remote config is kept so that every reInit can pass it to
        // SetCompanyId.
        mcompanyId = remoteConfig.getInitCode(_context);
        isRecordAudioAllowed();
        reInit();
    }

    /**
     * The order matters: the sender is initialised with the context first, then this helper is
     * registered so onSBSenderStart and onSBSenderEnd reach the callback, and last the Encoding
     * gets the current sender.
     */
    private void reInit() {
        mSBSender.init(_context);
        mSBSender.setListener(this);
        isMessageReceived=false;
        SetCompanyId(mcompanyId);
    }

    /**
     * Hands the sender and context to the encoding helper; companyId is not used
     * @param companyId
     */
    public void SetCompanyId(String companyId) {
        mEncoding.SBSender = mSBSender;
        mEncoding.context = _context;
    }
    public void Uninit() {
        // Calling this before Init throws NullPointerException, because mSBSender is still null
        // and there is no try around it.
        mSBSender.uninit();
    }

    /**
     * Play a message with validation code, preset number, extra number and expiration date
     * @param companyId
     * @param appId
     * @param messageNum
     * @param validationCode
     * @param presetNumber
     * @param extraNumber
     * @param expirationDate
     * @param band
     */
    public void Play(String companyId, String appId, int messageNum, String validationCode, String presetNumber, String extraNumber, String expirationDate, int band) {
        try{
            SBLogHelper.d("sonicboom","Play");
            // Every play call in this class passes the same false and 2000 arguments. Any
            // Throwable, including a NullPointerException when Init was not called, is only
            // printed, so the caller gets no failure signal.
            mSBSender.play(companyId,appId, messageNum, false, 2000,validationCode,presetNumber,extraNumber,expirationDate,band);
        } catch (Throwable tx)    {
            tx.printStackTrace();
        }
    }

    /**
     * Play a numeric message part
     * @param companyId
     * @param appId
     * @param messageType
     * @param partnerId
     * @param messageMultiplier
     * @param messageNum
     * @param partNum
     * @param totalParts
     * @param band
     */
    public void Play(String companyId, String appId, int messageType, int partnerId, int messageMultiplier, int messageNum, int partNum, int totalParts, int band)
    {
        try{
            SBLogHelper.d("sonicboom","Play");
            // Arguments pass straight through in the same order, with the fixed false and 2000
            // inserted before band.
            mSBSender.play(companyId,appId, messageType, partnerId, messageMultiplier, messageNum, partNum, totalParts, false, 2000, band);
        } catch (Throwable tx)    {
            tx.printStackTrace();
        }

    }

    /**
     * Play a text message part given as tokens
     * @param companyId
     * @param appId
     * @param messageType
     * @param partnerId
     * @param tokens
     * @param tokenLen
     * @param partNum
     * @param totalParts
     * @param band
     */
    public void playText(String companyId, String appId, int messageType, int partnerId, int tokens[], int tokenLen, int partNum, int totalParts, int band) {
        try{
            SBLogHelper.d("sonicboom","PlayText");
            // tokenLen is passed separately from the array, so it tells the sender how many
            // entries of tokens to use.
            mSBSender.playText(companyId, appId, messageType, partnerId, tokens, tokenLen, partNum, totalParts, false, 2000, band);
        } catch (Throwable tx)    {
            tx.printStackTrace();
        }
    }

    /**
     * Play a mixed message of tokens and a message number
     * @param companyId
     * @param appId
     * @param messageType
     * @param partnerId
     * @param tokens
     * @param tokenLen
     * @param messageNumber
     * @param band
     */
    public void playMixed(String companyId, String appId, int messageType, int partnerId, int tokens[], int tokenLen, int messageNumber, int band) {
        try{
            SBLogHelper.d("sonicboom","PlayText");
            // The log tag text is the same as playText's, so log lines from the two methods look
            // alike.
            mSBSender.playMixed(companyId, appId, messageType, partnerId, tokens, tokenLen,messageNumber, false, 2000, band);
        } catch (Throwable tx)    {
            tx.printStackTrace();
        }
    }

    /**
     * Play a numeric message with an expiration date
     * @param companyId
     * @param appId
     * @param messageType
     * @param partnerId
     * @param messageMultiplier
     * @param messageNum
     * @param date
     * @param month
     * @param year
     * @param band
     */
    public void playWithExpiration(String companyId, String appId, int messageType, int partnerId, int messageMultiplier, int messageNum, int date, int month, int year, int band)
    {
        try{
            SBLogHelper.d("sonicboom","Play");
            // The order changes when the values are forwarded: messageNum moves from before the
            // date fields to after year.
            mSBSender.playWithExpiration(companyId,appId, messageType, partnerId, messageMultiplier, date, month, year, messageNum, false, 2000, band);
        } catch (Throwable tx)    {
            tx.printStackTrace();
        }

    }

    /**
     * Play a text message with a validation code
     * @param companyId
     * @param appId
     * @param theMessage
     * @param validationCode
     * @param band
     */
    public void Play(String companyId, String appId, String theMessage, String validationCode, int band)
    {
        // Any failure here, including encoding or native errors, is printed and not rethrown.
        try
        {
            int len;
            byte[] strs = theMessage.getBytes("UTF8");
            int maxEncoderIndex = mSBSender.getMaxEncoderIndex();
            // Multi-byte characters make the two counts differ; "é" is one char but two UTF-8
            // bytes, so len is 1 or 2 depending on the encoder's maximum index.
            len = maxEncoderIndex < 255 ? theMessage.length() : strs.length;

            // One token slot per UTF-16 char when the encoder's max index is below 255, else one
            // per UTF-8 byte; "abc" gives three tokens either way.
            int[] tokens = new int[len];

            for (int i = 0; i < len; i++)
            {
                if (maxEncoderIndex < 255)
                {
                    // The char widens to its UTF-16 code unit, so 'A' becomes 65.
                    tokens[i] = theMessage.charAt(i);
                }
                else
                {
                    // Java bytes are signed, so UTF-8 bytes above 0x7F become negative ints; the
                    // first byte of "é", 0xC3, is stored as -61.
                    tokens[i] = strs[i];
                }
            }
            mSBSender.play(companyId,appId, tokens, len, false, 2000,validationCode, band);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stop Play
     */
    public void Stop()
    {
        // Unlike the play methods, this call has no try, so calling it before Init throws
        // NullPointerException to the caller.
        mSBSender.stop();
    }

    /**
     * onStartPlay and onStopPlay are called from the sender listener methods below; onAuthorised
     * and getDataSender are called from AsyncTask onPostExecute, so they run on the main thread.
     */
    public interface SBAPISenderCallBack{
        void onStartPlay();
        void onStopPlay();
        void onAuthorised(Boolean isSuccess, String messageId, String otp);
        void getDataSender(List<SenderItem> dataItem);
    }
    /**
     * This is an inner class, not a static one, so its DownloadTask can reach the outer helper's
     * senderCallBack and isMessageReceived.
     */
    public class Encoding {
        public JSONArray jsonArray;
        public String thisContentAsString;
        public SBSender SBSender;
        public Context context;


        public void DlTask(String url, String companyId, String userId, String branchId, String secret){
            // A new task is built on each call, because an AsyncTask instance can be executed only
            // once; url is the full endpoint and goes in as params[0].
            new DownloadTask(companyId,userId,branchId,secret).execute(url);

        }
        private class DownloadTask extends AsyncTask<String, Void, SBSenderResponse> {

            String companyId;
            String userId;
            String branchId;
            String secret;

            SBSenderRequest sbSenderRequest;
            String returnMessage;

            public DownloadTask(String companyId, String userId, String branchId, String secret) {

                this.companyId = companyId;
                this.userId = userId;
                this.branchId = branchId;
                this.secret = secret;

            }

            @Override
            protected SBSenderResponse doInBackground(String... params) {

                try {
                    // If building the request throws, sbSenderRequest stays null, and Gson then
                    // serialises it as the JSON literal null, which is what gets posted.
                    sbSenderRequest = new SBSenderRequest(companyId, userId, branchId, secret);

                } catch (NoSuchAlgorithmException e1) {
                    e1.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Only IOException is caught here; it becomes a null result, which
                    // onPostExecute passes on as a null list.
                    return downloadContent(params[0], sbSenderRequest);
                } catch (IOException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(SBSenderResponse sbSenderResponse) {
                try {
                    // The flag is set before the callback runs, even when the response is null. A
                    // null response (the download failed) reaches getDataSender as a null list.
                    isMessageReceived = true;
                    senderCallBack.getDataSender(sbSenderResponse == null ? null : sbSenderResponse.getItemList());

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        /**
         * Posts the request as a UTF-8 JSON body, reads the whole reply into one string and maps
         * it to SBSenderResponse with Gson; the input stream is closed in finally even when
         * reading fails.
         */
        private SBSenderResponse downloadContent(String myurl, SBSenderRequest sbSenderRequest) throws IOException {

            InputStream is = null;
            String contentAsString = "";

            StringBuilder sb = new StringBuilder();
            thisContentAsString = "";

            Gson gson = new Gson();
            // Gson builds the JSON from the request object's fields, so the body sent depends on
            // how SBSenderRequest is laid out.
            String postData = gson.toJson(sbSenderRequest, SBSenderRequest.class);

            SBSenderResponse sbSenderResponse = new SBSenderResponse();
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 1,800,000 ms, which is 30 minutes; the connect timeout is
                // 120,000 ms, which is 2 minutes.
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                out.close();
                // getOutputStream has already opened the connection, so this connect call has no
                // further effect.
                conn.connect();

                // The status code is not checked. For an error status getInputStream throws,
                // contentAsString becomes null and Gson.fromJson returns null for it, so the
                // method returns null.
                conn.getResponseCode();

                try {

                    is = conn.getInputStream();

                    // Lines are joined without their line breaks, which does not change JSON
                    // content; the reader uses the platform default charset, which is UTF-8 on
                    // Android.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    contentAsString = sb.toString();

                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }
                try {
                    // Malformed JSON makes Gson throw; that is printed, and the empty
                    // SBSenderResponse built above is returned instead of null.
                    sbSenderResponse = new Gson().fromJson(contentAsString, SBSenderResponse.class);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            return sbSenderResponse;
        }

        /**
         * Reads at most len chars decoded as UTF-8 and loops because a single read may return
         * fewer; at end of stream it returns what it has, so len 10 on a 4-char stream gives 4
         * chars. The stream is not closed here, and a negative len throws
         * NegativeArraySizeException.
         */
        public String convertInputStreamToString(InputStream stream, int len)
                throws IOException, UnsupportedEncodingException {

            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            int total = 0;
            int read;
            while (total < len && (read = reader.read(buffer, total, len - total)) != -1) {
                total += read;
            }
            return new String(buffer, 0, total);
        }
    }

    @Override
    public void onSBSenderStart()
    {
        // The callback is used without a null check, so a helper built with the no-argument
        // constructor throws here.
        senderCallBack.onStartPlay();
        SBLogHelper.d(TAG, "start play");
    }

    @Override
    public void onSBSenderEnd()
    {
        senderCallBack.onStopPlay();
        SBLogHelper.d(TAG, "stop play");
    }

    /**
     * Builds an auth request from the four values plus the manifest API key, POSTs it as JSON to
     * params[0] and reports success and the OTP through onAuthorised.
     */
    public class AuthTask extends AsyncTask<String, Void, SBSenderAuthResponse> {

        String companyId;
        String userId;
        String branchId;
        String messageId;
        SBSenderAuthRequest sbSenderAuthRequest;
        String returnMessage;

        public AuthTask(String companyId, String userId, String branchId, String messageId) {

            this.companyId = companyId;
            this.userId = userId;
            this.branchId = branchId;
            this.messageId = messageId;
        }

        @Override
        protected SBSenderAuthResponse doInBackground(String... params) {

            try {
                ApplicationInfo ai = null;
                try {
                    // If the package lookup fails, ai stays null, and reading ai.metaData then
                    // throws a NullPointerException that is caught below, leaving the request
                    // null.
                    ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The app manifest must carry this API key meta-data entry. Without it the request
                // stays unset and the server refuses it.
                sbSenderAuthRequest = new SBSenderAuthRequest(companyId, userId, branchId, messageId, ai.metaData.get("SonicboomApiKey").toString());

            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
            InputStream is = null;

            StringBuilder sb = new StringBuilder();
            String contentAsString = "";

            Gson gson = new Gson();
            // A request that could not be built is serialised as the JSON literal null and still
            // posted.
            String postData = gson.toJson(sbSenderAuthRequest, SBSenderAuthRequest.class);

            SBSenderAuthResponse sbSenderAuthResponse = new SBSenderAuthResponse();
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                out.close();
                conn.connect();

                // An error status makes getInputStream throw, so contentAsString becomes null and
                // fromJson returns null, which onPostExecute treats as a failure.
                conn.getResponseCode();

                try {

                    is = conn.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    contentAsString = sb.toString();

                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }
                try {
                    // Malformed JSON is only printed, and the empty SBSenderAuthResponse from
                    // above is returned; its status then decides the outcome.
                    sbSenderAuthResponse = new Gson().fromJson(contentAsString, SBSenderAuthResponse.class);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } catch(Exception e){
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
            return sbSenderAuthResponse;
        }

        @Override
        protected void onPostExecute(SBSenderAuthResponse sbSenderAuthResponse) {
            try {
                // Success needs the status to be exactly the string "1". If getStatus returns
                // null, equals throws, the exception is only printed and onAuthorised is never
                // called.
                if(sbSenderAuthResponse != null && sbSenderAuthResponse.getStatus().equals("1")){
                    // The messageId passed back is the one given to the constructor, not a value
                    // from the response.
                    senderCallBack.onAuthorised(true, messageId, sbSenderAuthResponse.getOtp());
                } else {
                    senderCallBack.onAuthorised(false,null, null);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
    public void authenticationTask(String companyId, String userId, String branchId, String messageId) {
        AuthTask authTask = new AuthTask(companyId,userId,branchId,messageId);
        // The URL is built from the shared mBaseUrl at call time, so it depends on the last
        // three-argument construction.
        authTask.execute(mBaseUrl + "/broadcast");
    }

    /**
     * Play a harmonic sound sequence
     * @param companyId
     * @param appId
     * @param soundSequence
     * @param band
     */
    public void playHarmonic(String companyId, String appId, String soundSequence, int band) {
        try {
            SBLogHelper.d("sonicboom", "PlayHarmonic");
            // The sequence string is passed through unchanged, with the same fixed false and 2000
            // arguments as the other play calls.
            mSBSender.playHarmonic(companyId, appId, soundSequence, false, 2000, band);

        } catch (Throwable tx) {
            tx.printStackTrace();
        }
    }
}
