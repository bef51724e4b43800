/*
 * Lets the user add or edit a mail account, suggests a server name, SSL setting and port from the
 * address, and saves only after a live mail check succeeds. Focus-loss, Enter-key and switch
 * listeners keep address, description, server name, SSL and port in step, using MAIL_DOMAIN_MAP
 * and the four default ports. Done builds a MailAccountInfo from the fields and rejects an address
 * held by another stored account. It then saves at once when only the description changed, or
 * starts an IMAP or POP check chosen by port, with OnFinishedMailCheckListener retrying and saving
 * on success. mInitialAccountInfo, loaded in onCreate, is the state every save, test and delete
 * decision compares against.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.email.IOnFinishedMailCheckListener;
import com.dradania.gshockplus.email.ImapMailClient;
import com.dradania.gshockplus.email.NewMailInfo;
import com.dradania.gshockplus.email.PopMailClient;
import com.dradania.gshockplus.email.ResultCode;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail account check and registration
 */
public class MailAccountActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback {
    // mail server default port
    private static final int PORT_IMAP = 143;
    /**
     * Defaults for the two protocols with and without SSL; getServerPort is the only place that
     * picks among them.
     */
    private static final int PORT_IMAP_OVER_SSL = 993;
    private static final int PORT_POP = 110;
    private static final int PORT_POP_OVER_SSL = 995;

    /**
     * Keys are case-insensitive patterns anchored at the end of the address; each value lists the
     * servers known for that address, and list order matters because onAddressTextChanged proposes
     * the first entry and onServerPortTextChanged takes the first one whose default port matches.
     */
    private static final Map<Pattern, List<MailServerInfo>> MAIL_DOMAIN_MAP = new HashMap<Pattern, List<MailServerInfo>>();

    /**
     * Intent extra holding the address of a stored account; when present and found, the screen
     * edits that account instead of adding one.
     */
    public static final String EXTRA_ADDRESS = "extra_address";
    /**
     * Stored account being edited, or null when adding; it stays null if the extra address has no
     * stored account.
     */
    private MailAccountInfo mInitialAccountInfo = null;

    private EditText mAddressView;
    private EditText mAccountPasswordView;
    private EditText mDescriptionView;
    private EditText mServerNameView;
    private EditText mServerPortView;
    private Switch mUseSslView;

    /**
     * Created in onCreate and closed in onDestroy; they run the connection test and its retries.
     */
    private ImapMailClient mImapMailClient;
    private PopMailClient mPopMailClient;
    /**
     * Set only once the GATT service reports a connected device with known watch info; otherwise
     * it stays null and is passed as is to every checkNewMail call.
     */
    private GshockplusUtil.DeviceType mDeviceType;
    /**
     * While true, leaving the address field copies the address into the description; a new account
     * starts true so the description follows the address until the user makes them differ.
     */
    private boolean mEqualsAddressAndDescription;


