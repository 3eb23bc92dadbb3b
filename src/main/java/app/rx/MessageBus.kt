package app.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Serialized bus that publishes enum-typed messages to its observers.
 */
class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {
  /**
   * Every posted message carries an enum value that observers can switch on.
   */
  abstract class Message<M : Enum<*>>(val message: M)

  /**
   * Serialized so post is safe from any thread; messages go only to observers subscribed at the
   * time.
   */
  private val subject = PublishSubject.create<T>().toSerialized()

  fun post(message: T) {
    subject.onNext(message)
  }

  fun asObservable(): Observable<T> {
    return subject
  }
}
