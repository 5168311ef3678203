package com.veltevia.ads.models.rules;

import com.veltevia.ads.managers.VelteViaImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule that only shows canvases if the user's network connection state
 * (cell, wifi or none) is one of the allowed types.
 */
public class RequireNetworkConnectionRule extends Rule {

  //Rule parsing
  private final String KEY_CONNECTION_OPTIONS = "n";

  private final String ALLOW_CELL_OPTION_STRING = "cell";
  private final String ALLOW_WIFI_OPTION_STRING = "wifi";
  private final String ALLOW_NONE_OPTION_STRING = "none";

  private boolean allow_cell = false;
  private boolean allow_wifi = false;
  private boolean allow_none = false;

  public RequireNetworkConnectionRule(JSONObject ruleDefinition) throws JSONException {
    if(ruleDefinition != null) {
      JSONArray allowedTypes = ruleDefinition.optJSONArray(KEY_CONNECTION_OPTIONS);

      if(allowedTypes == null || allowedTypes.length() < 1) {
        throw new JSONException("Require network connection json was null");
      } else {

        for (int i = 0; i < allowedTypes.length(); i++) {
          String rawAllow = allowedTypes.getString(i);

          if (rawAllow == null) {
            throw new JSONException("Required connection type was null");
          } else if (rawAllow.equals(ALLOW_CELL_OPTION_STRING)) {
            allow_cell = true;
          } else if (rawAllow.equals(ALLOW_WIFI_OPTION_STRING)) {
            allow_wifi = true;
          } else if (rawAllow.equals(ALLOW_NONE_OPTION_STRING)) {
            allow_none = true;
          }
        }
      }
    } else {
      throw new JSONException("Require network connection json was null");
    }
  }

  @Override
  public boolean doesFollow() {
    // When no flag is set, the rule never passes.
    boolean doesFollow = false;

    // Each branch covers one combination of the three flags; "none" means no network is available.
    if(allow_cell && allow_wifi && allow_none) {
      //All networks allowed
      doesFollow = true;
    } else if(allow_cell && allow_wifi && !allow_none) {
      //All networks allowed, but we need network
      doesFollow = VelteViaImpl.getInstance().isNetworkAvailable();
    } else if(allow_cell && !allow_wifi && allow_none) {
      //All states allowed, except for when we have a wifi network

      //If network isn't available -- go for it
      //If network is available and it's not wifi -- go for it
      if(!VelteViaImpl.getInstance().isNetworkAvailable() ||
              VelteViaImpl.getInstance().isNetworkAvailableOnlyThroughMobile()) {
        doesFollow = true;
      }
    } else if(!allow_cell && allow_wifi && allow_none) {
      //All networks allowed, except for when we have a mobile network

      //If network isn't available -- go for it
      //If network is available and it's wifi -- go for it
      if(!VelteViaImpl.getInstance().isNetworkAvailable() || VelteViaImpl.isWifiConnected()) {
        doesFollow = true;
      }
    } else if(!allow_cell && allow_wifi && !allow_none) {
      //Only allow on wifi and only if we're wifi
      doesFollow = VelteViaImpl.isWifiConnected();
    } else if(!allow_cell && !allow_wifi && allow_none) {
      //Allow only when there is not a network
      doesFollow = !VelteViaImpl.getInstance().isNetworkAvailable();
    } else if(allow_cell && !allow_wifi && !allow_none) {
      //Only allow when on a mobile network
      doesFollow = VelteViaImpl.getInstance().isNetworkAvailableOnlyThroughMobile();
    }

    return doesFollow;
  }

  //Never archive state data for network rules
  @Override
  public JSONObject serializeRuleInstanceState() {
    return new JSONObject();
  }

  public void set_allow_cell_FOR_TEST(boolean allow) {
    allow_cell = allow;
  }

  public void set_allow_wifi_FOR_TEST(boolean allow) {
    allow_wifi = allow;
  }

  public void set_allow_none_FOR_TEST(boolean allow) {
    allow_none = allow;
  }

  public boolean get_allow_cell_FOR_TEST() {
    return allow_cell;
  }

  public boolean get_allow_wifi_FOR_TEST() {
    return allow_wifi;
  }

  public boolean get_allow_none_FOR_TEST() {
    return allow_none;
  }
}
