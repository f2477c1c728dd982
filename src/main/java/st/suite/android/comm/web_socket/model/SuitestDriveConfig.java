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

      final SuitestDriveConfig response = (SuitestDriveConfig) obj;

      // Logs both values of each field before comparing, including when they differ.
      Log.debug("backendSocket: " + response.backendSocket + " vs " + this.backendSocket);
      Log.debug("backendHttpAlive: " + response.backendHttpAlive + " vs " + this.backendHttpAlive);
      Log.debug("remoteId: " + response.remoteId + " vs " + this.remoteId);
      Log.debug("appId: " + response.appId + " vs " + this.appId);
      Log.debug("packageName: " + response.packageName + " vs " + this.packageName);

      return Objects.equals(response.backendSocket, this.backendSocket) &&
          Objects.equals(response.backendHttpAlive, this.backendHttpAlive) &&
          Objects.equals(response.remoteId, this.remoteId) &&
          Objects.equals(response.appId, this.appId) &&
          Objects.equals(response.packageName, this.packageName);
    }

    return false;
  }
}
