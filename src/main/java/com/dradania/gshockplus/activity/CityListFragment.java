/*
 * Shows the cities enabled for the connected device type as an alphabetical list split into letter
 * sections, with a search field in the options menu that narrows the list by city or country name.
 * CityListAdapter keeps the filtered cities in mCityList and builds a second list from it, where a
 * null entry marks each section header; every adapter method works on that second list. The list
 * stays empty until a device type is known, so loading is tried both when the activity is created
 * and when the GATT service connects. Tapping a city hands it to the host CityActivity, which
 * opens the setting screen, and opening or closing search also notifies the host.
 */
package com.dradania.gshockplus.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment of city list view.
 */
public final class CityListFragment extends Fragment {

    private CityListAdapter mCityListAdapter = null;
    private ListView mCityListView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the search item is added to the action
        // bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_city_list, container, false);

        final View headerView = view.findViewById(R.id.layout_explanation);
        ((TextView) headerView.findViewById(R.id.text_city)).setText(R.string.explanation_city_name);
        ((TextView) headerView.findViewById(R.id.text_country)).setText(R.string.explanation_country_name);
        // The header row reuses the list item layout as column captions, so its next arrow is
        // hidden just as it is on the rows.
        headerView.findViewById(R.id.image_next).setVisibility(View.GONE);

