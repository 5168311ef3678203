/*
 * Plays a locally stored video as one canvas of an engagement flow. The constructor stores the
 * path, then setView inflates the layout and points the VideoView at the file. The VideoView's
 * completion, error and touch callbacks all come back to this object. The playback position is
 * carried across pause, resume and saved state in _queueTime and _playAfterQueue, which onStart
 * and onResume read and then reset. Completion reports the view time and may auto-close; an error
 * deletes the file and schedules a failed close.
 */
package com.veltevia.ads.ui;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Video Canvas for Engagement Flows
 * 
 */
public class VideoEngagementCanvas extends EngagementCanvas implements MediaPlayer.OnCompletionListener,
   MediaPlayer.OnErrorListener, View.OnTouchListener {
   // local video path
   private String _videoPath;

   // view stuff
   private VideoView _player;

   // When app goes inactive, store current queue position
   private boolean _playAfterQueue;
   /**
    * Position in milliseconds from getCurrentPosition; 0 means nothing is queued, so a position of
    * exactly 0 ms is treated as no saved position.
    */
   private int _queueTime;

   // was there an error playing?
   private boolean _playerErrored;
   // have we completed viewing the video at least once?
   private boolean _completedOnce;

   // **FOR TEST
   // Forces the canvas to close once the video completes, even if auto close is off
   private boolean _forceAutoClose__FOR_TEST;
   // Set once the video has fully played
   private boolean _finishedPlaying__FOR_TEST;

   public VideoEngagementCanvas (EngagementCanvasData canvasData, EngagementFlowData flowData, String videoPath) {
      super(canvasData, flowData, false);
      _playAfterQueue = false;
      _queueTime = 0;
      _playerErrored = false;
      _completedOnce = false;
      // **FOR TEST
      _forceAutoClose__FOR_TEST = false;
      _finishedPlaying__FOR_TEST = false;

      _videoPath = videoPath;
      // setView passes _videoPath to the player, so the path must be assigned first.
      setView();
   }

   @Override
   protected void setView() {
      Resources res = VelteViaImpl.applicationContext.getResources();
      LayoutInflater inflater = (LayoutInflater) VelteViaImpl.applicationContext
         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      String pkgName = VelteViaImpl.applicationContext.getPackageName();
      // The layout is looked up by name in the host app's resources at runtime.
      int layoutID = res.getIdentifier("ms_video", "layout", pkgName);

      _canvasView = inflater.inflate(layoutID, null);
      _player = (VideoView) _canvasView.findViewWithTag("ad_video_view");
      _player.setOnCompletionListener(this);
      _player.setOnErrorListener(this);
      _player.setOnTouchListener(this);
      _player.setVideoPath(_videoPath);
      _player.setZOrderMediaOverlay(true);

      // Called last, once _canvasView exists and the player's listeners are attached.
      super.setView();
   }

   @Override
   public void onStart(ViewGroup superView) {
      _completedOnce = false;
      _finishedPlaying__FOR_TEST = false;
      super.onStart(superView);

      // After an error, onError has already scheduled a close if the canvas was visible, so
      // playback is not attempted.
      if (!_playerErrored) {
         try {
            // A queued position wins over autoplay: a video paused while playing at 12500 ms seeks
            // to 12500, restarts, and the queue is cleared so a later start begins from 0.
            if (_queueTime != 0) {
               _player.seekTo(_queueTime);
               if (_playAfterQueue) {
                  _player.start();
               }
               _queueTime = 0;
               _playAfterQueue = false;
            } else {
               _player.seekTo(0);
               if (_canvasData.getAutoPlay()) {
                  _player.start();
               }
            }
         } catch (Exception e) {
            Log.e("VelteVia", "Video canvas unable to play video", e);
            // Closes as unsuccessful, with stats sent.
            this.runDelayedClose(false, true);
         }
      }
   }

   @Override
   public void close(boolean success, boolean sendStats) {
      // Stops playback only if the player is running.
      if (_player.isPlaying()) {
         _player.stopPlayback();
      }
      super.close(success, sendStats);
   }

   @Override
   public void onClick(View v) {
      // Success if the video has completed at least once, or the click was not on the close button
      close((_completedOnce || v != _closeBtn), true);
   }

   @Override
   public void saveInstanceState(Bundle bundle) {
      // !Important remember to set these keys properly if changing!
      bundle.putInt("MS_flow_video_queue_time", _queueTime);
      // These keys must match the ones read in restore.
      bundle.putBoolean("MS_flow_vid_playing", _playAfterQueue);
      super.saveInstanceState(bundle);
   }

   @Override
   public void restore(Bundle bundle) {
      // !Important remember to set these keys properly if changing!
      _queueTime = bundle.getInt("MS_flow_video_queue_time");
      _playAfterQueue = bundle.getBoolean("MS_flow_vid_playing");
      super.restore(bundle);
   }

   @Override
   public void onPause() {
      if (_player.isPlaying()) {
         _player.pause();
         // A video playing at 30400 ms stores 30400 and plays again on resume. A video that was
         // already paused stores 0, so it is not resumed and the next onStart seeks to the
         // beginning.
         _queueTime = _player.getCurrentPosition();
         _playAfterQueue = true;
      } else {
         _queueTime = 0;
         _playAfterQueue = false;
      }
   }

   @Override
   public void onResume() {
      if (_queueTime != 0) {
         _player.seekTo(_queueTime);
         if (_playAfterQueue) {
            _player.start();
         }
         _queueTime = 0;
         _playAfterQueue = false;
      }
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      // Send completion stats
      int viewTime = _player.getCurrentPosition() / 1000; // Send as seconds, not millis
      VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_VIEW,
         _flowData.getSupportedPlacementID(), _flowData.getFlowID(), _canvasData.getCanvasID(),
         viewTime);

      // Auto-close if set
      if (_canvasData.getAutoClose() || _forceAutoClose__FOR_TEST) {
         this.close(true, true);
      }

      // Set after the optional close, so later clicks count as successful closes.
      _completedOnce = true;
      // **FOR TEST
      _forceAutoClose__FOR_TEST = false;
      _finishedPlaying__FOR_TEST = true;
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e("VelteVia", "Error playing video canvas video" + what + " " + extra);
      _playerErrored = true;
      if (_visible) {
         this.runDelayedClose(false, false);
      }

      // Deletes the cached file so the same bad file is not played again.
      this.clearVideoFile();
      // Return true, so mp.OnCompletion isn't called
      return true;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      if (_player.isPlaying()) {
         _player.pause();
         // Only pausing reports an event, with a count of 1; resuming reports nothing.
         VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_PAUSED,
            _flowData.getSupportedPlacementID(), _flowData.getFlowID(), _canvasData.getCanvasID(), 1);
      } else {
         _player.start();
      }

      // Returning false leaves the touch unconsumed, so other handlers still receive it.
      return false;
   }

   /**
    * Run delayed close of engagement flow canvas
    * 
    * @param success
    * @param showStats
    */
   private void runDelayedClose(final boolean success, final boolean showStats) {
      // Close on the UI thread via the player's handler
      Runnable task = new Runnable() {
         public void run() {
            // Visibility is checked on the worker thread, then the close is posted to the player's
            // handler so it runs on the view's thread.
            if (_visible) {
               _player.getHandler().post(new Runnable() {
                  public void run() {
                     close(success, showStats);
                  }
               });
            }
         }
      };

      // worker is inherited; the 5 ms delay moves the close out of the current callback.
      worker.schedule(task, 5, TimeUnit.MILLISECONDS);
   }

   /**
    * Clear video from local cache
    */
   private void clearVideoFile() {
      try {
         File vidFile = new File(_videoPath);
         if (vidFile.exists()) {
            // The result of delete is ignored; a file that cannot be removed stays on disk.
            vidFile.delete();
         }
      } catch (Exception e) {
         Log.e("VelteVia", "Video canvas failed, tried to delete bad video file but couldn't. Flow wont work", e);
      }
   }

   // **FOR TEST
   public void forceAutoClose__FOR_TEST() {
      _forceAutoClose__FOR_TEST = true;
   }

   // **FOR TEST
   public boolean getFinishedPlaying__FOR_TEST() {
      return _finishedPlaying__FOR_TEST;
   }

   // **FOR TEST
   @Override
   public boolean isManualCachingSupported__FOR_TEST() {
      // Video canvases have no manual memory caching, so this reports false whatever condition is
      // passed.
      return false;
   }

   // **FOR TEST
   @Override
   public boolean isLoadedToMemCache__FOR_TEST(boolean condition) throws Exception {
      return false;
   }

   @Override
   public ArrayList<String> getAssetPaths__FOR_TEST() {
      ArrayList<String> assetsWeCareAbout = new ArrayList<String>();
      // The video file is the only asset this canvas depends on.
      assetsWeCareAbout.add(_videoPath);
      return assetsWeCareAbout;
   }
}
