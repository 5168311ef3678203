/*
 * Runs one engagement flow: it holds the parsed flow data, its UI canvases and a Rules object
 * built from the flow's rules definitions, and shows the canvases one at a time inside a parent
 * ViewGroup. startFlow checks the rules, loads canvas assets, shows the current canvas and
 * registers the flow with the VelteViaImpl singleton. Each canvas reports back through
 * onCanvasClose, which advances to the next canvas on success or closes the flow otherwise.
 * Closing unregisters the flow, notifies two callback lists and clears the visible flag. Activity
 * lifecycle calls are forwarded to the current canvas only while the flow is visible, and
 * INTERNAL__restore must run before startFlow for the saved canvas index to be kept.
 */
package com.veltevia.ads.models;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.veltevia.ads.EngagementFlowDescriptor;
import com.veltevia.ads.IVelteViaEngagementFlowCloseCallback;
import com.veltevia.ads.IVelteViaFlowCloseCallback;
import com.veltevia.ads.interfaces.ICanvasCloseCallback;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.rules.Rules;
import com.veltevia.ads.ui.EngagementCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Repreesnts a media spike engagement flow element
 * A flow may consist of several canvases and is responsible
 * for implementing the rule logic for the flow
 *
 */
public class VelteViaEngagementFlow implements ICanvasCloseCallback 
{
    private EngagementFlowData _flowData;
    private ArrayList<EngagementCanvas> _canvases;
    /**
     * Index into _canvases of the canvas being shown; reset to 0 on a fresh start and kept when
     * the flow was restored.
     */
    private int _currentCanvasIdx;
    private Rules _rules;
    /**
     * Callbacks here stay registered across runs unless their onFlowClose returns true; those in
     * _closeCallbackNew are dropped after one successful notification.
     */
    private ArrayList<IVelteViaFlowCloseCallback> _closeCallbackObjs;
    
    private ArrayList<IVelteViaEngagementFlowCloseCallback> _closeCallbackNew;
    private boolean _visible;    
    /**
     * Parent view saved by startFlow; showNextCanvas needs it to show later canvases and close
     * needs its context, after which it is set to null.
     */
    private ViewGroup _superView;    
    /**
     * Set by INTERNAL__restore so the next startFlow resumes at the restored index instead of
     * resetting it and calling onStartEngagementFlow again.
     */
    private boolean _restored;
    private EngagementFlowDescriptor _flowDescriptor;
 
    public VelteViaEngagementFlow(EngagementFlowData flowData, ArrayList<EngagementCanvas> canvases)
    {
        _flowData = flowData;
        _canvases = canvases;        
        _rules = new Rules(_flowData.getRulesDefinitions(), _flowData.getFlowID());
        _closeCallbackObjs = new ArrayList<IVelteViaFlowCloseCallback>();
        _closeCallbackNew = new ArrayList<IVelteViaEngagementFlowCloseCallback>();
        _flowDescriptor = new EngagementFlowDescriptor(_flowData);
        // The flow listens to every canvas so each canvas close drives onCanvasClose.
        for(EngagementCanvas canvas : _canvases)
        {
            canvas.addCloseListener(this);
        }
    }
    
    public boolean canStart()
    {
        return _rules.doesFollow();
    }
    
    public EngagementFlowDescriptor GetEngagementFlowDescriptor()
    {
        return _flowDescriptor;
    }
    
    public HashMap<String, String> getCustomData()
    {
        return _flowData.getCustomData();
    }
    
    public void startFlow(ViewGroup superView)
    {
        // If the rules do not allow a start, nothing is stored or shown.
        if(canStart() == false)
        {
            return;
        }
        
        _superView = superView;
        
        // A second start while visible only replaces _superView and changes nothing on screen.
        if(_visible == true)
        {
            return;
        }
        else if(_restored == false)
        {
            _currentCanvasIdx = 0;
            _rules.onStartEngagementFlow();
        }        
        
        // All canvases are loaded, not just the current one, so later canvases are ready when
        // showNextCanvas reaches them.
        loadToMemoryCache();
        
        _restored = false;
        _canvases.get(_currentCanvasIdx).onStart(superView);
        _visible = true;
        
        VelteViaImpl.getInstance().registerActiveFlow(this, superView.getContext());
    }
    
