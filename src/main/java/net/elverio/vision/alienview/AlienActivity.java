/*
 * Runs the app's single screen: a camera preview with a touchable filter overlay, and an info page
 * reached from the options menu. At creation it reads the "soundOn" row of the "settings" table
 * into SoundPrefs. At stop it writes the current flag back to that row. viewState records which
 * page is showing. The menu and the Back key both read it to choose between the camera and the
 * info page.
 */
package net.elverio.vision.alienview;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AlienActivity extends Activity {
  private static final int FULLSCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN;
  private static final int VIEW_CAMERA = 0;
  private static final int VIEW_INFO = 1;
  /**
   * VIEW_CAMERA or VIEW_INFO. Set by showCamera and by the about item, and read when the menu is
   * prepared and when a key is pressed.
   */
  private int viewState = VIEW_CAMERA;
  private CameraPreview cameraView;
  private SettingsStore settings;
  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Both window settings come before any content is set, because requestWindowFeature must be
      // called before setContentView, which showCamera calls at the end of onCreate.
      getWindow().setFlags(FULLSCREEN, FULLSCREEN);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      settings = new SettingsStore(this);
      settings.dbHelper = new SettingsDbHelper(settings, settings.context);
      settings.db = settings.dbHelper.getWritableDatabase();
      // Asks for the "key" and "value" columns in that order, so getString(1) reads the value.
      Cursor cursor = settings.db.query("settings", new String[]{"key", "value"}, "key=?", new String[]{"soundOn"}, null,
              null, null);

      // Sound defaults to on when there is no row or the value is null. Any stored text other than
      // "true" turns it off, so a stored "false" gives false.
      boolean newSetting = true;
      if(cursor != null && cursor.getCount() > 0){
          cursor.moveToFirst();
          String value = cursor.getString(1);
          newSetting = value == null || "true".equals(value);
      }
      if (cursor != null) {
          cursor.close();
      }
      SoundPrefs.setSoundOn(newSetting);
      // Lets the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      cameraView = new CameraPreview(this);
      // The overlay is a DrawOnTop, which acts as its own touch listener and cycles filters on
      // taps that miss every button.
      cameraView.getOverlayView().setOnTouchListener((DrawOnTop) cameraView.getOverlayView());
      showCamera();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.viewmenu, menu);
      // The check mark is taken from the live sound flag each time the menu is built.
      menu.findItem(R.id.sound).setChecked(SoundPrefs.isSoundOn());
      return true;
  }
  
  @Override
  protected void onDestroy(){
      super.onDestroy();
      settings.dbHelper.close();
      // The frame pool's threads and the unused player would otherwise outlive the activity.
      cameraView.drawView.executor.shutdown();
      if (cameraView.drawView.player != null) {
          cameraView.drawView.player.release();
      }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
      // From the info page, Back returns to the camera and consumes the key. In any other case the
      // default handling runs.
      if(viewState ==  VIEW_INFO && keyCode == KeyEvent.KEYCODE_BACK){
          /* We're going back to the camera view */
          showCamera();
          return true;
      }
      return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Stays false for ids not listed, so the framework may pass the item on to other handlers.
      boolean ret = false;
      switch (item.getItemId()) {
          case R.id.back:
              showCamera();
              ret = true;
              break;
          case R.id.about:
              // Replacing the content removes the camera view and its overlay from the window.
              // showCamera adds both back.
              setContentView(R.layout.info);
              TextView textView = findViewById(R.id.furfur);
              Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
              textView = findViewById(R.id.elverio);
              Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
              textView = findViewById(R.id.dafont);
              Linkify.addLinks(textView, Linkify.WEB_URLS);
              textView = findViewById(R.id.ycrcb);
              Linkify.addLinks(textView, Linkify.WEB_URLS);
              ret = true;
              viewState = VIEW_INFO;
              break;
          case R.id.sound:
              // Checkable menu items do not toggle themselves, so the check mark is flipped here
              // together with SoundPrefs.
              if (item.isChecked()) {
                  SoundPrefs.mute();
                  item.setChecked(false);
              } else{
                  SoundPrefs.unmute();
                  item.setChecked(true);
              }
              ret = true;
              break;
      }
      return ret;
  }

  @Override
  public void onOptionsMenuClosed(Menu menu) {
      super.onOptionsMenuClosed(menu);
      switch (viewState) {
          case VIEW_CAMERA:
              break;
          case VIEW_INFO:
              break;
          default:
              break;
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      // Only one of about and back is visible at a time: about on the camera page, back on the
      // info page.
      switch (viewState) {
          case VIEW_CAMERA:
              menu.findItem(R.id.about).setVisible(true);
              menu.findItem(R.id.back).setVisible(false);
              break;
          case VIEW_INFO:
              menu.findItem(R.id.about).setVisible(false);
              menu.findItem(R.id.back).setVisible(true);
              break;

          default:
              break;
      }
      return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onStop(){
      super.onStop();
      // The flag is saved on every stop, so a change made from the menu survives a restart.
      boolean soundOn = SoundPrefs.isSoundOn();
      String value = soundOn ? "true" : "false";

      Cursor cursor = settings.db.query("settings", new String[]{"key", "value"}, "key=?", new String[]{"soundOn"}, null,
              null, null);
      // If the row exists it is updated, otherwise it is inserted, so repeated stops rewrite the
      // same row instead of adding more. The cursor is only used for this existence check and is
      // closed before writing.
      if (cursor != null && cursor.getCount() > 0) {
          cursor.close();
          ContentValues values = new ContentValues();
          values.put("key", "soundOn");
          values.put("value", value);
          settings.db.update("settings", values, "key= ?", new String[]{"soundOn"});
      } else {
          if (cursor != null) {
              cursor.close();
          }
          ContentValues values = new ContentValues();
          values.put("key", "soundOn");
          values.put("value", value);
          settings.db.insert("settings", null, values);
      }
  }
 
  /**
   * Returns the drawView of the activity to the current configured setting : Camera.
   */
  private void showCamera(){
      // setContentView drops whatever was shown, including the info layout. The overlay is then
      // stacked over the preview as a second view.
      setContentView(cameraView);
      addContentView(cameraView.getOverlayView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      viewState = VIEW_CAMERA;
  }
}
