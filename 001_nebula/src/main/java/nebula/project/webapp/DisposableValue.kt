package nebula.project.webapp

import com.intellij.openapi.Disposable

/**
 * A value together with the disposable that owns it; data is null when nothing was produced.
 */
class DisposableValue<T>(val disposable: Disposable, val data: T?)