    public void loadToMemoryCache()
    {
        if(_canvases != null)
        {
            for(int i=0; i<_canvases.size(); i++)
            {
                if(_canvases.get(i) != null)
                {
                    _canvases.get(i).loadToMemoryCache();
                }
            }
        }
    }
    
    public void unloadFromMemoryCache()
    {
        // Assets are kept while the flow is visible, since the current canvas is still using them.
        if(_visible)
        {
            Log.w("VelteVia", "Cannot unload engagement flow assets from memory cache because flow is in use (visible)");
        }
        else if(_canvases != null)
        {
            for(int i=0; i<_canvases.size(); i++)
            {
                if(_canvases.get(i) != null)
                {
                    _canvases.get(i).unloadFromMemoryCache();
                }
            }
        }
    }
    
    public void startFlow(ViewGroup superView, IVelteViaFlowCloseCallback callbackObj)
    {
        // The callback is added before the rules check, so it stays registered even when the flow
        // does not start.
        _closeCallbackObjs.add(callbackObj);
        startFlow(superView);
    }
    
    public void forceClose()
    {
        if(_visible)
        {
            // Does nothing when the flow is not visible.
            _canvases.get(_currentCanvasIdx).close(false, true);
        }
    }
    
    @Override
    public boolean onCanvasClose(boolean success, long viewTime)
    {
        if(_rules != null)
        {
            // The view time is recorded against the canvas that just closed, before showNextCanvas
            // advances the index.
            _rules.onCanvasClose(_currentCanvasIdx, viewTime);
        }
        
        if(success)
        {            
            showNextCanvas();
        }
        else
        {
            close(false);
        }
        
        // The return value is always false, whatever the outcome.
        return false;
    }
    
    public void registerCloseCallbackObject(IVelteViaFlowCloseCallback callbackObj)
    {
        _closeCallbackObjs.add(callbackObj);
    }
    
    public void INTERNAL__registerEngagementFlowCloseCallbackObject(IVelteViaEngagementFlowCloseCallback callbackObj)
    {
        _closeCallbackNew.add(callbackObj);
    }
    
    public void unregisterCloseCallbackObject(IVelteViaFlowCloseCallback callbackObj)
    {
        _closeCallbackObjs.remove(callbackObj);
    }
    
    public void serializeInstanceState()
    {
        _rules.archiveInstanceStateData();
    }
    
    public void INTERNAL__saveInstanceState(Bundle bundle)
    {
        // Only a visible flow writes state, so a restore after saving a hidden flow finds no index
        // key.
        if(_visible == true)
        {
            bundle.putString("MS_engagement_flow_placement_id", _flowData.getSupportedPlacementID());
            bundle.putString("MS_engagement_flow_id", _flowData.getFlowID());          
            bundle.putInt("MS_engagement_flow_current_canvas", _currentCanvasIdx);
            _canvases.get(_currentCanvasIdx).saveInstanceState(bundle);
        }
    }
    
    public void INTERNAL__restore(Bundle bundle)
    {
        // getInt returns 0 when the key is missing, so the first canvas is restored in that case.
        _currentCanvasIdx = bundle.getInt("MS_engagement_flow_current_canvas");
        _canvases.get(_currentCanvasIdx).restore(bundle);
        _restored = true;        
    }        
    
    public void INTERNAL__onPause()
    {
        if(_visible)
        {            
            _canvases.get(_currentCanvasIdx).onPause();
        }        
    }
    
    public void INTERNAL__onResume()
    {
        if(_visible)
        {            
            _canvases.get(_currentCanvasIdx).onResume();
        }        
    }
    
