package com.veltevia.ads.models.rules;

import android.util.Log;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocks display during listed day/hour slots: a rule passes unless the current day and hour
 * appear in the "y" entries.
 */
public class DayHourRule extends Rule {

  private final String KEY_RELATIVE_TIME = "z";
  private final String KEY_DAYS_HOURS = "y";

  private final String PUBLISHER_TIME_IDENTIFIER = "p";
  private final String USER_TIME_IDENTIFIER = "u";

  private String relativeTimeIdentifier; //Which time zone this object is relative to
  private SparseArray<HashSet<Integer>> dayHourConstraintData; //Contains list of constrained days and hours

  public DayHourRule(JSONObject ruleDefinition) throws JSONException {
    this.relativeTimeIdentifier = ruleDefinition.getString(KEY_RELATIVE_TIME);
    JSONArray daysAndHoursArray = ruleDefinition.getJSONArray(KEY_DAYS_HOURS);

    parseDaysAndHours(daysAndHoursArray, relativeTimeIdentifier);
  }

  /**
   * Converts an int representing the day of week sent to us from the server,
   * into an int that represents the correct day of week in Java. The server
   * starts from 0 with Monday first, while Java's Calendar constants start
   * with Sunday.
   *
   * @param serverDayOfWeekInt The day of the week as sent by the server
   * @return The day of the week converted to the value expected for Java, or -1 if invalid
   */
  private int convertServerDayOfWeekToJavaDayOfWeek(int serverDayOfWeekInt) {
    int javaDayOfWeek;

    switch(serverDayOfWeekInt) {
      case 0: javaDayOfWeek = Calendar.MONDAY; break;
      case 1: javaDayOfWeek = Calendar.TUESDAY; break;
      case 2: javaDayOfWeek = Calendar.WEDNESDAY; break;
      case 3: javaDayOfWeek = Calendar.THURSDAY; break;
      case 4: javaDayOfWeek = Calendar.FRIDAY; break;
      case 5: javaDayOfWeek = Calendar.SATURDAY; break;
      case 6: javaDayOfWeek = Calendar.SUNDAY; break;
      default: {
        Log.e("VelteVia", "Invalid day of the week to convert", new NumberFormatException("Number " + serverDayOfWeekInt + " for day of week invalid.  Must be [0-6]"));
        javaDayOfWeek = -1;
        break;
      }
    }

    return javaDayOfWeek;
  }

  /**
   * Replaces any previous constraint map; the time-zone argument is not used here.
   */
  void parseDaysAndHours(JSONArray dayHourJSON, String relTimeIdent) throws JSONException {
    dayHourConstraintData = new SparseArray<HashSet<Integer>>();

    for(int i = 0; i < dayHourJSON.length(); i++) {
      // Each entry is "day-hour", e.g. "0-13" means Monday at 13:00. A missing dash or non-number
      // throws and aborts the constructor.
      String[] dayHourData = dayHourJSON.getString(i).split("-");
      // A server day outside 0-6 becomes -1, which no Calendar day matches, so that entry never
      // blocks anything.
      int dayOfWeek = convertServerDayOfWeekToJavaDayOfWeek(Integer.parseInt(dayHourData[0]));
      int hourInDay = Integer.parseInt(dayHourData[1]);

      // Several entries for the same day share one hour set; duplicates collapse in the HashSet.
      HashSet<Integer> hourMapping = dayHourConstraintData.get(dayOfWeek);
      if(hourMapping == null) {
        hourMapping = new HashSet<Integer>();
        dayHourConstraintData.append(dayOfWeek, hourMapping);
      }

      hourMapping.add(hourInDay);
    }
  }

  @Override
  public boolean doesFollow() {
    // Defaults to passing, so missing data or an unknown zone identifier lets the canvas show.
    boolean doesFollow = true;

    if(dayHourConstraintData == null) {
      Log.w("VelteVia", "Day hour rule has no defined constraints.");
    } else if(relativeTimeIdentifier == null) {
      Log.w("VelteVia", "Day hour rule has no defined relative time identifier.");
    } else {
      Calendar thisMagicMoment;
      if(relativeTimeIdentifier.equals(PUBLISHER_TIME_IDENTIFIER)) {
        // "p" evaluates in GMT, "u" in the device's default zone; the same entry can block a
        // different real hour depending on which is set.
        thisMagicMoment = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      } else if(relativeTimeIdentifier.equals(USER_TIME_IDENTIFIER)) {
        thisMagicMoment = Calendar.getInstance(TimeZone.getDefault());
      } else {
        Log.w("VelteVia", "Day hour rule has zone identifier not equal to p or u.  Instead, it is set to " + relativeTimeIdentifier);
        return doesFollow;
      }

      int thisMagicDayOfWeek;
      int thisMagicHour;

      //These if else blocks are for unit tests, as we cannot force the rule to evaluate a specific hour
      //Outside of unit test, the else would execute
      if(useUnitTestDate) {
        // Test values must already be Calendar constants (Sunday is 1), not server-style 0-6 days.
        thisMagicDayOfWeek = unitTestWeekDay;
        thisMagicHour = unitTestHour;
      } else {
        thisMagicDayOfWeek = thisMagicMoment.get(Calendar.DAY_OF_WEEK);
        thisMagicHour = thisMagicMoment.get(Calendar.HOUR_OF_DAY);
      }

      HashSet<Integer> hourMapping = dayHourConstraintData.get(thisMagicDayOfWeek);
      if(hourMapping != null) {
        // Hours compare against HOUR_OF_DAY, so entries are expected in 0-23.
        if(hourMapping.contains(thisMagicHour)) {
          doesFollow = false;
        }
      }
    }

    return doesFollow;
  }

  //Never archive state data for day hour rules
  @Override
  public JSONObject serializeRuleInstanceState() {
    return new JSONObject();
  }

  //Values for holding unit test day and date.  Never used outside of unit tests!
  private int unitTestHour;
  private int unitTestWeekDay;
  private boolean useUnitTestDate = false; //Setting unit test hour sets this to true.  Reset state should set to false

  @Override
  public void resetInstanceState__FOR_TEST() {
    useUnitTestDate = false;
    super.resetInstanceState__FOR_TEST();
  }

  public void setWeekdayAndHour__FOR_TEST(int weekDay, int hour) {
    useUnitTestDate = true;
    unitTestHour = hour;
    unitTestWeekDay = weekDay;
  }
}
