package pl.draterel.store_logger.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.a0;

import unnamed.ReportsDetailActivityCallback;
import unnamed.f2;
import unnamed.hf0;
import unnamed.k72;
import unnamed.sy;
import unnamed.uk1;
import unnamed.w21;

public abstract class Hilt_ReportsDetailActivity extends BaseActivity implements hf0 {
  /**
   * Volatile so that the unlocked read in getComponentManager only sees a completely constructed
   * manager.
   */
  public volatile f2 componentManager;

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
    S(new w21() {
      @Override
      public void a(Context context) {
        Hilt_ReportsDetailActivity.this.injectActivity();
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
    // The handle is null whenever the application is not an hf0, since injectIfNeeded then never
    // assigns it.
    if (retainedHandle != null) {
      retainedHandle.a();
    }
  }

  public final f2 getComponentManager() {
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
  public f2 createComponentManager() {
    return new f2(this);
  }

  /**
   * Injects this activity through its generated injector, at most once.
   */
  public void injectActivity() {
    if (!injected) {
      // The flag is set before the callback runs, so a reentrant call to injectActivity returns
      // without injecting twice.
      injected = true;
      ((ReportsDetailActivityCallback) e()).onReportsDetailActivityReady((ReportsDetailActivity) k72.a(this));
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
