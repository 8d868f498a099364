/*
 * Scans a license QR code with the camera and returns the token as the activity result under the
 * extra "licenseQr". The UI thread builds the layout and reacts to lifecycle, permission and
 * texture events. Every camera object and every decode runs on a single worker HandlerThread.
 * startCamera picks a camera and size, sets the preview transform on the UI thread, then opens the
 * device and a session that feeds both the TextureView and an ImageReader. The ImageReader calls
 * readFrame for each frame. A generation counter ties all of this together: stopCamera increments
 * it, and each asynchronous callback captured its own value and gives up once active() no longer
 * matches.
 */
package cz.calritor.vodapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.ReaderException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** Camera2 QR scanner. It returns the decoded license token to the caller as the activity result. */
public final class LicenseQrActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * camera, session, images and surface are only assigned and closed on the worker thread, so
     * they need no locking.
     */
    private TextureView preview; private TextView status; private HandlerThread thread; private Handler worker;
    private CameraDevice camera; private CameraCaptureSession session; private ImageReader images; private Surface surface;
    /**
     * generation is written on the UI thread and read on the worker. opened records the generation
     * whose camera is already being opened, or -1 when none is, so two startCamera calls in one
     * generation open the camera only once.
     */
    private Size displayedSize; private int displayedSensor; private int opened=-1; private volatile int generation;
    /**
     * done is set once a token has been found, which stops further frame handling and camera
     * requests. lastFrame and lastHint are only touched on the worker thread.
     */
    private volatile boolean resumed,done; private boolean denied; private long lastFrame,lastHint;
    private final DisplayManager.DisplayListener displayListener=new DisplayManager.DisplayListener(){
        // Re-applies the preview matrix with the last size and sensor orientation, because the
        // display rotation feeds into previewMatrix.
        public void onDisplayAdded(int id){} public void onDisplayChanged(int id){ if(displayedSize!=null)transform(displayedSize,displayedSensor); }
        public void onDisplayRemoved(int id){}};

    /**
     * The saved "language" preference (default "cs") sets the locale before
     * super.attachBaseContext, so resources and I18n texts use it from the start.
     */
    @Override protected void attachBaseContext(Context base){ I18n.setLanguage(base.getSharedPreferences("vodapp",MODE_PRIVATE).getString("language","cs"));
        Configuration configuration=new Configuration(base.getResources().getConfiguration()); configuration.setLocale(I18n.locale());
        super.attachBaseContext(base.createConfigurationContext(configuration)); }
    @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(16,12,16,12); root.setBackgroundColor(Color.WHITE);
        // Keeps the 16/12 px padding and adds the system bar insets. API 30+ uses the typed
        // insets, and older versions use the per-side getters.
        if(Build.VERSION.SDK_INT>=30)root.setOnApplyWindowInsetsListener((view,insets)->{ Insets b=insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(b.left+16,b.top+12,b.right+16,b.bottom+12); return insets;});
        else root.setOnApplyWindowInsetsListener((view,insets)->{ view.setPadding(insets.getSystemWindowInsetLeft()+16,insets.getSystemWindowInsetTop()+12,
                insets.getSystemWindowInsetRight()+16,insets.getSystemWindowInsetBottom()+12); return insets;});
        TextView title=new TextView(this); title.setText(I18n.t("Načíst QR kód")); title.setTextSize(21); title.setTextColor(0xFF172F3C); root.addView(title);
        status=new TextView(this); status.setText(I18n.t("Namiřte fotoaparát na celý licenční QR kód. Přibližte jej tak, aby byl ostrý a dobře osvětlený.")); status.setTextColor(0xFF172F3C); status.setPadding(0,12,0,12); root.addView(status);
        preview=new TextureView(this); preview.setContentDescription(I18n.t("Fotoaparát pro licenční QR kód")); preview.setSurfaceTextureListener(this);
        root.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Clears denied so requestCamera may prompt again. stopCamera runs first so that any
        // half-open camera from the previous generation is discarded.
        Button again=new Button(this); again.setText(I18n.t("Zkusit znovu")); again.setOnClickListener(view->{ denied=false; stopCamera(); requestCamera(); }); root.addView(again);
        Button back=new Button(this); back.setText(I18n.t("Zpět")); back.setOnClickListener(view->finish()); root.addView(back);
        setContentView(root); if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::finish);
        // Camera callbacks, ImageReader frames and QR decoding all run on this thread instead of
        // the UI thread.
        thread=new HandlerThread("VODAPP-license-camera"); thread.start(); worker=new Handler(thread.getLooper()); }
    /**
     * resumed must be true before requestCamera, which returns early otherwise.
     */
    @Override public void onResume(){ super.onResume(); resumed=true; getSystemService(DisplayManager.class).registerDisplayListener(displayListener,new Handler(Looper.getMainLooper())); requestCamera(); }
    /**
     * resumed is cleared before stopCamera, so callbacks still queued on the worker see themselves
     * as inactive.
     */
    @Override public void onPause(){ resumed=false; getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener); stopCamera(); super.onPause(); }
    /**
     * Closing is posted to the worker, so it runs after any closeCamera already queued there.
     * quitSafely then ends the thread once those queued tasks are done.
     */
    @Override public void onDestroy(){ worker.post(()->{ closeCamera(); thread.quitSafely(); }); super.onDestroy(); }

    /**
     * Request code 41 must match the check in onRequestPermissionsResult. After a denial only
     * "Zkusit znovu" asks again, so resuming from the prompt doesn't ask at once.
     */
    private void requestCamera(){ if(!resumed||done)return; if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
            if(!denied)requestPermissions(new String[]{Manifest.permission.CAMERA},41);} else startCamera(); }
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){ super.onRequestPermissionsResult(code,permissions,grants);
        // A grant only starts the camera if the preview texture already exists. Otherwise
        // onSurfaceTextureAvailable starts it later.
        if(code==41){ if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)startCamera();
            else{ denied=true; status.setText(I18n.t("Fotoaparát není povolený. Povolte jej v nastavení telefonu, nebo se vraťte a načtěte QR z obrázku či vložte klíč.")); }}}

    /**
     * A callback counts as current only while the activity is resumed, no token has been accepted,
     * and no stopCamera has run since it captured local.
     */
    private boolean active(int local){ return resumed && !done && generation==local; }
    /**
     * The guard is checked on the UI thread. The captured generation lets the worker task detect a
     * stop that happens before it runs.
     */
    private void startCamera(){ if(!resumed||done||!preview.isAvailable()||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;
        int local=generation; worker.post(()->{ if(!active(local)||opened==local)return; opened=local; try { CameraManager manager=getSystemService(CameraManager.class);
            // Prefer the back camera, otherwise fall back to the first one listed.
            String selectedId=null;
            for(String id:manager.getCameraIdList()){ Integer facing=manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if(selectedId==null)selectedId=id; if(facing!=null&&facing==CameraCharacteristics.LENS_FACING_BACK){selectedId=id;break;}}
            // Each setup failure throws, and the outer catch turns it into cameraError.
            if(selectedId==null)throw new IllegalStateException(); CameraCharacteristics characteristics=manager.getCameraCharacteristics(selectedId);
            StreamConfigurationMap streams=characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP); if(streams==null)throw new IllegalStateException();
            Size[] analysis=streams.getOutputSizes(ImageFormat.YUV_420_888), display=streams.getOutputSizes(SurfaceTexture.class);
            Size selected=choose(analysis,display); if(selected==null)throw new IllegalStateException();
            // If the texture is gone or the generation has changed, this returns quietly without
            // reporting an error.
            SurfaceTexture texture=preview.getSurfaceTexture(); if(texture==null||!active(local)) return;
            // The texture buffer size matches the analysis size, which is the size previewMatrix
            // assumes.
            texture.setDefaultBufferSize(selected.getWidth(),selected.getHeight()); surface=new Surface(texture);
            // maxImages is 2. readFrame uses acquireLatestImage, which drops older frames when
            // decoding falls behind.
            images=ImageReader.newInstance(selected.getWidth(),selected.getHeight(),ImageFormat.YUV_420_888,2);
            images.setOnImageAvailableListener(reader->readFrame(reader,local),worker); Integer sensorValue=characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The sensor orientation defaults to 90 if it is not reported. The size and
            // orientation are stored for the display listener and applied on the UI thread.
            int sensor=sensorValue==null?90:sensorValue; runOnUiThread(()->{ if(active(local)){displayedSize=selected;displayedSensor=sensor;transform(selected,sensor);}});
            // A device that opens after a stop is closed immediately and never stored.
            manager.openCamera(selectedId,new CameraDevice.StateCallback(){ public void onOpened(CameraDevice opened){ if(!active(local)){opened.close();return;}
                camera=opened; try{ Surface target=surface; ImageReader reader=images;
                    // The surfaces are captured locally, so this session uses the ones created for
                    // this generation even if closeCamera later nulls the fields.
                    opened.createCaptureSession(Arrays.asList(target,reader.getSurface()),new CameraCaptureSession.StateCallback(){
                    public void onConfigured(CameraCaptureSession configured){ if(!active(local)){configured.close();return;} session=configured;
                        try{ CaptureRequest.Builder builder=opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW); builder.addTarget(target); builder.addTarget(reader.getSurface());
                            // Continuous-picture autofocus is set only if the camera lists it.
                            // Otherwise the template's focus mode stays.
                            builder.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO); int[] modes=characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                            if(modes!=null)for(int mode:modes)if(mode==CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE){builder.set(CaptureRequest.CONTROL_AF_MODE,mode);break;}
                            configured.setRepeatingRequest(builder.build(),null,worker); }catch(Exception e){cameraError(local);} }
                    public void onConfigureFailed(CameraCaptureSession failed){ failed.close(); cameraError(local); }},worker); }catch(Exception e){cameraError(local);} }
                // Disconnects and device errors close the device and show the camera-unavailable
                // message.
                public void onDisconnected(CameraDevice disconnected){ disconnected.close(); cameraError(local);} public void onError(CameraDevice broken,int error){broken.close();cameraError(local);} },worker);
        }catch(Exception e){cameraError(local);} }); }

    /**
     * Picks a YUV size that the preview texture also supports, at least 640×480 and at most
     * 1920×1440 in pixel count, whose area is closest to 1280×960 = 1,228,800. For example,
     * 1280×720 (distance 307,200) beats 1600×1200 (distance 691,200). A strict < keeps the first
     * of equal candidates. The result is null if either array is null or no size qualifies.
     */
    static Size choose(Size[] analysisSizes, Size[] displaySizes) {
        Size selected=null; long target=1_280L*960L; long best=Long.MAX_VALUE;
        if(analysisSizes==null||displaySizes==null)return null;
        List<Size> displayList=Arrays.asList(displaySizes);
        for(Size candidate:analysisSizes){ long pixels=(long)candidate.getWidth()*candidate.getHeight();
            if(displayList.contains(candidate)&&pixels<=1920L*1440L&&candidate.getWidth()>=640&&candidate.getHeight()>=480){
                long distance=Math.abs(pixels-target); if(distance<best){selected=candidate;best=distance;}}}
        return selected; }

    /**
     * getRotation returns 0–3, which is turned into degrees here.
     */
    private void transform(Size size,int sensor){ int rotation=getWindowManager().getDefaultDisplay().getRotation()*90;
        preview.setTransform(previewMatrix(size,sensor,rotation,preview.getWidth(),preview.getHeight())); }
    /**
     * The result is identity until the view has been laid out. Sensors at 90° or 270° swap the
     * buffer sides, and max() makes the image fill the view while cropping the overflow. For
     * example, 1280×960 with sensor 90 in a 1080×1920 view gives a source of 960×1280 and a scale
     * of max(1.125, 1.5) = 1.5. That yields x 1.333 and y 1.0, cropping the sides. The matrix is
     * then rotated by -displayRotation about the centre.
     */
    static Matrix previewMatrix(Size size,int sensorOrientation,int displayRotation,int viewWidth,int viewHeight){
        Matrix matrix=new Matrix(); if(viewWidth==0||viewHeight==0)return matrix;
        boolean portrait=sensorOrientation%180!=0,swap=displayRotation%180!=0;
        float sourceWidth=portrait?size.getHeight():size.getWidth(), sourceHeight=portrait?size.getWidth():size.getHeight();
        float scale=Math.max(viewWidth/(swap?sourceHeight:sourceWidth),viewHeight/(swap?sourceWidth:sourceHeight));
        float cx=viewWidth/2f,cy=viewHeight/2f;
        matrix.setScale(sourceWidth*scale/viewWidth,sourceHeight*scale/viewHeight,cx,cy); matrix.postRotate(-displayRotation,cx,cy);
        return matrix;
    }

    /**
     * try-with-resources closes every acquired image, including skipped ones. Frames closer than
     * 300 ms to the last analysed frame are dropped.
     */
    private void readFrame(ImageReader reader,int local){ try(Image image=reader.acquireLatestImage()){ if(image==null||!active(local)||SystemClock.elapsedRealtime()-lastFrame<300)return; lastFrame=SystemClock.elapsedRealtime();
        Image.Plane yPlane=image.getPlanes()[0]; ByteBuffer buffer=yPlane.getBuffer(); int w=image.getWidth(),h=image.getHeight(),stride=yPlane.getRowStride(),pixel=yPlane.getPixelStride();
        // Copies only the Y plane into a tightly packed w×h array, respecting the row and pixel
        // stride. For example, with stride 1344 and pixel stride 1, row 2 col 5 is read at
        // base+2693.
        int base=buffer.position(); byte[] y=new byte[w*h]; for(int row=0;row<h;row++)for(int col=0;col<w;col++)y[row*w+col]=buffer.get(base+row*stride+col*pixel);
        // done is set on the worker so later frames stop at once. The UI thread checks again, and
        // if the activity paused in between, done is reset so scanning can resume. A
        // ReaderException means no code was seen. An IllegalArgumentException means a non-license
        // code was read, and its hint is shown at most once every 3 s. Any other exception is
        // skipped and the next frame is tried.
        try{ String token=LicenseQr.frame(y,w,h); if(active(local)){done=true;runOnUiThread(()->{ if(resumed&&generation==local){Intent result=new Intent().putExtra("licenseQr",token);setResult(RESULT_OK,result);finish();}else done=false;});}
        }catch(ReaderException ignored){ }catch(IllegalArgumentException ignored){ if(SystemClock.elapsedRealtime()-lastHint>3000){lastHint=SystemClock.elapsedRealtime();runOnUiThread(()->{if(active(local))status.setText(I18n.t("QR kód neobsahuje licenci VODAPP."));});}}}catch(Exception ignored){} }

    /**
     * Stale generations are ignored, so an old callback cannot close a newer camera or overwrite
     * its status.
     */
    private void cameraError(int local){ if(!active(local))return; closeCamera(); opened=-1; runOnUiThread(()->{ if(active(local))status.setText(I18n.t("Fotoaparát není dostupný. Zkuste to znovu, nebo se vraťte a načtěte QR z obrázku či vložte klíč.")); }); }
    /**
     * Incrementing first makes every callback already queued stale before the close task runs
     * behind them on the worker.
     */
    private void stopCamera(){ generation++; if(worker!=null)worker.post(this::closeCamera); }
    /**
     * Closes the session, then the device, then the reader, then the preview surface.
     */
    private void closeCamera(){ if(session!=null){session.close();session=null;} if(camera!=null){camera.close();camera=null;}
        if(images!=null){images.close();images=null;} if(surface!=null){surface.release();surface=null;} opened=-1; }
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height){ startCamera(); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture){ stopCamera(); return true; }
    /**
     * A size change restarts under a new generation, so the size choice and transform are redone.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,int height){ stopCamera(); startCamera(); }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture){}
}
