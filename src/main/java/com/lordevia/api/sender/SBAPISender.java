package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SBAPISender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {
    public static SBRemoteConfig sbRemoteConfig;
    public static SBAPISender instance;
    SBSenderHelper sbSenderHelper;
    SenderCallback senderCallback;
    Context context;
    MessageListCallback messageListCallback;
    private int band = 1;

    /**
     * This constructor leaves the shared instance unset and the message-list callback null, so
     * downloaded lists are dropped.
     */
    public SBAPISender(Context context, SenderCallback senderCallback) {
        this.senderCallback = senderCallback;
        this.context = context;


    }

    /**
     * The value is passed as the last argument of every send call made after this, including text
     * and mixed sends. It defaults to 1.
     */
    public void setBandId(int bandId) {
        this.band = bandId;
    }

    @Override
    public void onConfigLoaded(SBRemoteConfig remoteConfig) {
        this.sbRemoteConfig = remoteConfig;
        if (remoteConfig == null) {
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag." +
                    " Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
        } else {

            sbSenderHelper = new SBSenderHelper(context, this, this.sbRemoteConfig);
            sbSenderHelper.Init();
            senderCallback.onSendReady(true);
        }
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {
    }

    @Deprecated
    public interface MessageListCallback {
        void onListDownloaded(List<SenderItem> listSenderItems);
    }

    /**
     * Also registers this sender as the shared {@link #instance} and delivers
     * downloaded message lists to the given callback.
     *
     * @param context
     * @param messageListCallback
     */
    public SBAPISender(Context context, SenderCallback senderCallback, MessageListCallback messageListCallback) {
        this.senderCallback = senderCallback;
        this.messageListCallback = messageListCallback;
        this.context = context;
        instance = this;

    }

    /**
     * The remote config is static and shared by all senders; it is set once it has loaded. A call
     * made before then starts a load, and readiness is reported later through onConfigLoaded.
     * Later calls reuse the loaded config and report ready at once.
     */
    public void initSender(Context context) {

        if (sbRemoteConfig == null) {
            new SBRemoteConfig(this).init(context);
        } else {
            sbSenderHelper = new SBSenderHelper(context, this, this.sbRemoteConfig);
            sbSenderHelper.Init();
            senderCallback.onSendReady(true);
        }


    }

    /**
     * sbSenderHelper is set only once the config is ready, so calling any send method before
     * onSendReady(true) throws a NullPointerException.
     */
    public void sendNumericMessage(int numericMessage) {
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(),
                sbRemoteConfig.getPartnerId(), 0, numericMessage, 1, 1, band);
    }

    public void sendNumericMessage(long longnumericMessage) {

        // Index 0 of the multiplexed result is the message and index 1 is the repeat count passed
        // to Play. The split is computed twice, once for each value.
        int numericMessage = SBUtils.multiplexMessage(longnumericMessage)[0];
        int multiTimes = SBUtils.multiplexMessage(longnumericMessage)[1];
        // The only difference from the int overload is the multiplier, which the int overload
        // sends as 0.
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(),
                sbRemoteConfig.getPartnerId(), multiTimes, numericMessage, 1, 1, band);
    }

    /**
     * Sends a numeric promo message (send type 3, partner 1).
     *
     * @param numericMessage
     */


    private void sendPromoMessage(int numericMessage) {
        // Send type and partner are fixed at 3 and 1 instead of coming from the remote config.
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3,
                1, 0, numericMessage, 1, 1, band);

    }

    /**
     * Sends a long numeric promo message (send type 3, partner 1),
     * split into message and multiplier.
     *
     * @param longnumericMessage
     */

    private void sendPromoMessage(long longnumericMessage) {

        int numericMessage = SBUtils.multiplexMessage(longnumericMessage)[0];

        int multiTimes = SBUtils.multiplexMessage(longnumericMessage)[1];
        sbSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3,
                1, multiTimes, numericMessage, 1, 1, band);

    }

    /**
     * Sends a text message.
     * Note : Only the characters A-T, a-t and 0-9 are allowed
     * Note : Maximum 10 characters to send
     *
     * @param message
     */

    public void sendTextMessage(String message) {
        if (validateText(message)) {
            // Text is lowercased before conversion, so "AB" and "ab" send the same codes, 97 and
            // 98. The length sent is the original string length, which equals the array length.
            sbSenderHelper.instance.playText(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 15,
                    sbRemoteConfig.getPartnerId(), stringToInts(message.toLowerCase()), message.length(), 1, 1, band);
        } else {
            Log.e("sendTextMessage", "Invalid string, only can send A-Ta-t0-9");
        }
    }

    /**
     * Sends a text together with a message number.
     * The text is sent only if it passes {@link #validateText(String)}.
     */

    public void sendMixedMessage(String message, int randomHexValue) {
        // Invalid text is ignored here without a log entry, unlike sendTextMessage.
        if (validateText(message)) {
            sbSenderHelper.instance.playMixed(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 9,
                    sbRemoteConfig.getPartnerId(), stringToInts(message.toLowerCase()), message.length(), randomHexValue, band);
        }
    }

    /**
     * Sends a numeric promo message with an expiration date.
     * YY(Year) MM(Month), DD(Date)
     */

    private void sendPromoWithExpiration(int message, int day, int month, int year) {
        // Send type 20 and partner 1 are fixed. Date parts are forwarded as given, without range
        // checks.
        sbSenderHelper.instance.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20,
                1, 0, message, day, month, year, band);

    }

    /**
     * Sends a long numeric promo message with an expiration date.
     * YY(Year) MM(Month), DD(Date)
     */

    private void sendPromoWithExpiration(long longmessage, int day, int month, int year) {
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiTimes = SBUtils.multiplexMessage(longmessage)[1];
        sbSenderHelper.instance.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20,
                1, multiTimes, message, day, month, year, band);

    }

    /**
     * Helpers
     **/

    public static int[] stringToInts(String message) {
        // Each element is the UTF-16 code of the character, so '0' becomes 48 and 'a' becomes 97.
        int[] integers = new int[message.length()];
        for (int i = 0; i < message.length(); i++) {
            integers[i] = message.charAt(i);
        }
        return integers;
    }

    //------------------------- String Validator, only Aa-Tt and Numerics are valids --------------------//
    public static boolean validateText(String text) {
        // A null string is rejected, and so is one longer than 10 characters. An empty string
        // passes, because the pattern finds no forbidden character.
        if (text == null) return false;
        if (text.length() > 10) return false;
        // Any single character outside A–T, a–t or 0–9 makes the text invalid. For example, "u"
        // and a space both fail.
        Pattern p = Pattern.compile("[^A-Ta-t0-9]");
        Matcher m = p.matcher(text);
        if (m.find()) {
            return false;
        }
        return true;
    }

    @Override
    public void onStartPlay() {
        senderCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {
        senderCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean authorized, String partnerKey, String appKey) {
    }

    @Override
    /*on get message list*/
    public void getDataSender(List<SenderItem> listMessage) {
        // Without a list callback, the downloaded list is discarded.
        if (messageListCallback != null)
            messageListCallback.onListDownloaded(listMessage);
    }

    /**
     * Reports the sender as ready when both ids are at least 1.
     *
     * @param pilotIndex,songIndex
     */

    public void onInitSuccess(int pilotIndex, int songIndex) {
        boolean initSuccess = true;
        // Readiness needs both indices to be at least 1. For example, (1, 1) passes and (0, 5)
        // fails.
        if (pilotIndex < 1) {
            initSuccess = false;
        }
        if (songIndex < 1) {
            initSuccess = false;
        }
        if (initSuccess) {
            senderCallback.onSendReady(initSuccess);
        } else {
            Log.e("ERR", "Failed to start SB Receiver service, pid:" + pilotIndex + ", tid:" + songIndex);
        }
    }

    public interface SenderCallback {
        void onSendStart();
        void onSendFinish();
        void onSendReady(boolean status);
    }
}
