package pl.draterel.store_logger.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import unnamed.ReportsActivityCallback;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class Hilt_ReportsActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * Volatile so that the double-checked read in getComponentManager never sees a partly built
   * manager.
   */
  public volatile ActivityComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public Hilt_ReportsActivity() {
    super();
    registerInjectionListener();
  }

  /**
   * Injects this activity as soon as a context becomes available.
   */
  private void registerInjectionListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        Hilt_ReportsActivity.this.injectActivity();
      }
    });
  }

  /**
   * Obtains the retained handle from the component manager and initialises it when it reports
   * that it needs to be.
   */
  private void injectIfNeeded() {
    if (getApplication() instanceof GeneratedComponentManager) {
      retainedHandle = getComponentManager().getSavedStateHandleHolder();
      if (retainedHandle.isInvalid()) {
        retainedHandle.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  public SavedStateHandleHolder retainedHandle;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The handle remains null if the application is not a GeneratedComponentManager, because injectIfNeeded then leaves
    // it unset.
    if (retainedHandle != null) {
      retainedHandle.clear();
    }
  }

  public final ActivityComponentManager getComponentManager() {
    // The first check avoids the lock once the manager exists; rechecking under the lock stops two
    // racing threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates the component manager. Subclasses may override this to supply a different one.
   */
  public ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  /**
   * Injects this activity through its generated injector, at most once.
   */
  public void injectActivity() {
    if (!injected) {
      // The flag is set before the callback, so a reentrant call cannot inject this activity a
      // second time.
      injected = true;
      ((ReportsActivityCallback) generatedComponent()).injectReportsActivity((ReportsActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    injectIfNeeded();
  }
}
