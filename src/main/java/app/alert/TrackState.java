/*
 * Holds two tracked entries, each an id, text and flag, where id -1 means the entry is absent.
 * isEnabledFor reads one entry's flag, and hasChanged compares the second entry against the first.
 */
package app.alert;

public class TrackState {

  public long firstId;
  public String firstText;
  public boolean firstFlag;

  public long secondId;
  public String secondText;
  public boolean secondFlag;

  public final boolean isEnabledFor(boolean id) {

    return id && secondId != -1 ? secondFlag : (firstId != -1 && firstFlag);
  }

  public final boolean hasChanged() {

    if (secondId == -1) {
      return false;

    } else if (firstId == -1) {
      return secondFlag;

    } else if (secondId != firstId) {
      return true;

    } else if (secondFlag != firstFlag) {
      return true;

    } else if (secondText != null) {
      // With the same id and flag, the text counts as unchanged when the second ends with the
      // first, for example "ab" against "b".
      return firstText != null ? !secondText.endsWith(firstText) : true;

    } else {
      return firstText != null;
    }
  }
}
