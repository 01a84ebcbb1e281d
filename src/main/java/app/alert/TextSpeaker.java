/*
 * Speaks text through the platform TextToSpeech engine, with all state held in static fields.
 * initTts or initTtsWithEngine builds the engine, and its asynchronous onInit callback sets
 * initialized once a language is accepted. speakNow, speakQueued, speak and speakPending call the
 * engine directly. queueSpeech and speakOrQueue instead put messages on a concurrent queue for a
 * background SpeechThread, which wakes when interrupted out of its long sleep. Each '^' in a
 * message splits it into pieces that are spoken with a short silent gap between them; init must
 * run first, because it creates the queue and the segments array.
 */
package app.alert;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.ErrorLogger;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TextSpeaker {

  /**
   * Messages waiting for SpeechThread, in the order they were added; it is created only in init,
   * so the queueing methods fail and only log until init has run.
   */
  private static Queue<String> queue;
  private static boolean running;
  /**
   * True only while SpeechThread is parked in its sleep; producers interrupt the thread only in
   * that state, to make it drain the queue again.
   */
  private static boolean waiting;
  /**
   * Set true only by a successful onInit whose language the engine accepted, and cleared at the
   * start of every rebuild, so isReady stays false while setup is pending.
   */
  static boolean initialized;
  private static Thread speaker;
  public static TextToSpeech tts;
  /**
   * Three slots that init creates and speakPending speaks and then empties.
   */
  public static String[] segments;
  /**
   * Read only by isBusy, where it counts the engine as available even while it is speaking.
   */
  public static boolean interruptible;
  public static boolean enabled;

  /**
   * Launches the check-voice-data activity only if some activity can handle it; its result comes
   * back to the activity under request code 45, and failures are only logged.
   */
  public static void checkTtsData() {

    try {
      Intent check = new Intent();
      check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

      if (BaseScreen.canHandleIntent(check)) {
        BaseScreen.activity.startActivityForResult(check, 45);
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  public static void clearQueue() {
    try {
      if (queue != null) queue.clear();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * In new-UI legacy mode this hands off to initTtsWithEngine without the install prompt.
   * Otherwise it needs enabled and a non-null setting 3, and it builds a new engine only when
   * reInit is set or none exists, shutting down the old one first.
   */
  public static void initTts(final boolean reInit, final BaseScreen screen) {
    if(QuarotiaDatabase.newUi && QuarotiaDatabase.legacyMode) {
      initTtsWithEngine(reInit, screen, false);
      return;
    }

    if (!enabled || QuarotiaDatabase.getNameOrDefault(3, null) == null) {
      return;
    }

    try {
      if (reInit || tts == null) {
        // Cleared before construction, so isReady reports false until the new engine's onInit
        // succeeds.
        initialized = false;

        if (tts != null) {
          shutdownTts();
        }

        try {
          tts = new TextToSpeech(BaseScreen.activity.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
              initialized = false;
              if (status == TextToSpeech.SUCCESS) {
                try {
                  final Locale locale = getLocale();
                  // The locale tag is stored as setting 2 before the engine is asked to use it, so
                  // it is stored even when the language is later rejected.
                  QuarotiaDatabase.setSettingNote(2, locale.toLanguageTag());

                  final int code = tts.setLanguage(locale);
                  // On missing or unsupported language data the install activity is opened and
                  // initialized stays false.
                  if (code == TextToSpeech.LANG_MISSING_DATA || code == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language is not supported.
                    try {
                      Intent install = new Intent();
                      install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                      BaseScreen.activity.startActivityForResult(install, 29);

                    } catch (Exception error) {
                      ErrorLogger.log(error);
                    }

                  } else {
                    enabled = true;
                    initialized = true;
                    // Queues 5 ms of silence with utterance id "." behind whatever is already
                    // pending.
                    tts.playSilentUtterance(5, TextToSpeech.QUEUE_ADD, ".");
                  }
                } catch (Exception e) {
                  ErrorLogger.log(e);
                }
              }

              // The screen is notified after every init attempt, whether or not it succeeded, so
              // it can check isReady.
              if (screen != null) screen.onEvent(24582035);
            }
          }, QuarotiaDatabase.getNameOrDefault(0, "com.google.android.tts"));

        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Does nothing unless legacy mode is on, and creates nothing when getTtsEngine returns null. The
   * language comes from getLanguage, or the device default when that is null. The install-data
   * activity opens only when interactive is true, so silent rebuilds never start an activity.
   */
  public static void initTtsWithEngine(final boolean reInit, final BaseScreen screen, boolean interactive) {
    if(!QuarotiaDatabase.legacyMode)
      return;

    try {
      final String engine = QuarotiaDatabase.getTtsEngine(false);
      if (engine != null && (reInit || tts == null)) {
        initialized = false;

        if (tts != null) {
          shutdownTts();
        }

        try {
          tts = new TextToSpeech(BaseScreen.activity.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
              initialized = false;

              if (status == TextToSpeech.SUCCESS) {
                try {
                  final String languageTag = QuarotiaDatabase.getLanguage(false);
                  final Locale locale = languageTag != null ? Locale.forLanguageTag(languageTag) : Locale.getDefault();

                  final int code = tts.setLanguage(locale);
                  if (code == TextToSpeech.LANG_MISSING_DATA || code == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language is not supported.
                    try {
                      if (interactive) {
                        Intent install = new Intent();
                        install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        BaseScreen.activity.startActivityForResult(install, 29);
                      }

                    } catch (Exception error) {
                      ErrorLogger.log(error);
                    }

                  } else {
                    enabled = true;
                    initialized = true;
                    tts.playSilentUtterance(5, TextToSpeech.QUEUE_ADD, ".");
                  }
                } catch (Exception e) {
                  ErrorLogger.log(e);
                }
              }

              if (screen != null) screen.onEvent(24582035);
            }
          }, engine);

        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Clearing running makes SpeechThread leave its loop once it is woken, and the interrupt is sent
   * only if it is parked. Dropping the reference lets the next queueSpeech or speakOrQueue start a
   * fresh thread, and pending messages are discarded.
   */
  public static void stop() {
    try {
      running = false;
      if (speaker != null && waiting) {
        speaker.interrupt();
      }

      speaker = null;
      waiting = false;
      if (queue != null) queue.clear();
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
  }

  public static void init() {
    tts = null;
    enabled = true;
    segments = new String[3];
    queue = new ConcurrentLinkedQueue<String>();
  }

  /**
   * True only when an engine exists and its onInit accepted a language.
   */
  public static boolean isReady() {
    return tts != null && initialized;
  }

  /**
   * Uses stored setting 1 as a language tag, and falls back to the device default when the setting
   * is absent or reading it throws.
   */
  public static Locale getLocale() {
    try {
      final String languageTag = QuarotiaDatabase.getNameOrDefault(1, null);
      if (languageTag != null) {
        return Locale.forLanguageTag(languageTag);
      }
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
    return Locale.getDefault();
  }

  public static void shutdownTts() {
    try {
      if (tts != null) {
        tts.shutdown();
        tts = null;
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Starts SpeechThread when none is running. When messages holds key, its text is moved to the
   * queue and removed from messages, so each entry is queued once. For any key other than -1 the
   * counter at key % 10 is decremented, so key 23 decrements segment[3]. An absent key queues
   * nothing.
   */
  public static void queueSpeech(SparseArray<String> messages, int key, int[] segment) {
    try {
      if (speaker == null || !running) {
        running = true;
        waiting = false;
        speaker = new SpeechThread();
        speaker.start();
      }

      final int index = messages.indexOfKey(key);
      if (index >= 0) {
        queue.add(messages.valueAt(index));
        messages.removeAt(index);

        if (key != -1) segment[key % 10]--;

        running = true;

        // The thread drains the queue only on entering its loop or after an interrupt, so a parked
        // thread must be woken here.
        if (waiting) {
          speaker.interrupt();
        }
      }

    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * QUEUE_FLUSH drops anything pending in the engine, but the message itself is discarded without
   * notice while the engine is speaking.
   */
  public static void speakNow(String message) {
    if (message != null) {
      try {
        if (tts != null && !tts.isSpeaking()) {

          tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
  }

  /**
   * Appends to the engine's queue, but as in speakNow the message is dropped while the engine is
   * speaking.
   */
  public static void speakQueued(String message) {
    if (message != null) {
      try {
        if (tts != null && !tts.isSpeaking()) {

          tts.speak(message, TextToSpeech.QUEUE_ADD, null, null);
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
  }

  /**
   * An idle engine gets the message at once. A speaking engine's message goes through
   * SpeechThread, which later appends it to the engine queue, so nothing is lost while the engine
   * is busy. Without an engine the message is dropped.
   */
  public static void speakOrQueue(String message) {
    if (message != null) {
      try {
        if (tts != null) {

          if (!tts.isSpeaking()) {
            tts.speak(message, TextToSpeech.QUEUE_ADD, null, null);

          } else {
            if (speaker == null || !running) {
              running = true;
              waiting = false;
              speaker = new SpeechThread();
              speaker.start();
            }

            queue.add(message);
            if (waiting) {
              speaker.interrupt();
            }
          }
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
  }

  /**
   * True when an engine exists and it is either idle or interruptible is set.
   */
  public static boolean isBusy() {
    return (tts != null && (!tts.isSpeaking() || interruptible));
  }

  /**
   * The first non-null slot flushes the engine queue, and each later one follows 5 ms of silence.
   * Every slot is nulled after it is read, so {"A", null, "B"} speaks A, then a pause, then B, and
   * leaves all three slots empty.
   */
  public static void speakPending() {
    try {
      final String[] segs = segments;
      final int len = segs.length;
      int i = 0, n = 0;
      boolean first = true;

      for (; i < len; i++) {
        String message = segs[i];
        if (message != null) {

          if (first) {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
            first = false;

          } else {
            tts.playSilentUtterance(5, TextToSpeech.QUEUE_ADD, ".");
            tts.speak(message, TextToSpeech.QUEUE_ADD, null, null);
          }
        }

        segments[n] = null;
        n++;
      }
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
  }

  /**
   * Splits on the caret, escaped because a bare '^' is a regex anchor, so "Go^Rest" queues "Go", 5
   * ms of silence, then "Rest". Unlike speakPending, it never flushes what the engine already has
   * queued.
   */
  public static void speak(String message) {
    if (message != null) {
      try {
        final String[] segs = message.split("\\^");
        final int len = segs.length;
        int i = 0, n = 0;
        boolean first = true;

        for (; i < len; i++) {
          String str = segs[i];

          if (str != null) {
            if (first) {
              tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
              first = false;

            } else {
              tts.playSilentUtterance(5, TextToSpeech.QUEUE_ADD, ".");
              tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
            }
          }

          segs[n] = null;
          n++;
        }
      } catch (Exception error) {
        ErrorLogger.log(error);
      }
    }
  }

  /**
   * Returns true when no activity handles the check action, and also when the check itself throws.
   */
  public static boolean isTtsDataMissing() {
    boolean checkTts = true;
    try {
      checkTts = !BaseScreen.canHandleAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    } catch (Exception error) {
      ErrorLogger.log(error);
    }
    return checkTts;
  }

  /**
   * Loops while running. It drains every queued message, splitting each on '^' the same way speak
   * does, then sleeps without end. A producer's interrupt throws out of the sleep, clears waiting,
   * and sends the loop back to drain again. When the loop ends it clears the shared thread
   * reference.
   */
  private static class SpeechThread extends Thread {

    @Override
    public final void run() {

      while (running) {

        try {
          // process the queue
          while (!queue.isEmpty()) {
            final String msg = queue.remove();
            final String[] segs = msg.split("\\^");
            final int len = segs.length;
            int i = 0;
            boolean first = true;

            for (; i < len; i++) {
              final String str = segs[i];

              if (str != null) {
                if (first) {
                  tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
                  first = false;

                } else {
                  tts.playSilentUtterance(5, TextToSpeech.QUEUE_ADD, ".");
                  tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
                }
              }
            }
          }

          // Set just before sleeping, so producers know an interrupt is needed to wake the thread.
          waiting = true;
          // pause
          Thread.sleep(Long.MAX_VALUE);

        } catch (Exception error) {
          waiting = false;
        }
      }

      speaker = null;
    }
  }
}
