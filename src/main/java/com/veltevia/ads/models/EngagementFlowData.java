/*
 * Parses one engagement flow from a JSON object with short keys into typed fields: type, canvases,
 * id, rules array, custom data, placement, time window and version. getFlowData writes the same
 * fields back under the same keys. The constructor builds one EngagementCanvasData per entry of
 * "c" and throws on null input or an empty canvas array. Static test hooks, set through
 * setupVersioningUnitTest before construction, shift the version of any flow whose placement is
 * listed, and pass the same increment to each of its canvases.
 */
package com.veltevia.ads.models;

import android.util.Log;

import com.veltevia.ads.enums.EngagementFlowType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data class for engagement flows 
 *
 */
public class EngagementFlowData
{
    private String _version;
    private EngagementFlowType _flowType;
    private ArrayList<EngagementCanvasData> _canvases;
    private String _flowID;
    private JSONArray rulesDefinitions;
    /**
     * Kept as received so getFlowData can write the "d" object back unchanged.
     */
    private JSONObject _customDataRaw;
    /**
     * Stays null when "d" is absent, so callers of getCustomData must handle null.
     */
    private HashMap<String, String> _customData;
    private String _supportedPlacementID;
    
    private long _startTimestamp;
    private long _endTimestamp;    
    public boolean isPreview = false;
    
    /**
     * When non-null, flows whose placement id is in this list get their version shifted by
     * incrementer__FOR_TEST during construction.
     */
    static ArrayList<String> placementsUnderVersioningTest = null;
    static int incrementer__FOR_TEST = 0;
    
    public EngagementFlowData(JSONObject rawObj) throws Exception
    {
        if(rawObj == null)
        {
            throw new Exception("Cannot create Engagement Flow with null data");
        }
        
        // getString and getJSONArray throw when their key is missing, so "t", "c", "i" and "n" are
        // required and any of them being absent aborts construction; "f", "d", "b", "e" and "v"
        // are optional.
        String type = rawObj.getString("t");
        _flowType = EngagementFlowType.GetTypeFromString(type);
        
        _canvases = new ArrayList<EngagementCanvasData>();
        JSONArray canvasArray = rawObj.getJSONArray("c");
        if(canvasArray == null || canvasArray.length()<=0)
        {
            throw new Exception("Cannot create Engagement Flow no canvases");
        }
        
        for(int i=0; i< canvasArray.length(); i++)
        {
            // An exception from any single canvas propagates and aborts the whole flow, so a flow
            // never holds a partial canvas list.
            EngagementCanvasData canvasData = new EngagementCanvasData(canvasArray.getJSONObject(i));
            _canvases.add(canvasData);     
        }
        
        _flowID = rawObj.getString("i");
        rulesDefinitions = rawObj.optJSONArray("f");
        
        _customDataRaw = rawObj.optJSONObject("d");
        if(_customDataRaw != null)
        {
            _customData = new HashMap<String, String>();
            Iterator<String> it = _customDataRaw.keys();
            while(it.hasNext())
            {
                String key = it.next();
                
                // Values are stored as the strings getString returns, so the map is always String
                // to String.
                _customData.put(key, _customDataRaw.getString(key));
            }
        }
          
        _supportedPlacementID = rawObj.getString("n");
        // optLong yields 0 when "b" or "e" is absent or not numeric.
        _startTimestamp = rawObj.optLong("b");
        _endTimestamp = rawObj.optLong("e");
        // A missing "v" becomes the empty string rather than null.
        _version = rawObj.has("v") ? rawObj.getString("v") : "";
        

        // Special code to allow testing of cache version handling
        // If this flow ID is being tesetd for cache version hadnling
        // change its version
        if(placementsUnderVersioningTest != null && placementsUnderVersioningTest.contains(_supportedPlacementID))
        {
            if(_version != null && _version.equals("") == false)
            {                
                // Example: version "3" with increment 2 becomes "5"; a non-numeric version makes
                // parseInt throw and aborts construction.
                int v = Integer.parseInt(_version);
                _version = Integer.toString(v + incrementer__FOR_TEST);
            }
            else
            {
                // An empty version becomes the increment itself, e.g. "2" for increment 2.
                _version = Integer.toString(incrementer__FOR_TEST);
            }
            
            for(int i=0; i<_canvases.size(); i++)
            {
                _canvases.get(i).setVersionIncrement__FOR_TEST(incrementer__FOR_TEST);
            }
        }
        // End special code
    }
    
    public String getFlowID()
    {
        return _flowID;
    }
    
    public EngagementFlowType getFlowType()
    {
        return _flowType;
    }    
    
    public String getSupportedPlacementID()
    {
        return _supportedPlacementID;
    }    
    
    public ArrayList<EngagementCanvasData> getCanvasData()
    {
        return _canvases;
    }
    
    public long getStartTimestamp()
    {
        return _startTimestamp;
    }
    
    public long getEndTimestamp()
    {
        return _endTimestamp;
    }
    
    public HashMap<String, String> getCustomData()
    {
        return _customData;
    }
    
    public JSONArray getRulesDefinitions()
    {
        return rulesDefinitions;
    }
    
    public String getVersion()
    {
        return _version;
    }
    
    /**
     * Returns null for preview flows and on any error while building the object; otherwise the
     * keys match those the constructor reads, so the result can be parsed again.
     */
    public JSONObject getFlowData()
    {
        JSONObject ret = null;
        
        if(isPreview)
        {
            return null;
        }
        
        try
        {
            ret = new JSONObject();
            ret.put("i", _flowID);
            ret.put("t", _flowType.getValue());
            ret.put("n", _supportedPlacementID);
            ret.put("b", _startTimestamp);
            ret.put("e", _endTimestamp);
            ret.put("f", this.rulesDefinitions);
            ret.put("d", _customDataRaw);
            ret.put("v", _version);
            
            JSONArray canvasJsonData = new JSONArray();            
            for(EngagementCanvasData canvas : _canvases)
            {                
                // Null canvases are skipped, so the serialized "c" array can be shorter than the
                // canvas list.
                if(canvas != null)
                {                    
                    canvasJsonData.put(canvas.getCanvasData());
                }
            }
            
            ret.put("c", canvasJsonData);
        }
        catch(Exception e)
        {
            Log.e("VelteVia", "Error seralizing data for engagement flow with id" + _flowID, e);
            ret = null;
        }
        
        return ret;
    }
    
    /**
     * Takes effect only for flows constructed afterwards, because the constructor reads these
     * statics; the list is stored as given, not copied here.
     */
    public static void setupVersioningUnitTest(ArrayList<String> placements, int increment)
    {
        incrementer__FOR_TEST = increment;
        placementsUnderVersioningTest = placements;
    }
}
