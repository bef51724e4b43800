package com.dradania.gshockplus.application;

/**
 * One entry of the Find Me sound list: a bundled sound (asset name) or a music file (content URI).
 * Sorting puts the default sound first and the rest in title order.
 */
public class SoundListInfo implements Comparable<SoundListInfo> {
    private final String mTitle;
    private final String mFileName;
    private final String mDefaultSoundTitle;
    private boolean mIsChecked = false;

    public SoundListInfo(String aTitle, String aFileName, String aDefaultSoundTitle) {
        mTitle = aTitle;
        mFileName = aFileName;
        mDefaultSoundTitle = aDefaultSoundTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean aIsChecked) {
        mIsChecked = aIsChecked;
    }

    private boolean isDefaultSound() {
        return mDefaultSoundTitle != null && mDefaultSoundTitle.equals(mTitle);
    }

    @Override
    public int compareTo(SoundListInfo aAnother) {
        boolean isDefault = isDefaultSound();
        boolean isAnotherDefault = aAnother.isDefaultSound();
        if (isDefault != isAnotherDefault) {
            return isDefault ? -1 : 1;
        }
        if (mTitle == null || aAnother.mTitle == null) {
            return mTitle == null ? (aAnother.mTitle == null ? 0 : -1) : 1;
        }
        return mTitle.compareTo(aAnother.mTitle);
    }

    @Override
    public String toString() {
        return mTitle + "(" + mFileName + ")";
    }
}
