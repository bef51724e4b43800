/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database), which the
 * project's registries don't serve. Keeps, per database URL, the values written by path in memory
 * (objects turned into maps of their public fields, as the real SDK stores them). A write is
 * committed on the main thread; until then purgeOutstandingWrites() drops it and its listener gets
 * a WRITE_CANCELED error.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> sInstances = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Map<String, Object> mValues = new TreeMap<>();
    private final List<Write> mOutstanding = new ArrayList<>();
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
        for (Write write : mOutstanding) {
            write.mResult.setResult(new DatabaseError(DatabaseError.WRITE_CANCELED,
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
        final Write write = new Write(aPath, toStoredValue(aValue));
        mOutstanding.add(write);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                commit(write);
            }
        });
        return write.mResult.getTask();
    }

    private synchronized void commit(Write aWrite) {
        if (!mOutstanding.remove(aWrite)) {
            return;
        }
        mValues.keySet().removeIf(path -> path.equals(aWrite.mPath) || path.startsWith(aWrite.mPath + "/"));
        if (aWrite.mValue != null) {
            mValues.put(aWrite.mPath, aWrite.mValue);
        }
        aWrite.mResult.setResult(null);
    }

    private static Object toStoredValue(Object aValue) {
        if (aValue == null || aValue instanceof String || aValue instanceof Boolean
                || aValue instanceof Number || aValue instanceof Character) {
            return aValue;
        }
        if (aValue instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) aValue).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toStoredValue(entry.getValue()));
            }
            return map;
        }
        if (aValue instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) aValue) {
                list.add(toStoredValue(item));
            }
            return list;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : aValue.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            try {
                fields.put(field.getName(), toStoredValue(field.get(aValue)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    private static final class Write {
        final String mPath;
        final Object mValue;
        final TaskCompletionSource<DatabaseError> mResult = new TaskCompletionSource<>();

        Write(String aPath, Object aValue) {
            mPath = aPath;
            mValue = aValue;
        }
    }
}
