/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database), which the
 * project's registries don't serve. One per database URL. Nothing in the app reads the database
 * back, so a write keeps no value: it completes on the main thread; until then
 * purgeOutstandingWrites() drops it and its listener gets a WRITE_CANCELED error.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> sInstances = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final List<TaskCompletionSource<DatabaseError>> mOutstanding = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private long mLastPushTime;
    private long mPushCount;

    public static FirebaseDatabase getInstance(FirebaseApp aApp) {
        String url = aApp.getOptions().getDatabaseUrl();
        synchronized (sInstances) {
            FirebaseDatabase database = sInstances.get(url);
            if (database == null) {
                database = new FirebaseDatabase();
                sInstances.put(url, database);
            }
            return database;
        }
    }

    public DatabaseReference getReference(String aPath) {
        return new DatabaseReference(this, aPath);
    }

    public synchronized void purgeOutstandingWrites() {
        for (TaskCompletionSource<DatabaseError> write : mOutstanding) {
            write.setResult(new DatabaseError(DatabaseError.WRITE_CANCELED,
                    "The write was canceled by the user.", ""));
        }
        mOutstanding.clear();
    }

    /** Eight characters of time, then twelve of a counter, all in ascending character order. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        mPushCount = now == mLastPushTime ? mPushCount + 1 : 0;
        mLastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        long count = mPushCount;
        for (int i = 19; i >= 8; i--, count >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
        }
        return new String(key);
    }

    /** The returned task's result is null once committed, or the error that stopped it. */
    synchronized Task<DatabaseError> write(String aPath, Object aValue) {
        final TaskCompletionSource<DatabaseError> write = new TaskCompletionSource<>();
        mOutstanding.add(write);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                commit(write);
            }
        });
        return write.getTask();
    }

    private synchronized void commit(TaskCompletionSource<DatabaseError> aWrite) {
        if (mOutstanding.remove(aWrite)) {
            aWrite.setResult(null);
        }
    }
}
