package com.veltevia.ads.models.rules;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caps impressions of one canvas within a repeating time window, keeping counts across restarts
 * through serialized state.
 */
public class ImpressionFrequencyCapRule extends Rule {

  //Keys for parsing JSON rules
  private final String KEY_MAX = "max"; //Maximum count
  private final String KEY_TIMEFRAME = "timeframe"; //Time frame
  private final String KEY_MIN_CANVAS_FOR_IMPRESSION = "impc"; //The canvas needed for an impression
  private final String KEY_MIN_TIME_FOR_IMPRESSION = "impt"; //The view time needed to make impression

  //Keys for archiving state data
  private final String KEY_CURRENT_IMPRESSIONS = "curImp"; //Current impressions in time frame
  private final String KEY_CURRENTTIMECAP = "curCap"; //Current time frame cap.  If this is reached, impressions are reset

  private long maxImpressions; //How many impressions we're allowed in the current time frame

  private long timeFrame; //How long the impression buckets are kept before reset (in seconds)

  private long canvasToCountImpression; //What canvas view to trigger an impression
  private long canvasViewTimeNeededToCountImpression; //How much time was spent on the canvas we were looking at before an impression is recorded

  private long currentImpressions; //Current number of impressions in the current time frame
  private long currentTimeFrameCap; //The time in the future when the current time frame will end (cap)

  public ImpressionFrequencyCapRule(JSONObject ruleDefinition) throws JSONException {

    this.maxImpressions = ruleDefinition.getLong(KEY_MAX);
    this.timeFrame = ruleDefinition.getLong(KEY_TIMEFRAME);
    this.currentImpressions = 0; //Always start at 0 current impressions
    this.currentTimeFrameCap = 0; //Always start at 0 since we have no prior data

    // Missing keys give 0, so canvas 0 with any view time counts as an impression.
    this.canvasToCountImpression = ruleDefinition.optLong(KEY_MIN_CANVAS_FOR_IMPRESSION);
    this.canvasViewTimeNeededToCountImpression = ruleDefinition.optLong(KEY_MIN_TIME_FOR_IMPRESSION);
  }

  private void checkIfBucketNeedsReset() {
    // A timeframe of 0 disables resets, making max a lifetime cap. Otherwise the first check after
    // the cap passes opens a new window, e.g. now 1000 s with timeframe 3600 gives cap 4600.
    if(timeFrame != 0 && System.currentTimeMillis() / 1000 > currentTimeFrameCap) {
      //Time frame over.  Start a new time frame and reset
      currentTimeFrameCap = (System.currentTimeMillis() / 1000) + timeFrame;
      currentImpressions = 0;
    }
  }

  @Override
  public boolean doesFollow() {
    // Reset first so an expired window's count doesn't block a new one.
    checkIfBucketNeedsReset();
    return currentImpressions < maxImpressions;
  }

  @Override
  public void onCanvasClose(int canvasClosed, long timeViewed) {
    if(canvasClosed == canvasToCountImpression && timeViewed >= canvasViewTimeNeededToCountImpression) {
      // Resetting before incrementing keeps a late impression from being added to an expired
      // window's count.
      checkIfBucketNeedsReset();
      currentImpressions++; //Rule was satisfied.  Increase current impression count
    }
  }

  @Override
  public void applyStateData(JSONObject stateData) {
    try {
      // If either key is missing, both values return to 0 so the count and window never come from
      // different saves.
      currentImpressions = stateData.getLong(KEY_CURRENT_IMPRESSIONS);
      currentTimeFrameCap = stateData.getLong(KEY_CURRENTTIMECAP);
    } catch(JSONException e) {
      e.printStackTrace();
      currentImpressions = 0;
      currentTimeFrameCap = 0;
    }
  }

  @Override
  public JSONObject serializeRuleInstanceState() {
    JSONObject serObj = new JSONObject();
    try {
      serObj.put(KEY_CURRENT_IMPRESSIONS, currentImpressions);
      serObj.put(KEY_CURRENTTIMECAP, currentTimeFrameCap);
      // Written for completeness; applyStateData reads only the count and cap.
      serObj.put(KEY_MIN_CANVAS_FOR_IMPRESSION, canvasToCountImpression);
      serObj.put(KEY_MIN_TIME_FOR_IMPRESSION, canvasViewTimeNeededToCountImpression);
    } catch(Exception e) {
      Log.e("VelteVia", "Error serializing rule instance state", e);
    }

    return serObj;
  }

  @Override
  public void resetInstanceState__FOR_TEST() {
    currentImpressions = 0;
    currentTimeFrameCap = 0;

    super.resetInstanceState__FOR_TEST();
  }
}
