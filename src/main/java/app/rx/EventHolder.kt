package app.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Wraps an event;
 * doesn't have last value.
 */
class EventHolder<T : Any> {

  /**
   * Serialized so post may be called from several threads; late subscribers miss earlier values.
   */
  private val subject = PublishSubject.create<T>().toSerialized()

  fun post(value: T) {
    subject.onNext(value)
  }

  fun events(): Observable<T> {
    return subject
  }
}
