/*
 * Sends one watch analytics event to AWS Kinesis Firehose, to Adobe, or to both, on a background
 * thread. The constructor reads two enable flags once, and send drops the event when there is no
 * watch or both flags are off. Otherwise send queues a task on a single-thread executor, so events
 * run one at a time in submission order. Each task builds one OtherData snapshot of phone, watch
 * and home-time city details, then hands it to both senders. The AWS path also needs the privacy
 * opt-in and complete city data, and it hashes the ids, while Adobe gets raw ids and fewer fields.
 * close shuts the executor down, after which execute rejects new tasks.
 */
package com.dradania.gshockplus.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DSTCityInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.CityReaderWriter;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchGoogleAnalyticsDataSender {

    /**
     * The pool id obtains Cognito credentials in the provider region, while records go to the
     * named stream in a different recorder region.
     */
    private final static String AWS_POOL = "ap-northeast-1:YOUR_IDENTITY_POOL_ID";
    private final static String AWS_STREAM = "app-to-log";
    private final static Regions AWS_PROVIDER_REGION = Regions.AP_NORTHEAST_1;
    private final static Regions AWS_RECORDER_REGION = Regions.US_WEST_2;

    /**
     * This holds a per-event snapshot filled by getOtherData; any field whose source is
     * unavailable stays null. For example, the carrier is null without a ready SIM, and the city
     * and timezone fields are null without a home-time city.
     */
    private static class OtherData {
        private String mPLMNCountrySmartphone  =   null;
        private String mBrandSmartphone  =   null;
        private String mManufactureSmartphone  =   null;
        private String mHwMachineSmartphone  =   null;
        private String mOsversionSmartphone  =   null;
        private String mSentDate  =   null;
        private String mIdentifier  =   null;
        private String mModelName  =   null;
        private String mAppId  =   null;
        private String mFirstTimeBootDate  =   null;
        private String mHtCityNum  =   null;
        private String mTimezoneMinute  =   null;
    }

    private final ExecutorService mExecutor;
    private final GattClientService mGattClientService;
    /**
     * The flags are read once from config here, so later config changes do not affect an existing
     * sender.
     */
    private final boolean mIsEnableAWS;
    private final boolean mIsEnableAdobe;

    public WatchGoogleAnalyticsDataSender(GattClientService aGattClientService) {
        mGattClientService  =   aGattClientService;
        // A single worker thread keeps sends ordered and off the caller's thread; this also means
        // one slow network send delays every later event.
        mExecutor   =   Executors.newSingleThreadExecutor();
        GshockplusConfig config =
                ((GshockplusApplicationBase) aGattClientService.getApplicationContext()).getConfig();
        mIsEnableAWS    =   config.mEnableAWSAnalytics;
        mIsEnableAdobe  =   config.mEnableAdobeAnalytics;
    }

    /**
     * Tasks already queued still run after shutdown, but a later send makes execute throw
     * RejectedExecutionException.
     */
    public void close() {
        mExecutor.shutdown();
    }

    /**
     * The privacy setting is read on every AWS send, unlike the two config flags fixed in the
     * constructor.
     */
    private boolean isEnableSendAWSAnalytics() {
        return PrivacySettings.isEnableSendAWSAnalytics(mGattClientService);
    }

    public void send(final WatchGoogleAnalyticsInfo aAnalyticsInfo, final WatchInfo aWatchInfo) {
        // Because && binds tighter than ||, this returns when the watch is null or when both AWS
        // and Adobe are disabled.
        if (aWatchInfo == null || !this.mIsEnableAWS && !this.mIsEnableAdobe) {
            return;
        }

        this.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The snapshot is built on the worker thread at run time, so sent_date is the time
                // of execution rather than of queueing.
                OtherData otherData =   WatchGoogleAnalyticsDataSender.this.getOtherData(aWatchInfo);
                try {
                    WatchGoogleAnalyticsDataSender.this.sendAWS(aAnalyticsInfo, otherData);
                } catch (AmazonClientException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                }
                WatchGoogleAnalyticsDataSender.this.sendAdobe(aAnalyticsInfo, otherData);
            }
        });
    }

    private OtherData getOtherData(WatchInfo aWatchInfo) {
        TimeCorrectInfo timeCorrect =   TimeCorrectInfo.getInstance();
        Calendar currentTime    =    timeCorrect.currentCalendarUTC();
        OtherData other =   new OtherData();

        TelephonyManager telephonyManager   =   (TelephonyManager)mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code (MCC+MNC) is read only when the SIM is ready; otherwise the carrier
        // field stays null and is left out of both payloads.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            other.mPLMNCountrySmartphone =   telephonyManager.getSimOperator();
        }
        other.mBrandSmartphone   =   Build.BRAND;
        other.mManufactureSmartphone =   Build.MANUFACTURER;
        other.mHwMachineSmartphone   =   Build.MODEL;
        other.mOsversionSmartphone   =   Build.VERSION.RELEASE;
        other.mSentDate  =   Analytics.getDateString(currentTime);
        // The identifier is the watch's Bluetooth device address, which the AWS path hashes and
        // the Adobe path sends as-is.
        other.mIdentifier    =   aWatchInfo.getDevice().getAddress();
        other.mModelName =   aWatchInfo.getDeviceName();
        other.mAppId =   RemoteCasioWatchFeaturesService.getAppInfoAppId(this.mGattClientService);
        other.mFirstTimeBootDate =   GshockplusPrefs.getFirstTimeBootDate(this.mGattClientService);
        DSTCityInfo dstCityInfo =   CityReaderWriter.getHTCity(this.mGattClientService);
        if (dstCityInfo != null) {
            CityInfo cityInfo =   dstCityInfo.getCityInfo();
            other.mHtCityNum =   String.valueOf(cityInfo.getCityNo());
            boolean isDaylightSaving =   dstCityInfo.isSummerTime(currentTime.getTimeInMillis(), null);
            // The offset is the city's base offset plus its DST difference when summer time
            // applies at the current UTC instant. For example, base 60 and difference 60 give
            // "120" in summer and "60" otherwise.
            other.mTimezoneMinute    =   String.valueOf(cityInfo.getTimeZone(null) + (isDaylightSaving ? cityInfo.getDstDiff(null) : 0));
        }
        return other;
    }

    private void sendAWS(WatchGoogleAnalyticsInfo aAnalyticsInfo, OtherData aOtherData) {
        if (!this.mIsEnableAWS) {
            Log.d(Log.Tag.OTHER, "AWS cannot save and submit records. setting is false.");
            return;
        }

        if (!this.isEnableSendAWSAnalytics()) {
            Log.d(Log.Tag.OTHER, "AWS cannot save and submit records. private settings is false.");
            return;
        }

        // These three fields are only set when the first boot date and home-time city are known;
        // if any is missing, the AWS send is skipped while Adobe still proceeds.
        if (aOtherData.mFirstTimeBootDate == null
                || aOtherData.mHtCityNum == null
                || aOtherData.mTimezoneMinute == null) {
            Log.e(Log.Tag.OTHER, "sendAWS() AWS cannot send." + " firstTimeBootDate=" + aOtherData.mFirstTimeBootDate + ", htCityNum=" + aOtherData.mHtCityNum + ", timezoneMinute=" + aOtherData.mTimezoneMinute);
            return;
        }

        File cacheDir               =   this.mGattClientService.getCacheDir();
        // A new credentials provider and recorder are made for each event, and the recorder keeps
        // pending records under the app cache directory.
        CognitoCachingCredentialsProvider credentials   =
                new CognitoCachingCredentialsProvider(this.mGattClientService, AWS_POOL, AWS_PROVIDER_REGION);
        KinesisFirehoseRecorder recorder    =
                new KinesisFirehoseRecorder(cacheDir,
                        AWS_RECORDER_REGION,
                        credentials);
        String indetityId   =   credentials.getIdentityId();
        Log.d(Log.Tag.OTHER, "AWS data sender identityId=" + indetityId);
        // Without a Cognito identity nothing is saved, so the event is dropped rather than queued
        // for a later retry.
        if (indetityId == null) {
            return;
        }
        JSONObject jsonObject   =   new JSONObject();
        try {
            // The event fields go in first; accumulate on a key that already exists turns its
            // value into an array instead of replacing it.
            aAnalyticsInfo.getAWSJSONData(jsonObject);
            if (aOtherData.mPLMNCountrySmartphone != null) {
                jsonObject.accumulate("PLMN_country_smartphone", aOtherData.mPLMNCountrySmartphone);
            }
            jsonObject.accumulate("brand_smartphone", aOtherData.mBrandSmartphone);
            jsonObject.accumulate("manufacture_smartphone", aOtherData.mManufactureSmartphone);
            jsonObject.accumulate("hw_machine_smartphone", aOtherData.mHwMachineSmartphone);
            jsonObject.accumulate("osversion_smartphone", aOtherData.mOsversionSmartphone);
            jsonObject.accumulate("sent_date", aOtherData.mSentDate);
            // The watch address and app id are SHA-256 hashed before they reach AWS.
            jsonObject.accumulate("identifier", GshockplusUtil.getSHA256(aOtherData.mIdentifier));
            jsonObject.accumulate("model_name", aOtherData.mModelName);
            jsonObject.accumulate("app_id", GshockplusUtil.getSHA256(aOtherData.mAppId));
            jsonObject.accumulate("first_time_boot_date", aOtherData.mFirstTimeBootDate);
            jsonObject.accumulate("ht_city_num", aOtherData.mHtCityNum);
            jsonObject.accumulate("timezone_minute", aOtherData.mTimezoneMinute);

            String record   =   jsonObject.toString(2);
            Log.d(Log.Tag.OTHER, "AWS GA: " + record);
            // The record is persisted to the cache directory first; submitAllRecords then sends
            // every stored record, including any left unsent by earlier calls.
            recorder.saveRecord(record, AWS_STREAM);
            recorder.submitAllRecords();
        } catch (JSONException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
    }

    private void sendAdobe(WatchGoogleAnalyticsInfo aAnalyticsInfo, OtherData aOtherData) {
        if (!this.mIsEnableAdobe) {
            Log.d(Log.Tag.OTHER, "Adobe cannot save and submit records. setting is false.");
            return;
        }

        // The Adobe payload has no privacy check and no required fields, omits the boot date, city
        // and timezone, and carries the identifier and app id unhashed; put overwrites any
        // same-named key set by getAdobeMapData.
        Map<String, Object> paramMap    =   new HashMap<>();
        aAnalyticsInfo.getAdobeMapData(paramMap);
        if (aOtherData.mPLMNCountrySmartphone != null) {
            paramMap.put("PLMN_country_smartphone", aOtherData.mPLMNCountrySmartphone);
        }
        paramMap.put("brand_smartphone", aOtherData.mBrandSmartphone);
        paramMap.put("manufacture_smartphone", aOtherData.mManufactureSmartphone);
        paramMap.put("hw_machine_smartphone", aOtherData.mHwMachineSmartphone);
        paramMap.put("osversion_smartphone", aOtherData.mOsversionSmartphone);
        paramMap.put("sent_date", aOtherData.mSentDate);
        paramMap.put("identifier", aOtherData.mIdentifier);
        paramMap.put("model_name", aOtherData.mModelName);
        paramMap.put("app_id", aOtherData.mAppId);

        Analytics analytics =   ((GshockplusApplicationBase) this.mGattClientService.getApplicationContext()).getAnalytics();
        analytics.sendAdobeTrackAction(Analytics.AdobeAction.WATCH_DATA, paramMap);
    }

}
