/*
 * Wraps Google Analytics and the Adobe Mobile SDK behind one lock object. init must run first: it
 * sets mEnableAdobe and configures the Adobe Config, and until then every Adobe send is skipped.
 * The Google paths log the call and read the Google privacy setting. Adobe actions reach the SDK
 * only through sendAdobeTrackAction, and only when Adobe was enabled at init, the AdobeAction
 * constant is flagged enabled, and the user's Adobe privacy setting allows it.
 */
package com.dradania.gshockplus.analytics;

import android.content.Context;
import android.location.Location;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.dradania.gshockplus.application.PrivacySettings;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * アナリティクスを管理するクラス。
 */
public final class Analytics {

    /**
     * Used for SDK setup and for each privacy lookup; init hands its application context to the
     * Adobe Config.
     */
    private final Context mContext;
    /**
     * Taken by init and by every send method, so mEnableAdobe and the SDK calls are serialized;
     * setEnableAdobePrivacyTracker and getDateString do not take it.
     */
    private final Object mLockObject = new Object();

    /**
     * Written only by init, so it stays false until init runs and Adobe sends are skipped before
     * then.
     */
    private boolean mEnableAdobe = false;

    /**
     * Produces a 14-digit year-first stamp with no separators, shared by every getDateString call.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ENGLISH );

    static {
        // Formatting happens in UTC, so the same instant yields the same string whatever the
        // device's own time zone is.
        SDF.setTimeZone( TimeCorrectInfo.getCommonTimeZoneUTC() );
    }

    public Analytics( Context context ) {
        mContext = context;
    }

    /**
     * enableAdobe decides both whether the Adobe Config is set up here and whether later Adobe
     * sends can pass the mEnableAdobe check.
     */
    public void init( int appVersion, boolean enableAdobe ) {
        synchronized ( mLockObject ) {
            // Google analytics
            GoogleAnalytics.getInstance( mContext );

            // Adobe analytics
            mEnableAdobe = enableAdobe;
            if( mEnableAdobe ) {
                // The application context is passed rather than the caller's context, so the SDK
                // does not keep a possibly short-lived component alive.
                Config.setContext( mContext.getApplicationContext() );
                Config.setDebugLogging( false );

                // コールバック
                Config.registerAdobeDataCallback( new Config.AdobeDataCallback() {
                    @Override
                    public void call(Config.MobileDataEvent mobileDataEvent, Map<String, Object> map) {
                        // Adobe callbacks are only written to the debug log.
                        Log.d( Log.Tag.OTHER, "Adobe analytics callback. event=" + mobileDataEvent + ", map=" + map );
                    }
                });
            }
        }
    }

    private boolean isEnableSendGoogleAnalytics() {
        return PrivacySettings.isEnableSendGoogleAnalytics( mContext );
    }

    private boolean isEnableSendAdobeAnalytics() {
        return PrivacySettings.isEnableSendAdobeAnalytics( mContext );
    }

    /**
     * A screen whose getValue returns null is neither checked nor forwarded. A non-null value
     * becomes the map {Screen=value} sent as AdobeAction.SCREEN, which sendAdobeTrackAction drops
     * because that constant is flagged false.
     */
    public void sendScreenTracker( IScreenType screenType ) {

        String value = screenType.getValue();
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendScreenTracker() debug=false, value=" + value );
            if( value != null ) {
                isEnableSendGoogleAnalytics();
            }
        }