    public void INTERNAL__onDestroy()
    {
        // Both callback lists are emptied before the current canvas is closed, so any close path
        // that runs afterwards finds no listener to notify.
        if(_closeCallbackObjs != null)
        {
            _closeCallbackObjs.clear();
        }
        if(_closeCallbackNew != null)
        {
            _closeCallbackNew.clear();
        }
        if(_visible)
        {
            _canvases.get(_currentCanvasIdx).close(false, false);            
        }
    }      
    
    private void showNextCanvas()
    {
        // Example: with 3 canvases, a successful close at index 2 ends the flow with success true;
        // at index 1 it moves on to show canvas 2.
        if(_canvases.size()-1 == _currentCanvasIdx)
        {
            close(true);
        }            
        else
        {
            _currentCanvasIdx++;
            _canvases.get(_currentCanvasIdx).onStart(_superView);
        }
    }
    
    private void close(boolean success)
    {
        // Needs _superView's context, so it runs before _superView is cleared.
        VelteViaImpl.getInstance().unregisterActiveFlow(this, _superView.getContext());
        _superView = null;
        
        Iterator<IVelteViaFlowCloseCallback> it = _closeCallbackObjs.iterator();
        while(it.hasNext())
        {
            IVelteViaFlowCloseCallback callback = it.next();

            try
            {
                // Old-style callbacks are removed only when they return true; one that throws is
                // logged and stays registered.
                if(callback.onFlowClose(this, success))
                {
                    it.remove();
                }
            }
            catch(Exception e)
            {
                Log.e("VelteVia", "Error sending flow close call", e);
            }
        }
        
        Iterator<IVelteViaEngagementFlowCloseCallback> it2 = _closeCallbackNew.iterator();
        while(it2.hasNext())
        {
            IVelteViaEngagementFlowCloseCallback callback = it2.next();

            try
            {
                callback.onFlowClose(GetEngagementFlowDescriptor(), success);
                // New-style callbacks are one-shot: removed after a call that returns normally,
                // kept if the call throws.
                it2.remove();                
            }
            catch(Exception e)
            {
                Log.e("VelteVia", "Error sending flow close call", e);
            }
        }
                
        // The flag is cleared only after all callbacks have run, so during notification the flow
        // still reports itself as visible.
        _visible = false;
        
        
    }    
    
    /********************************************************/
    /**************** UNIT TEST FUNCTIONS *******************/
    /********************************************************/
    public int getNumCanvases__FOR_TEST()
    {
        // Returns -1 rather than 0 when the canvas list is null.
        return _canvases == null ? -1 : _canvases.size();
    }
    
    public EngagementCanvas getCurrCanvas__FOR_TEST()
    {
        return _visible ? _canvases.get(_currentCanvasIdx) : null;
    }
    
    public Rules getRules__FOR_TEST()
    {
        return _rules;
    }
    
    public int getCurrCanvasIndex__FOR_TEST()
    {
        return _currentCanvasIdx;
    }
    
    public boolean getFlowVisible__FOR_TEST()
    {
        return _visible;
    }
    
    /**
     * True when every canvas that supports manual caching matches the loaded state asked for;
     * other canvases are ignored, the loop stops at the first mismatch, and an empty list gives
     * true.
     */
    public boolean isLoadedToMemCache__FOR_TEST(boolean loaded) throws Exception
    {
        boolean result = true;
        for(int i=0; i<_canvases.size(); i++)
        {
            if(_canvases.get(i).isManualCachingSupported__FOR_TEST())
            {
                if(_canvases.get(i).isLoadedToMemCache__FOR_TEST(loaded) == false)
                {
                    result = false;
                    break;
                }
            }
        }
        
        return result;
    }
    
    public ArrayList<EngagementCanvas> getCanvases__FOR_TEST()
    {
        return _canvases;
    }
}
