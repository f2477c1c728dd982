/*
 * Holds backend socket and HTTP-alive addresses, a remote id, an app id and a package name as
 * public fields, and defines equality over all five. equals logs each pair of values at debug
 * level before comparing. It returns true only when the other object is a SuitestDriveConfig and
 * every field matches by Objects.equals; any other type, including null, gives false.
 */
package st.suite.android.comm.web_socket.model;

import java.util.Objects;

import st.suite.android.suitestinstrumentalservice.util.Log;

public class SuitestDriveConfig {
  public String backendSocket;
  public String backendHttpAlive;
  public String remoteId;
  public String appId;
  public String packageName;

  @Override
  public boolean equals(Object obj) {

    // Null fields compare equal only to null fields. hashCode is not overridden alongside equals.
    if (obj instanceof SuitestDriveConfig) {

      final SuitestDriveConfig other = (SuitestDriveConfig) obj;

      Log.debug("backendSocket: " + other.backendSocket + " vs " + this.backendSocket);
      Log.debug("backendHttpAlive: " + other.backendHttpAlive + " vs " + this.backendHttpAlive);
      Log.debug("remoteId: " + other.remoteId + " vs " + this.remoteId);
      Log.debug("appId: " + other.appId + " vs " + this.appId);
      Log.debug("packageName: " + other.packageName + " vs " + this.packageName);

      return Objects.equals(other.backendSocket, this.backendSocket) &&
          Objects.equals(other.backendHttpAlive, this.backendHttpAlive) &&
          Objects.equals(other.remoteId, this.remoteId) &&
          Objects.equals(other.appId, this.appId) &&
          Objects.equals(other.packageName, this.packageName);
    }

    return false;
  }
}
