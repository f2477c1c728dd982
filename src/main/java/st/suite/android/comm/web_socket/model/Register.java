/*
 * Holds the application id, remote device id, platform and version as public fields; the
 * constructor maps applicationId to appId and deviceId to remoteId.
 */
package st.suite.android.comm.web_socket.model;

public class Register {

  public String appId;
  public String remoteId;
  public String platform;
  public String version;

  public Register(String applicationId, String deviceId, String platform, String version) {
    this.appId = applicationId;
    this.remoteId = deviceId;
    this.platform = platform;
    this.version = version;
  }
}
