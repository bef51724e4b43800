/*
 * Hosts a two-tab city picker, a list tab and a map tab, switched by clicks on two tab views in a
 * custom action bar layout. It needs a DST flag byte array and a device type in its starting
 * intent and passes both on to CitySettingActivity along with the chosen city. When that activity
 * returns OK with a DST flag, this activity returns the flag to its own caller and finishes. Tab
 * switching goes through selectTab, which drives two TabListener helpers inside one fragment
 * transaction. GATT service connection and search view open and close events are relayed between
 * the activity and its fragments.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * Activity of city list & map.
 */
public final class CityActivity extends GshockplusActivityBase {

    /**
     * Intent extra key with three uses: it is read from the starting intent, forwarded to
     * CitySettingActivity, and put on the result returned to the caller.
     */
    public static final String EXTRA_DST_FLAG_VALUE = "extra_dst_flag_value";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    /**
     * Fragment tags let the fragment manager find existing tab fragments, and they are also the
     * values saved as the selected tab preference.
     */
    private static final String TAG_LIST = "list";
    private static final String TAG_MAP = "map";

    private static final int REQUEST_CODE_CITY_SETTING = 1;

    /**
     * Resource id of the selected tab view; 0 means none yet, so the first selectTab call in
     * onCreate always runs.
     */
    private int mSelectTabResId = 0;
    private byte[] mDstFlagValue;
    private GshockplusUtil.DeviceType mDeviceType;
    private TabListener<CityListFragment> mListTabListener;
    private TabListener<CityMapFragment> mMapTabListener;

    public CityActivity() {
        super(ScreenType.CITY);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mDstFlagValue = intent.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);
        mDeviceType = (GshockplusUtil.DeviceType) intent.getSerializableExtra(EXTRA_DEVICE_TYPE);
        // Both extras are required; if either is missing the activity closes at once, and the
        // return skips all view and tab setup.
        if (mDstFlagValue == null || mDeviceType == null) {
            finish();
            return;
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom_two_tabs);
        }
        findViewById(R.id.layout_tab1).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_tab2).setOnClickListener(mOnClickListener);
        ((TextView) findViewById(R.id.text_tab1)).setText(R.string.city_list);
        ((TextView) findViewById(R.id.text_tab2)).setText(R.string.city_map);

        // Each listener looks up an existing fragment by tag, so a recreated activity reuses a
        // fragment the manager restored instead of adding a second one.
        mListTabListener = new TabListener<CityListFragment>(this, TAG_LIST, CityListFragment.class);
        mMapTabListener = new TabListener<CityMapFragment>(this, TAG_MAP, CityMapFragment.class);

        // The screen always opens on the list tab, whatever tab was saved last.
        selectTab(R.id.layout_tab1);
    }

    @Override
    protected void onServiceConnected(final GattClientService service) {
        // Forwards the connection to each tab fragment the manager holds under its tag, so a tab
        // that was never opened gets nothing.
        final FragmentManager manager = getFragmentManager();

        final CityListFragment listFragment = (CityListFragment) manager.findFragmentByTag(TAG_LIST);
        if (listFragment != null) {
            listFragment.onServiceConnected(service);
        }

        final CityMapFragment mapFragment = (CityMapFragment) manager.findFragmentByTag(TAG_MAP);
        if (mapFragment != null) {
            mapFragment.onServiceConnected(service);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK result that carries a DST flag ends this screen; a cancel or a missing flag
        // leaves the picker open.
        if (REQUEST_CODE_CITY_SETTING == requestCode && RESULT_OK == resultCode && data != null) {
            final byte[] dstFlagValue = data.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);
            if (dstFlagValue != null) {
                final Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_DST_FLAG_VALUE, dstFlagValue);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Hides the custom tab view while the fragment's search view is expanded so the search field
     * gets the action bar; onSearchViewClosed restores it.
     */
    public void onSearchViewOpened() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    public void onSearchViewClosed() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Both fragments call this when a city is chosen; the reply comes back to onActivityResult
     * under REQUEST_CODE_CITY_SETTING.
     */
    public void startCitySettingActivity(final CityInfo city) {
        final Intent intent = new Intent(this, CitySettingActivity.class);
        intent.putExtra("extra_city_info", city);
        intent.putExtra(EXTRA_DST_FLAG_VALUE, mDstFlagValue);
        intent.putExtra(EXTRA_DEVICE_TYPE, mDeviceType);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY_SETTING);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            selectTab(v.getId());
        }
    };

    private void selectTab(final int resId) {
        // Reselecting the current tab does nothing, so no redundant attach or detach is committed.
        if (mSelectTabResId == resId) {
            return;
        }
        final FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Stored before the switch, so an id matching neither tab is still recorded and an empty
        // transaction is committed.
        mSelectTabResId = resId;

        switch (resId) {
        case R.id.layout_tab1:
            findViewById(R.id.layout_tab1).setSelected(true);
            findViewById(R.id.layout_tab2).setSelected(false);
            // Select and unselect share one transaction, so a single commit shows the chosen
            // fragment and detaches the other.
            mListTabListener.onTabSelected(ft);
            mMapTabListener.onTabUnselected(ft);
            GshockplusPrefs.setCitySelectedTab(this, TAG_LIST);
            break;

        case R.id.layout_tab2:
            findViewById(R.id.layout_tab1).setSelected(false);
            findViewById(R.id.layout_tab2).setSelected(true);
            mListTabListener.onTabUnselected(ft);
            mMapTabListener.onTabSelected(ft);
            GshockplusPrefs.setCitySelectedTab(this, TAG_MAP);
            break;
        }
        ft.commit();
    }

    /**
     * Creates a tab fragment on its first selection and afterwards only attaches and detaches that
     * same instance, so the fragment object and its fields persist across tab switches.
     */
    private static class TabListener<T extends Fragment> {

        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        private Fragment mFragment = null;

        public TabListener(final Activity activity, final String tag, final Class<T> cls) {
            mActivity = activity;
            mTag = tag;
            mClass = cls;
            mFragment = activity.getFragmentManager().findFragmentByTag(tag);
        }

        public void onTabSelected(final FragmentTransaction ft) {
            Log.d(Log.Tag.USER, "onTabSelected mFragment=" + mFragment + ", " + mClass.getSimpleName());
            if (mFragment == null) {
                // On first selection the fragment is instantiated by class name and added to the
                // activity's content view under the tag that later lookups use.
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                ft.attach(mFragment);
            }
        }

        public void onTabUnselected(final FragmentTransaction ft) {
            Log.d(Log.Tag.USER, "onTabUnselected mFragment=" + mFragment + ", " + mClass.getSimpleName());
            // A tab that was never selected has no fragment yet, so there is nothing to detach.
            if (mFragment != null) {
                ft.detach(mFragment);
            }
        }
    }
}
