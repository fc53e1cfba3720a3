package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

/**
 * Both lookups return Task handles, so results arrive only after completion.
 */
public interface InstallationsApi {

  /** Returns the installation ID. */
  Task<String> getId();

  /**
   * Returns a token for the installation.
   *
   * @param forceRefresh whether to force a refresh of the token
   */
  Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
