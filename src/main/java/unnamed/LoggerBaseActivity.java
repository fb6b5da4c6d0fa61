/*
 * Gives an activity its Hilt activity component and injects it as a ReciversActivity. The
 * constructor registers a context-available listener, so injectActivity runs when the activity
 * first gets its context. The component manager is created lazily, under a lock, on first use.
 * onCreate then fetches the SavedStateHandleHolder and onDestroy clears it, while view models come
 * from Hilt's activity factory wrapped around the default one.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import pl.draterel.store_logger.activities.BaseActivity;
import pl.draterel.store_logger.activities.ReciversActivity;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import androidx.activity.contextaware.OnContextAvailableListener;

/** Hilt base of ReciversActivity (its Hilt_ReciversActivity). */
public abstract class LoggerBaseActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * Written once under componentManagerLock; volatile so that the unlocked first check in
   * getComponentManager sees a fully built manager.
   */
  public volatile ActivityComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Set to true before the injection call, so a second context-available callback skips injecting
   * again.
   */
  public boolean injected = false;

  public LoggerBaseActivity() {
    super();
    registerInjectionListener();
  }

  private void registerInjectionListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        LoggerBaseActivity.this.injectActivity();
      }
    });
  }

  private void injectIfNeeded() {
    // Only when the application itself hosts a generated component; otherwise retainedHandle stays
    // null and onDestroy has nothing to clear.
    if (getApplication() instanceof GeneratedComponentManager) {
      retainedHandle = getComponentManager().getSavedStateHandleHolder();
      // An invalid holder is given the activity's default view-model creation extras.
      if (retainedHandle.isInvalid()) {
        retainedHandle.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  public SavedStateHandleHolder retainedHandle;

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (retainedHandle != null) {
      retainedHandle.clear();
    }
  }

  public final ActivityComponentManager getComponentManager() {
    // Double-checked locking: the common path reads the volatile field without taking
    // componentManagerLock, and the second check stops two threads from each building a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  public void injectActivity() {
    if (!injected) {
      // The flag is set before the cast and injection call.
      injected = true;
      ((ReciversActivityCallback) generatedComponent()).injectReciversActivity((ReciversActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's factory wraps the superclass default factory rather than replacing it.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    injectIfNeeded();
  }
}
