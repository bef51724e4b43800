/*
 * Holds date ranges keyed by a DST rule number, read from a comma-separated file, and answers
 * whether an instant falls inside any range for a rule. Rows are loaded by loadDstRamadan
 * (downloaded file first, bundled asset as fallback) or by loadDstRamadanFromFile. Both parse
 * through load into 11-int arrays laid out by the INDEX_ constants. checkDstRamadanFile validates
 * a file on its own: it range-checks every field and compares per-column totals against a header
 * row. checkDstRamadanPeriod hands each loaded row to DstRules for cross-checking, and isRamadan
 * is the runtime query.
 */
package com.dradania.gshockplus.application;

import com.dradania.gshockplus.airdata.AirDataConfig.CheckFileResult;
import com.dradania.gshockplus.airdata.AirDataConfig.DstFile;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DstRamadan {
  /**
   * Number of comma-separated fields per row and length of each stored array; a line with more
   * fields has the extras ignored, one with fewer is rejected.
   */
  private static final int DST_RAMADAN_VALUE_LENGTH = 11;

  /**
   * Column positions shared by the file format and the stored arrays; months stay 1-based as in
   * the file and become Calendar's 0-based months only when a Calendar is filled.
   */
  private static final int INDEX_DST_RULE = 0;
  private static final int INDEX_START_YEAR = 1;
  private static final int INDEX_START_MONTH = 2;
  private static final int INDEX_START_DAY = 3;
  private static final int INDEX_START_HOUR = 4;
  private static final int INDEX_START_MINUTE = 5;
  private static final int INDEX_END_YEAR = 6;
  private static final int INDEX_END_MONTH = 7;
  private static final int INDEX_END_DAY = 8;
  private static final int INDEX_END_HOUR = 9;
  private static final int INDEX_END_MINUTE = 10;

  /**
   * Rows in file order after the header; one rule number may appear in several rows, one per
   * period. The list is kept as passed to the constructor.
   */
  private final List<int[]> mData;

  private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

  public DstRamadan(List<int[]> data) {
    this.mData = data;
  }

  /**
   * Returns true when time, seen in timeZone, lies strictly after a row's start (moved earlier by
   * adjustTimeMinute) and strictly before its end, for any row whose rule equals dstRule. The two
   * range calendars are reused across rows, and each iteration resets year through minute, so the
   * earlier shift does not accumulate. Seconds and milliseconds are zeroed once before the loop.
   * Example: a start of 2024-03-11 00:00 with adjustTimeMinute 60 gives a window opening at
   * 2024-03-10 23:00.
   */
  public boolean isRamadan(int dstRule, TimeZone timeZone, long time, int adjustTimeMinute) {
    Calendar localCal = TimeCorrectInfo.getCommonCalendar(timeZone, time);
    Calendar startCal = TimeCorrectInfo.getCommonCalendar(timeZone);
    startCal.set(Calendar.SECOND, 0);
    startCal.set(Calendar.MILLISECOND, 0);
    Calendar endCal = TimeCorrectInfo.getCommonCalendar(timeZone);
    endCal.set(Calendar.SECOND, 0);
    endCal.set(Calendar.MILLISECOND, 0);
    for (int[] data : mData) {
      if (dstRule == data[INDEX_DST_RULE]) {
        startCal.set(Calendar.YEAR, data[INDEX_START_YEAR]);
        // The -1 turns a file month into a Calendar month, e.g. 3 becomes MARCH (2).
        startCal.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1);
        startCal.set(Calendar.DAY_OF_MONTH, data[INDEX_START_DAY]);
        startCal.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
        startCal.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
        endCal.set(Calendar.YEAR, data[INDEX_END_YEAR]);
        endCal.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1);
        endCal.set(Calendar.DAY_OF_MONTH, data[INDEX_END_DAY]);
        endCal.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
        endCal.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);
        // 開始日時を調整時間分だけ前にずらして判定する
        startCal.setTimeInMillis(startCal.getTimeInMillis()
          - TimeUnit.MINUTES.toMillis(adjustTimeMinute));
        // The first matching row wins, and rows for other rules are never built. With no row for
        // dstRule, or an empty list, the result is false.
        if (isRamadan(localCal, startCal, endCal)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both bounds are exclusive: an instant exactly equal to the start or the end counts as outside.
   */
  private static boolean isRamadan(Calendar localCal, Calendar startCal, Calendar endCal) {
    if (localCal.after(startCal) && localCal.before(endCal)) {
      return true;
    }
    return false;
  }
  
  // 各データの期間を DstRules で検証する
  public boolean checkDstRamadanPeriod(DstRules dr){
    // Starts true, so an empty list passes. The calendars here are UTC rather than a zone, so the
    // file's wall-clock fields reach DstRules as UTC values, and each row's Arrays.toString text
    // goes along as its label. The loop stops at the first row DstRules rejects.
    boolean ret = true;

    Calendar startCal = TimeCorrectInfo.getCommonCalendarUTC();
    startCal.set(Calendar.SECOND, 0);
    startCal.set(Calendar.MILLISECOND, 0);
    Calendar endCal = TimeCorrectInfo.getCommonCalendarUTC();
    endCal.set(Calendar.SECOND, 0);
    endCal.set(Calendar.MILLISECOND, 0);
    for (int[] data : mData) {
      int dstRule = data[INDEX_DST_RULE];
      startCal.set(Calendar.YEAR, data[INDEX_START_YEAR]);
      startCal.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1);
      startCal.set(Calendar.DAY_OF_MONTH, data[INDEX_START_DAY]);
      startCal.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
      startCal.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
      endCal.set(Calendar.YEAR, data[INDEX_END_YEAR]);
      endCal.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1);
      endCal.set(Calendar.DAY_OF_MONTH, data[INDEX_END_DAY]);
      endCal.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
      endCal.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);
      if (dr.checkDstRamadanPeriod(dstRule, startCal, endCal, Arrays.toString(data))) {
      } else {
        ret = false;
        break;
      }
    }
    Log.d(Log.Tag.OTHER, "checkDstRamadanPeriod() ret="+ret);
    // Any rejection is reported as FORMAT_ERR in this log line.
    Log.d(Log.Tag.OTHER,
       "[VALD] " + DstFile.RAMADAN.getFileName() + ", result=" 
           + (ret ? CheckFileResult.SUCCESS : CheckFileResult.FORMAT_ERR));
    
    return ret;
  }

  /**
   * Returns an empty instance when the configured asset path is null. The downloaded file is read
   * only when the version says to use it and the file exists. The bundled asset is read whenever
   * nothing was loaded: a missing file, a read error before any row, or every row rejected. A read
   * error after some rows keeps those rows and skips the asset. IOException is logged, never
   * thrown.
   */
  public static DstRamadan loadDstRamadan(GshockplusApplicationBase base) {
    List<int[]> dstList = new ArrayList<int[]>();
    String assetsPath = base.getConfig().mDstRamadanFilePath;
    if (assetsPath != null) {
      if (base.getDstVersion().isUseDownloadFile()) {
        File file = DstFile.RAMADAN.getFile(base);
        if (file.exists()) {
          FileReader reader = null;
          try {
            reader = FileReader.createFromFile(file);
            load(reader, dstList);
          } catch (IOException e) {
            Log.w(Tag.OTHER, "catch:", e);
          } finally {
            if (reader != null) {
              reader.close();
            }
          }
        }
      }
      // Because of this emptiness check, asset rows are added only when the downloaded file
      // produced none, so the two sources never mix.
      if (dstList.isEmpty()) {
        FileReader tmpReader = null;
        try {
          tmpReader = FileReader.createFromAssets(base, assetsPath);
          load(tmpReader, dstList);
        } catch (IOException e) {
          Log.w(Tag.OTHER, "catch:", e);
        } finally {
          if (tmpReader != null) {
            tmpReader.close();
          }
        }
      }
    }
    return new DstRamadan(dstList);
  }

  /**
   * Same parsing with no asset fallback; a missing or unreadable file gives an empty instance,
   * whose isRamadan always returns false.
   */
  public static DstRamadan loadDstRamadanFromFile(GshockplusApplicationBase base, File file) {
    List<int[]> dstList = new ArrayList<int[]>();

    if (file.exists()) {
      FileReader reader = null;
      try {
        reader = FileReader.createFromFile(file);
        load(reader, dstList);
      } catch (IOException e) {
        Log.w(Tag.OTHER, "catch:", e);
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }

    return new DstRamadan(dstList);

  }

  /**
   * Appends parsed rows to out, skipping the first line unread as a header; in checkDstRamadanFile
   * that line holds column totals, not data. A short line, or any field Integer.parseInt rejects
   * (surrounding spaces included), drops only that line. No range checks happen here. IOException
   * from readLine propagates, with rows read so far already in out.
   */
  private static void load(FileReader reader, List<int[]> out) throws IOException {
    String line;
    boolean headerFlag = true;
    while ((line = reader.readLine()) != null) {
      if (headerFlag) {
        headerFlag = false;
        continue;
      }
      String[] value = line.split(",");
      if (value.length < DST_RAMADAN_VALUE_LENGTH) {
        Log.w(Tag.OTHER, "Unknown DST Ramadan data:" + line);
        continue;
      }
      try {
        // A fresh array per line, added only after all eleven fields parse, so a failure midway
        // adds nothing.
        int[] valueData = new int[DST_RAMADAN_VALUE_LENGTH];
        valueData[INDEX_DST_RULE] = Integer.parseInt(value[INDEX_DST_RULE]);
        valueData[INDEX_START_YEAR] = Integer.parseInt(value[INDEX_START_YEAR]);
        valueData[INDEX_START_MONTH] = Integer.parseInt(value[INDEX_START_MONTH]);
        valueData[INDEX_START_DAY] = Integer.parseInt(value[INDEX_START_DAY]);
        valueData[INDEX_START_HOUR] = Integer.parseInt(value[INDEX_START_HOUR]);
        valueData[INDEX_START_MINUTE] = Integer.parseInt(value[INDEX_START_MINUTE]);
        valueData[INDEX_END_YEAR] = Integer.parseInt(value[INDEX_END_YEAR]);
        valueData[INDEX_END_MONTH] = Integer.parseInt(value[INDEX_END_MONTH]);
        valueData[INDEX_END_DAY] = Integer.parseInt(value[INDEX_END_DAY]);
        valueData[INDEX_END_HOUR] = Integer.parseInt(value[INDEX_END_HOUR]);
        valueData[INDEX_END_MINUTE] = Integer.parseInt(value[INDEX_END_MINUTE]);
        out.add(valueData);
      } catch (NumberFormatException e) {
        Log.w(Tag.OTHER, "Unknown value:" + line, e);
      }
    }
  }

  // File Check
  public static boolean checkDstRamadanFile(File file) {
    // Validates without keeping any data and returns true only when the result ends as SUCCESS; a
    // missing file returns false at once.
    if (!file.exists()) {
      Log.w(Tag.OTHER, "checkDstRamadanFile() file is not found.");
      return false;
    }

    // Stays NO_DATA for an empty file or a file that cannot be opened, and both give false.
    CheckFileResult checkResult = CheckFileResult.NO_DATA;
    boolean ret = false;
    String line = null;
    try {
      FileReader reader = FileReader.createFromFile(file);
      try {
        // sum accumulates each column over the data rows; valueSizeInfo holds the header's
        // expected totals and stays -1 until the header is read.
        int[] sum = new int[DST_RAMADAN_VALUE_LENGTH];
        int[] valueSizeInfo = new int[DST_RAMADAN_VALUE_LENGTH];
        Arrays.fill(valueSizeInfo, -1);
        Arrays.fill(sum, 0);
        // The labeled block lets any per-field failure skip both the rest of the loop and the
        // total comparison at once.
        check: {
          boolean headerFlag = true;
          while ((line = reader.readLine()) != null) {
            String[] value = line.split(",");
            // Checked before header handling, so a short header also fails. This plain break only
            // leaves the loop; FORMAT_ERR then keeps the total comparison from running.
            if (value.length < DST_RAMADAN_VALUE_LENGTH) {
              Log.w(Tag.OTHER, "Unknown value:" + line);
              checkResult = CheckFileResult.FORMAT_ERR;
              break;
            }

            if (headerFlag) {
              headerFlag = false;
              // A non-numeric header field throws out of the block to the outer catch, which sets
              // FORMAT_ERR.
              valueSizeInfo[INDEX_DST_RULE] = Integer.parseInt(value[INDEX_DST_RULE]);
              valueSizeInfo[INDEX_START_YEAR] = Integer.parseInt(value[INDEX_START_YEAR]);
              valueSizeInfo[INDEX_START_MONTH] = Integer.parseInt(value[INDEX_START_MONTH]);
              valueSizeInfo[INDEX_START_DAY] = Integer.parseInt(value[INDEX_START_DAY]);
              valueSizeInfo[INDEX_START_HOUR] = Integer.parseInt(value[INDEX_START_HOUR]);
              valueSizeInfo[INDEX_START_MINUTE] = Integer.parseInt(value[INDEX_START_MINUTE]);
              valueSizeInfo[INDEX_END_YEAR] = Integer.parseInt(value[INDEX_END_YEAR]);
              valueSizeInfo[INDEX_END_MONTH] = Integer.parseInt(value[INDEX_END_MONTH]);
              valueSizeInfo[INDEX_END_DAY] = Integer.parseInt(value[INDEX_END_DAY]);
              valueSizeInfo[INDEX_END_HOUR] = Integer.parseInt(value[INDEX_END_HOUR]);
              valueSizeInfo[INDEX_END_MINUTE] = Integer.parseInt(value[INDEX_END_MINUTE]);
              continue;
            }
            int dstRule = -1;
            int startYear = -1;
            int startMonth = -1;
            int startDay = -1;
            int startHour = -1;
            int startMinute = -1;
            int endYear = -1;
            int endMonth = -1;
            int endDay = -1;
            int endHour = -1;
            int endMinute = -1;
            try {
              dstRule = Integer.parseInt(value[INDEX_DST_RULE]);
              startYear = Integer.parseInt(value[INDEX_START_YEAR]);
              startMonth = Integer.parseInt(value[INDEX_START_MONTH]);
              startDay = Integer.parseInt(value[INDEX_START_DAY]);
              startHour = Integer.parseInt(value[INDEX_START_HOUR]);
              startMinute = Integer.parseInt(value[INDEX_START_MINUTE]);
              endYear = Integer.parseInt(value[INDEX_END_YEAR]);
              endMonth = Integer.parseInt(value[INDEX_END_MONTH]);
              endDay = Integer.parseInt(value[INDEX_END_DAY]);
              endHour = Integer.parseInt(value[INDEX_END_HOUR]);
              endMinute = Integer.parseInt(value[INDEX_END_MINUTE]);
              // Totals are added before the range checks; any failing check ends validation, so
              // the partial totals are never compared.
              sum[INDEX_DST_RULE] += dstRule;
              sum[INDEX_START_YEAR] += startYear;
              sum[INDEX_START_MONTH] += startMonth;
              sum[INDEX_START_DAY] += startDay;
              sum[INDEX_START_HOUR] += startHour;
              sum[INDEX_START_MINUTE] += startMinute;
              sum[INDEX_END_YEAR] += endYear;
              sum[INDEX_END_MONTH] += endMonth;
              sum[INDEX_END_DAY] += endDay;
              sum[INDEX_END_HOUR] += endHour;
              sum[INDEX_END_MINUTE] += endMinute;

              // Ranges checked: rule 1–40, years 2000–2099, month 1–12, day 1–31 regardless of
              // month (so 31 February passes), hour 0–23, minute 0–59. Start and end are not
              // compared with each other.
              if (!(1 <= dstRule && 40 >= dstRule)) {
                Log.w(Tag.OTHER, "invalid dst-rule:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(2000 <= startYear && 2099 >= startYear)) {
                Log.w(Tag.OTHER, "invalid start-year:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(1 <= startMonth && 12 >= startMonth)) {
                Log.w(Tag.OTHER, "invalid start-month:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(1 <= startDay && 31 >= startDay)) {
                Log.w(Tag.OTHER, "invalid start-day:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(0 <= startHour && 23 >= startHour)) {
                Log.w(Tag.OTHER, "invalid start-hour:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(0 <= startMinute && 59 >= startMinute)) {
                Log.w(Tag.OTHER, "invalid start-minute:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(2000 <= endYear && 2099 >= endYear)) {
                Log.w(Tag.OTHER, "invalid end-year:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(1 <= endMonth && 12 >= endMonth)) {
                Log.w(Tag.OTHER, "invalid end-month:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(1 <= endDay && 31 >= endDay)) {
                Log.w(Tag.OTHER, "invalid end-day:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(0 <= endHour && 23 >= endHour)) {
                Log.w(Tag.OTHER, "invalid end-hour:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
              if (!(0 <= endMinute && 59 >= endMinute)) {
                Log.w(Tag.OTHER, "invalid end-minute:" + line);
                checkResult = CheckFileResult.FORMAT_ERR;
                break check;
              }
            } catch (NumberFormatException e) {
              Log.w(Tag.OTHER, "Unknown value:" + line, e);
              checkResult = CheckFileResult.FORMAT_ERR;
              break check;
            }
          }
          // Runs only after a header was read and no row failed. Example: two rows with rules 5
          // and 7 need 12 in the header's rule column. A file with only a header needs every
          // header field to be 0. Any mismatched column gives SIZE_CHECK_ERR.
          if ((valueSizeInfo[0] != -1)
              && (checkResult != CheckFileResult.FORMAT_ERR)) {
            boolean sizeCheck = true;
            for (int i = 0; i < DST_RAMADAN_VALUE_LENGTH; i++) {
              sizeCheck &= (valueSizeInfo[i] == sum[i]);
            }
        
            checkResult = sizeCheck ? CheckFileResult.SUCCESS : CheckFileResult.SIZE_CHECK_ERR;
        
            if (!sizeCheck) {
              Log.w(Tag.OTHER,
                  "checkDstRamadanFile size=" + Arrays.toString(valueSizeInfo) + ", count=" + Arrays.toString(sum));
            }
          }
        }
      } catch (NumberFormatException e) {
        Log.w(Tag.OTHER, "Unknown value:" + line, e);
        checkResult = CheckFileResult.FORMAT_ERR;
      } catch (IOException e) {
        // A read error lands here with checkResult still NO_DATA, because every failure path
        // leaves the loop first, so the method returns false.
        Log.w(Tag.OTHER, "catch:", e);
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    } catch (IOException e) {
      // Reached when createFromFile throws, leaving NO_DATA and a false result.
      Log.w(Tag.OTHER, "catch:", e);
    }

    ret = (checkResult == CheckFileResult.SUCCESS);
    
    Log.d(Log.Tag.OTHER, "checkDstRamadanFile() ret="+ret);
    Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkResult);

    return ret;
  }
  
}
