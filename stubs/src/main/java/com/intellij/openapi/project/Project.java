// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Project extends UserDataHolder, Disposable {
  String getName();
  String getBasePath();
  <T> T getService(Class<T> serviceClass);
  boolean isDisposed();
}