        mCityListAdapter = new CityListAdapter(inflater);
        mCityListView = (ListView) view.findViewById(R.id.list_city);
        mCityListView.setAdapter(mCityListAdapter);
        mCityListView.setOnItemClickListener(mOnItemClickListener);
        mCityListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setDeviceType();
        mCityListAdapter.loadCityList();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.action_menu_search, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search_view).getActionView();

        // The platform's search button id is looked up by name; if no match is found, or the view
        // is not an ImageView, the default icon stays.
        final View searchButton = searchView.findViewById(getIdentifier("android:id/search_button"));
        if (searchButton instanceof ImageView) {
            ((ImageView) searchButton).setImageResource(R.drawable.icn_search_stated);
        }

        searchView.setQueryHint(getString(R.string.query_city));
        searchView.setOnQueryTextListener(new SearchViewQueryTextListener(searchView));

        // Tells the host to hide its tab view while search is open; the instanceof check limits
        // this to a CityActivity host.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Activity activity = getActivity();
                if (activity instanceof CityActivity) {
                    ((CityActivity) activity).onSearchViewOpened();
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                final Activity activity = getActivity();
                if (activity instanceof CityActivity) {
                    ((CityActivity) activity).onSearchViewClosed();
                }
                // Returning false keeps the search view's default close behaviour of clearing and
                // collapsing the field.
                return false;
            }
        });
    }

    private int getIdentifier(final String str) {
        return getResources().getIdentifier(str, null, null);
    }

    /**
     * The service may connect after onActivityCreated ran while the device type was still unknown;
     * retrying here fills the list once the type is known.
     */
    public void onServiceConnected(final GattClientService service) {
        setDeviceType();
        mCityListAdapter.loadCityList();
    }

    private void setDeviceType() {
        // The host is assumed to be a CityActivity; a null device type leaves the adapter's type,
        // and therefore the list, unchanged.
        final CityActivity activity = (CityActivity) getActivity();
        final GshockplusUtil.DeviceType deviceType = activity.getConnectedDeviceType();
        if (deviceType != null) {
            mCityListAdapter.setDeviceType(deviceType);
        }
    }

    /**
     * Chooses the cheapest way to refresh the list for each change of query text by comparing it
     * with the previous text in mBeforeText.
     */
    private class SearchViewQueryTextListener implements SearchView.OnQueryTextListener {
        private final SearchView mSearchView;

        public SearchViewQueryTextListener(final SearchView searchView) {
            mSearchView = searchView;
        }

        private String mBeforeText = null;

        @Override
        public boolean onQueryTextChange(final String newText) {
            Log.d(Log.Tag.USER, "onQueryTextChange " + newText);
            final boolean isEmpty = TextUtils.isEmpty(newText);
            final boolean isEmptyBgr = TextUtils.isEmpty(mBeforeText);
            // Clearing the field reloads the full list, but only when the previous text was not
            // already empty.
            if (isEmpty) {
                if (!isEmptyBgr) {
                    mCityListAdapter.loadCityList();
                }
            } else if (mBeforeText != null && newText.contains(mBeforeText)) {
                mCityListAdapter.addFilter(newText);
            } else {
                mCityListAdapter.loadCityList();
                mCityListAdapter.addFilter(newText);
            }
            mBeforeText = newText;
            // Returning false lets the search view also run its default handling of the text
            // change.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            Log.d(Log.Tag.USER, "onQueryTextSubmit " + query);
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Submitting only hides the keyboard; returning true marks the submit as handled, so
            // the search view takes no further action.
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            return true;
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Section headers are disabled through isEnabled, so clicks normally arrive only on
            // city rows.
            final CityInfo city = mCityListAdapter.getItem(position);
            Log.d(Log.Tag.USER, "onClick city=" + (city == null ? null : city.getCity()));
            ((CityActivity) getActivity()).startCitySettingActivity(city);
        }
    };

    /*
     * An adapter that renders CityInfo items grouped under section headers
     */
    private class CityListAdapter extends BaseAdapter implements SectionIndexer {

        private final LayoutInflater mInflater;
        private final List<CityInfo> mCityList;
        private final List<CityInfo> mCityAndSectionList;
        private String[] mSections;
        private final HashMap<String, Integer> mIndexer = new HashMap<String, Integer>();
        private final SparseIntArray mSectionForPosition = new SparseIntArray();
        /**
         * Device type used to filter cities; setDeviceType sets it once and it is never replaced.
         */
        private GshockplusUtil.DeviceType mDeviceType = null;

        public CityListAdapter(final LayoutInflater inflater) {
            mInflater = inflater;
            mCityList = new ArrayList<CityInfo>();
            mCityAndSectionList = new ArrayList<CityInfo>();
            mSections = new String[0];
        }

        public void setDeviceType(final GshockplusUtil.DeviceType deviceType) {
            // The first non-null type wins and later calls are ignored.
            if (mDeviceType != null) {
                return;
            }
            mDeviceType = deviceType;
        }

        /**
         * Fast scrolling with its letter index is on for the full list and off while a search
         * filter is active.
         */
        private void showFastScroll(final boolean show) {
            mCityListView.setScrollBarStyle(show ? View.SCROLLBARS_OUTSIDE_INSET : View.SCROLLBARS_OUTSIDE_OVERLAY);
            mCityListView.setFastScrollEnabled(show);
            mCityListView.setFastScrollAlwaysVisible(show);
        }

        /**
         * Rebuilds the section data from mCityList, which must already be sorted so that cities
         * with the same first letter sit next to each other.
         */
        private void resetSectionData() {
            mCityAndSectionList.clear();
            mIndexer.clear();
            mSectionForPosition.clear();

            String previousLetter = "";
            final int count = mCityList.size();
            for (int i = 0, k = 0; i < count; i++) {
                final CityInfo city = mCityList.get(i);
                // UTC entries go under "#"; every other city goes under the first character of its
                // name.
                final String letter = city.isUtc() ? "#" : city.getCity().substring(0, 1);
                if (!letter.equalsIgnoreCase(previousLetter)) {
                    // i counts cities and k counts the headers inserted so far, so i + k is the
                    // row the new header takes. For Abu Dhabi, Amsterdam and Berlin, header A is
                    // row 0 and the two A cities are rows 1 and 2; then k is 1, so header B lands
                    // at 2 + 1 = 3 and Berlin at 4.
                    final int position = i + k;
                    mIndexer.put(letter, position);
                    // Maps a header row to its section number, counted in order of appearance;
                    // getView and getSectionForPosition read this map.
                    mSectionForPosition.put(position, k);
                    mCityAndSectionList.add(null);
                    k++;
                    previousLetter = letter;
                }
                mCityAndSectionList.add(city);
            }
            final ArrayList<String> sectionList = new ArrayList<String>(mIndexer.keySet());
            // Section letters are sorted in string order, where "#" comes before the letters.
            Collections.sort(sectionList);
            mSections = new String[sectionList.size()];
            sectionList.toArray(mSections);
        }

        /**
         * Rebuilds the full, unfiltered list from the application's city list, keeping only cities
         * enabled for the device type and sorting them by CityInfo's own ordering; it does nothing
         * until a device type is set.
         */
        public void loadCityList() {
            if (mDeviceType == null) {
                return;
            }
            mCityList.clear();
            final List<CityInfo> cityAndSectionList = ((GshockplusApplication) getActivity().getApplication())
                    .getCityInfoList();
            for (final CityInfo city : cityAndSectionList) {
                if (!city.isEnableWT(mDeviceType)) {
                    continue;
                }
                mCityList.add(city);
            }
            Collections.sort(mCityList);

            resetSectionData();
            showFastScroll(true);
            notifyDataSetChanged();
        }

        public void addFilter(final String query) {
            // Filters the current mCityList, which may already be filtered, so a copy is taken
            // before the list is cleared.
            final List<CityInfo> rollbackCityList = new ArrayList<CityInfo>(mCityList);
            mCityList.clear();
            final String lowerQuery = GshockplusUtil.toLowerCase(query);
            for (final CityInfo city : rollbackCityList) {
                // A city stays if its city name or its country name contains the query, with both
                // sides lower-cased.
                if (!GshockplusUtil.toLowerCase(city.getCity()).contains(lowerQuery)
                        && !GshockplusUtil.toLowerCase(city.getCountry()).contains(lowerQuery)) {
                    continue;
                }
                mCityList.add(city);
            }
            resetSectionData();
            showFastScroll(false);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCityAndSectionList.size();
        }

        @Override
        public CityInfo getItem(final int position) {
            // An out-of-range position gives null, the same value that marks a header row.
            if (position < 0 || mCityAndSectionList.size() <= position) {
                return null;
            }
            return mCityAndSectionList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Header rows, which hold null items, are not clickable.
            return getItem(position) != null;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            CityInfo city = getItem(position);
            // For a header row, the section title is looked up through the row's section number.
            if (city == null) {
                if (view == null || view.getId() != R.layout.list_item_section) {
                    view = mInflater.inflate(R.layout.list_item_section, null);
                }
                ((TextView) view.findViewById(R.id.text_section)).setText(getSections()[mSectionForPosition
                        .get(position)]);
                return view;
            }

            if (view == null || view.getId() != R.layout.city_list_item) {
                view = mInflater.inflate(R.layout.city_list_item, null);
            }
            final TextView text1 = (TextView) view.findViewById(R.id.text_city);
            final TextView text2 = (TextView) view.findViewById(R.id.text_country);
            view.findViewById(R.id.image_next).setVisibility(View.GONE);
            text1.setText(city.getCity());
            text2.setText(city.getCountry());
            return view;
        }

        @Override
        public int getSectionForPosition(final int position) {
            int section = 0;
            // SparseIntArray keeps its keys in ascending order, so the loop stops at the last
            // header at or before the position; with headers at rows 0 and 3, position 4 gives
            // section 1 and position 2 gives section 0.
            for (int i = 0; i < mSectionForPosition.size() && mSectionForPosition.keyAt(i) <= position; i++) {
                section = mSectionForPosition.valueAt(i);
            }
            return section;
        }

        @Override
        public String[] getSections() {
            return mSections;
        }

        @Override
        public int getPositionForSection(final int section) {
            // An unknown section maps to getCount(), one past the last row.
            if (section < 0 || mSections.length <= section) {
                return getCount();
            }
            return mIndexer.get(mSections[section]);
        }
    }
}
