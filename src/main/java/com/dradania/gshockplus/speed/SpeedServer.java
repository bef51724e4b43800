/*
 * Turns phone location fixes into a speed, sends it to the connected watch as a more-alert string
 * and reports it to registered listeners. The location listener compares each accurate fix with a
 * stored baseline fix and drives the WAIT, MEASURING, FAILURE and CLOSED states. Three named tasks
 * are scheduled on the GATT client service: a one-second timeout check, a two-second update that
 * formats and pushes the speed, and a once-a-minute auto-stop countdown. State, speed and baseline
 * are shared under mStateLock. Listener callbacks always run through mServiceHandler. Measuring
 * starts with startSpeedMeasurement and ends with stopSpeedMeasurement or close.
 */
package com.dradania.gshockplus.speed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockpluslib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeedServer {

  public enum State {
    WAIT, MEASURING, FAILURE, CLOSED
  }

  public enum ClosedReason {
    NONE, DISCONNECT, CONNECT_ERROR, PROVIDER_OFF, REQUEST
  }

  public interface IOnStateChangedListener {
    public void onStateChanged(State aState, ClosedReason aReason);
    public void onUpdate(SpeedServer server, String aDisplay, float aKilometers, State aState);
    public void onAutoStopTimeChanged(int aMinutes);
  }

  private static final int UPDATE_DECIMAL_LENGTH = 2;

  /**
   * Equals 100, so a speed is sent as hundredths with no decimal point.
   */
  private static final int UPDATE_MULTIPLE_NUMBER = (int)Math.pow(10, UPDATE_DECIMAL_LENGTH);
  private static final int MIN_GPS_UPDATE_TIME_PERIOD = 1000;
  private static final float MIN_GPS_UPDATE_DISTANCE = 0;
  private static final float MAX_SPEED = 1999.99f;
  private static final long MIN_TIME = 500L;
  private static final long MAX_TIME = 3000L;
  private static final float MIN_ACCURACY = 20.0f;
  private static final float SPEED_TRANSMISSION_CONSTANT = 60.0f*60.0f;
  private static final float MIN_SPEED = 3.6f;
  private static final int UPDATE_TASK_PERIOD = 2000;
  private static final int TIMEOUT_TASK_PERIOD = 1000;

  private final GattClientService mGattClientService;
  private final Handler mServiceHandler;
  private final List<IOnStateChangedListener> mListeners;

  private final Object mStateLock = new Object();
  /**
   * Starts CLOSED, so no fix is used until startSpeedMeasurement has registered the listener and
   * moved to WAIT.
   */
  private State mState = State.CLOSED;
  private float mSpeed = 0.0f;
  private long mBeforeTime;
  /**
   * Baseline fix that the next fix is measured against; mBeforeTime is that fix's own timestamp in
   * milliseconds.
   */
  private double mBeforeLatitude;
  private double mBeforeLongitude;
  private boolean mEnableGPSProvider;
  private boolean mEnableNetworkProvider;
  /**
   * Phone elapsed-realtime clock at the last fix that passed the accuracy filter, read by
   * TimeoutTask; it is updated even when the baseline is kept.
   */
  private long mLastTime;

  private final LocationManager mLocationManager;
  private final LocationListener mLocationListener =
      new LocationListener() {
        @Override public void onLocationChanged(Location location) {

          Log.d(Tag.OTHER, "onLocationChanged = " + location);
          // Fixes whose accuracy radius is larger than 20 m are dropped before they touch any
          // state.
          if (location.getAccuracy() > MIN_ACCURACY) { return; }

          long currentTime = SystemClock.elapsedRealtime();
          // The fix timestamp is on the same elapsed-realtime base as SystemClock, so the fixes
          // can be compared without wall-clock jumps.
          long time = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
          double latitude = location.getLatitude();
          double longitude = location.getLongitude();

          State state = State.CLOSED;
          long beforeTime = 0;
          double beforeLatitude = 0;
          double beforeLongitude = 0;
          synchronized (mStateLock) {
            state = mState;
            beforeTime = mBeforeTime;
            beforeLatitude = mBeforeLatitude;
            beforeLongitude = mBeforeLongitude;
          }

          // The first fix after starting, or after a failure, only becomes the baseline; a speed
          // needs two fixes.
          if (state == State.WAIT || state == State.FAILURE) {
            synchronized (mStateLock) {
              // State is read again under the lock because stopSpeedMeasurement may have closed
              // measuring since the snapshot, and a late fix must not reopen it.
              if (mState == State.CLOSED) { return; }
              mBeforeTime = time;
              mLastTime = currentTime;
              mBeforeLatitude = latitude;
              mBeforeLongitude = longitude;
              if (mState != State.MEASURING) {
                mState = State.MEASURING;
                notifyOnStateChanged(ClosedReason.NONE);
              }
            }
            return;
          }

          long spendTime = time - beforeTime;
          // A gap over 3000 ms zeroes the speed and sets FAILURE without moving the baseline; the
          // next fix then takes the WAIT/FAILURE path and starts a fresh baseline.
          if (spendTime > MAX_TIME) {
            synchronized (mStateLock) {
              mSpeed = 0;
              if (mState != State.FAILURE && mState != State.CLOSED) {
                mState = State.FAILURE;
                notifyOnStateChanged(ClosedReason.NONE);
              }
            }
            return;
          }

          float[] results = new float[1];
          Location.distanceBetween(beforeLatitude, beforeLongitude, latitude, longitude, results);
          // Metres divided by milliseconds is kilometres per second, and times 3600 gives km/h: 10
          // m over 1000 ms gives 10 * 3600 / 1000 = 36 km/h. A zero span yields a float infinity
          // or NaN, not an exception, and it is discarded below because it is not over 500 ms.
          float newSpeed = results[0] * SPEED_TRANSMISSION_CONSTANT / spendTime;

          synchronized (mStateLock) {
            if (mState == State.CLOSED) { return; }
            if (mState != State.MEASURING) {
              mState = State.MEASURING;
              notifyOnStateChanged(ClosedReason.NONE);
            }
            // The speed and the baseline only move once more than 500 ms have passed. Closer fixes,
            // such as GPS and network fixes arriving together, keep the older baseline and the last
            // speed, so the span measured is never shorter than that.
            if (spendTime > MIN_TIME) {
              mSpeed = newSpeed;
              mBeforeLatitude = latitude;
              mBeforeLongitude = longitude;
              mBeforeTime = time;
            }
            mLastTime = currentTime;
          }
        }

        // Only logged; provider status does not change measuring.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
          Log.d(Tag.OTHER, "onStatusChanged provider = " + provider + ", status = " + status);
        }

        @Override public void onProviderEnabled(String provider) {
          Log.d(Tag.OTHER, "onProviderEnabled = " + provider);
          if(LocationManager.GPS_PROVIDER.equals(provider)){
            mEnableGPSProvider = true;
          } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            mEnableNetworkProvider = true;
          }
        }

        // Measuring stops with PROVIDER_OFF only when the GPS and network providers are both off,
        // as tracked by these flags.
        @Override public void onProviderDisabled(String provider) {
          Log.d(Tag.OTHER, "onProviderDisabled = " + provider);
          if(LocationManager.GPS_PROVIDER.equals(provider)){
            mEnableGPSProvider = false;
          } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            mEnableNetworkProvider = false;
          }
          if (!mEnableGPSProvider && !mEnableNetworkProvider) {
            stopSpeedMeasurement(ClosedReason.PROVIDER_OFF);
          }
        }
      };

  /**
   * Current auto-stop countdown, or null when none runs; guarded by mAutoStopTimerTaskLock, not
   * mStateLock.
   */
  private AutoStopTimerTask mAutoStopTimerTask = null;
  private final Object mAutoStopTimerTaskLock = new Object();

  /**
   * The no-argument Handler binds to the calling thread's Looper, so the server must be built on a
   * thread that has one, and all listener callbacks run there.
   */
  public SpeedServer(GattClientService aGattClientService) {
    mGattClientService = aGattClientService;
    mLocationManager = (LocationManager)mGattClientService.getSystemService(Context.LOCATION_SERVICE);
    mServiceHandler = new Handler();
    mListeners = new CopyOnWriteArrayList<IOnStateChangedListener>();
  }

  /**
   * A positive remaining auto-stop time means an earlier session was cut off by a disconnect,
   * which keeps the timer; measuring then resumes with the existing countdown.
   */
  public void onFinishedConfiguration() {
    Log.d(Tag.OTHER, "onFinishedConfiguration");
    if (getAutoStopTimerTime() > 0) {
      GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
      if (deviceType != null && deviceType.isWorkSpeedServer()) {
        startSpeedMeasurement(true);
      }
    }
  }

  public void onDeviceDisconnected() {
    Log.d(Tag.OTHER, "onDeviceDisconnected");
    final State state;
    synchronized (mStateLock) {
      state = mState;
    }
    // Stopping with DISCONNECT leaves the auto-stop countdown running so onFinishedConfiguration
    // can resume after reconnecting.
    if (state != State.CLOSED) {
      stopSpeedMeasurement(ClosedReason.DISCONNECT);
    }
  }

  /**
   * Stops with REQUEST, which also clears the auto-stop timer, then cancels all three named tasks
   * even if measuring was already closed.
   */
  public void close() {
    stopSpeedMeasurement(ClosedReason.REQUEST);
    mGattClientService.cancel("private/speed_auto_stop");
    mGattClientService.cancel("private/speed_timeout");
    mGattClientService.cancel("private/speed_update");
  }

  /**
   * The posted runnable reads mState when it runs, not when it was posted, so listeners may see a
   * later state than the change that queued it, while aReason stays the posted one.
   */
  private void notifyOnStateChanged(final ClosedReason aReason) {
    mServiceHandler.post(
        new Runnable() {
          @Override public void run() {
            final State state;
            synchronized (mStateLock) {
              state = mState;
            }
            List<IOnStateChangedListener> listeners =
                new ArrayList<IOnStateChangedListener>(mListeners);
            for (IOnStateChangedListener l : listeners) {
              l.onStateChanged(state, aReason);
            }
          }
        });
  }

  /**
   * Called every two seconds by UpdateTask; after the listeners it queues a separate runnable that
   * writes the same string to the watch.
   */
  public void notifyOnUpdate() {
    mServiceHandler.post(
        new Runnable() {
          @Override public void run() {
            float displaySpeed;
            final State state;
            synchronized (mStateLock) {
              state = mState;
              // Speeds below 3.6 km/h show as zero so that small jitter between fixes does not
              // read as movement.
              displaySpeed = mSpeed < MIN_SPEED ? 0 : mSpeed;
            }
            GshockplusPrefs.SpeedUnit unit = GshockplusPrefs.getSpeedUnit(mGattClientService);
            if (unit == GshockplusPrefs.SpeedUnit.MILES_PER_HOUR) {
              displaySpeed = GshockplusUtil.toMileFromKilometer(displaySpeed);
            }
            String value = toSpeedString(displaySpeed, state);
            Log.d(Tag.OTHER, "speed - " + displaySpeed + ", state=" + state + ", display=" + value);
            List<IOnStateChangedListener> listeners =
                new ArrayList<IOnStateChangedListener>(mListeners);
            for (IOnStateChangedListener l : listeners) {
              l.onUpdate(SpeedServer.this, value, displaySpeed, state);
            }
            requestMoreAlert(value);
          }
        });
  }

  /**
   * In MEASURING the speed is capped at 1999.99 and sent in hundredths, padded to at least three
   * digits: 0.05 gives 5, then "005"; 12.345 gives 1235, then "1235". In any other state the watch
   * gets "---". The value is in whatever unit the caller already converted to.
   */
  private String toSpeedString(float aSpeed, final State aState) {
    if (aState == State.MEASURING) {
      if (aSpeed > MAX_SPEED) {
        aSpeed = MAX_SPEED;
      }
      final int speed = Math.round(aSpeed*UPDATE_MULTIPLE_NUMBER);
      if (speed < 100) {
        StringBuilder sb = new StringBuilder("00").append(speed);
        return sb.substring(sb.length() - 3);
      }
      return Integer.toString(speed);
    }
    return "---";
  }

  private void notifyOnAutoStopTimeChanged(final int aMinutes) {
    mServiceHandler.post(
        new Runnable() {
          @Override public void run() {
            List<IOnStateChangedListener> listeners =
                new ArrayList<IOnStateChangedListener>(mListeners);
            for (IOnStateChangedListener l : listeners) {
              l.onAutoStopTimeChanged(aMinutes);
            }
          }
        });
  }

  /**
   * Posted to the handler so the GATT write runs on the service thread; a missing more-alert
   * service skips the write.
   */
  private void requestMoreAlert(final String aValue) {
    mServiceHandler.post(
        new Runnable() {
          @Override public void run() {
            RemoteMoreAlertNotificationService service =
                mGattClientService.getMoreAlertNotificationService();
            if (service != null) { 
              service.writeMoreAlert(aValue); 
            }
          }
        });
  }

  public boolean startSpeedMeasurement() {
    return startSpeedMeasurement(false);
  }

  /**
   * Returns false when there is no location manager or neither provider is on. When not CLOSED it
   * changes nothing and still returns true, so a repeated start is harmless.
   */
  public boolean startSpeedMeasurement(final boolean autoStop) {
    if (mLocationManager == null) { return false; }
    if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
       !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { return false; }

    synchronized (mStateLock) {

      if (mState == State.CLOSED) {
        mEnableGPSProvider = false;
        mEnableNetworkProvider = false;
        // Any earlier registration is removed first so the listener is never registered with a
        // provider twice.
        mLocationManager.removeUpdates(mLocationListener);
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          mEnableGPSProvider = true;
          mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                  MIN_GPS_UPDATE_TIME_PERIOD, MIN_GPS_UPDATE_DISTANCE,
                                                  mLocationListener);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          mEnableNetworkProvider = true;
          mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                  MIN_GPS_UPDATE_TIME_PERIOD, MIN_GPS_UPDATE_DISTANCE,
                                                  mLocationListener);
        }

        mGattClientService.cancel("private/speed_timeout");
        mGattClientService.schedule("private/speed_timeout",
                                    new TimeoutTask(), 0L, TIMEOUT_TASK_PERIOD);

        mGattClientService.cancel("private/speed_update");
        // A manual start pushes "---" at once; the automatic resume waits one period before the
        // first update.
        mGattClientService.schedule("private/speed_update",
                                    new UpdateTask(), autoStop ? UPDATE_TASK_PERIOD : 0, UPDATE_TASK_PERIOD);

        mState = State.WAIT;
        mSpeed = 0;

        notifyOnStateChanged(ClosedReason.NONE);

        // Only a manual start sets the default auto-stop time; the automatic resume keeps the
        // countdown that was left running. This takes mAutoStopTimerTaskLock while holding
        // mStateLock.
        if (!autoStop) {
          int AutoStopTimerTime =
              mGattClientService.getResources().getInteger(R.integer.speed_auto_stop_default_time);
          setAutoStopTimer(AutoStopTimerTime);
        }
      }
    }

    return true;
  }

  /**
   * The auto-stop timer is cleared before mStateLock is taken, and the watch is sent a null
   * more-alert even when measuring was already closed.
   */
  public void stopSpeedMeasurement(ClosedReason aReason) {
    if (aReason != ClosedReason.DISCONNECT) {
      setAutoStopTimer(0);
    }
    if (mLocationManager != null) {
      requestMoreAlert(null);
      synchronized (mStateLock) {
        if (mState != State.CLOSED) {
          mGattClientService.cancel("private/speed_timeout");
          mGattClientService.cancel("private/speed_update");
          mLocationManager.removeUpdates(mLocationListener);
          mState = State.CLOSED;
          mSpeed = 0;
          notifyOnStateChanged(aReason);
        }
      }
    }
  }

  /**
   * Remaining whole minutes of the auto-stop countdown, or 0 when none is set.
   */
  public int getAutoStopTimerTime() {
    synchronized (mAutoStopTimerTaskLock) {
      return mAutoStopTimerTask == null ? 0 : mAutoStopTimerTask.getCount();
    }
  }

  /**
   * Replaces any running countdown. A positive value first fires one minute later and then every
   * minute. Zero or less only cancels, and listeners get 0.
   */
  public void setAutoStopTimer(int aMinute) {
    synchronized (mAutoStopTimerTaskLock) {
      mAutoStopTimerTask = null;
      mGattClientService.cancel("private/speed_auto_stop");
      if (aMinute > 0) {
        mAutoStopTimerTask = new AutoStopTimerTask(aMinute);
        long timeToCount = TimeUnit.MINUTES.toMillis(1);
        mGattClientService.schedule(
            "private/speed_auto_stop", mAutoStopTimerTask, timeToCount, timeToCount);
      }
    }
    notifyOnAutoStopTimeChanged(aMinute <= 0 ? 0 : aMinute);
  }

  public State getState() {
    synchronized (mStateLock) {
      return mState;
    }
  }

  /**
   * Returns the raw stored speed converted to the chosen unit, without the display cutoff applied
   * by notifyOnUpdate.
   */
  public float getSpeed() {
    float speed = 0.0f;
    synchronized (mStateLock) {
      speed = mSpeed;
    }
    GshockplusPrefs.SpeedUnit unit = GshockplusPrefs.getSpeedUnit(mGattClientService);
    if (unit == GshockplusPrefs.SpeedUnit.MILES_PER_HOUR) {
      return GshockplusUtil.toMileFromKilometer(speed);
    }
    return speed;
  }

  public void addListener(IOnStateChangedListener aListener) {
    mListeners.add(aListener);
  }

  public void removeListener(IOnStateChangedListener aListener) {
    mListeners.remove(aListener);
  }

  private class UpdateTask implements Runnable {
    @Override public void run() {
      Log.d(Tag.OTHER, "UpdateTask run()");
      notifyOnUpdate();
    }
  }

  /**
   * Runs every second so that a silent provider is noticed; when no fix has arrived,
   * onLocationChanged cannot detect a gap itself.
   */
  private class TimeoutTask implements Runnable {
    @Override public void run() {
      Log.d(Tag.OTHER, "TimeoutTask run()");
      State state = State.CLOSED;
      long lastTime = 0;
      synchronized (mStateLock) {
        state = mState;
        lastTime = mLastTime;
      }
      if (state == State.MEASURING) {
        long currentTime = SystemClock.elapsedRealtime();
        long spendTime = currentTime - lastTime;
        // Uses the phone clock of the last accepted fix, so going more than 3000 ms with no fix
        // moves MEASURING to FAILURE and zeroes the speed. The lock recheck keeps a stop in
        // between from being overwritten.
        if (spendTime > MAX_TIME) {
          synchronized (mStateLock) {
            mSpeed = 0;
            if (mState == State.MEASURING) {
              mState = State.FAILURE;
              notifyOnStateChanged(ClosedReason.NONE);
            }
          }
        }
      }
    }
  }

  /**
   * Counts whole minutes down once a minute: a start value of 3 reaches 0 on the third run, which
   * stops measuring with REQUEST.
   */
  private class AutoStopTimerTask implements Runnable {
    private final AtomicInteger mCountDown;

    public AutoStopTimerTask(int aMinute) {
      mCountDown = new AtomicInteger(aMinute);
    }

    @Override public void run() {
      int count = mCountDown.decrementAndGet();
      Log.d(Tag.OTHER, "AutoStopTimerTask#run() count=" + count);
      if (count == 0) {
        mGattClientService.cancel("private/speed_auto_stop");
        stopSpeedMeasurement(ClosedReason.REQUEST);
      }
      // Listeners get the new count on every run, including 0 after the stop.
      notifyOnAutoStopTimeChanged(count);
    }

    public int getCount() {
      return mCountDown.get();
    }
  }
}