        // Outside the synchronized block because sendAdobeTrackAction takes the lock itself.
        if( value != null ) {
            Map<String, Object> map = new HashMap<>();
            map.put( "Screen", value );
            sendAdobeTrackAction( AdobeAction.SCREEN, map );
        }
    }

    /**
     * The enum overload passes the enums' string values, such as watch and connect, into the log
     * line.
     */
    public void sendEventTracker( Category category, Action action, String label ) {
        String categoryValue = category.getValue();
        String actionValue = action.getValue();
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendEventTracker() debug=false, category=" + categoryValue + ", action=" + actionValue + ". label=" + label );
            isEnableSendGoogleAnalytics();
        }
    }

    public void sendEventTracker( Category category, String action, String label ) {
        String categoryValue = category.getValue();
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendEventTracker() debug=false, category=" + categoryValue + ", action=" + action + ". label=" + label );
            isEnableSendGoogleAnalytics();
        }
    }

    public void sendEventTracker( String category, String action, String label, long value ) {
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendEventTracker() debug=false, category=" + category + ", action=" + action + ". label=" + label + ", value=" + value );
            isEnableSendGoogleAnalytics();
        }
    }

    /**
     * All three conditions must hold. Adobe must have been enabled in init, the action must be
     * flagged enabled, and the privacy setting must allow it. With the current constants, only
     * LOCATION can pass the second test.
     */
    public void sendAdobeTrackAction(AdobeAction action, Map<String, Object> data ) {
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendAdobeTrackAction() debug=false, action=" + action + ", isEnable=" + action.isEnable() + ", data=" + data );
            if( mEnableAdobe && action.isEnable() && isEnableSendAdobeAnalytics() ) {
                com.adobe.mobile.Analytics.trackAction( action.getValue(), data );
            }
        }
    }

    /**
     * Logs the coordinates and, only when Adobe is enabled, reads the Adobe privacy setting.
     */
    public void sendAdobeTrackLocation( Location location ) {
        synchronized ( mLockObject ) {
            Log.d( Log.Tag.OTHER, "sendAdobeTrackLocation() debug=false, latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude() );
            if( mEnableAdobe ) {
                isEnableSendAdobeAnalytics();
            }
        }
    }

    /**
     * Runs without the lock and sets the SDK-wide opt-in or opt-out status directly.
     */
    public void setEnableAdobePrivacyTracker( boolean enableAdobe ) {
        Log.d( Log.Tag.FILE, "setEnableAdobePrivacyTracker() enable=" + enableAdobe );
        Config.setPrivacyStatus( enableAdobe ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN
                : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }

    /**
     * Static and independent of any instance, so it can be used before init.
     */
    public static String getDateString( Calendar calendar ) {
        return SDF.format( calendar.getTime() );
    }

    // Constants ------------------------------------------------------------------------
    public interface IScreenType {
        public abstract String getValue();
    }

    /**
     * String values are package-private, read only by the event overloads in this class.
     */
    public enum Category {
        WATCH ( "watch" ),
        CONNECTION_STATUS ( "connection_status" );

        private final String mValue;

        private Category( String value ) {
            mValue = value;
        }

        String getValue() {
            return mValue;
        }
    }

    public enum Action {
        CONNECT ("connect"),
        TIME_ADJUST ("time_adjust");

        private final String mValue;

        private Action( String value ) {
            mValue = value;
        }

        String getValue() {
            return mValue;
        }
    }

    // Adobeアナリティクスのアクション名と送信可否
    public enum AdobeAction {
        /**
         * The boolean is the send switch checked in sendAdobeTrackAction. Every action flagged
         * false is dropped there even when Adobe and privacy allow sending.
         */
        BLE_CONNECT( "casiowatch.BLEConnect", false ),
        APP_FOREGROUND( "casiowatch.AppForeground", false ),
        SCREEN( "casiowatch.Screen", false ),
        APP_VERSION( "casiowatch.AppVersion", false ),
        WATCH_DATA( "casiowatch.WatchData", false ),
        LOCATION( "casiowatch.Location", true );

        private final String mValue;
        private final boolean mIsEnable;

        private AdobeAction( String value, boolean isEnable ) {
            mValue = value;
            mIsEnable = isEnable;
        }

        String getValue() {
            return mValue;
        }

        /**
         * Fixed per constant; no setting can change it at runtime.
         */
        boolean isEnable() { return mIsEnable; }
    }
}
