package top.galdevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows=AppTest.OneFrameReader.class)
public class AppTest {
  /** Robolectric's native reader never runs out of images, so the loop in acquireLatestImage would
   *  never end; with one posted frame the next image is also the latest. */
  @Implements(value=ImageReader.class,isInAndroidSdk=false,callNativeMethodsByDefault=true)
  public static class OneFrameReader extends ShadowNativeImageReader{
    @RealObject ImageReader real;
    @Implementation protected Image acquireLatestImage(){return real.acquireNextImage();}
  }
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

  @After public void reset(){CaptureService.inst=null;CaptureService.avatarBmp=null;}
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

  static void later(long ms){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));}
  /** The host's mirroring in place: draws one image into the reader's surface. */
  void mirror(CaptureService s){
    Canvas c=s.reader.getSurface().lockCanvas(null);
    c.drawColor(Color.RED);
    s.reader.getSurface().unlockCanvasAndPost(c);
    shadowOf(s.worker.getLooper()).idle();
    idle();
  }
  void touch(View v,int action,float x,float y){v.dispatchTouchEvent(MotionEvent.obtain(0,0,action,x,y,0));}
  Bitmap face(CaptureService.Pet pet){return ((BitmapDrawable)pet.face.getDrawable()).getBitmap();}

  @Test public void framesToThePage() throws Exception{
    CaptureService s=start().get();
    mirror(s);
    String js=page();
    String head="window.__sakuyaFrame&&__sakuyaFrame('";
    assertTrue(js.startsWith(head));
    assertTrue(js.endsWith("',"+s.width+","+s.height+")"));
    byte[] jpeg=Base64.decode(js.substring(head.length(),js.indexOf("',")),Base64.DEFAULT);
    Bitmap b=BitmapFactory.decodeByteArray(jpeg,0,jpeg.length);
    assertEquals(s.width,b.getWidth());
    assertEquals(s.height,b.getHeight());
    long sent=s.lastSend;
    Thread.sleep(950);  // the throttle reads the wall clock
    mirror(s);
    assertEquals("in front, 950 ms is too soon",sent,s.lastSend);
    ac.pause();
    mirror(s);
    assertNotEquals("behind, 950 ms is enough",sent,s.lastSend);
  }

  @Test public void floatingPet(){
    CaptureService s=start().get();
    CaptureService.Pet pet=s.pet;
    ac.pause();idle();
    assertTrue(petShown(s));
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,pet.lp.type);
    ac.resume();idle();
    assertFalse(petShown(s));
    ac.pause();idle();
    bridge.say("hi");idle();
    touch(pet.face,MotionEvent.ACTION_DOWN,500,500);touch(pet.face,MotionEvent.ACTION_UP,500,500);
    assertEquals(View.GONE,pet.bubble.getVisibility());
    touch(pet.face,MotionEvent.ACTION_DOWN,500,500);touch(pet.face,MotionEvent.ACTION_UP,500,500);
    assertEquals(View.VISIBLE,pet.bubble.getVisibility());
    int x=pet.lp.x;
    touch(pet.face,MotionEvent.ACTION_DOWN,500,500);
    touch(pet.face,MotionEvent.ACTION_MOVE,500-x,600);
    assertEquals(0,pet.lp.x);
    idle();  // lays the moved window out
    touch(pet.face,MotionEvent.ACTION_UP,500-x,600);
    assertFalse("dropped on the left half, the pet snaps left",pet.onRight);
    assertSame(pet.face,pet.box.getChildAt(0));
    touch(pet.face,MotionEvent.ACTION_DOWN,0,0);
    later(650);
    assertEquals(MainActivity.class.getName(),shadowOf(act.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void petSays(){
    CaptureService s=start().get();
    ac.pause();idle();
    bridge.say("  你好  ");idle();
    assertEquals("你好",s.pet.bubble.getText().toString());
    assertEquals(View.VISIBLE,s.pet.bubble.getVisibility());
    bridge.say("   ");idle();
    assertEquals("你好",s.pet.bubble.getText().toString());
    later(9000);
    assertEquals(View.GONE,s.pet.bubble.getVisibility());
  }

  @Test public void nameAndStatus(){
    start();
    bridge.name(" 小夜 ");bridge.status(null);idle();
    assertEquals("小夜 正在和你一起看",notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("",String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
    bridge.name("  ");bridge.status("暂停了");idle();
    assertEquals("小夜 正在和你一起看",notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("暂停了",notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  Bitmap avatarFrom(String url) throws Exception{
    Bitmap before=CaptureService.avatarBmp;
    bridge.avatar(url);
    // The worker sets avatarBmp, then posts it to the face.
    for(int i=0;i<500&&(CaptureService.avatarBmp==before||face(CaptureService.inst.pet)!=CaptureService.avatarBmp);i++){Thread.sleep(10);idle();}
    return CaptureService.avatarBmp;
  }

  @Test public void avatar() throws Exception{
    CaptureService s=start().get();
    Bitmap src=Bitmap.createBitmap(400,300,Bitmap.Config.ARGB_8888);
    src.eraseColor(Color.RED);
    new Canvas(src).drawRect(0,0,50,300,new android.graphics.Paint());
    ByteArrayOutputStream png=new ByteArrayOutputStream();
    src.compress(Bitmap.CompressFormat.PNG,100,png);
    Bitmap a=avatarFrom("data:image/png;base64,"+Base64.encodeToString(png.toByteArray(),Base64.NO_WRAP));
    assertSame(a,face(s.pet));
    assertEquals(256,a.getWidth());
    assertEquals(256,a.getHeight());
    assertEquals("outside the circle",0,Color.alpha(a.getPixel(2,2)));
    assertEquals("centred square: the left strip is cut",Color.RED,a.getPixel(3,128)|0xFF000000);
    HttpServer http=HttpServer.create(new InetSocketAddress("localhost",0),0);
    http.createContext("/a.png",e->{e.sendResponseHeaders(200,png.size());e.getResponseBody().write(png.toByteArray());e.close();});
    http.start();
    try{
      Bitmap b=avatarFrom("http://localhost:"+http.getAddress().getPort()+"/a.png");
      assertNotSame(a,b);
      assertSame(b,face(s.pet));
      assertSame("a later pet starts with it",b,face(new CaptureService.Pet(s)));
    }finally{http.stop(0);}
  }
}
