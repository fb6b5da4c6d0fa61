/*
 * Binds the sensor screen's layout, whose root must be a ScrollView. The private constructor looks
 * up every button, card, field, spinner and text view through one shared helper, so the first
 * missing id in the constructor's order throws. Two nested bindings group part of the tree: the
 * alarm-limit block looks up its own children inside its root, and the temperature card only wraps
 * its CardView. Instances come only from inflate or bind.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import pl.draterel.store_logger.R;

/**
 * View Binding class of activity_sensor, written like SettingsBinding: every view is looked up once
 * in bind() and a missing one fails at once.
 */
public final class ActivitySensorBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final Button buttonCancel, buttonCancelSave, buttonDownload, buttonRecording, buttonRecordingContinue,
      buttonRecordingNew, buttonSave;

  @NonNull
  public final CardView card2, cardViewErrors, cardViewRecording;

  @NonNull
  public final CardBinding card1;

  @NonNull
  public final CheckBox checkBoxDeleteData;

  @NonNull
  public final EditText editTextHumidity1, editTextHumidity2, editTextName;

  @NonNull
  public final LayoutAlarmBinding layoutAlarm;

  @NonNull
  public final LinearLayout linearPassword, linearSave;

  @NonNull
  public final Spinner spinnerInterval;

  @NonNull
  public final TextInputLayout textInputLayoutName;

  @NonNull
  public final TextView deviceId, deviceLevel, textViewAddressStart, textViewAddressStart2, textViewAddressStop,
      textViewAddressStop2, textViewArchiveInfo, textViewBLEConfigAlert, textViewBattery, textViewDownload,
      textViewErrors, textViewLastData, textViewRSSI, textViewStart, textViewStart2, textViewStoppedError;

  /**
   * Lookups run in the order written, so when several views are missing the message names only the
   * first, for example buttonCancel before buttonSave.
   */
  private ActivitySensorBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    buttonCancel = find(rootView, R.id.buttonCancel);
    buttonCancelSave = find(rootView, R.id.buttonCancelSave);
    buttonDownload = find(rootView, R.id.buttonDownload);
    buttonRecording = find(rootView, R.id.buttonRecording);
    buttonRecordingContinue = find(rootView, R.id.buttonRecordingContinue);
    buttonRecordingNew = find(rootView, R.id.buttonRecordingNew);
    buttonSave = find(rootView, R.id.buttonSave);
    // card1 and card2 are the temperature and humidity cards.
    card1 = new CardBinding(find(rootView, R.id.cardViewTemp));
    // Unlike card1, this field holds the CardView itself, with no wrapper.
    card2 = find(rootView, R.id.cardViewHum);
    cardViewErrors = find(rootView, R.id.cardViewErrors);
    cardViewRecording = find(rootView, R.id.cardViewRecording);
    checkBoxDeleteData = find(rootView, R.id.checkBoxDeleteData);
    editTextHumidity1 = find(rootView, R.id.editTextHumidity1);
    editTextHumidity2 = find(rootView, R.id.editTextHumidity2);
    editTextName = find(rootView, R.id.editTextName);
    // Built in the middle of the outer lookup sequence, so a failure inside the alarm block stops
    // all the lookups after it.
    layoutAlarm = new LayoutAlarmBinding(find(rootView, R.id.layoutAlarm));
    linearPassword = find(rootView, R.id.linearPassword);
    linearSave = find(rootView, R.id.linearSave);
    spinnerInterval = find(rootView, R.id.spinnerInterval);
    textInputLayoutName = find(rootView, R.id.textInputLayoutName);
    deviceId = find(rootView, R.id.deviceId);
    deviceLevel = find(rootView, R.id.deviceLevel);
    textViewAddressStart = find(rootView, R.id.textViewAddressStart);
    textViewAddressStart2 = find(rootView, R.id.textViewAddressStart2);
    textViewAddressStop = find(rootView, R.id.textViewAddressStop);
    textViewAddressStop2 = find(rootView, R.id.textViewAddressStop2);
    textViewArchiveInfo = find(rootView, R.id.textViewArchiveInfo);
    textViewBLEConfigAlert = find(rootView, R.id.textViewBLEConfigAlert);
    textViewBattery = find(rootView, R.id.textViewBattery);
    textViewDownload = find(rootView, R.id.textViewDownload);
    textViewErrors = find(rootView, R.id.textViewErrors);
    textViewLastData = find(rootView, R.id.textViewLastData);
    textViewRSSI = find(rootView, R.id.textViewRSSI);
    textViewStart = find(rootView, R.id.textViewStart);
    textViewStart2 = find(rootView, R.id.textViewStart2);
    textViewStoppedError = find(rootView, R.id.textViewStoppedError);
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySensorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySensorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated against the parent for layout parameters but not attached by the inflater;
    // attachToParent then adds it, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sensor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySensorBinding bind(@NonNull View rootView) {
    // The cast fails with ClassCastException if the root is not a ScrollView; this is the only
    // path to the private constructor.
    return new ActivitySensorBinding((ScrollView) rootView);
  }

  // Reports a missing view as NullPointerException with its resource name, as SettingsBinding does.
  static <T extends View> T find(View rootView, int id) {
    // The view's type comes from the assignment target, so a view of another type is not reported
    // here but at the caller's assignment, as a ClassCastException.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      // getResourceName gives the full package:type/entry name, so the message points at the exact
      // layout id.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /**
   * The alarm limits part of the form.
   */
  public static final class LayoutAlarmBinding {
    @NonNull
    public final LinearLayout rootView, linearAlarmHum;

    @NonNull
    public final EditText editTextTempHigh, editTextTempLow;

    /**
     * Package-private, so only the enclosing binding creates it, passing the LinearLayout found at
     * layoutAlarm.
     */
    LayoutAlarmBinding(@NonNull LinearLayout rootView) {
      this.rootView = rootView;
      // Searched within this block's root rather than the whole screen, so an id placed outside
      // the block fails here.
      linearAlarmHum = find(rootView, R.id.linearAlarmHum);
      editTextTempHigh = find(rootView, R.id.editTextTempHigh);
      editTextTempLow = find(rootView, R.id.editTextTempLow);
    }

    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }
  }

  /**
   * A value card; its value view is looked up by the screen.
   */
  public static final class CardBinding {
    @NonNull
    public final CardView rootView;

    /**
     * Holds only the card; no child lookup happens, so nothing inside it can fail binding.
     */
    CardBinding(@NonNull CardView rootView) {
      this.rootView = rootView;
    }

    @NonNull
    public CardView getRoot() {
      return rootView;
    }
  }
}
