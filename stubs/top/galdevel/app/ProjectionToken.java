/*
 * Stand-in for the screen-projection token that Android's consent screen hands back (the host's
 * part, not this project's). The framework's MediaProjectionManager wraps it in a MediaProjection;
 * it is valid until stopped, and stop tells the registered callbacks. Test sources only.
 */
package top.galdevel.app;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import java.util.ArrayList;
import java.util.List;

public class ProjectionToken extends IMediaProjection.Stub {
  final List<IMediaProjectionCallback> callbacks=new ArrayList<>();
  boolean stopped;

  /** The consent screen's result data: the token under the framework's extra key. */
  public Intent resultData(){
    Intent i=new Intent();
    i.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",asBinder());
    return i;
  }

  @Override public void start(IMediaProjectionCallback c){registerCallback(c);}
  @Override public void stop(){
    if(stopped)return;
    stopped=true;
    for(IMediaProjectionCallback c:new ArrayList<>(callbacks)){try{c.onStop();}catch(Exception e){}}
  }
  @Override public boolean canProjectAudio(){return false;}
  @Override public boolean canProjectVideo(){return true;}
  @Override public boolean canProjectSecureVideo(){return false;}
  @Override public int applyVirtualDisplayFlags(int f){return f;}
  @Override public void registerCallback(IMediaProjectionCallback c){callbacks.add(c);}
  @Override public void unregisterCallback(IMediaProjectionCallback c){callbacks.remove(c);}
  @Override public ActivityOptions.LaunchCookie getLaunchCookie(){return null;}
  @Override public int getTaskId(){return -1;}
  @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c){}
  @Override public void setTaskId(int t){}
  @Override public boolean isValid(){return !stopped;}
  @Override public void notifyVirtualDisplayCreated(int id){}
}
