package com.veltevia.ads.models.rules;

import android.content.Context;
import android.util.Log;

import com.veltevia.ads.managers.VelteViaImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All rules for one content id; the content shows only when every known rule passes.
 */
public class Rules {

  private final String DISK_ARCHIVE_KEY_INSTANCE_STATES = "s";

  protected String identifier; //The name or identifier that defines which piece of content these belong to

  protected Rule[] _currentRules; //The current rules that define whether or not a Rule can be shown

  public static final String RULES_PATH = "velteVia_rules"; //Where the rules are stored to flash
  public static final String FILE_NAME_PREFIX = "rules_";
  public static final String FILE_NAME_EXT = ".json";

  /**
   * Constructs a Rules class for the given campaign.
   * @param newRulesDefinitions The rule definitions
   * @param identifier The name of this content.  Either the screen name or canvas id
   */
  public Rules(JSONArray newRulesDefinitions, String identifier) {
    // A null definition leaves the identifier null and loads no archived state.
    if(newRulesDefinitions == null) {
      //Set up an empty state
      this._currentRules = new Rule[0];
    } else {
      this.identifier = identifier;
      parseRules(newRulesDefinitions);

      //Grab the current state
      reloadRulesStates();
    }
  }

  private void reloadRulesStates() {
    try {
      JSONObject unarchivedInstanceData = VelteViaImpl.getInstance().unarchiveJSON(getFileName(), RULES_PATH, true, false);
      if(unarchivedInstanceData != null) {
        JSONArray oldRulesStates = getStateDataFromInstanceData(unarchivedInstanceData);

        // States are matched by array position, so the archive is only valid while the rule order
        // stays the same.
        applyStateData(oldRulesStates);
      }
    } catch(Exception e) {
      Log.e("VelteVia", "Error reloading rule states.  Archived state data will not be used.", e);
    }
  }

  private void parseRules(JSONArray newRulesDefinitions) {
    try {
      // Unknown types leave null slots, keeping indexes lined up with the stored states.
      this._currentRules = new Rule[newRulesDefinitions.length()];
      for(int i = 0; i < newRulesDefinitions.length(); i++) {
        JSONObject nextRuleObj = newRulesDefinitions.getJSONObject(i);
        String ruleType = nextRuleObj.getString("type"); //This is required.  No worky without it

        //Create rule.  Unknown types leave a null entry
        if(ruleType.equals("impressions")) {
          _currentRules[i] = new ImpressionFrequencyCapRule(nextRuleObj);
        } else if(ruleType.equals("time")) {
          _currentRules[i] = new DayHourRule(nextRuleObj);
        } else if(ruleType.equals("reqnet")) {
          _currentRules[i] = new RequireNetworkConnectionRule(nextRuleObj);
        } else {
          Log.w("VelteVia", "Unknown rule type.  Type specified was: " + ruleType);
        }
      }
    } catch(Exception e) {
      Log.e("VelteVia", "Error parsing rules", e);
      // Any parse failure drops every rule, so the content is then always allowed.
      _currentRules = new Rule[0];
    }
  }

  private void applyStateData(JSONArray rulesStates) {
    for(int i = 0; i < _currentRules.length; i++) {
      try {
        // Null slots left by unknown rule types are skipped, so later rules still get their state.
        if(_currentRules[i] != null)
          _currentRules[i].applyStateData(rulesStates.getJSONObject(i));
      } catch(JSONException e) {
        Log.w("VelteVia", "State data could not be applied to rule", e);
        e.printStackTrace();
      }
    }
  }

  private JSONArray getStateDataFromInstanceData(JSONObject instanceData) throws JSONException {
    return instanceData.getJSONArray(DISK_ARCHIVE_KEY_INSTANCE_STATES);
  }

  private String getFileName() {
    return FILE_NAME_PREFIX + identifier + FILE_NAME_EXT;
  }

  /**
   * Serializees the instance data associated with the current state of the rules
   * to flash so it can be reloaded if needed later
   */
  public void archiveInstanceStateData() {

    try {
      JSONObject archiveObj = new JSONObject();
      JSONArray allStatesSerialized = new JSONArray();
      for(int i = 0; i < _currentRules.length; i++) {
        // A null slot archives an empty state, keeping the later states at their positions.
        JSONObject nextParamObj = _currentRules[i] != null ? _currentRules[i].serializeRuleInstanceState() : new JSONObject();
        allStatesSerialized.put(nextParamObj);
      }
      archiveObj.put(DISK_ARCHIVE_KEY_INSTANCE_STATES, allStatesSerialized);

      // The file is named from the identifier, so two Rules with the same id overwrite each
      // other's state.
      File file = new File(VelteViaImpl.applicationContext.getDir(RULES_PATH, Context.MODE_PRIVATE), getFileName());
      FileWriter writer = new FileWriter(file);
      BufferedWriter out = new BufferedWriter(writer);
      try { out.write(archiveObj.toString()); } finally { out.close(); }
    } catch(Exception e) {
      Log.e("VelteVia", "Error archiving rules for object with id " + identifier, e);
    }
  }

  public boolean doesFollow() {
    boolean does_follow = true;
    for(int i = 0; i < _currentRules.length; i++) {
      //Skip entries left empty by unknown rule types
      if(_currentRules[i] != null && !_currentRules[i].doesFollow()) {
        does_follow = false;
        break;
      }
    }
    return does_follow;
  }

  public void onStartEngagementFlow() {
    for(int i = 0; i < _currentRules.length; i++) {
      if(_currentRules[i] != null) {
        _currentRules[i].onStartEngagementFlow();
      }
    }
  }

  public void onCanvasClose(int canvasClosed, long timeViewed) {
    for(int i = 0; i < _currentRules.length; i++) {
      if(_currentRules[i] != null) {
        _currentRules[i].onCanvasClose(canvasClosed, timeViewed);
      }
    }
  }

  public void resetInstanceState__FOR_TEST() {
    //Remove cached rules states for tests
    VelteViaImpl.getInstance().deleteFile__FOR_TEST(getFileName(), Rules.RULES_PATH);

    for(int i = 0; i < _currentRules.length; i++) {
      // Skips the null slots left by unknown rule types.
      if(_currentRules[i] != null)
        _currentRules[i].resetInstanceState__FOR_TEST();
    }
  }

  public Rule[] getCurrentRules__FOR_TEST() {
    return _currentRules;
  }

  @Override
  public String toString() {
    String description;

    if(_currentRules == null) {
      description = "NULL";
    } else {
      StringBuilder builder = new StringBuilder();
      builder.append("Rules for id " + identifier + "\n");

      for(int i = 0; i < _currentRules.length; i++) {
        if(_currentRules[i] != null) {
          builder.append(_currentRules[i].toString());
        } else {
          builder.append("null");
        }
        builder.append("\n");
      }
      description = builder.toString();
    }

    return description;
  }
}
