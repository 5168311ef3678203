/*
 * Abstract base for a canvas view shown as one step of an engagement flow. A subclass sets
 * _canvasView and calls setView. onStart then attaches the view to a parent, reveals the close
 * button after a per-canvas delay, and starts a once-per-second timer that adds shown seconds to
 * _viewTime. onPause and onResume stop and restart that timer, and saveInstanceState and restore
 * carry _viewTime across a Bundle. close stops the timer, optionally reports a success or exit
 * event, detaches the view and hands the accumulated seconds to each registered listener.
 */
package com.veltevia.ads.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.interfaces.ICanvasCloseCallback;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class EngagementCanvas implements View.OnClickListener{
    public EngagementCanvas(EngagementCanvasData data, EngagementFlowData flowData, boolean useMemoryCaching) {
        _canvasData = data;
        _flowData = flowData;
        _closeCallbacks = new ArrayList<ICanvasCloseCallback>();
        _useMemoryCaching = useMemoryCaching;
    }

    /**
     * _canvasView must be set before this runs. If no view carries the "close_btn" tag, _closeBtn
     * stays null and onStart skips all close-button handling.
     */
    protected void setView()
    {
        //We initialize all common elements here
        _closeBtn = _canvasView.findViewWithTag("close_btn");
    }


    public void addCloseListener(ICanvasCloseCallback callbackObj)
    {
        _closeCallbacks.add(callbackObj);
    }

    public void removeCloseListener(ICanvasCloseCallback callbackObj)
    {
        _closeCallbacks.remove(callbackObj);
    }

    public void setUseMemoryCaching(boolean useMemoryCaching){
        _useMemoryCaching = useMemoryCaching;
    }

    public void loadToMemoryCache(){

    }

    public void unloadFromMemoryCache(){

    }

    public void onStart(final ViewGroup superView)
    {
        _visible = true;
        if(_closeBtn != null)
        {
            _closeBtn.setVisibility(View.INVISIBLE);
            _closeBtn.setOnClickListener(this);
            // A negative delay matches neither branch, so the close button stays invisible.
            if(_canvasData.getCloseDelay() > 0)
            {
                // Seconds already viewed count toward the delay. For example, a delay of 5 with a
                // restored _viewTime of 3 schedules the reveal in 2 seconds, while a _viewTime of
                // 6 shows the button at once.
                if(_canvasData.getCloseDelay() - _viewTime > 0)
                {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the worker thread. The _visible check keeps a canvas
                            // that was closed before the delay ran out from revealing its button,
                            // and the post moves the visibility change onto the view's handler.
                            if(_visible)
                            {
                                _closeBtn.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _closeBtn.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    };

                    // worker is static and single-threaded, so reveal tasks from all canvases run
                    // one after another.
                    worker.schedule(task, _canvasData.getCloseDelay() - _viewTime, TimeUnit.SECONDS);
                }
                else
                {
                    _closeBtn.setVisibility(View.VISIBLE);
                }


            }
            else if(_canvasData.getCloseDelay() == 0)
            {
                _closeBtn.setVisibility(View.VISIBLE);
            }

        }

        startTimer();
        superView.addView(_canvasView);

    }

    public void saveInstanceState(Bundle bundle)
    {
        bundle.putLong("MS_flow_view_time", _viewTime);
    }

    public void restore(Bundle bundle)
    {
        _viewTime = bundle.getLong("MS_flow_view_time");
    }

    /**
     * After this, _viewTimer is null, which is why close checks it before cancelling.
     */
    public void onPause()
    {
        _viewTimer.cancel();
        _viewTimer = null;
    }

    public void onResume()
    {
        startTimer();
    }

    public void close(boolean success, boolean sendStats)
    {
        if(_closeBtn != null)
        {
            _closeBtn.setOnClickListener(null);
        }
        _visible = false;
        if(_viewTimer != null)
        {
            _viewTimer.cancel();
            _viewTimer =  null;
        }
        if(sendStats && success){
            VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_SUCCESS, _flowData.getSupportedPlacementID(),
                    _flowData.getFlowID(), _canvasData.getCanvasID(), 1);
        }else if(sendStats){
            VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_EXIT, _flowData.getSupportedPlacementID(),
                    _flowData.getFlowID(), _canvasData.getCanvasID(), 1);
        }
        // The value is copied before the reset so listeners get the seconds for this showing,
        // while a later onStart counts again from zero.
        long viewTimeTemp = _viewTime;
        _viewTime = 0;
        ((ViewGroup)_canvasView.getParent()).removeView(_canvasView);
        for(Iterator<ICanvasCloseCallback> it= _closeCallbacks.iterator(); it.hasNext();)
        {
            ICanvasCloseCallback callBk = it.next();
            // A listener that returns true is removed through the iterator, which is the only safe
            // way to remove while iterating.
            if(callBk.onCanvasClose(success, viewTimeTemp)) {
                it.remove();
            }
        }

        // The base unloadFromMemoryCache does nothing, so this only has an effect when a subclass
        // overrides it.
        if(!_useMemoryCaching){
            unloadFromMemoryCache();
        }
    }


    @Override
    public void onClick(View v) {
        // A click on the close button closes with success false. A click on any other view using
        // this listener counts as success.
        close(v != _closeBtn, true);
    }



    protected boolean verifyLoadedImages(){return true;}

    protected void startTimer() {
        _viewTimer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            public long lastRun;
            @Override
            public void run() {
                long currTime = System.currentTimeMillis();
                if(lastRun == 0){
                    // On the first tick, 1 accounts for the initial 1000 ms delay, and any
                    // lateness past the scheduled time is added in whole seconds. For example, a
                    // run that fires 2500 ms late adds 1 + 2 = 3.
                    _viewTime = _viewTime + 1 + (currTime - this.scheduledExecutionTime())/1000;
                }else {
                    long timePast = currTime - lastRun;
                    // Later ticks add whole elapsed seconds and drop the remainder: a gap of 1999
                    // ms adds 1.
                    _viewTime += timePast / 1000;
                }
                lastRun = currTime;
            }
        };
        _viewTimer.schedule(doAsyncTask, 1000,1000);
    }

    protected static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    protected long _viewTime = 0;
    protected boolean _visible;
    protected ArrayList<ICanvasCloseCallback> _closeCallbacks;
    protected EngagementCanvasData _canvasData;
    protected Timer _viewTimer;
    protected EngagementFlowData _flowData;
    protected View _canvasView;
    protected View _closeBtn;
    protected boolean _useMemoryCaching;

    //Testable or overridable functions

    public boolean isManualCachingSupported__FOR_TEST(){
        // Each __FOR_TEST hook here logs an error and throws unless a subclass overrides it.
        Log.e("VelteVia", "Unimplemented function");
        throw new UnsupportedOperationException("isManualCachingSupported__FOR_TEST not implemented");
    }

    public boolean isLoadedToMemCache__FOR_TEST(boolean checkInternal) throws Exception {
        Log.e("VelteVia", "Unimplemented function");
        throw new UnsupportedOperationException("isManualCachingSupported__FOR_TEST not implemented");
    }

    public ArrayList<String> getAssetPaths__FOR_TEST(){
        Log.e("VelteVia", "Unimplemented function");
        throw new UnsupportedOperationException("getAssetPaths__FOR_TEST not implemented");
    }



}
