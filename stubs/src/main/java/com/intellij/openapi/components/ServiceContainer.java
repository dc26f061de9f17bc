// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Holds the services of the application or of one project: each class is created once, on first request, through a
 * constructor taking (Project, CoroutineScope), (Project), (CoroutineScope) or nothing. Disposable services are
 * disposed with their owner; the coroutine scope is cancelled then.
 */
public final class ServiceContainer {
  private final Project project;
  private final Disposable owner;
  private final Map<Class<?>, CompletableFuture<Object>> services = new HashMap<>();
  private CoroutineScope scope;

  public ServiceContainer(Project project, Disposable owner) {
    this.project = project;
    this.owner = owner;
  }

  public <T> T getService(Class<T> serviceClass) {
    CompletableFuture<Object> created = new CompletableFuture<>();
    CompletableFuture<Object> service;
    synchronized (this) {
      service = services.putIfAbsent(serviceClass, created);
    }
    if (service == null) {
      try {
        Object instance = create(serviceClass);
        if (instance instanceof Disposable d) Disposer.register(owner, d);
        created.complete(instance);
      } catch (RuntimeException | Error e) {
        synchronized (this) { services.remove(serviceClass); }
        created.completeExceptionally(e);
        throw e;
      }
      service = created;
    }
    return serviceClass.cast(service.join());
  }

  private synchronized CoroutineScope scope() {
    // One scope is shared by every service of this container, where IntelliJ gives each service
    // its own child scope.
    if (scope == null) scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    return scope;
  }

  public synchronized void dispose() {
    if (scope != null) CoroutineScopeKt.cancel(scope, null);
    services.clear();
  }

  private Object create(Class<?> c) {
    try {
      for (Constructor<?> ctor : c.getDeclaredConstructors()) {
        Class<?>[] p = ctor.getParameterTypes();
        Object[] args = new Object[p.length];
        boolean fits = true;
        for (int i = 0; i < p.length && fits; i++) {
          if (p[i] == Project.class && project != null) args[i] = project;
          else if (p[i] == CoroutineScope.class) args[i] = scope();
          else fits = false;
        }
        if (fits) {
          ctor.setAccessible(true);
          return ctor.newInstance(args);
        }
      }
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("Cannot create service " + c.getName(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + c.getName(), e);
    }
    throw new IllegalStateException("No suitable constructor for service " + c.getName());
  }
}
