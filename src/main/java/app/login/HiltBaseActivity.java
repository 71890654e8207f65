package app.login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.injection.ActivityMembersInjector;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class HiltBaseActivity extends FragmentActivity implements GeneratedComponentManagerHolder {
    /**
     * Volatile so the double-checked lazy init in componentManager() publishes a fully built
     * manager to other threads.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean extrasCreated = false;

    public SavedStateHandleHolder savedStateHandleHolder;

    public HiltBaseActivity() {
        // HomeActivity's switch id. Injection waits until a context is available.
        this(8);
    }

    /**
     * The other activities' Hilt_ superclasses pass their own switch id.
     */
    protected HiltBaseActivity(int switchId) {
        addOnContextAvailableListener(new ActivityMembersInjector(this, switchId));
    }

    @Override
    public final ActivityComponentManager componentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hilt state is set up only when the Application hosts a generated component; otherwise
        // nothing is set up.
        if (getApplication() instanceof GeneratedComponentManager) {
            // The real library keeps the retained component's SavedStateHandleHolder: it gets the
            // activity's creation extras while it is still invalid.
            componentManager().initSavedStateHandleHolders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when nothing asked for the component.
        if (componentManager != null) {
            componentManager().clearSavedStateHandleHolders();
        }
    }
}
