/*
 * Builds two AlertDialogs for an Activity. One edits an integer stored in the default
 * SharedPreferences and saves it only when it falls inside a given range. The other shows a
 * message and runs a callback when the user presses OK. Neither has a cancel button, so leaving a
 * dialog any other way changes nothing.
 */
package com.solvalix.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Dialogs {



    public static void showNumberInput(final Activity activity, int title_res, int message_res, int icon_res, final String prefkey, int def_value, final int start_range, final int end_range){

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stays 0, not def_value, when reading the preference throws (for example when the key
        // holds a value of another type), so the field then shows 0.
        int intvalue=0;
        if(prefs!=null) {
            try{
                intvalue=prefs.getInt(prefkey,def_value);
            }catch(Exception ex){
                Logger.logException(ex);
            }


        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title_res);
        alertDialogBuilder.setIcon(icon_res);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View dialogView=layoutInflater.inflate(LayoutIds.numberInputDialog,  null);
        final EditText input=dialogView.findViewById(ViewIds.numberInput);
        TextView labelView=dialogView.findViewById(ViewIds.numberLabel);

        // A message_res of 0 or less leaves the layout's own label text in place.
        if(labelView!=null && message_res>0){
            labelView.setText(message_res);
        }
        input.setText(""+intvalue);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                if(prefs!=null && input!=null) {
                    try{
                        // The range check is inclusive at both ends: with start_range 1 and
                        // end_range 60, 60 is saved and 61 only shows the out-of-range toast. Text
                        // that does not parse as an int, such as an empty field, throws and is
                        // swallowed below, so the dialog closes without saving and without any
                        // message.
                        int value=Integer.parseInt(input.getText().toString());
                        if(value>=start_range && value<=end_range){
                            prefs.edit().putInt(prefkey,value).apply();
                        }else{
                            Toast.makeText(activity, StringResources.valueOutOfRange,Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception ex){

                    }


                }
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public static void showConfirm(final Activity activity, int title_res, int icon_res, String message, final Callback callback) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        boolean success=false;
        alertDialogBuilder.setTitle(title_res);
        alertDialogBuilder.setIcon(icon_res);
        // From Android N the message is parsed as HTML into a padded TextView; on older versions
        // it is set as plain text, so any tags appear literally.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            success=true;
            TextView textView = new TextView(activity);
            textView.setPadding(24, 10, 24, 10);
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            alertDialogBuilder.setView(textView);
        }
        if(!success){
           alertDialogBuilder.setMessage(message);
        }

        // Only the positive button exists, so callback runs only on OK; with a null callback, OK
        // just closes the dialog.
        alertDialogBuilder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(callback!=null){
                    callback.onConfirm();
                }
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }



    public interface Callback{
        void onConfirm();
    }

}
