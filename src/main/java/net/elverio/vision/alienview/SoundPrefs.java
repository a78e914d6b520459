/*
 * Keeps a process-wide sound switch and one SoundPool with two slots of short sounds. Constructing
 * SoundPrefs stores the context and makes a new pool; sounds are then loaded into slots by index
 * and played only while the switch is on.
 */
package net.elverio.vision.alienview;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The sound switch and the app's short sounds. The switch is static, so a new SoundPrefs keeps
 * the state AlienActivity loaded from the settings table.
 */
final class SoundPrefs {
  private static boolean soundOn = true;
  private static Context context;
  /**
   * Pool ids of the loaded sounds, indexed by slot, so a slot must be 0 or 1.
   */
  private static final int[] soundIds = new int[2];
  static SoundPool soundPool;

  SoundPrefs(Context context) {
    SoundPrefs.context = context;
    // Each new SoundPrefs replaces the shared pool, so sounds must be loaded again after it; the
    // pool can play as many streams at once as there are slots.
    soundPool = new SoundPool(soundIds.length, AudioManager.STREAM_MUSIC, 0);
  }

  static void setSoundOn(boolean on) {
    soundOn = on;
  }

  static boolean isSoundOn() {
    return soundOn;
  }

  static void mute() {
    soundOn = false;
  }

  static void unmute() {
    soundOn = true;
  }

  static void loadSound(int slot, int resId) {
    // The id stays in its slot for playSound; loading a slot again overwrites it.
    soundIds[slot] = soundPool.load(context, resId, 1);
  }

  void playSound(int slot) {
    if (soundOn) {
      // Plays at full volume on both channels, priority 1, no loop, normal rate.
      soundPool.play(soundIds[slot], 1f, 1f, 1, 0, 1f);
    }
  }
}
