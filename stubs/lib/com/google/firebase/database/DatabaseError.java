/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database), which the
 * project's registries don't serve. Handed to a write's CompletionListener when the write failed.
 */
package com.google.firebase.database;

public final class DatabaseError {
    /** The write was dropped by FirebaseDatabase.purgeOutstandingWrites(). */
    public static final int WRITE_CANCELED = -25;

    private final int mCode;
    private final String mMessage;
    private final String mDetails;

    DatabaseError(int aCode, String aMessage, String aDetails) {
        mCode = aCode;
        mMessage = aMessage;
        mDetails = aDetails;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
