package st.suite.android.comm.web_socket.model;

import st.suite.android.suitestinstrumentalservice.util.Log;

public class SuitestDriveConfig {
  public String backendSocket;
  public String backendHttpAlive;
  public String remoteId;
  public String appId;
  public String packageName;

  @Override
  public boolean equals(Object obj) {

    // Any field of the argument that is null makes this throw NullPointerException, while a null
    // field on this object only gives false. hashCode is not overridden alongside equals.
    if (obj instanceof SuitestDriveConfig) {

      final SuitestDriveConfig response = (SuitestDriveConfig) obj;

      // Logs both values of each field before comparing, including when they differ.
      Log.debug("backendSocket: " + response.backendSocket + " vs " + this.backendSocket);
      Log.debug("backendHttpAlive: " + response.backendHttpAlive + " vs " + this.backendHttpAlive);
      Log.debug("remoteId: " + response.remoteId + " vs " + this.remoteId);
      Log.debug("appId: " + response.appId + " vs " + this.appId);
      Log.debug("packageName: " + response.packageName + " vs " + this.packageName);

      return response.backendSocket.equals(this.backendSocket) &&
          response.backendHttpAlive.equals(this.backendHttpAlive) &&
          response.remoteId.equals(this.remoteId) &&
          response.appId.equals(this.appId) &&
          response.packageName.equals(this.packageName);
    }

    return false;
  }
}