    static {
        {
            // Each block puts its list into the map before filling it; this works because the map
            // holds the same list object that is filled afterwards.
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@gmail\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.gmail.com", true));
            infos.add(new MailServerInfo("pop.gmail.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@yahoo\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.mail.yahoo.com", true));
            infos.add(new MailServerInfo("pop.mail.yahoo.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@yahoo\\.co\\.jp$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.mail.yahoo.co.jp", true));
            infos.add(new MailServerInfo("pop.mail.yahoo.co.jp", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@hotmail\\..+$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("pop3.live.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@live\\..+$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("pop3.live.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@outlook\\..+$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("pop3.live.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@me\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("mail.me.com", true));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@icloud\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("mail.me.com", true));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            // Servers of a second domain are also listed so that a server name typed from that
            // domain is still recognised as known; the first entry, IMAP, remains the one
            // proposed.
            MAIL_DOMAIN_MAP.put(Pattern.compile("@aol\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.aol.com", true));
            infos.add(new MailServerInfo("pop.aol.com", false));
            infos.add(new MailServerInfo("imap.aim.com", true));
            infos.add(new MailServerInfo("pop.aim.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@aim\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.aim.com", true));
            infos.add(new MailServerInfo("pop.aim.com", false));
            infos.add(new MailServerInfo("imap.aol.com", true));
            infos.add(new MailServerInfo("pop.aol.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@i\\.softbank\\.jp$", Pattern.CASE_INSENSITIVE), infos);
            // A one-entry list: only this IMAP server is proposed or recognised for the domain.
            infos.add(new MailServerInfo("imap.softbank.jp", true));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@nifty\\.com$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("imap.nifty.com", true));
            infos.add(new MailServerInfo("pop.nifty.com", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@goo\\.jp$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("pop.mail.goo.ne.jp", false));
        }
        {
            List<MailServerInfo> infos = new ArrayList<MailServerInfo>();
            MAIL_DOMAIN_MAP.put(Pattern.compile("@mail\\.goo\\.ne\\.jp$", Pattern.CASE_INSENSITIVE), infos);
            infos.add(new MailServerInfo("pop.mail.goo.ne.jp", false));
        }

    }

    /**
     * Numbers passed to showDialog come back to onClickPositiveButton; only DELETE_DIALOG_NUMBER
     * triggers an action there.
     */
    private static final int DEFAULT_DIALOG_NUMBER = 0;
    private static final int DELETE_DIALOG_NUMBER = 1;
    /**
     * Attached only to the four required fields, so each change re-checks whether Done can be
     * enabled; the description is optional and not watched.
     */
    private final TextWatcher mMandatoryTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateDoneButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Suggestions run only when a field loses focus, so nothing is rewritten while the
            // user is still typing in it.
            if (hasFocus) {
                return;
            }

            switch (v.getId()) {
            case R.id.edittext_address:
                // Order matters: the description is copied using the flag from before the edit,
                // and only then is the flag recomputed from the new texts, so a description equal
                // to the old address follows the new one.
                onAddressTextChanged();
                updateEqualsAddressAndDescription();
                break;
            case R.id.edittext_description:
                updateEqualsAddressAndDescription();
                break;
            case R.id.edittext_server_port:
                onServerPortTextChanged();
                break;
            case R.id.edittext_server_name:
                // If the typed server is known for the address, the port follows that server's
                // kind and the current SSL setting.
                updatePortTextIfKnownMailServer();
                break;
            default:
                break;
            }
        }
    };

    /*
     * server port のエディットテキストでリターンキーが押されたタイミングで
     * 入力されたポート番号に合わせて SSL 設定とサーバー名を更新する
     */
    private final View.OnKeyListener mServerPortKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Returning false without acting leaves the key to the EditText's normal handling.
            if (event == null) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // リターンキーが押されたタイミングに発生
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Running on key release, as well as on focus loss, updates SSL and server
                    // name as soon as Enter is pressed.
                    onServerPortTextChanged();
                }
            }
            // Always false, so the EditText still handles every key itself.
            return false;
        }
    };
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
            case R.id.switch_use_ssl:
                // A known server gets its port straight from its kind and the new SSL state; only
                // an unknown server falls through to the port swap below.
                if (updatePortTextIfKnownMailServer()) {
                    return;
                }
                boolean settingUseSsl = mUseSslView.isChecked();
                int settingPort = getSettingServerPort();
                // Swaps the port only if it is a default of the previous SSL state: turning SSL
                // off with 993 gives 143, with 995 gives 110, while a custom port such as 8080 is
                // left alone.
                if (getServerPort(true, !settingUseSsl) == settingPort) {
                    setServerPort(getServerPort(true, settingUseSsl));
                } else if (getServerPort(false, !settingUseSsl) == settingPort) {
                    setServerPort(getServerPort(false, settingUseSsl));
                }
                break;
            default:
                break;
            }
        }
    };

    private final View.OnClickListener mOnClickDoneButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GshockplusDBHelper dbHelper = ((GshockplusApplication)getApplication()).getDBHelper();
            // The account is built from the current field texts, not from mInitialAccountInfo.
            MailAccountInfo accountInfo = getAccountInfo();

            // 同一のメールアドレスが既に登録されているかどうかの確認
            if (isAlreadyRegistered(dbHelper, accountInfo)) {
                // Shown for an address already stored under a different account, compared ignoring
                // case.
                String message = getString(R.string.already_configured_account_err_message, accountInfo.getAddress());
                showDialog(message, false, DEFAULT_DIALOG_NUMBER);
                return;
            }

            // A new account or any changed connection field needs a live check; otherwise nothing
            // is tested.
            if (isNeedConnectionTest(accountInfo)) {
                executeConnectionTest(dbHelper, accountInfo);
            } else {
                if (isUpdatedDescription(accountInfo)) {
                    // Description だけが更新された場合には接続テストを行わずに更新処理を行う
                    mInitialAccountInfo.setDescription(accountInfo.getDescription());
                    // Only the description is copied onto the loaded account, so its other stored
                    // fields are written back as they were read.
                    dbHelper.insertOrUpdateMailAccountInfo(mInitialAccountInfo);
                }
                // Reached with nothing saved when no field changed at all.
                finish();
            }
        }
    };
    private final View.OnClickListener mOnClickDeleteAccountButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only asks for confirmation; onClickPositiveButton does the deletion.
            showDialog(R.string.delete_account_message, true, DELETE_DIALOG_NUMBER);
        }
    };

    public MailAccountActivity() {
        // Passes this screen's type to the shared activity base.
        super(ScreenType.MAIL_ACCOUNT);
    }

    private static List<MailServerInfo> getServerInfos(String address) {
        for (Map.Entry<Pattern, List<MailServerInfo>> entry : MAIL_DOMAIN_MAP.entrySet()) {
            Matcher matcher = entry.getKey().matcher(address);
            if (matcher.find()) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Done layout replaces the title, and the menu icon acts as cancel through
        // onClickedActionBarMenuIcon.
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_custom_done);
        setActonBarMenuIcon(R.drawable.icn_action_cancel,R.string.cancel);

        setContentView(R.layout.activity_mail_account);

        mAddressView = (EditText) findViewById(R.id.edittext_address);
        mAccountPasswordView = (EditText) findViewById(R.id.edittext_account_password);
        mDescriptionView = (EditText) findViewById(R.id.edittext_description);
        mServerNameView = (EditText) findViewById(R.id.edittext_server_name);
        mUseSslView = (Switch) findViewById(R.id.switch_use_ssl);
        mServerPortView = (EditText) findViewById(R.id.edittext_server_port);
        // SSL and 993 are set before the switch listener is attached, so these defaults trigger no
        // port logic.
        mUseSslView.setChecked(true);
        setServerPort(PORT_IMAP_OVER_SSL);
        mUseSslView.setOnCheckedChangeListener(mOnCheckedChangeListener);

        String address = getIntent().getStringExtra(EXTRA_ADDRESS);

        // 編集か新規追加かを判定
        if (address != null) {
            // An address with no stored account leaves the field null, and the screen falls back
            // to adding.
            mInitialAccountInfo = ((GshockplusApplication)getApplication()).getDBHelper().getMailAccountInfo(address);
        }
        if (mInitialAccountInfo == null) {
            // Adding: nothing to delete, and Done starts disabled because all required fields are
            // empty.
            findViewById(R.id.layout_delete_account).setVisibility(View.GONE);
            updateDoneButton();
            mEqualsAddressAndDescription = true;
        } else {
            // Editing: the description mirrors the address only if the stored two are equal.
            setInitialAccountInfo();
            mEqualsAddressAndDescription = mInitialAccountInfo.getAddress()
                    .equals(mInitialAccountInfo.getDescription());
        }
        findViewById(R.id.layout_done).setOnClickListener(mOnClickDoneButtonListener);
        findViewById(R.id.button_delete_account).setOnClickListener(mOnClickDeleteAccountButtonListener);
        // Watchers and focus listeners are attached after the fields are filled, so filling them
        // triggers no suggestions.
        mAddressView.addTextChangedListener(mMandatoryTextWatcher);
        mAccountPasswordView.addTextChangedListener(mMandatoryTextWatcher);
        mServerNameView.addTextChangedListener(mMandatoryTextWatcher);
        mServerPortView.addTextChangedListener(mMandatoryTextWatcher);
        mAddressView.setOnFocusChangeListener(mOnFocusChangeListener);
        mDescriptionView.setOnFocusChangeListener(mOnFocusChangeListener);
        mServerNameView.setOnFocusChangeListener(mOnFocusChangeListener);
        mServerPortView.setOnFocusChangeListener(mOnFocusChangeListener);
        mServerPortView.setOnKeyListener(mServerPortKeyListener);

        // Both clients exist from here on, since the protocol is chosen only when Done is pressed.
        mImapMailClient = new ImapMailClient(this);
        mPopMailClient = new PopMailClient(this);
    }

    @Override
    protected void onClickedActionBarMenuIcon() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closing both clients ends any check still running when the screen goes away.
        mImapMailClient.close();
        mPopMailClient.close();

        super.onDestroy();
    }

    @Override
    protected void onServiceConnected(GattClientService gattClientService) {
        // The base class handles the service first; this only records the connected watch's type
        // for later mail checks.
        super.onServiceConnected(gattClientService);

        BluetoothDevice bluetoothDevice = gattClientService.getConnectionDevice();
        if (null != bluetoothDevice) {
            WatchInfo watchInfo = gattClientService.getWatchInfo(bluetoothDevice);
            if (null != watchInfo) {
                mDeviceType = watchInfo.getDeviceType();
            }
        }
    }

    private void updateDoneButton() {
        // All four required fields must be non-empty; the non-short-circuit & evaluates every test
        // but gives the same result as &&.
        boolean enabled = !TextUtils.isEmpty(mAddressView.getText().toString()) &
                !TextUtils.isEmpty(mAccountPasswordView.getText().toString()) &
                !TextUtils.isEmpty(mServerNameView.getText().toString()) &
                !TextUtils.isEmpty(mServerPortView.getText().toString());
        View doneButton = findViewById(R.id.layout_done);
        // setDeepEnabled is given the Done layout as a group, so its child views change state
        // together with it.
        setDeepEnabled((ViewGroup) doneButton, enabled);
    }

    private void setInitialAccountInfo() {
        MailAccountInfo mailAccountInfo = mInitialAccountInfo;
        setTextForView(mAddressView, mailAccountInfo.getAddress());
        setTextForView(mAccountPasswordView, mailAccountInfo.getAccountPassword());
        setTextForView(mDescriptionView, mailAccountInfo.getDescription());
        setTextForView(mServerNameView, mailAccountInfo.getServerName());
        // The switch listener is already attached, so changing SSL here can run its port logic;
        // the port is therefore set afterwards, making the stored port win.
        mUseSslView.setChecked(mailAccountInfo.getUseSSL());
        setServerPort(mailAccountInfo.getServerPort());
    }

    private MailAccountInfo getAccountInfo() {
        MailAccountInfo mailAccountInfo = new MailAccountInfo();
        mailAccountInfo.setAddress(mAddressView.getText().toString());
        // The account name starts as the full address; on INCORRECT_ACCOUNT the listener strips
        // the part from the last '@' on and retries.
        mailAccountInfo.setAccountName(mailAccountInfo.getAddress());
        mailAccountInfo.setAccountPassword(mAccountPasswordView.getText().toString());
        mailAccountInfo.setDescription(mDescriptionView.getText().toString());
        mailAccountInfo.setServerName(mServerNameView.getText().toString());
        mailAccountInfo.setUseSSL(mUseSslView.isChecked());
        // A blank or non-numeric port is stored as 0.
        mailAccountInfo.setServerPort(getSettingServerPort());
        // Every account saved from this screen is marked enabled.
        mailAccountInfo.setIsEnabled(true);
        return mailAccountInfo;
    }

    private static void setTextForView(EditText view, String text) {
        // Skipping equal text avoids a needless change event and keeps the cursor where it is;
        // otherwise the cursor moves to the end.
        if (view.getText().toString().equals(text)) {
            return;
        }
        view.setText(text);
        view.setSelection(text.length());
    }

    /**
     * Returns 0 for empty or non-numeric text and for numbers beyond int range, e.g. "", "abc" and
     * "99999999999" all give 0.
     */
    private int getSettingServerPort() {
        int port;
        try {
            port = Integer.valueOf(mServerPortView.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
        return port;
    }

    private void setServerPort(int port) {
        // Text is replaced only when its parsed value differs, so setServerPort(0) on an empty
        // field changes nothing because the empty field already reads as 0.
        if (getSettingServerPort() != port) {
            String text = String.valueOf(port);
            mServerPortView.setText(text);
            mServerPortView.setSelection(text.length());
        }
    }

    private void updateEqualsAddressAndDescription() {
        // Compared exactly, so a description differing from the address only in letter case counts
        // as different.
        mEqualsAddressAndDescription = mAddressView.getText().toString()
                .equals(mDescriptionView.getText().toString());
    }

    private void onAddressTextChanged() {
        String address = mAddressView.getText().toString();
        // The description is copied before any server lookup, so it follows the address even when
        // the domain is unknown.
        if (mEqualsAddressAndDescription) {
            setTextForView(mDescriptionView, address);
        }
        List<MailServerInfo> infos = getServerInfos(address);
        if (infos == null || infos.isEmpty()) {
            return;
        }
        // keep the server name if it is already one of the known servers,
        // otherwise set the first known server with SSL
        String settingServerName = mServerNameView.getText().toString();
        // A server name already matching any known entry is kept untouched, including its SSL and
        // port.
        for (MailServerInfo info : infos) {
            if (info.getServerName().equals(settingServerName)) {
                return;
            }
        }
        // Otherwise the first entry is proposed with SSL on, e.g. an IMAP entry gives 993 and a
        // POP entry 995; the name is set before the switch so the switch listener already sees the
        // known server.
        MailServerInfo info = infos.get(0);
        setTextForView(mServerNameView, info.getServerName());
        mUseSslView.setChecked(true);
        setServerPort(getServerPort(info.isImap(), true));
    }

    /**
     * @return true: the server name is one of the known servers for the address in MAIL_DOMAIN_MAP.
     */
    private boolean updatePortTextIfKnownMailServer() {
        // Returns true once the server name matches a known entry, even if the port already had
        // the right value.
        List<MailServerInfo> infos = getServerInfos(mAddressView.getText().toString());
        if (infos == null) {
            return false;
        }

        String settingServerName = mServerNameView.getText().toString();
        boolean settingUseSsl = mUseSslView.isChecked();
        for (MailServerInfo info : infos) {
            if (!info.getServerName().equals(settingServerName)) {
                continue;
            }
            setServerPort(getServerPort(info.isImap(), settingUseSsl));
            return true;
        }
        return false;
    }

    private void onServerPortTextChanged() {
        // Only addresses from a known domain have their server and SSL adjusted from the port.
        List<MailServerInfo> infos = getServerInfos(mAddressView.getText().toString());
        if ((infos == null) || infos.isEmpty()) {
            return;
        }
        // For example, a gmail address with port 995 matches no IMAP default, then matches POP
        // over SSL. SSL is turned on and the server becomes pop.gmail.com.
        // The server name is set before the SSL switch, whose listener then keeps the entered
        // port for that server instead of giving the old server's default.
        int settingPort = getSettingServerPort();
        // Takes the first server in list order whose protocol has a default equal to the port; a
        // port such as 8080 matches none and changes nothing.
        for (MailServerInfo info : infos) {
            boolean isImap = info.isImap();
            boolean useSsl;
            if (getServerPort(isImap, true) == settingPort) {
                useSsl = true;
            } else if (getServerPort(isImap, false) == settingPort) {
                useSsl = false;
            } else {
                continue;
            }
            setTextForView(mServerNameView, info.getServerName());
            // The switch listener runs only if this changes the SSL state.
            mUseSslView.setChecked(useSsl);
            return;
        }
    }

    /**
     * Maps protocol and SSL to a default: IMAP 993/143, POP 995/110.
     */
    private static int getServerPort(boolean isImap, boolean useSsl) {
        int port;
        if (isImap) {
            port = useSsl ? PORT_IMAP_OVER_SSL : PORT_IMAP;
        } else {
            port = useSsl ? PORT_POP_OVER_SSL : PORT_POP;
        }
        return port;
    }

    private boolean isAlreadyRegistered(GshockplusDBHelper dbHelper, MailAccountInfo accountInfo) {
        // The account being edited may keep its own address, even if only its letter case changed.
        if ((mInitialAccountInfo != null) &&
            (mInitialAccountInfo.getAddress().equalsIgnoreCase(accountInfo.getAddress())) ) {
            // 編集中のアカウントである
            return false;
        }
        for (MailAccountInfo registeredAccount : dbHelper.getMailAccountDescriptionList()) {
            if (registeredAccount.getAddress().equalsIgnoreCase(accountInfo.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void showProgress(boolean show) {
        // Fixes the progress text to the verifying message for all callers.
        super.showProgress(show, R.string.verifying);
    }

    /**
     * Chooses the protocol from the port and SSL pair, e.g. 143 without SSL gives IMAP and 995
     * with SSL gives POP; 993 without SSL matches neither, so IMAP is tried first and POP second.
     */
    private void executeConnectionTest(GshockplusDBHelper dbHelper, final MailAccountInfo accountInfo) {
        showProgress(true);

        int accountPortNumber = accountInfo.getServerPort();
        boolean useSsl = accountInfo.getUseSSL();
        if (getServerPort(true, useSsl) == accountPortNumber) {
            accountInfo.setIsImap(true);
            mImapMailClient.checkNewMail(mDeviceType, accountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, new OnFinishedMailCheckListener(dbHelper, accountInfo));
        } else if (getServerPort(false, useSsl) == accountPortNumber) {
            accountInfo.setIsImap(false);
            mPopMailClient.checkNewMail(mDeviceType, accountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, new OnFinishedMailCheckListener(dbHelper, accountInfo));
        } else {
            // 既知のポートでない場合は IMAP で確認し、失敗したら POP で確認する
            accountInfo.setIsImap(true);
            // A separate copy lets the POP attempt keep its own protocol flag and account name,
            // since the listener changes the account name of the copy it is checking.
            MailAccountInfo secondAccountInfo = new MailAccountInfo(accountInfo);
            secondAccountInfo.setIsImap(false);
            mImapMailClient.checkNewMail(mDeviceType, accountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, new OnFinishedMailCheckListener(dbHelper, accountInfo, secondAccountInfo));
        }
    }

    /**
     * Answers true only for an edited account whose address (compared exactly) or protocol
     * changed, so previously fetched mail data no longer applies.
     */
    private boolean isNeedInitializeNewestData(MailAccountInfo newAccountInfo) {
        if (mInitialAccountInfo == null) {
            // 新規追加時
            return false;
        }

        if (!mInitialAccountInfo.getAddress().equals(newAccountInfo.getAddress())) {
            // アドレスが変更された場合
            return true;
        }

        if (mInitialAccountInfo.isImap() != newAccountInfo.isImap()) {
            // アドレスが変更されていないが、IMAP/POP が変更された場合
            return true;
        }

        return false;
    }

    /**
     * Compares address, password, server, SSL and port; the description and protocol are not
     * compared, and the address is compared exactly here.
     */
    private boolean isNeedConnectionTest(MailAccountInfo newAccountInfo) {
        if (mInitialAccountInfo == null) {
            // 新規追加時
            return true;
        }

        if (!mInitialAccountInfo.getAddress().equals(newAccountInfo.getAddress()) ||
            !mInitialAccountInfo.getAccountPassword().equals(newAccountInfo.getAccountPassword()) ||
            !mInitialAccountInfo.getServerName().equals(newAccountInfo.getServerName()) ||
            mInitialAccountInfo.getUseSSL() != newAccountInfo.getUseSSL() ||
            mInitialAccountInfo.getServerPort() != newAccountInfo.getServerPort()) {
            return true;
        }

        return false;
    }

    /**
     * Treats null and empty descriptions as the same, e.g. stored empty and new "" gives false,
     * stored "Work" and new "Home" gives true.
     */
    private boolean isUpdatedDescription(MailAccountInfo newAccountInfo) {
        if (mInitialAccountInfo == null) {
            return false;
        }
        boolean isUpdated = true;
        if (TextUtils.isEmpty(mInitialAccountInfo.getDescription())) {
            if (TextUtils.isEmpty(newAccountInfo.getDescription())) {
                isUpdated = false;
            }
        } else {
            if (mInitialAccountInfo.getDescription().equals(newAccountInfo.getDescription())) {
                isUpdated = false;
            }
        }
        return isUpdated;
    }

    /**
     * Turns a failed result into a message naming the server or the address where relevant; any
     * other code gets the general confirmation message.
     */
    private String getErrMessage(ResultCode errorCode, MailAccountInfo accountInfo) {
        String message;
        switch (errorCode) {
        case NOT_RESPONDING_SERVER:
            message = getString(R.string.server_is_not_responding_err_message, accountInfo.getServerName());
            break;
        case INCORRECT_ACCOUNT:
            message = getString(R.string.account_is_incorrect_err_message, accountInfo.getAddress());
            break;
        case UNSUPPORTED_SERVER:
            message = getString(R.string.cannot_support_server_err_message);
            break;
        default:
            message = getString(R.string.confirm_account_message);
        }
        return message;
    }

    @Override
    public void onClickPositiveButton(int number) {
        switch (number) {
            case DELETE_DIALOG_NUMBER:
                GshockplusDBHelper dbHelper = ((GshockplusApplication)getApplication()).getDBHelper();
                dbHelper.deleteMailAccount(mInitialAccountInfo.getAddress());
                finish();
                break;
            default:
                break;
            }
    }

    /**
     * Receives the result of each check and decides the next step: retry with a shorter account
     * name, fall back from IMAP to POP, save, or report the error.
     */
    private final class OnFinishedMailCheckListener implements IOnFinishedMailCheckListener {
        private final GshockplusDBHelper mDBHelper;
        private final MailAccountInfo mFirstAccountInfo;
        private final MailAccountInfo mSecondAccountInfo;
        /**
         * True while the first account info is being checked; set false once the POP fallback
         * starts and never set back.
         */
        private boolean mCheckingFirst;

        public OnFinishedMailCheckListener(GshockplusDBHelper dbHelper, MailAccountInfo accountInfo) {
            this(dbHelper, accountInfo, null);
        }

        public OnFinishedMailCheckListener(GshockplusDBHelper dbHelper, MailAccountInfo firstAccountInfo, MailAccountInfo secondAccountInfo) {
            mDBHelper = dbHelper;
            mFirstAccountInfo = firstAccountInfo;
            mSecondAccountInfo = secondAccountInfo;
            mCheckingFirst = true;
        }

        @Override
        public void onFinishedMailCheck(NewMailInfo aNewMailInfo, final ResultCode aResultCode) {
            Log.d(Log.Tag.MAIL,"onFinishedMailCheck aNewMailInfo=" + aNewMailInfo + ", aResultCode=" + aResultCode);

            // UI work is posted to the UI thread, and a result arriving after the screen started
            // finishing is dropped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    // Retries always use the account info that produced this result, so its
                    // changed name carries into later attempts.
                    MailAccountInfo accountInfo = (mCheckingFirst ? mFirstAccountInfo : mSecondAccountInfo);

                    // 入力していたアカウント名が間違っていた場合、最後に含まれる「@」以降の文字列を取り除いて再度確認する
                    if (aResultCode == ResultCode.INCORRECT_ACCOUNT) {
                        String accountName = accountInfo.getAccountName();
                        Pattern pattern = Pattern.compile("@[^@]*$");
                        Matcher matcher = pattern.matcher(accountName);
                        if (matcher.find()) {
                            accountInfo.setAccountName(matcher.replaceFirst(""));
                            if (accountInfo.isImap()) {
                                mImapMailClient.checkNewMail(mDeviceType, accountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, OnFinishedMailCheckListener.this);
                            } else {
                                mPopMailClient.checkNewMail(mDeviceType, accountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, OnFinishedMailCheckListener.this);
                            }
                            return;
                        }
                    }

                    // Any later result, including a retried one, is judged here with the same
                    // rules.
                    if (aResultCode == ResultCode.SUCCESS) {
                        showProgress(false);
                        // Compared exactly, so a changed address removes the old row before the
                        // new one is written.
                        if ((mInitialAccountInfo != null) && !mInitialAccountInfo.getAddress().equals(accountInfo.getAddress())) {
                            // 変更前のアカウントが有り、かつメールアドレスが変更されていれば、変更前のアカウントを削除する
                            mDBHelper.deleteMailAccount(mInitialAccountInfo.getAddress());
                        }

                        if (isNeedInitializeNewestData(accountInfo)) {
                            // 必要な場合は取得済みメール情報をクリアする
                            accountInfo.setNewestData(0);
                        }

                        // Saving happens only after a successful check, followed by leaving the
                        // screen.
                        mDBHelper.insertOrUpdateMailAccountInfo(accountInfo);
                        finish();
                    } else if (mCheckingFirst && (mSecondAccountInfo != null)) {
                        mCheckingFirst = false;
                        mPopMailClient.checkNewMail(mDeviceType, mSecondAccountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false, OnFinishedMailCheckListener.this);
                    } else {
                        showProgress(false);
                        // A failure of the only or first attempt gets the specific message; a
                        // failed POP fallback always gets the general one.
                        String message = (mCheckingFirst ?
                                          getErrMessage(aResultCode, mFirstAccountInfo): getString(R.string.confirm_account_message));
                        showDialog(message, false, DEFAULT_DIALOG_NUMBER);
                    }
                }
            });
        }
    }

    /**
     * Immutable pair of a server name and whether it speaks IMAP (otherwise POP), used only
     * through MAIL_DOMAIN_MAP.
     */
    private static final class MailServerInfo {
        private final String mServerName;
        private final boolean mIsImap;

        public MailServerInfo(String name, boolean isImap) {
            mServerName = name;
            mIsImap = isImap;
        }

        public String getServerName() {
            return mServerName;
        }

        public boolean isImap() {
            return mIsImap;
        }
    }
}
