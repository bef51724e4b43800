/*
 * Lets the user choose one interval from the R.array.intervals resource and stores it under the
 * preference key given in the intent. onCreate reads the stored value and checks the matching row.
 * Tapping a row updates the adapter's selected position, redraws the list and writes the new value
 * through GshockplusPrefs. getIntervalStr turns values into labels for the rows and can also be
 * called by other classes.
 */
package com.dradania.gshockplus.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

/**
 * Displays interval list.
 *
 */
public class IntervalActivity extends GshockplusActivityBase {
    public static final String EXTRA_INTERVAL_PREF_KEY = "extra_interval_pref_key";

    /**
     * Created in onCreate before the preference lookup, and read by every ItemClickListener.
     */
    private IntervalListAdapter mIntervalListAdapter;

    /**
     * Preference key from the intent, used for both reading and writing the interval.
     */
    private String mIntervalPrefKey;

    /**
     * Constructor.
     */
    public IntervalActivity() {
        super(ScreenType.INTERVAL);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interval);

        mIntervalListAdapter = new IntervalListAdapter();
        ListView listView = (ListView) findViewById(R.id.list_intervals);
        listView.setAdapter(mIntervalListAdapter);

        mIntervalPrefKey = getIntent().getStringExtra(EXTRA_INTERVAL_PREF_KEY);
        // With no key there is nothing to read or write, so the activity logs a warning and
        // finishes.
        if (mIntervalPrefKey == null) {
            Log.w(Log.Tag.OTHER, "preference key is null.");
            finish();
        }

        int interval = GshockplusPrefs.getInterval(this, mIntervalPrefKey);

        // If the stored value is not in the array, no row is checked.
        mIntervalListAdapter.setSelectedInterval(interval);
    }

    /**
     * List item click listener.
     */
    private class ItemClickListener implements View.OnClickListener {
        /**
         * Fixed row index captured when getView binds the row.
         */
        private final int mPosition;

        /**
         * Constructor.
         *
         * @param position Interval list position
         */
        public ItemClickListener(final int position) {
            super();
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // setSelectedPosition returns the interval value at that row. notifyDataSetChanged
            // redraws the list so the checkmark moves before the value is saved.
            int interval = mIntervalListAdapter.setSelectedPosition(mPosition);
            mIntervalListAdapter.notifyDataSetChanged();

            GshockplusPrefs.setInterval(IntervalActivity.this, mIntervalPrefKey, interval);
        }

    }

    private class IntervalListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final int[] mIntervals;

        /**
         * -1 means no selection, so no position matches it and every row draws unchecked.
         */
        private int mSelectedPosition = -1;

        public IntervalListAdapter() {
            super();

            mInflater = LayoutInflater.from(IntervalActivity.this);
            // The int array is loaded once. Row positions index straight into it.
            mIntervals = getResources().getIntArray(R.array.intervals);
        }

        /**
         * Update selected position.
         *
         * @param position Interval list position
         * @return Update interval
         */
        public int setSelectedPosition(final int position) {
            mSelectedPosition = position;
            // The position must be between 0 and length - 1, or the array access throws
            // ArrayIndexOutOfBoundsException.
            return mIntervals[position];
        }

        /**
         * Select an item from a value.
         *
         * @param value Interval value.
         */
        public void setSelectedInterval(final int value) {
            // Linear search for the first equal value. For intervals {5, 10, 15} and value 10,
            // position 1 is selected. If nothing matches, the previous selection is kept.
            for (int i = 0; i < mIntervals.length; i++) {
                if (mIntervals[i] == value) {
                    setSelectedPosition(i);
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            return mIntervals.length;
        }

        @Override
        public Object getItem(int position) {
            return mIntervals[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup;

            // Recycled rows are reused as is. The text, check state and listener below are all
            // reset, so no old row state leaks through.
            if (convertView != null) {
                viewGroup = (ViewGroup) convertView;
            } else {
                viewGroup = (ViewGroup) mInflater.inflate(R.layout.interval_list_item, null);
            }

            int intervalValue = mIntervals[position];
            CheckedTextView checkedTextView;
            checkedTextView = (CheckedTextView) viewGroup.findViewById(R.id.checkedtext_interval);
            checkedTextView.setText(getIntervalStr(IntervalActivity.this, intervalValue));
            checkedTextView.setChecked(mSelectedPosition == position);

            // A new listener is set on every bind, so a recycled row always reports its current
            // position rather than the one it was first made for.
            checkedTextView.setOnClickListener(new ItemClickListener(position));

            return viewGroup;
        }
    }

    /**
     * Convert interval value to string.
     *
     * @param context Context.
     * @param value   Interval value.
     * @return Interval string.
     */
    public static String getIntervalStr(final Context context, final int value) {
        // Only 5, 10 and 15 have labels. Any other value throws RuntimeException, so every entry
        // in R.array.intervals must be one of these three, or getView fails.
        switch (value) {
            case 5:
                return context.getString(R.string.minute_5);
            case 10:
                return context.getString(R.string.minute_10);
            case 15:
                return context.getString(R.string.minute_15);
            default:
                throw new RuntimeException("unknown value:" + value);
        }
    }
}
