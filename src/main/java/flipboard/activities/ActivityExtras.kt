package flipboard.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.android.RxLifecycleAndroid
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Base fragment of the app's pages: it knows its [FlipboardActivity], publishes its lifecycle for
 * Rx bindings, and its delegates read the values it was created with (the fragment's arguments).
 */
abstract class ActivityExtras : Fragment(), Presenter {

	/**
	 * Reads a string from the fragment's arguments; null when absent.
	 */
	class StringExtra(private val key: String) : ReadOnlyProperty<Fragment, String?> {
		/**
		 * Read on every access; null while the fragment has no arguments or none under the key.
		 */
		override fun getValue(thisRef: Fragment, property: KProperty<*>): String? = thisRef.arguments?.getString(key)
	}

	/**
	 * Reads a boolean from the fragment's arguments; [defaultValue] when absent.
	 */
	class BooleanExtra(private val key: String, private val defaultValue: Boolean = false) : ReadOnlyProperty<Fragment, Boolean> {
		/**
		 * Null arguments and a missing key both give defaultValue.
		 */
		override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean = thisRef.arguments?.getBoolean(key, defaultValue) ?: defaultValue
	}

	/**
	 * The hosting screen, while this fragment is attached to one.
	 */
	val flipboardActivity: FlipboardActivity?
		get() = activity as? FlipboardActivity

	/**
	 * A BehaviorSubject replays the latest event, so a late subscriber still learns the current
	 * state.
	 */
	private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Events on the way up are sent after super, so the fragment is already in that state when
		// subscribers see them.
		lifecycleSubject.onNext(FragmentEvent.ATTACH)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		lifecycleSubject.onNext(FragmentEvent.CREATE)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
	}

	override fun onStart() {
		super.onStart()
		lifecycleSubject.onNext(FragmentEvent.START)
	}

	override fun onResume() {
		super.onResume()
		lifecycleSubject.onNext(FragmentEvent.RESUME)
	}

	override fun onPause() {
		// Events on the way down are sent before super, so bound streams end while the fragment is
		// still in its earlier state.
		lifecycleSubject.onNext(FragmentEvent.PAUSE)
		super.onPause()
	}

	override fun onStop() {
		lifecycleSubject.onNext(FragmentEvent.STOP)
		super.onStop()
	}

	override fun onDestroyView() {
		lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
		super.onDestroyView()
	}

	override fun onDestroy() {
		lifecycleSubject.onNext(FragmentEvent.DESTROY)
		super.onDestroy()
	}

	override fun onDetach() {
		lifecycleSubject.onNext(FragmentEvent.DETACH)
		super.onDetach()
	}

	/**
	 * hide() stops callers from casting back to the subject and sending events of their own.
	 */
	override fun lifecycle(): Observable<FragmentEvent> = lifecycleSubject.hide()

	/**
	 * The stream completes when the given event arrives.
	 */
	override fun <T> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> = RxLifecycle.bindUntilEvent(lifecycleSubject, event)

	/**
	 * Ends at the event that pairs with the current one. For example, a stream bound after START
	 * ends at STOP, and one bound after CREATE ends at DESTROY.
	 */
	override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(lifecycleSubject)
}
