/*
 * Process-wide singleton that answers display questions and owns the current media projection and
 * frame buffer. setContext must come first, since the display methods and acquireProjection read
 * the context. setProjectionResult stores a screen-capture grant, and acquireProjection turns it
 * into one cached MediaProjection that lasts until releaseProjection. Size queries read the
 * default display, choosing by API level between Display.Mode, reflective getRealSize, the raw
 * width and height methods, or DisplayMetrics. Only one frame buffer exists at a time; it starts
 * at 480x800 and 75 fps over the shared FramePool and is stopped before it is replaced or
 * released.
 */
package com.dornero.uvs.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.framebuffer.AdvancedFrameBuffer;
import com.dornero.uvs.core.framebuffer.AdvancedMediaProjectionFrameBuffer;
import com.dornero.uvs.core.framebuffer.DynamicFrameBuffer;
import com.dornero.uvs.core.framebuffer.FrameBuffer;
import com.dornero.uvs.core.framebuffer.MediaProjectionFramebuffer;
import com.dornero.uvs.core.framebuffer.RemoteFramebuffer;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.utils.Dimension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class SystemFactory {

   private static SystemFactory instance = new SystemFactory();
   /**
    * Source for getViewportSize; it stays null until setSizeProvider is called.
    */
   private ScreenInfo sizeProvider;
   
   public static SystemFactory getInstance() {
      return instance;
   }
   
   ////
   private Context context;
   private FrameBuffer frameBuffer=null;
   /**
    * The same pool is handed to each frame buffer this class starts, so switching buffers keeps
    * one pool.
    */
   private FramePool frameBufferConfig=  new FramePool(3, 512*1024);
   public FramePool getFrameBufferConfig() {return frameBufferConfig;}

   private SystemFactory() {}
   public void setContext(Context context) {
      this.context= context;
   }

   private int resultCode;

   private Intent projectionData=null;
   private MediaProjection mediaProjection= null;
   private int projectionFlags;
   /**
    * Stores the grant from a screen-capture request; the flags are only kept for
    * getProjectionFlags(). This call does not replace a projection that has already been acquired.
    */
   public void setProjectionResult(int resultCode, Intent data, int flags) {
      this.resultCode= resultCode;
      projectionData= data;
      this.projectionFlags= flags;
   }
   
   ////
   private MediaProjection.Callback projectionCallback;
   public MediaProjection acquireProjection(MediaProjection.Callback cb) {
      
    
      // An existing projection is returned as is, and cb is not registered in that case.
      if( mediaProjection!=null ) return mediaProjection;
      
      // Without an OK result and its Intent there is nothing to build a projection from, so the
      // result is null.
      if( resultCode!=Activity.RESULT_OK || projectionData==null ) return null;

      MediaProjectionManager mp= (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
     try {
        mediaProjection= mp.getMediaProjection(resultCode, projectionData);
        
        if( cb!=null ) {
           this.projectionCallback= cb;
           // A null Handler makes the callback run on the calling thread's looper.
           mediaProjection.registerCallback(this.projectionCallback, null);
        }
        
        return this.mediaProjection;
     }catch(Exception x) {
        x.printStackTrace();
        return null;
     }
   }

   public void releaseProjection() {
      if( mediaProjection!=null ) {
         if( this.projectionCallback!=null ) {
            // The callback is unregistered before stop(), so it receives no events from this stop.
            mediaProjection.unregisterCallback(this.projectionCallback);
            this.projectionCallback= null;
         }
         mediaProjection.stop();
         mediaProjection= null;
      }
   }

   ////
   public boolean isPortrait() {
      // Rotations 0 and 180 count as portrait, and 90 and 270 as landscape, whatever the device's
      // natural orientation.
      int rot= getRotationDegrees();
      return (rot==0 || rot==180);
   }   

   /**
    * True only when both sides are multiples of 16. For example, 720x1280 passes, while 1080x1920
    * fails on width because 1080 % 16 is 8.
    */
   private boolean isAligned16(Dimension size) {
      if( size.getWidth() % 16 !=0 ) return false;
      if( size.getHeight()% 16 !=0 ) return false;
      return true;
   }

   
   private boolean isStandardRatio( Dimension size ) {
      float [] standardRatios= new float [] {
            0.5625f,
            0.5f,
            0.4864865f,
            0.46632123f,
            0.45f,
      };
      // Compared with ==, so a ratio only counts when aspectRatio() returns exactly one of these
      // floats.
      float ratio= size.aspectRatio();
      for( int i=0; i<standardRatios.length; ++i ) {
         if( standardRatios[i]==ratio ) return true;
      }
      return false;
   }
   
   ////
   public void setSizeProvider(ScreenInfo provider) {
      this.sizeProvider= provider;
   }


   @SuppressWarnings("deprecation")
   public int getRotationDegrees() {
      WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display= wm.getDefaultDisplay();
      int rot= display.getRotation();
      // getRotation() gives 0 to 3, which maps here to 0, 90, 180 or 270 degrees.
      return 90*rot;
   }

   
   @SuppressWarnings("deprecation")
   public Dimension getCompatibleSize(int width, int height) {
      
      Dimension requested= new Dimension(width, height);
      
      // A fully given size is returned unchanged; if either side is 0, the size is chosen from the
      // display instead.
      if( width!=0 && height!=0 ) {
         return requested;
      }
      
      //
      Dimension logical= getLogicalSize();
      
      
      
      // Unlike logical this is not swapped for rotation, so in landscape the two seldom compare
      // equal.
      Point pp= getPhysicalPortraitSize();
      Dimension physical= new Dimension( pp.x, pp.y);
      
      // Checks run in order and the first match wins. Equal sizes or ratios keep logical, and a
      // standard ratio on only one side picks that side. Two standard ratios give physical, an
      // unaligned logical gives physical, and otherwise logical is kept.
      if( logical.equals(physical) ) {         
         return logical;
      }
      
      if( logical.aspectRatio() == physical.aspectRatio() ) {
         return logical;
      }
      if( isStandardRatio(logical) && !isStandardRatio(physical) ) {
         return logical;
      }
      if( !isStandardRatio(logical) && isStandardRatio(physical) ) {
         return physical;
      }
      if( isStandardRatio(logical) && isStandardRatio(physical) ) {
         // With both ratios standard, physical is returned whichever area is larger.
         if( logical.getWidth()*logical.getHeight() > physical.getWidth()*physical.getHeight() ) {
            return physical;
         }
         return physical;
      }
      // Reached only when neither ratio is standard, so alignment to 16 decides here. Physical is
      // returned even when it is unaligned too, after logging.
      if( !isAligned16(logical) ) {
         if( !isAligned16(physical) ) {
            Log.e("UVSSystemFactory","getHotfixedSize : but physical size ?????????");
         }
         return physical;
      }
      
      
      Log.e("UVSSystemFactory","getHotfixedSize : ?????????????????????");
      return logical;
         

   }

   /**
    * Reports the display size without any rotation swap, using the first source the API level
    * allows. Those sources are Display.Mode on 23+, reflective getRealSize on 17 to 22, raw width
    * and height on 14 to 16, and DisplayMetrics otherwise. If reflection fails, the error is
    * printed and 0x0 is returned.
    */
   public Point getPhysicalPortraitSize() {
      
      WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display= wm.getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      int x=0;
      int y=0;
      if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ // 6.0

         Display.Mode mode=  display.getMode();
         x= mode.getPhysicalWidth();
         y= mode.getPhysicalHeight();          
      }else if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ) {// 4.2
         try {
              Point  realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            x = realSize.x;
            y = realSize.y;
         }catch(Exception x2) {
            x2.printStackTrace();
         }
      }else if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {// 4.0
         try {
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");                     
            x = (Integer) mGetRawW.invoke(display);
            y = (Integer) mGetRawH.invoke(display);
         }catch(Exception x2) {
            x2.printStackTrace();
         }
      } else {
         x = dm.widthPixels;
         y = dm.heightPixels;
      }
      
      Log.i("UVSSystemFactory","getPhysicalDisplayPortraitSize  : "+x+"/"+y);
      return new Point(x,y);

   }   
   /**
    * Uses the same sources as getPhysicalPortraitSize, but on API 23+ the mode size is swapped for
    * rotations 1 and 3. For example, a 1080x1920 mode at rotation 1 gives 1920x1080. The older
    * branches return what the display reports.
    */
   public Point getPhysicalSize() {

      WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display= wm.getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      int x=0;
      int y=0;
      if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ // 6.0

         Display.Mode mode=  display.getMode();
         int px= mode.getPhysicalWidth();
         int py= mode.getPhysicalHeight();          

         int rotation= display.getRotation();
         if( rotation==0  ) {
            x=px;
            y=py;
         } else if( rotation==1 ) {
            x=py;
            y=px;
         } else if( rotation==2 ) {
            x=px;
            y=py;
         } else {
            x=py;
            y=px;
         }

      }else if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ) {// 4.2
         try {
            Point  realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            x = realSize.x;
            y = realSize.y;
         }catch(Exception x2) {
            x2.printStackTrace();
         }
      }else if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {// 4.0
         try {
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");                     
            x = (Integer) mGetRawW.invoke(display);
            y = (Integer) mGetRawH.invoke(display);
         }catch(Exception x2) {
            x2.printStackTrace();
         }
      } else {
         x = dm.widthPixels;
         y = dm.heightPixels;
      }
  
      return new Point(x,y);

   }   
   
   public Rect getVisibleRect() {
       Point p= getPhysicalSize();
       int width= p.x;
       int height= p.y;
       
       WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
       Display display= wm.getDefaultDisplay();
       
       int rotation= display.getRotation();
       int rwidth=width; 
       int rheight=height;
       // Swaps getPhysicalSize's result again for rotations 1 and 3, so on API 23+ the two swaps
       // cancel. For example, a 1080x1920 mode at rotation 1 gives the rect 0,0,1080,1920.
       if( rotation==0 ) {
           rwidth=width;
           rheight=height;
       }else if( rotation==1 ) {
           rwidth=height;
           rheight=width;
       }else if( rotation==2 ) {
           rwidth=width;
           rheight=height;
       }else {
           rwidth=height;
           rheight=width;
       }
   
       return new Rect(0,0,rwidth,rheight);
   }
   
   public Rect getVisibleRectSwapped() {
       Rect rect0= getVisibleRect();
       // Width and height are exchanged, and the rect stays anchored at 0,0.
       return new Rect(0,0,rect0.height(),rect0.width());
   }
   public Dimension getLogicalSize() {

      WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display= wm.getDefaultDisplay();

      int width;
      int height;

      // API 17+ reads real metrics; older releases read the raw width and height through
      // reflection, which stay 0 if the invoke calls fail.
      if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 ) {// 4.2          
		  DisplayMetrics dm= new DisplayMetrics();
		  display.getRealMetrics(dm);
		  width =dm.widthPixels;
		  height= dm.heightPixels;
      }else {// 4.0
    	  
         Method mGetRawW= null;
         Method mGetRawH= null;

         try {
            mGetRawH = Display.class.getMethod("getRawHeight");
            mGetRawW = Display.class.getMethod("getRawWidth");
         } catch (NoSuchMethodException e) {
            e.printStackTrace();
         }
         width = 0;
         height = 0;
         try {
            width = (Integer) mGetRawW.invoke(display);
            height = (Integer) mGetRawH.invoke(display);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (InvocationTargetException e) {
            e.printStackTrace();
         }
      } 
      
      int rotation= display.getRotation();
      int rwidth=width; 
      int rheight=height;
      // The reported size is swapped for rotations 1 and 3. For example, 1080x1920 read at
      // rotation 1 becomes 1920x1080.
      if( rotation==0 ) {
          rwidth=width;
          rheight=height;
      }else if( rotation==1 ) {
          rwidth=height;
          rheight=width;
      }else if( rotation==2 ) {
          rwidth=width;
          rheight=height;
      }else {
          rwidth=height;
          rheight=width;
      }      

      return new Dimension(rwidth, rheight);

   }
   

   public int getProjectionFlags() {return projectionFlags;}
   
   /**
    * Rotation of the default display in degrees.
    * */
   public int getRotationOffset() {
	   
	  WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	  Display display= wm.getDefaultDisplay();
	  int rotation= display.getRotation();
	  
      return 90*rotation;
   }
   
   ////   
   
   
   public Point getViewportSize() {
      // Without a provider there is no viewport, so 0,0 is returned.
      if( sizeProvider==null ) return new Point(0, 0);
      
      Size size= sizeProvider.getSize();
      int width= size.getWidth();
      int height= size.getHeight();
      // Sides are swapped when the provider is not in portrait. For example, a 1920x1080 size in
      // landscape becomes 1080x1920.
      if( !sizeProvider.isPortrait() ) {
         width= size.getHeight();
         height= size.getWidth();
      }
      return new Point(width, height);
   }

   
   ////
   

   public FrameBuffer getOrCreateFrameBuffer() {
      // Only the first call creates and starts an AdvancedFrameBuffer. Later calls return the
      // existing buffer, of whatever type changeFrameBuffer last made.
      if( frameBuffer==null ) {
    	  
          frameBuffer= new AdvancedFrameBuffer();

          int w= 480;
          int h= 800;
          int fps= 75;
          frameBuffer.start(w, h, fps, frameBufferConfig);    	  

      }else {
         Log.d("UVSSystemFactory", "framebuffer was created already..");
      }

      return frameBuffer;
   }
   
   public FrameBuffer changeFrameBuffer(String name) {
       if(frameBuffer != null) {
           // A buffer whose getName() equals name keeps running and is returned without a restart.
           if(frameBuffer.getName().compareTo(name) == 0) {
        	   Log.i("UVSSystemFactory", "changeFrameBuffer - same framebuffer : " + name);
        	   return frameBuffer;
           }
           
           // The old buffer is stopped before the name is checked, so an unknown name leaves no
           // buffer and returns null.
           frameBuffer.stop();
       }
       if("AdvancedFramebuffer".equals(name)) { 
    	   frameBuffer= new AdvancedFrameBuffer();
       } else if("DynamicFramebuffer".equals(name)) {
    	   frameBuffer= new DynamicFrameBuffer();
       } else if("RemoteFramebuffer".equals(name)) {
    	   frameBuffer= new RemoteFramebuffer();
       } else if("MediaProjectionFramebuffer".equals(name)) {
    	   frameBuffer= new MediaProjectionFramebuffer();
       } else if("AdvancedMediaProjectionFrameBuffer".equals(name)) {
    	   frameBuffer= new AdvancedMediaProjectionFrameBuffer();
       } else {
    	   Log.e("UVSSystemFactory", "changeFrameBuffer - not supported framebuffer : " + name);
    	   frameBuffer= null;
    	   return null;
       }
       // Each new buffer starts with the same size, rate and pool that getOrCreateFrameBuffer
       // uses.
       frameBuffer.start(480, 800, 75, frameBufferConfig);    	  
       return frameBuffer;
   }
   
   public void releaseFrameBuffer() {
      // Does nothing when no buffer exists. Otherwise it stops the buffer and clears the field, so
      // the next getOrCreateFrameBuffer builds a fresh one.
      if( frameBuffer!=null ) {
         frameBuffer.stop();
         frameBuffer= null;
      }
   }


}
