package com.dradania.gshockplus.activity;

import com.dradania.gshockplus.analytics.Analytics;

/**
 * Screen type.
 */
public enum ScreenType implements Analytics.IScreenType {
    /**
     * getValue returns null for this constant, so callers must handle a null screen name.
     */
    NO_DATA(null),

    /** Terms of Use */
    TERMS_OF_USE("Terms of Use"),
    /** Privacy Notice */
    PRIVACY_NOTICE("Privacy Notice"),
    /** Terms of Use and Privacy Notice */
    CHANGE_AGREEMENT_TO_PRIVACY_NOTICE("Change agreement to privacy notice"),
    /**
     * Has no doc comment. Its reported name is "Check".
     */
    CHECK("Check"),
    /** Top screen */
    TOP("Top screen"),
    /** Watch selection screen */
    GUIDANCE_SELECT_MODEL("Model select"),
    /** Model connection guidance screen (for paired) */
    GUIDANCE_CONNECTION("Connect to watch"),
    /** Connection setting screen */
    MANAGEMENT_WATCHES("Connection settings"),
    /** Screen after registering the model (Managed watches) screen */
    MANAGEMENT_WATCH_DETAIL("Watch detail"),
    /** App control setting (Music/G Mix connection list screen) */
    APP_CONTROL_GMIX("Music App settings"),
    /** App control setting (G Mix connection list screen) */
    APP_CONTROL_OTHER("Control App settings"),
    /** Music screen */
    MUSIC("Music"),
    /** Music button setting screen 1 */
    MUSIC_BUTTON_SETTINGS_BUTTON1("Button 1"),
    /** Music button setting screen 2 */
    MUSIC_BUTTON_SETTINGS_BUTTON2("Button 2"),
    /** Music button setting screen 3 */
    MUSIC_BUTTON_SETTINGS_BUTTON3("Button 3"),
    /** Music button setting screen 4 */
    MUSIC_BUTTON_SETTINGS_BUTTON4("Button 4"),
    /** Music button setting screen 5 */
    MUSIC_BUTTON_SETTINGS_BUTTON5("Button 5"),
    /** Speed screen */
    SPEED("Speed"),
    /** About G-SHOCK+ */
    ABOUT("About G-SHOCK+"),
    /** User Licence Agreement */
    USER_LICENCE_AGREEMENT("User Licence Agreement"),
    /** Privacy Policy */
    PRIVACY_POLICY("Privacy Policy"),
    /** Licenses */
    LICENSES("Licenses"),
    /** Apache License */
    LICENSE_APACHE("Apache License"),
    /** JSON License */
    LICENSE_JSON("JSON License"),
    /** Watch setting */
    WATCH_SETTINGS("Watch settings"),
    /** Alarm */
    ALARM("Alarm"),
    /** Setting alarm 1 */
    ALARM_SETTINGS_ALARM1("Alarm1"),
    /** Setting alarm 2 */
    ALARM_SETTINGS_ALARM2("Alarm2"),
    /** Setting alarm 3 */
    ALARM_SETTINGS_ALARM3("Alarm3"),
    /** Setting alarm 4 */
    ALARM_SETTINGS_ALARM4("Alarm4"),
    /** Setting alarm 5 */
    ALARM_SETTINGS_ALARM5("Alarm5"),
    /** Timer */
    TIMER("Timer"),

    /**
     * This group of screens has no doc comments. Each reports the string it is given.
     */
    WORLD_TIME("World time"),
    /**
     * Like NO_DATA, this constant reports a null name.
     */
    CITY(null),
    CITY_SETTING("Select city"),
    BASIC_SETTINGS("Basic settings"),
    LINK_LOSS_ALERT("Link loss alert"),
    DAILY_TIME_ADJUSTMENT("Time adjustment"),
    HAND_SET("Adjusting home positions"),

    SERVICE_SETTINGS("Alert settings"),

    /** (GWAB) Alert Settings - Incoming call (detail) **/
    CALL("Incoming call"),

    /** (GWAB) Alert Settings - Email service list */
    MAIL("Mail"),

    /** (GWAB) Alert Settings - Email account */
    MAIL_ACCOUNT("Account"),

    /** (GWAB) Alert Settings - Interval */
    INTERVAL("Interval"),

    /** (GWAB) Alert Settings - SNS list */
    SNS("SNS"),

    /** (GWAB) Alert Settings - Twitter */
    TWITTER("Twitter"),

    /** (GWAB) Alert Settings - Facebook */
    FACEBOOK("Facebook"),

    /** (GWAB) Alert Settings - SNS account */
    SNS_ACCOUNT("Account"),

    /** (GWAB) Alert Settings - Calendar */
    CALENDAR("Calendar"),

    /** (GWAB) Alert Settings (detail) Other notification setting end of message */
    OTHER_NOTIFICATION("Others"),

    /** (GWAB) Alert Settings (detail) - Message alert (detail) type vibration */
    VIBRATION_TYPE("Vibration type"),

    /** (GWAB) Alert Settings (detail) - Message alert (detail) alert duration */
    ALERT_DURATION("Alert duration"),

    /** (GWAB) Subordinate of alert duration */
    PHONE_FINDER("Phone finder"),

    /** (GWAB) Subordinate of alert duration */
    SOUND_LIST("Sound list"),

    /** Help */
    HELP_TOP("Help"),

    /** Help - If you change the model of a phone */
    HELP_CHANGED_OTHER_PHONE("If you change the model of a phone"),

    /** Help - If the watch has been connected to a different phone */
    HELP_CONNECTED_OTHER_PHONE("If the watch has been connected to a different phone"),

    /** Help - If this app has been connected to a different watch. */
    HELP_CONNECTED_OTHER_WATCH("If this app has been connected to a different watch"),

    /** Help - Clear the pairing information and then pair the devices again. If unable to perform pairing. */
    HELP_REPAIRING("Clear the pairing information and then pair the devices again"),

    /** Help - Clearing Pairing Information from the Watch */
    HELP_CLEAR_WATCH_PAIRING("Clearing Pairing Information from the Watch"),

    /** Help - Clearing Pairing Information from this App */
    HELP_CLEAR_APP_PAIRING("Clearing Pairing Information from this App"),

    /** Help - Clearing Pairing Information from this App */
    HELP_FAIL_PAIRING("Clearing Pairing Information from this App"),

    /** Help - When you are unable to establish a connection with the watch after updating the Android OS. */
    HELP_FAIL_CONNECT_ANDROID("When you are unable to establish a connection with the watch after updating the Android OS"),

    /** Help - Delete and reinstall this application */
    HELP_REINSTALL("Delete and reinstall this application"),
    /**
     * The constant list ends here. New screens go before this semicolon.
     */
    ;

    private final String mValue;

    /**
     * The value may be null and is stored unchanged.
     */
    private ScreenType(String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
