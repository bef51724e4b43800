/*
 * Builds and shows the steps for clearing a watch's pairing, one section per watch model, from
 * string resources that share paragraphs. onCreate assembles four styled texts, puts them into
 * five section TextViews and wires the name buttons so each one scrolls to its section. If the
 * launching intent names one of five device types, every section but the matching one is hidden,
 * along with the model picker, guide image and dividers. With no device type, or any other type,
 * all sections stay visible.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusUtil;

/**
 * Displays watch pairing removal procedure.
 *
 */
public class HelpClearWatchPairingActivity extends GshockplusActivityBase {
    /**
     * Intent key for a Serializable GshockplusUtil.DeviceType. HelpRepairingActivity sets it only
     * when it can resolve the connected watch. When it is absent, getSerializableExtra returns
     * null and the full page is shown.
     */
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    /**
     * Assigned in onCreate and read by mOnClickListener, so the buttons must not be wired before
     * this lookup runs.
     */
    ScrollView mScrollView = null;

    /**
     * Constructor.
     */
    public HelpClearWatchPairingActivity() {
        super(ScreenType.HELP_CLEAR_WATCH_PAIRING, ActivityType.KEEP);
    }

    /**
     * Initializes the state when this Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_clear_watch_pairing);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Two-paragraph text, desc1 then desc2. The same builder object is set on both the
        // GB-6900A and GBA-400 TextViews.
        String onePairingDesc1 = getString(R.string.help_clear_one_pairing_desc1);
        String onePairingDesc2 = getString(R.string.help_clear_one_pairing_desc2);
        SpannableStringBuilder onePairingBuilder = new SpannableStringBuilder();
        onePairingBuilder.append(Html.fromHtml(onePairingDesc1));
        // Html.fromHtml ignores plain newlines, so two <br /> tags are what put a blank line
        // between the paragraphs joined here.
        onePairingBuilder.append(Html.fromHtml("<br /><br />"));
        onePairingBuilder.append(Html.fromHtml(onePairingDesc2));

        // Three-paragraph text, desc1, desc2 and desc3. Only the GB-6900B/GB-X6900B section uses
        // it.
        String tenPairingDesc1 = getString(R.string.help_clear_ten_pairing_desc1);
        String tenPairingDesc2 = getString(R.string.help_clear_ten_pairing_desc2);
        String tenPairingDesc3 = getString(R.string.help_clear_ten_pairing_desc3);
        SpannableStringBuilder tenPairingBuilder = new SpannableStringBuilder();
        tenPairingBuilder.append(Html.fromHtml(tenPairingDesc1));
        tenPairingBuilder.append(Html.fromHtml("<br /><br />"));
        tenPairingBuilder.append(Html.fromHtml(tenPairingDesc2));
        tenPairingBuilder.append(Html.fromHtml("<br /><br />"));
        tenPairingBuilder.append(Html.fromHtml(tenPairingDesc3));

        // These two sections reuse paragraphs rather than having their own strings. GB-5600B is
        // its own first paragraph followed by ten-pairing desc2 and desc3. GB-5600A is its own
        // first paragraph followed by one-pairing desc2. Editing a shared string therefore changes
        // several sections.
        String gb5600bDesc1 = getString(R.string.help_clear_gb_5600b_pairing_desc1);
        String gb5600aDesc1 = getString(R.string.help_clear_gb_5600a_pairing_desc1);
        SpannableStringBuilder gb5600bBuilder = new SpannableStringBuilder();
        gb5600bBuilder.append(Html.fromHtml(gb5600bDesc1));
        gb5600bBuilder.append(Html.fromHtml("<br /><br />"));
        gb5600bBuilder.append(Html.fromHtml(tenPairingDesc2));
        gb5600bBuilder.append(Html.fromHtml("<br /><br />"));
        gb5600bBuilder.append(Html.fromHtml(tenPairingDesc3));
        SpannableStringBuilder gb5600aBuilder = new SpannableStringBuilder();
        gb5600aBuilder.append(Html.fromHtml(gb5600aDesc1));
        gb5600aBuilder.append(Html.fromHtml("<br /><br />"));
        gb5600aBuilder.append(Html.fromHtml(onePairingDesc2));

        // Text mapping: 5600A gets its own builder, 6900A and GBA-400 share onePairingBuilder,
        // 5600B gets its own builder, and 6900B/X6900B gets tenPairingBuilder.
        TextView gb5600aDescTextView = (TextView) findViewById(R.id.text_clear_gb_5600a_pairing_desc);
        gb5600aDescTextView.setText(gb5600aBuilder);
        TextView gb6900aDescTextView = (TextView) findViewById(R.id.text_clear_gb_6900a_pairing_desc);
        gb6900aDescTextView.setText(onePairingBuilder);
        TextView gb5600bDescTextView = (TextView) findViewById(R.id.text_clear_gb_5600b_pairing_desc);
        gb5600bDescTextView.setText(gb5600bBuilder);
        TextView gb6900bAndbGx6900bDescTextView = (TextView) findViewById(
                R.id.text_clear_gb_6900b_and_gb_x6900b_pairing_desc);
        gb6900bAndbGx6900bDescTextView.setText(tenPairingBuilder);
        TextView gba400DescTextView = (TextView) findViewById(R.id.text_clear_gba_400_pairing_desc);
        gba400DescTextView.setText(onePairingBuilder);

        // All five name buttons share one listener, which branches on the view id.
        findViewById(R.id.button_help_gb_5600a).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_gb_6900a).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_gb_5600b).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_gb_6900b_and_gb_x6900b).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_help_gba_400).setOnClickListener(mOnClickListener);

        // If device type is specified, only display that watch type.
        GshockplusUtil.DeviceType targetDevice =
                (GshockplusUtil.DeviceType) getIntent().getSerializableExtra(EXTRA_DEVICE_TYPE);
        // Each flag is true only for an exact enum match, so at most one of them is set. A null or
        // unlisted type leaves all five false.
        boolean isA2Key = targetDevice == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        boolean isA3Key = targetDevice == GshockplusUtil.DeviceType.GSHOCK_TYPE_A_3KEY;
        boolean isB2Key = targetDevice == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY;
        boolean isB3Key = targetDevice == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_3KEY;
        boolean isGba400 = targetDevice == GshockplusUtil.DeviceType.GMIX_GBA_400;
        // In filtered mode the navigation pieces are hidden, and each section's visibility follows
        // its own flag. For example, GSHOCK_TYPE_B_3KEY leaves only
        // layout_help_gb_6900b_and_gb_x6900b on screen. View.GONE also removes the hidden views
        // from layout.
        if (isA2Key || isA3Key || isB2Key || isB3Key || isGba400) {
            findViewById(R.id.image_fig_guide_watch).setVisibility(View.GONE);
            findViewById(R.id.layout_watch_name_group1).setVisibility(View.GONE);
            findViewById(R.id.layout_watch_name_group2).setVisibility(View.GONE);
            findViewById(R.id.layout_divider1).setVisibility(View.GONE);
            findViewById(R.id.layout_divider2).setVisibility(View.GONE);
            findViewById(R.id.layout_divider3).setVisibility(View.GONE);
            findViewById(R.id.layout_divider4).setVisibility(View.GONE);
            findViewById(R.id.layout_help_gb_5600a).setVisibility(isA2Key ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_help_gb_6900a).setVisibility(isA3Key ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_help_gb_5600b).setVisibility(isB2Key ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_help_gb_6900b_and_gb_x6900b).setVisibility(isB3Key ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_help_gba_400).setVisibility(isGba400 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Listener for watch name button click.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls so the chosen section's top edge reaches the top of the view. getTop is
            // measured inside the section's parent, so this lines up only while sections are
            // direct children of the scroll view's content layout.
            switch (v.getId()) {
                case R.id.button_help_gb_5600a:
                    mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_5600a).getTop());
                    break;
                case R.id.button_help_gb_6900a:
                    mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_6900a).getTop());
                    break;
                case R.id.button_help_gb_5600b:
                    mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_5600b).getTop());
                    break;
                case R.id.button_help_gb_6900b_and_gb_x6900b:
                    mScrollView.scrollTo(0, findViewById(R.id.layout_help_gb_6900b_and_gb_x6900b).getTop());
                    break;
                case R.id.button_help_gba_400:
                    mScrollView.scrollTo(0, findViewById(R.id.layout_help_gba_400).getTop());
                    break;
                default:
                    break;
            }

        }
    };
}
