package pl.draterel.store_logger.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.a0;

import unnamed.SettingsActivityCallback;
import unnamed.f2;
import unnamed.hf0;
import unnamed.k72;
import unnamed.sy;
import unnamed.uk1;
import unnamed.w21;

public abstract class Hilt_SettingsActivity extends BaseActivity implements hf0 {
  /**
   * Volatile so that the double-checked read in getComponentManager sees a completely constructed
   * manager.
   */
  public volatile f2 componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public Hilt_SettingsActivity() {
    super();
    registerInjectionListener();
  }

  /**
   * Injects this activity as soon as a context becomes available.
   */
  private void registerInjectionListener() {
    S(new w21() {
      @Override
      public void a(Context context) {
        Hilt_SettingsActivity.this.injectActivity();
      }
    });
  }

  /**
   * Obtains the retained handle from the component manager and initialises it when it reports
   * that it needs to be.
   */
  private void injectIfNeeded() {
    if (getApplication() instanceof hf0) {
      retainedHandle = getComponentManager().b();
      if (retainedHandle.b()) {
        retainedHandle.c(n());
      }
    }
  }

  public uk1 retainedHandle;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The handle is null if the application is not an hf0, since injectIfNeeded then skips the
    // assignment.
    if (retainedHandle != null) {
      retainedHandle.a();
    }
  }

  public final f2 getComponentManager() {
    // The unlocked check is the fast path; rechecking under the lock stops two threads from each
    // creating a manager.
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
  public f2 createComponentManager() {
    return new f2(this);
  }

  /**
   * Injects this activity through its generated injector, at most once.
   */
  public void injectActivity() {
    if (!injected) {
      // The flag is set before the callback runs, so a reentrant injectActivity call returns
      // without injecting again.
      injected = true;
      ((SettingsActivityCallback) e()).onSettingsActivityReady((SettingsActivity) k72.a(this));
    }
  }

  @Override
  public final Object e() {
    return getComponentManager().e();
  }

  @Override
  public a0.c m() {
    return sy.a(this, super.m());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    injectIfNeeded();
  }
}
