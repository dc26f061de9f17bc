// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/** An event queue of its own, whose events the caller may take and dispatch. */
public class IdeEventQueue extends EventQueue {
  private static volatile IdeEventQueue instance;

  public static IdeEventQueue getInstance() {
    if (instance == null) {
      synchronized (IdeEventQueue.class) {
        if (instance == null) instance = new IdeEventQueue();
      }
    }
    return instance;
  }

  @Override
  public void dispatchEvent(AWTEvent event) { super.dispatchEvent(event); }
}
