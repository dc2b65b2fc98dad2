/*
 * Shows a transient message with an optional title and icon. At construction time it chooses a
 * system overlay window, a dialog over an Activity, or a Toast. The static showing flag allows
 * only one overlay or dialog popup at a time: showText drops requests while it is set, the window
 * and dialog paths set it, and dismiss or the dialog's timer clears it. computeLayout runs first
 * because both display paths read the size and offsets it stores. The visible time grows with
 * message length.
 */
package com.solvalix.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PopupMessage {
    /**
     * Shared by all instances. The Toast path never sets it, so toasts do not block later popups.
     */
    static boolean showing=false;
    LinearLayout rootView;
    int width=0, height=0;
    int offsetX=0;
    int offsetY=0;
    Point screenSize;

    private long duration;
    static long DEFAULT_DURATION=3000;
    AlertDialog dialog=null;
    WindowManager windowManager=null;
    LinearLayout contentView;
    /**
     * Auto-hide for the overlay window: fades rootView out over 350 ms and dismisses when the fade
     * ends, or dismisses at once when there is no window to fade.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                if(windowManager!=null && rootView!=null){
                    rootView.animate().alpha(0.0f).setDuration(350).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            dismiss();
                        }
                    });
                }else{
                    dismiss();
                }

            }catch(Exception ex){
                Logger.logException(ex);
            }
        }
    };



    PopupMessage(Context context, String title, String message, int icon_res){
        if(context==null) return;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager==null){return;}
           duration=DEFAULT_DURATION;
          if(message!=null){
              // Each character adds 17 ms to the 3000 ms base: a 100-character message stays 3000
              // + 1700 = 4700 ms.
              duration+=17*message.length();
          }
         computeLayout();
            boolean shownAsWindow=false;
            // The overlay window is tried only above Android M and only when overlay permission is
            // granted. Otherwise an Activity context gets a dialog, and any other context gets a
            // Toast.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                if(PermissionHelper.canShowOverlay(context)){
                    shownAsWindow=true;
                    showAsWindow(context);
                }
            }
            if(!shownAsWindow){
                boolean shownAsDialog=false;
                if(context instanceof Activity){
                    shownAsDialog=true;
                   showAsDialog(context);
                }

                if(!shownAsDialog){
                    // Before Android R the Toast carries the popup layout with title and icon;
                    // from R on a plain text toast shows only the message.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
                        Toast toast = new Toast(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        contentView = (LinearLayout) inflater.inflate(LayoutIds.popupMessage, null);
                        fillContent(title, message, icon_res);
                        toast.setView(contentView);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                    }else{
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                    // The Toast path fills its own view, so it returns before the shared
                    // fillContent call below.
                    return;
                }
            }
            // Reached by the window and dialog paths, whose show methods set contentView. If
            // showAsWindow returned before inflating, contentView is still null and fillContent
            // does nothing.
            fillContent(title, message, icon_res);
    }


    /**
     * Clearing showing here is required, or showText would refuse every later popup. removeView runs
     * only while the view is attached. A repeated call finds rootView null and only resets the
     * fields.
     */
    private void dismiss(){
        try{
            if(windowManager!=null && rootView!=null){
                rootView.setVisibility(View.GONE);
                // Drops the pending auto-hide when the popup is closed early by a tap.
                rootView.removeCallbacks(hideRunnable);
                // A view that was never attached has no window token, and removeView would throw
                // for it.
                if(rootView.getWindowToken()!=null){
                windowManager.removeView(rootView);}

            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
       screenSize=null;
        rootView=null;
        showing=false;
    }

    /**
     * Shows contentView in an undimmed AlertDialog placed from computeLayout's values and cancels
     * it after duration. showing stays true until that timer runs, even if the user closes the
     * dialog sooner.
     */
    private void showAsDialog(Context context){
        showing=true;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView =(LinearLayout)inflater.inflate(LayoutIds.popupMessage, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(contentView);
        dialog = dialogBuilder.create();
        dialog.getWindow().getAttributes().windowAnimations = SecondaryResourceIds.popupAnimation;

        dialog.show();
        // The dialog takes the computed height, as the overlay window does. y puts the bottom edge
        // near 75% of the screen height.
        WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.height=height;
        lp.x=offsetX;
        lp.y=(int)(screenSize.y*0.75f)-height;
        lp.width=width;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(dialog!=null){
                    dialog.cancel();
                    dialog=null;
                    showing=false;
                }


            }
        }, duration);
    }

    /**
     * Adds rootView as an overlay window at the computed position and fades it in over 350 ms. It
     * schedules hideRunnable after duration and lets a tap dismiss the popup at once without the
     * fade.
     */
    private void showAsWindow(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView =(LinearLayout) inflater.inflate(LayoutIds.popupWindow,null);
        if(rootView==null) return;
        contentView =rootView.findViewById(ViewIds.popupContent);

        showing=true;
        WindowManager.LayoutParams lparams=null;
        try{
            int windowType=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
             // FLAG_NOT_TOUCH_MODAL passes touches outside the popup to the windows behind it, and
             // FLAG_NOT_FOCUSABLE keeps key input and the keyboard with the app below.
             lparams = new WindowManager.LayoutParams(width, height, windowType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    ,
                    PixelFormat.TRANSLUCENT);
            lparams.gravity = Gravity.LEFT | Gravity.TOP;
            lparams.setTitle("tst");


            // Sets a bit in the hidden privateFlags field through reflection. If that fails, the
            // exception is logged and the already built lparams are still used.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
                int flags =lparams.getClass().getField("privateFlags").getInt(lparams);
                flags |= (0x00000040);
                lparams.getClass().getField("privateFlags").set(lparams, flags);
            }

        }catch(Exception ex){
            Logger.logException(ex);
        }

        if(windowManager==null || rootView==null || lparams==null){return;}
        lparams.x=offsetX;
        lparams.y=offsetY;
        lparams.width=width;
        lparams.height=height;
        try{
            rootView.setVisibility(View.VISIBLE);
            // Starting at alpha 0 makes the window appear through the 350 ms fade-in instead of
            // popping in.
            rootView.setAlpha(0.0f);
            windowManager.addView(rootView, lparams);
            rootView.animate().alpha(1.0f).setDuration(350).setStartDelay(0).setListener(null);
            rootView.postDelayed(hideRunnable, duration);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

        }catch(Exception ex){
            Logger.logException(ex);
            // a window that could not be added must not block later popups
            dismiss();
        }
    }

    /**
     * The -1 title means no title: showResources looks up only ids above 0, so title stays null
     * and fillContent hides the title view.
     */
    public static void showShort(Context context, int resid){
        PopupMessage.showResources(context, -1, resid, DialogResourceIds.popupIconDefault);
    }

    public static void showShortTitled(Context context, int titleRes, int messageRes){
        PopupMessage.showResources(context, titleRes, messageRes, DialogResourceIds.popupIconDefault);
    }

    public static void showLong(Context context, int resid){
        PopupMessage.showResources(context, -1, resid, DialogResourceIds.popupIconLong);
    }

    public static void showLongText(Context context, String title, String message){
        PopupMessage.showText(context,title,message,DialogResourceIds.popupIconLong);
    }

    /**
     * An id of 0 or less, or one whose lookup throws, leaves that string null, and fillContent
     * then hides the matching view.
     */
    public static void showResources(Context context, int titleRes, int messageRes, int icon){
        String message=null;
        String title=null;
        if(titleRes>0){
            try {
                title=context.getString(titleRes);
            } catch (Exception localException) {
            }
        }
        if(messageRes>0){
            try {
                message=context.getString(messageRes);
            } catch (Exception localException) {
            }
        }
        PopupMessage.showText(context,title,message,icon);
    }


    /**
     * A request that arrives while showing is set is dropped, not queued.
     */
    public static void showText(Context context, String title, String message, int icon_res){ if(!showing){ new PopupMessage(context, title, message, icon_res);} }


    /**
     * Each part is hidden when it is empty: a null or empty title or message, or an icon_res of 0
     * or less. From Android N the message is read as HTML.
     */
    private void fillContent(String title, String message, int icon_res){
        if (contentView == null) {
            return;
        }
        ImageView img =  contentView.findViewById(ViewIds.popupIcon);
        TextView titleView = contentView.findViewById(ViewIds.popupTitle);
        TextView textView =  contentView.findViewById(ViewIds.popupText);
        if(titleView!=null){
            if(title!=null && title.length()>0){
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }else{
                titleView.setVisibility(View.GONE);
            }
        }

        if(img!=null){
            if(icon_res>0){
                img.setVisibility(View.VISIBLE);
                img.setImageResource(icon_res);
            }else{
                img.setVisibility(View.GONE);
            }
        }
        if(textView!=null){
            if(message!=null && message.length()>0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                }else {
                    textView.setText(message);
                }
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Portrait example, 1080x1920: multi is 0.2, width 864, height 384, offsetX (1080-864)/2 = 108
     * and offsetY 1920-576 = 1344, so the window's bottom sits half a popup height above the
     * screen bottom. Landscape uses 0.25 of the height instead.
     */
    void computeLayout(){
        if(windowManager==null){return;}
        screenSize = new Point();
        if(screenSize==null){return;}
        windowManager.getDefaultDisplay().getSize(screenSize);
        float multi = screenSize.x > screenSize.y? 0.25f:0.2f;
        width=(int)(screenSize.x*0.8f);
        height=(int)(screenSize.y*multi);
        offsetX=(screenSize.x-width)/2;
        offsetY=(int)(screenSize.y-height*1.5f);
    }

}
