package com.qualeto.mimi.model.domain.mobile;

/**
 * One API server of the server list: where to reach it and its rank (lower is tried first).
 */
public class MobileServer {
  private String ip;
  private int port;
  private String domain;
  private int priority;

  MobileServer() {}

  public MobileServer(String ip, int port, String domain, int priority) {
    this.ip = ip;
    this.port = port;
    this.domain = domain;
    this.priority = priority;
  }

  public String getIp() {
    return ip;
  }

  public int getPort() {
    return port;
  }

  public String getDomain() {
    return domain;
  }

  public int getPriority() {
    return priority;
  }

  @Override
  public String toString() {
    return "MobileServer [ip=" + ip + ", port=" + port + ", domain=" + domain + ", priority=" + priority + "]";
  }
}
