package base

import android.content.Context
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** Hands each response to [onSuccess]; errors stay with the caller's onError. */
abstract class ApiObserver<T : Any>(val context: Context) : Observer<T> {
    abstract fun onSuccess(response: T)

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = onSuccess(t)

    override fun onComplete() {}
}
