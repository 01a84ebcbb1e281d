/*
 * Downloads the file for a path in the background, skipping paths whose local file already exists.
 */
package app.sound;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import app.ui2.ErrorLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLoader implements Runnable{
  /**
   * All FileLoaders share one single-thread executor, so downloads run one after another.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final String path;

  private FileLoader(String path){
    this.path=path;
  }

  public static void enqueue(String path){
    new FileLoader(path).submit();
  }
  private void submit(){
    try {
      // A rejected or failed submission is logged rather than thrown to the caller of enqueue.
      executor.execute(this);
    }catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void run() {
    try {
      File file = QuarotiaDatabase.getDownloadedFile(path);
      // A null result or an existing file means nothing is fetched, so enqueueing an already
      // downloaded path again does nothing.
      if (file != null && !file.exists()) {
        BaseScreen.downloadFile(file, path.replace("https://otologic.jp/", app.info.SoundDownloadTask.host));
      }
    }catch(Exception e) {
      ErrorLogger.log(e);
    }
  }
}
