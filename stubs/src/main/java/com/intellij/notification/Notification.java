// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.notification;

public class Notification {
  private final String content;

  public Notification(String groupId, String title, String content) { this.content = content; }

  public String getContent() { return content; }
}
