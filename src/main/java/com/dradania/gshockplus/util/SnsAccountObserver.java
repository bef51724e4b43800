package com.dradania.gshockplus.util;

/**
 * Told by {@link GshockplusDBHelper} when the rows of one SNS account table change (an account
 * added or deleted). Called synchronously on the thread that wrote to the database.
 */
public abstract class SnsAccountObserver {
    private final String mTableName;

    /**
     * @param aTableName the account table to watch ("twitter_account" or "facebook_account")
     */
    public SnsAccountObserver(String aTableName) {
        mTableName = aTableName;
    }

    public String getTableName() {
        return mTableName;
    }

    public abstract void onAccountChanged();
}
