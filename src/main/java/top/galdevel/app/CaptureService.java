/*
 * Mirrors the screen through MediaProjection into a small ImageReader, turns throttled frames into
 * base64 JPEGs and pushes them into the web page through MainActivity.js, while a draggable
 * floating pet with a speech bubble sits over other apps. onStartCommand with the start action
 * builds the foreground notification, projection, worker thread, reader and virtual display in
 * that order; the pause and end actions come from the notification buttons and are forwarded into
 * page script. Static entry points post to the main-thread handler and reach the running service
 * through the volatile inst, so while no service runs they only update the static name, status and
 * avatar fields. onDestroy tears everything down and tells the page capture ended.
 */
package top.galdevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class CaptureService extends Service {
  /**
   * Channel id shared by channel() and the notification builder; on O and later the channel must
   * exist before notif() builds against it.
   */
  static final String CH = "watch";
  static final String ACT_PAUSE = "pause", ACT_END = "end", ACT_STOP = "stop", ACT_START = "start";
  /**
   * Main-looper handler used by every static entry point, because the overlay views and
   * notification refreshes are touched only from the main thread.
   */
  static final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Set on the start path and cleared in onDestroy only if it still points at this instance;
   * readers copy it into a local once so a clear between the null check and the use cannot bite.
   */
  static volatile CaptureService inst;
  /**
   * Kept static so values set before or between sessions survive; notif() rereads lastStatus and
   * petNameStr on every rebuild, and a new Pet picks up avatarBmp.
   */
  static volatile String lastStatus = "正在一起看";
  static volatile String petNameStr = "桌宠";
  static volatile Bitmap avatarBmp = null;

  MediaProjection projection;
  VirtualDisplay virtualDisplay;
  ImageReader reader;
  HandlerThread thread;
  Handler worker;
  int width,height;
  /**
   * Time of the last pushed frame; read and written only by frame() on the worker thread.
   */
  long lastSend=0;
  boolean stopping=false;
  Pet pet;

  @Override public IBinder onBind(Intent i){return null;}

  @Override public int onStartCommand(Intent intent,int flags,int startId){
    String act = intent==null?null:intent.getAction();
    // Pause only asks the page to toggle its session; the projection keeps running, so capture
    // state stays owned by the page script.
    if(ACT_PAUSE.equals(act)){ MainActivity.js("try{if(typeof watchSession438!=='undefined'&&watchSession438)watchToggle438(watchSession438)}catch(e){}"); return START_NOT_STICKY; }
    if(ACT_END.equals(act)){ MainActivity.js("try{if(typeof watchSession438!=='undefined'&&watchSession438)watchClear438(watchSession438,'已结束共看')}catch(e){}"); stopSelf(); return START_NOT_STICKY; }
    if(ACT_STOP.equals(act)){ stopSelf(); return START_NOT_STICKY; }
    // Any other action, including a null intent after a restart, stops the service instead of
    // running without a projection.
    if(!ACT_START.equals(act)){ stopSelf(); return START_NOT_STICKY; }
    inst=this; channel();
    Notification n=notif();
    // The foreground start with the media-projection type comes before getMediaProjection below,
    // as recent platform versions require a running projection-type foreground service when the
    // token is used.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
      startForeground(1,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    else startForeground(1,n);

    try{
      // code and data are the consent result passed along by the starter; an invalid pair throws
      // and lands in the catch, which reports failure to the page.
      int code=intent.getIntExtra("code",0);
      Intent data=intent.getParcelableExtra("data");
      MediaProjectionManager m=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
      projection=m.getMediaProjection(code,data);
      // 投屏被停止时结束服务
      thread=new HandlerThread("sakuya-cap");thread.start();worker=new Handler(thread.getLooper());
      // onStop arrives on the worker thread, so stopSelf is posted back to the main thread.
      projection.registerCallback(new MediaProjection.Callback(){public void onStop(){ui.post(new Runnable(){public void run(){stopSelf();}});}},worker);
      DisplayMetrics dm=new DisplayMetrics();
      ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
      // Caps the shorter screen side at 540 px and never upscales; e.g. 1080x2400 gives scale 0.5,
      // while a 480-wide screen keeps scale 1.
      float scale=Math.min(1f,540f/Math.min(dm.widthPixels,dm.heightPixels));
      // &~1 rounds down to an even size and Math.max keeps at least 2; e.g. 720x1612 at scale 0.75
      // gives 540x1209, stored as 540x1208.
      width=Math.max(2,((int)(dm.widthPixels*scale))&~1);
      height=Math.max(2,((int)(dm.heightPixels*scale))&~1);
      // Two buffers let acquireLatestImage drop an older frame while the newest is held.
      reader=ImageReader.newInstance(width,height,PixelFormat.RGBA_8888,2);
      reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){
        public void onImageAvailable(ImageReader r){frame(r);}},worker);
      // AUTO_MIRROR copies the default display into the reader's surface at the scaled size;
      // callbacks run on the worker handler.
      virtualDisplay=projection.createVirtualDisplay("sakuya-watch",
        width,height,dm.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.getSurface(),null,worker);
      MainActivity.js("window.__sakuyaCapStarted&&__sakuyaCapStarted()");
      // The pet is built on the main thread and shown only if the activity is in the background;
      // appForeground toggles it afterwards.
      ui.post(new Runnable(){public void run(){
        pet=new Pet(CaptureService.this);
        if(!MainActivity.foreground)pet.show();
      }});
    }catch(Exception e){
      MainActivity.js("window.__sakuyaCapFail&&__sakuyaCapFail('NotReadableError')");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  void frame(ImageReader r){
    Image img=null;
    try{
      // Every acquired image must be closed or the reader stops delivering once both buffers are
      // held, which is why throttled early returns still go through the finally block.
      img=r.acquireLatestImage();
      if(img==null)return;
      long now=System.currentTimeMillis();
      // Throttles to one frame per 3000 ms while the app is visible and one per 900 ms otherwise;
      // e.g. in the background a frame 500 ms after lastSend is dropped.
      long interval=MainActivity.foreground?3000:900;
      if(now-lastSend<interval)return;
      lastSend=now;
      Image.Plane p=img.getPlanes()[0];
      ByteBuffer b=p.getBuffer();
      int ps=p.getPixelStride(),rs=p.getRowStride();
      // Row stride can include padding, so the bitmap is made rw pixels wide; e.g. width 540 with
      // a 2176-byte stride and 4-byte pixels gives rw 544, cropped back to 540 below.
      int rw=rs/ps;
      Bitmap raw=Bitmap.createBitmap(rw,height,Bitmap.Config.ARGB_8888);
      // The image is closed straight after the copy so the reader gets its buffer back before the
      // slower JPEG encode.
      raw.copyPixelsFromBuffer(b);img.close();img=null;
      Bitmap full=(rw==width)?raw:Bitmap.createBitmap(raw,0,0,width,height);
      ByteArrayOutputStream o=new ByteArrayOutputStream();
      full.compress(Bitmap.CompressFormat.JPEG,70,o);
      if(full!=raw)full.recycle();raw.recycle();
      // NO_WRAP keeps the string on one line, and base64 characters include no quote, so it can
      // sit inside the single-quoted JS literal.
      String b64=Base64.encodeToString(o.toByteArray(),Base64.NO_WRAP);
      MainActivity.js("window.__sakuyaFrame&&__sakuyaFrame('"+b64+"',"+width+","+height+")");
    }catch(Exception e){
    }finally{try{if(img!=null)img.close();}catch(Exception e){}}
  }

  void channel(){
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
      NotificationChannel c=new NotificationChannel(CH,"一起看",NotificationManager.IMPORTANCE_LOW);
      c.setShowBadge(false);
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);
    }
  }
  /**
   * Distinct request codes (2 and 3) keep the pause and end PendingIntents from replacing each
   * other; UPDATE_CURRENT refreshes the extras of a matching one.
   */
  PendingIntent svc(String act,int rq){
    Intent i=new Intent(this,CaptureService.class).setAction(act);
    return PendingIntent.getService(this,rq,i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  }
  Notification notif(){
    Intent open=new Intent(this,MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi=PendingIntent.getActivity(this,1,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?
      new Notification.Builder(this,CH):new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat)
     .setContentTitle(petNameStr+" 正在和你一起看")
     .setContentText(lastStatus)
     .setContentIntent(pi).setOngoing(true)
     .addAction(new Notification.Action.Builder(null,"暂停 / 继续",svc(ACT_PAUSE,2)).build())
     .addAction(new Notification.Action.Builder(null,"结束共看",svc(ACT_END,3)).build());
    return b.build();
  }
  /**
   * Reposting with id 1 replaces the foreground notification with one built from the current name
   * and status.
   */
  void refreshNotif(){
    try{
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1,notif());
    }catch(Exception e){}
  }

  /**
   * Each step has its own try so one failure does not skip the rest; the display is released
   * before its reader's surface is closed.
   */
  @Override public void onDestroy(){
    stopping=true;if(inst==this)inst=null;
    try{if(virtualDisplay!=null)virtualDisplay.release();}catch(Exception e){}
    try{if(reader!=null)reader.close();}catch(Exception e){}
    try{if(projection!=null)projection.stop();}catch(Exception e){}
    try{if(thread!=null)thread.quitSafely();}catch(Exception e){}
    if(pet!=null)pet.remove();
    MainActivity.js("window.__sakuyaCapEnded&&__sakuyaCapEnded()");
    super.onDestroy();
  }

  /* ============== 静态入口 ============== */

  static void stopNow(Context ctx){
    // Goes through onStartCommand with the stop action, and only when a service instance exists.
    if(inst!=null)ctx.startService(new Intent(ctx,CaptureService.class).setAction(ACT_STOP));
  }

  /** Activity 切前后台时调：切回 app 收起悬浮窗，切走显示 */
  static void appForeground(final boolean fg){
    ui.post(new Runnable(){public void run(){
      CaptureService s=inst;
      if(s!=null&&s.pet!=null){
        if(fg)s.pet.hide();else s.pet.show();
      }
    }});
  }

  static void say(final String t){
    ui.post(new Runnable(){public void run(){
      CaptureService s=inst;
      if(s!=null&&s.pet!=null)s.pet.say(t);
    }});
  }

  static void status(final String t){
    // Null becomes an empty status line; the notification is rebuilt on the main thread.
    lastStatus=t==null?"":t;
    ui.post(new Runnable(){public void run(){
      CaptureService s=inst;
      if(s!=null)s.refreshNotif();
    }});
  }

  static void name(final String n){
    // Blank names are ignored and the old name kept, but the notification is still refreshed.
    if(n!=null&&!n.trim().isEmpty())petNameStr=n.trim();
    ui.post(new Runnable(){public void run(){
      CaptureService s=inst;
      if(s!=null)s.refreshNotif();
    }});
  }

  /** 后台线程拉一次头像 -> 圆裁 -> 主线程换图 */
  static void avatar(final String u){
    new Thread(new Runnable(){public void run(){
      Bitmap b=null;
      try{
        if(u.startsWith("data:")){
          // A data URL is decoded from just after its first comma as base64; with no comma indexOf
          // is -1 and the whole string is decoded.
          int comma=u.indexOf(',');
          byte[] bs=Base64.decode(u.substring(comma+1),Base64.DEFAULT);
          b=BitmapFactory.decodeByteArray(bs,0,bs.length);
        }else if(u.startsWith("http")){
          HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();
          c.setConnectTimeout(8000);c.setReadTimeout(8000);
          InputStream in=c.getInputStream();
          b=BitmapFactory.decodeStream(in);in.close();
        }
      }catch(Exception e){}
      if(b==null)return;
      // Stored statically so a pet created later also starts with this avatar.
      avatarBmp=circle(b);
      ui.post(new Runnable(){public void run(){
        CaptureService s=inst;
        if(s!=null&&s.pet!=null)s.pet.setAvatar(avatarBmp);
      }});
    }}).start();
  }

  /* ============== 工具 ============== */

  static Bitmap circle(Bitmap b){
    // Crops the centred square of the shorter side and scales it to at most 256 px; e.g. 400x300
    // uses source x 50..350 and a 256 px output.
    int s=Math.min(b.getWidth(),b.getHeight());
    int target=Math.min(s,256);
    Bitmap o=Bitmap.createBitmap(target,target,Bitmap.Config.ARGB_8888);
    Canvas c=new Canvas(o);
    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    c.drawCircle(target/2f,target/2f,target/2f,p);
    // The opaque circle is drawn first, then SRC_IN keeps bitmap pixels only where that circle is.
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    int sx=(b.getWidth()-s)/2,sy=(b.getHeight()-s)/2;
    c.drawBitmap(b,new Rect(sx,sy,sx+s,sy+s),new Rect(0,0,target,target),p);
    return o;
  }

  /* ============== 桌宠悬浮窗 ============== */

  static class Pet {
    final Context ctx;
    final WindowManager wm;
    final LinearLayout box;       // 横向：bubble | face
    final ImageView face;
    final TextView bubble;
    final WindowManager.LayoutParams lp;
    final int size;
    final int screenW;
    /**
     * When true the face is on the right and the bubble sits to its left, so bubble width changes
     * shift the window's x.
     */
    boolean onRight;
    boolean shown;
    boolean bubbleOpen;
    /**
     * Latest message, kept so tapping the face can reopen the bubble with it.
     */
    String last="";
    /**
     * One shared runnable so removeCallbacks cancels a pending auto-hide.
     */
    final Runnable hideBubble=new Runnable(){public void run(){setBubble(false);}};

    Pet(Context c){
      ctx=c;
      wm=(WindowManager)c.getSystemService(WINDOW_SERVICE);
      float d=c.getResources().getDisplayMetrics().density;
      size=(int)(58*d);
      screenW=c.getResources().getDisplayMetrics().widthPixels;

      box=new LinearLayout(c);
      box.setOrientation(LinearLayout.HORIZONTAL);
      box.setGravity(Gravity.CENTER_VERTICAL);

      face=new ImageView(c);
      face.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // 圆形 + 描一圈白边
      GradientDrawable ring=new GradientDrawable();
      ring.setShape(GradientDrawable.OVAL);
      ring.setColor(Color.WHITE);
      ring.setStroke((int)(2*d),Color.WHITE);
      face.setBackground(ring);
      face.setPadding((int)(2*d),(int)(2*d),(int)(2*d),(int)(2*d));
      face.setElevation(6*d);
      if(avatarBmp!=null)face.setImageBitmap(avatarBmp);
      else face.setImageBitmap(circle(BitmapFactory.decodeResource(c.getResources(),R.mipmap.ic_launcher)));

      bubble=new TextView(c);
      bubble.setTextColor(Color.parseColor("#1C1C1C"));
      bubble.setTextSize(13);
      bubble.setLineSpacing(0,1.2f);
      bubble.setMaxWidth((int)(220*d));
      int bp=(int)(10*d);
      bubble.setPadding((int)(2*d)+bp,bp-(int)(2*d),(int)(2*d)+bp,bp-(int)(2*d));
      GradientDrawable bg=new GradientDrawable();
      bg.setColor(Color.parseColor("#F7FFFFFF"));
      bg.setCornerRadius(16*d);
      bg.setStroke(Math.max(1,(int)d),Color.parseColor("#14000000"));
      bubble.setBackground(bg);
      bubble.setElevation(4*d);
      bubble.setVisibility(View.GONE);

      // Starts with the bubble left of the face, matching the right-edge position set below.
      layout(true);   // 默认气泡在左（宠物贴右侧）
      onRight=true;

      lp=new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
      // START|TOP makes x and y offsets from the top-left, so lp.x is the left edge of the whole
      // box.
      lp.gravity=Gravity.START|Gravity.TOP;
      // Places the box one face size plus 12 dp in from the right edge, at 62% of screen height.
      lp.x=screenW-size-(int)(12*d);
      lp.y=(int)(c.getResources().getDisplayMetrics().heightPixels*0.62f);

      // 拖动 + 单击气泡 + 长按打开 app
      face.setOnTouchListener(new View.OnTouchListener(){
        float sx,sy,dx,dy;boolean moved;long t0;
        final Runnable longPress=new Runnable(){public void run(){if(!moved)openApp();}};
        public boolean onTouch(View v,MotionEvent e){
          switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
              sx=e.getRawX();sy=e.getRawY();
              // Stores the offset between the window origin and the finger so dragging keeps the
              // grab point.
              dx=lp.x-sx;dy=lp.y-sy;
              moved=false;t0=System.currentTimeMillis();
              // A press held 650 ms without moving opens the app.
              face.postDelayed(longPress,650);
              return true;
            case MotionEvent.ACTION_MOVE:
              // Movement beyond 12 px on either axis turns the gesture into a drag and cancels the
              // long press.
              if(Math.abs(e.getRawX()-sx)>12||Math.abs(e.getRawY()-sy)>12)moved=true;
              if(moved){
                face.removeCallbacks(longPress);
                lp.x=(int)(e.getRawX()+dx);lp.y=(int)(e.getRawY()+dy);
                if(shown)wm.updateViewLayout(box,lp);
              }
              return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              face.removeCallbacks(longPress);
              // A still release under 600 ms toggles the bubble; a release between 600 and 650 ms
              // does nothing, and a drag ends by snapping sides.
              if(!moved&&(System.currentTimeMillis()-t0)<600)setBubble(!bubbleOpen);
              else if(moved)side();
              return true;
          }
          return false;
        }
      });

      bubble.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){setBubble(false);}
      });
    }

    void layout(boolean right){
      // Rebuilds child order from scratch so the bubble lands on the side away from the edge.
      box.removeAllViews();
      float d=ctx.getResources().getDisplayMetrics().density;
      LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(size,size);
      fp.setMargins((int)(6*d),(int)(6*d),(int)(6*d),(int)(6*d));
      LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      bp.setMargins((int)(2*d),0,(int)(2*d),0);
      if(right){box.addView(bubble,bp);box.addView(face,fp);}
      else {box.addView(face,fp);box.addView(bubble,bp);}
    }

    /** 拖动结束按位置判断在左/右半边；若换边了重排 */
    void side(){
      int[] loc=new int[2];face.getLocationOnScreen(loc);
      int center=loc[0]+size/2;
      // Picks the side by comparing the face centre with half the screen width.
      boolean right=center>screenW/2;
      if(right==onRight)return;
      // Width the box loses or gains on reorder: a visible bubble's width plus its 2 dp side
      // margins; e.g. 200 px at density 2 gives 208.
      int cur=bubble.getVisibility()==View.VISIBLE?bubble.getWidth()+(int)(4*ctx.getResources().getDisplayMetrics().density):0;
      onRight=right;
      layout(right);
      // 重排后宽度变化一个气泡宽；补偿 lp.x
      lp.x+=right?-cur:cur;
      if(shown){try{wm.updateViewLayout(box,lp);}catch(Exception e){}}
    }

    void openApp(){
      Intent i=new Intent(ctx,MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      ctx.startActivity(i);
    }

    void setAvatar(Bitmap b){if(b!=null)face.setImageBitmap(b);}

    void setBubble(boolean open){
      int oldW=bubble.getVisibility()==View.VISIBLE?bubble.getWidth():0;
      // The bubble never opens with empty text.
      bubbleOpen=open&&!last.isEmpty();
      bubble.setText(last);
      int newW=0;
      if(bubbleOpen){
        // Measures now because getWidth is not updated until the next layout pass; setMaxWidth
        // still caps it at 220 dp.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(screenW,View.MeasureSpec.AT_MOST),
                       View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        newW=bubble.getMeasuredWidth();
      }
      // 气泡在左侧时，长度变化要补偿 lp.x，让宠物原地不动
      if(onRight)lp.x-=(newW-oldW);
      bubble.setVisibility(bubbleOpen?View.VISIBLE:View.GONE);
      bubble.removeCallbacks(hideBubble);
      // Each open restarts a 9 s auto-hide.
      if(bubbleOpen)bubble.postDelayed(hideBubble,9000);
      if(shown){try{wm.updateViewLayout(box,lp);}catch(Exception e){}}
    }

    void say(String t){
      // Blank text is ignored and the previous message kept.
      if(t==null||t.trim().isEmpty())return;
      last=t.trim();
      setBubble(true);
      // 头像微微跳一下
      face.animate().scaleX(1.12f).scaleY(1.12f).setDuration(140).withEndAction(new Runnable(){public void run(){
        face.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
      }}).start();
    }

    void show(){
      if(shown)return;
      // If addView throws, shown stays false so a later show tries again.
      try{wm.addView(box,lp);shown=true;}catch(Exception e){}
    }
    void hide(){
      if(!shown)return;
      try{wm.removeView(box);}catch(Exception e){}
      // shown is cleared even if removeView threw, so the next show re-adds the box.
      shown=false;
    }
    void remove(){hide();}
  }
}
