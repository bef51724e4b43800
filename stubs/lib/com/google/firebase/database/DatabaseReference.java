/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database), which the
 * project's registries don't serve. A path in the in-memory FirebaseDatabase stand-in; writes
 * complete through a play-services-tasks Task on the main thread, as the real SDK's do.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase aDatabase, String aPath) {
        mDatabase = aDatabase;
        mPath = aPath;
    }

    public DatabaseReference child(String aPathString) {
        return new DatabaseReference(mDatabase, mPath.isEmpty() ? aPathString : mPath + "/" + aPathString);
    }

    /** A new child with a unique key that sorts by creation time; nothing is written. */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object aValue, final CompletionListener aListener) {
        Task<DatabaseError> write = mDatabase.write(mPath, aValue);
        write.addOnCompleteListener(new OnCompleteListener<DatabaseError>() {
            @Override
            public void onComplete(Task<DatabaseError> aTask) {
                if (aListener != null) {
                    aListener.onComplete(aTask.getResult(), DatabaseReference.this);
                }
            }
        });
    }

    public interface CompletionListener {
        void onComplete(DatabaseError aError, DatabaseReference aRef);
    }
}
