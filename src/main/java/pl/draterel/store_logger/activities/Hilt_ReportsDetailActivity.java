package pl.draterel.store_logger.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import unnamed.ReportsDetailActivityCallback;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class Hilt_ReportsDetailActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * Volatile so that the unlocked read in getComponentManager only sees a completely constructed
   * manager.
   */
  public volatile ActivityComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public Hilt_ReportsDetailActivity() {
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
        Hilt_ReportsDetailActivity.this.injectActivity();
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
    // The handle is null whenever the application is not a GeneratedComponentManager, since injectIfNeeded then never
    // assigns it.
    if (retainedHandle != null) {
      retainedHandle.clear();
    }
  }

  public final ActivityComponentManager getComponentManager() {
    // The unlocked check is the fast path; the check under the lock keeps racing threads from
    // creating two managers.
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
      // The flag is set before the callback runs, so a reentrant call to injectActivity returns
      // without injecting twice.
      injected = true;
      ((ReportsDetailActivityCallback) generatedComponent()).injectReportsDetailActivity((ReportsDetailActivity) UnsafeCasts.unsafeCast(this));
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
