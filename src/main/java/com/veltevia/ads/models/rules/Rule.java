package com.veltevia.ads.models.rules;

import org.json.JSONObject;

/**
 * Base class for one display condition; subclasses override the hooks they need and must serialize
 * their state.
 */
public abstract class Rule {

  /**
   * Checks to see if this rule allows the item to be shown.
   * @return True if this follows and the canvas being passed in can be shown
   */
  public abstract boolean doesFollow();

  /**
   * Called when the user has started an engagement flow.
   */
  public void onStartEngagementFlow() {
    //Called when we started an engagement flow.
  }

  /**
   * Called when the user has taken an action on the passed in canvas with the passed in time.
   * Useful for frequency capping and cases where you need to know the state of an action on a canvas.
   * @param canvasClosed The Id of the canvas that was closed
   * @param timeViewed The time they spent on that canvas
   */
  public void onCanvasClose(int canvasClosed, long timeViewed) {
    //Called when the canvas is closed with the argument being the canvas identifier
    //and the seconds they spent on it.
  }

  /**
   * Serializes the data that represents the instance data for this object.
   * This is usually organized into a JSONObject and then serialized.  It
   * is intended to be used for things like frequency capping, in which only
   * runtime data about a single user (not rule criteria from server).
   * Value must be output in a JSONObject that can be fixed up later into a
   * JSONArray.
   *
   * @return JSONObject representing instance data
   */
  public abstract JSONObject serializeRuleInstanceState();

  /**
   * Takes a JSONObject of instance data which is a dump of the given
   * rule object when serializeRuleInstanceState is called.  This
   * method is used to "revive" the rule to continue tracking frequency
   * caps, etc. when the application is unloaded.
   * @param stateData The data to apply
   */
  public void applyStateData(JSONObject stateData) {
    //This method should take the data producing by serializeRuleInstanceState
    //and apply it to itself to continue processing.
  }

  /**
   * UNIT TEST ONLY
   * Resets the state of this object.  Mainly frequency caps, etc.
   */
  public void resetInstanceState__FOR_TEST() {
    //Resets instance state of a rule.  Should be done for unit tests
  }

}
