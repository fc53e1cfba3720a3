package app.installations;

import app.async.AsyncResult;

import com.google.firebase.installations.g_2;

/**
 * Both lookups return AsyncResult handles, so results arrive only after completion.
 */
public interface InstallationsApi {

  /** Returns the installation ID. */
  AsyncResult<String> getId();

  /**
   * Returns a token for the installation.
   *
   * @param forceRefresh whether to force a refresh of the token
   */
  AsyncResult<g_2> getToken(boolean forceRefresh);
}
