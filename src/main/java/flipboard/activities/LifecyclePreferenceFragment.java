package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

/**
 * Preference fragment that publishes its lifecycle events to a subject.
 */
public class LifecyclePreferenceFragment extends PreferenceFragment {

    /**
     * Lifecycle events are emitted after super for create, start and resume callbacks, and before
     * super for teardown callbacks. Subscribers therefore see the fragment fully set up, and not
     * yet torn down.
     */
    private final g.b.i0.a_2<d.k.a.d.b_2> lifecycleSubject = g.b.i0.a_2.r();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.b(d.k.a.d.b_2.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.b(d.k.a.d.b_2.CREATE);
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.b(d.k.a.d.b_2.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.b(d.k.a.d.b_2.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.b(d.k.a.d.b_2.DETACH);
        super.onDetach();
    }

    @Override
    public void onPause() {
        lifecycleSubject.b(d.k.a.d.b_2.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.b(d.k.a.d.b_2.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.b(d.k.a.d.b_2.START);
    }

    @Override
    public void onStop() {
        lifecycleSubject.b(d.k.a.d.b_2.STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.b(d.k.a.d.b_2.CREATE_VIEW);
    }
}
