package top.galdevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  ActivityController<MainActivity> ac=Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity act=ac.get();
  ShadowWebView web=shadowOf(MainActivity.web);
  MainActivity.Bridge bridge=(MainActivity.Bridge)web.getJavascriptInterface("SakuyaCap");
  ProjectionToken token=new ProjectionToken();

  static void idle(){shadowOf(Looper.getMainLooper()).idle();}
  String page(){idle();return web.getLastEvaluatedJavascript();}

  /** The page asks to start and the consent screen answers with res and data; returns the service start. */
  Intent consent(int res,Intent data){
    bridge.start();idle();
    ShadowActivity.IntentForResult r=shadowOf(act).getNextStartedActivityForResult();
    assertNotNull(r);
    shadowOf(act).receiveResult(r.intent,res,data);
    return shadowOf(act.getApplication()).getNextStartedService();
  }
  ServiceController<CaptureService> start(){
    Intent i=consent(Activity.RESULT_OK,token.resultData());
    ServiceController<CaptureService> sc=Robolectric.buildService(CaptureService.class,i).create().startCommand(0,1);
    idle();
    return sc;
  }
  Notification notification(){
    return shadowOf((NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
  }

  @After public void reset(){CaptureService.inst=null;}
  void command(ServiceController<CaptureService> sc,android.app.PendingIntent pi){
    sc.withIntent(shadowOf(pi).getSavedIntent()).startCommand(0,2);
  }

  boolean petShown(CaptureService s){
    ShadowWindowManagerImpl wm=Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
    return wm.getViews().contains(s.pet.box);
  }

  @Test public void openTheApp(){
    assertEquals(act.getString(R.string.page_url),web.getLastLoadedUrl());
    assertTrue(MainActivity.web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge);
    assertTrue(MainActivity.foreground);
    ac.pause();
    assertFalse(MainActivity.foreground);
    ac.resume();
    assertTrue(MainActivity.foreground);
  }

  @Test public void startWatching(){
    ServiceController<CaptureService> sc=start();
    CaptureService s=sc.get();
    assertEquals("window.__sakuyaCapStarted&&__sakuyaCapStarted()",page());
    assertSame(s,CaptureService.inst);
    Notification n=notification();
    assertEquals("watch",n.getChannelId());
    assertEquals(CaptureService.petNameStr+" 正在和你一起看",n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2,n.actions.length);
    assertNotNull(s.virtualDisplay);
    assertEquals(s.width,s.reader.getWidth());
    assertTrue(Math.min(s.width,s.height)<=540);
    assertEquals(0,s.width%2);
  }

  @Test public void refusedOrUnusableConsent(){
    assertNull(consent(Activity.RESULT_CANCELED,null));
    assertEquals("window.__sakuyaCapFail&&__sakuyaCapFail('NotAllowedError')",page());
    Intent i=consent(Activity.RESULT_OK,new Intent());
    CaptureService s=Robolectric.buildService(CaptureService.class,i).create().startCommand(0,1).get();
    assertEquals("window.__sakuyaCapFail&&__sakuyaCapFail('NotReadableError')",page());
    assertTrue(shadowOf(s).isStoppedBySelf());
  }

  @Test public void notificationButtons(){
    ServiceController<CaptureService> sc=start();
    Notification n=notification();
    command(sc,n.actions[0].actionIntent);
    assertEquals("try{if(typeof watchSession438!=='undefined'&&watchSession438)watchToggle438(watchSession438)}catch(e){}",page());
    assertFalse(shadowOf(sc.get()).isStoppedBySelf());
    command(sc,n.actions[1].actionIntent);
    assertEquals("try{if(typeof watchSession438!=='undefined'&&watchSession438)watchClear438(watchSession438,'已结束共看')}catch(e){}",page());
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    Intent open=shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(),open.getComponent().getClassName());
    assertTrue((open.getFlags()&Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)!=0);
  }

  @Test public void stopWatching(){
    ServiceController<CaptureService> sc=start();
    ac.pause();idle();
    assertTrue(petShown(sc.get()));
    bridge.stop();
    sc.withIntent(shadowOf(act.getApplication()).getNextStartedService()).startCommand(0,2);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    assertEquals("window.__sakuyaCapEnded&&__sakuyaCapEnded()",page());
    assertTrue(token.stopped);
    assertNull(CaptureService.inst);
    assertFalse(petShown(sc.get()));
  }
}
