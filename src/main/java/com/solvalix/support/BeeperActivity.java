/*
 * Lets the user pick two reminder sounds, stored as strings in the default shared preferences
 * under bpr1 and bpr2. onCreate loads the saved values, wires each button to showChoiceDialog and
 * labels both buttons. The dialog previews each picked sound from assets through the shared player
 * field; only OK copies the choice into sound1 or sound2, saves both and relabels. An empty or "0"
 * value means no sound, numbers 1 to maxSoundIndex name asset files, and any other string is shown
 * as a name without ".wav".
 */
package com.solvalix.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Экран выбора мелодий напоминалок
 */
public class BeeperActivity extends Activity {
    Button button1,
            button2;
    SharedPreferences prefs = null;
    /**
     * Префикс в начале файлов мелодий звуковых оповещений
     */
    public static String soundPrefix = "bpr";

    /**
     * Число доступных мелодий звуковых оповещений
     */
    public static int maxSoundIndex = 21;
    /**
     * Holds at most one preview; the previous one is stopped and released before another starts,
     * and dismissal and onDestroy release it.
     */
    MediaPlayer player = null;

    /**
     * Defaults 1 and 10 apply until preferences hold values; currentSound is scratch state shared
     * by the dialog and updateButtonText.
     */
    String sound1 = "1",
            sound2 = "10",
            currentSound = "";

    /**
     * Диалоговое окно выбора мелодии напоминалки
     * @param fl - какая из двух кнопок (напоминалок) сейчас выбирается
     * @param bt - кнопка, для которой следует переобозначить значение надписи
     */
    void showChoiceDialog(final int fl, final Button bt) {
        // A null value counts as empty; a value that does not parse leaves checkedItem at -1, so
        // no item is preselected.
        currentSound = fl == 1 ? sound1 : sound2;
        if (currentSound == null)
            currentSound = "";
        int checkedItem = -1;
        try {
            checkedItem = Integer.parseInt(currentSound);
        } catch (Exception ex) {}

        // Item 0 is "-", so an item's index equals its sound number: "5" checks the fifth sound,
        // "0" checks "-"; with the default count there are 22 items.
        final ArrayList<String> items = new ArrayList<>(maxSoundIndex + 5);
        items.add("-");
        for (int i = 1; i <= maxSoundIndex; i++) {
            items.add(getString(StringResources.sound) + " " + i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResources.chooseSound);
        builder.setIcon(DialogResourceIds.beeperIcon);

        builder.setSingleChoiceItems(items.toArray(new String[0]), checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // При любом выборе пункта проигрываем выбранный звук
                if (which >= 0 && which <= maxSoundIndex)
                    currentSound = String.valueOf(which);
                if (which > maxSoundIndex && which < items.size())
                    currentSound = items.get(which);

                // Stops and frees the previous preview before the next pick plays.
                if (player != null) {
                    if (player.isPlaying())
                        player.stop();
                    player.release();
                }
                player = null;

                // Picking "-" (which 0) stores "0" and plays nothing.
                if (which > 0) {
                    try {
                        player = new MediaPlayer();
                        player.reset();

                        if (which <= maxSoundIndex) {
                            String filePath = soundPrefix + currentSound + ".wav";
                            // Numbers below 10 are zero-padded: which 3 opens bpr03.wav, which 12
                            // opens bpr12.wav.
                            if (which < 10) {
                                filePath = soundPrefix + "0" + currentSound + ".wav";
                            }
                            // openFd throws for missing or compressed assets; that is caught below
                            // and logged, and nothing plays.
                            AssetFileDescriptor fdescr = getResources().getAssets().openFd(filePath);
                            if (fdescr != null) {
                                player.setDataSource(fdescr.getFileDescriptor(), fdescr.getStartOffset(), fdescr.getLength());
                                // The descriptor is closed once setDataSource has taken the file.
                                fdescr.close();
                                player.prepare();
                                player.start();
                            }
                        }
                    } catch(Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }
        });
        builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only OK commits; after Cancel or Back sound1 and sound2 keep their old values
                // even though currentSound changed.
                if(fl==1)
                    sound1 = currentSound;
                if(fl==2)
                    sound2 = currentSound;
                // Both keys are written together, so the saved pair always matches the fields.
                prefs.edit().putString("bpr1", sound1).putString("bpr2", sound2).apply();
                updateButtonText(fl);
            }
        });
        builder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // OK, Cancel and Back all end the preview
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Releasing here ends any preview left playing, whichever way the dialog closed.
                if (player != null)
                    player.release();
                player = null;
            }
        });
        alert.show();
    }

    /**
     * Обновление надписи на кнопке. В зависимости от флага, обновление происходит для первой или
     * второй кнопки
     * @param fl - номер кнопки (1 или 2)
     */
    void updateButtonText(int fl){
        currentSound = fl==1 ? sound1 : sound2;

        String text = "";
        // An empty or "0" value gets the no-sound label.
        if(currentSound==null || currentSound.length()<1 || currentSound.equals("0"))
            text = getString(StringResources.noSound);
        else {
            int soundIndex = -1;
            try {
                soundIndex = Integer.parseInt(currentSound);
            } catch (Exception e) {}
            // Example: "7" shows the sound label followed by 7, while "alarm.wav" shows "alarm".
            if (soundIndex>0 && soundIndex<=maxSoundIndex)
                text = getString(StringResources.sound)+" "+currentSound;
            else
                text = currentSound.replace(".wav", "");
        }
        if(fl==1)
            button1.setText(text);
        if(fl==2)
            button2.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Material);
        setContentView(LayoutIds.beeperActivity);
        setTitle(getString(StringResources.beeperTitle));

        try {
            // getActionBar can return null under some themes; any failure here is ignored and the
            // screen still works.
            getActionBar().setIcon(DialogResourceIds.beeperIcon);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            
        }

        // The black background and navigation bar need the Lollipop API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Читаем настройки для считывания сохраненных ранее значений
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs != null) {
            try {
                // getString throws ClassCastException if a key holds another type; the error is
                // logged and the defaults stay.
                sound1 = prefs.getString("bpr1", sound1);
                sound2 = prefs.getString("bpr2", sound2);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        // Обработчики выбора напоминалок
        button1 = (Button)findViewById(ViewIds.beeper1Button);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(1, button1);
            }
        });
        button2 = (Button)findViewById(ViewIds.beeper2Button);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(2, button2);
            }
        });

        // Labels are set after the preferences are read so they show the saved choices.
        updateButtonText(1);
        updateButtonText(2);
    }

    @Override
    protected void onDestroy() {
        // Frees a preview left by a dialog still open when the activity is destroyed.
        if (player != null)
            player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuResources.beeperMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == ViewIds.helpItem) {
            // Opens the help page in a browser, with its address built from Logger's base, prefix
            // and suffix.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Logger.baseUrl+Logger.pagePrefix+"168"+Logger.pageSuffix)));
            return true;
        }
        // The action bar's up arrow acts as Back.
        if (id == android.R.id.home)
        {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
