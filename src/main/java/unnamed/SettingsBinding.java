/*
 * Holds direct references to the views of the settings layout so callers reach them without
 * repeated lookups. Either inflate overload builds the layout and passes its root to bind, which
 * looks up each required child by id in a fixed order and constructs the object only when all of
 * them are found. If any lookup returns null, bind reports the first failing id by resource name
 * in a NullPointerException. The constructor just stores what bind found, and getRoot hands back
 * the root LinearLayout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import pl.draterel.store_logger.R;

/**
 * View Binding class
 */
public final class SettingsBinding {
  /**
   * Root of the inflated layout; bind fills it by casting the view it receives, so the layout root
   * must be a LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonEmailTest;

  @NonNull
  public final MaterialButton buttonSettingExport;

  @NonNull
  public final MaterialButton buttonSettingSave;

  @NonNull
  public final MaterialButton buttonSettingsCancel;

  @NonNull
  public final MaterialButton buttonSettingsImport;

  @NonNull
  public final MaterialCardView cardViewArchive;

  @NonNull
  public final MaterialCardView cardViewLBXSettings;

  @NonNull
  public final MaterialCardView cardViewSensorSettings;

  /**
   * Bound from ViewIds.checkBoxAutoSearch; the field name differs from the id name.
   */
  @NonNull
  public final CheckBox autoSearchCheckBox;

  /**
   * Bound from ViewIds.checkBoxClear; the field name differs from the id name.
   */
  @NonNull
  public final CheckBox clearCheckBox;

  @NonNull
  public final CheckBox checkBoxDataFromLbx;

  @NonNull
  public final CheckBox checkBoxNearby;

  /**
   * This and the following edit-text fields come from ids named editLimit and editText..., for
   * example lbxIpEditText from ViewIds.editTextLBXIP, so search by id name when tracing one of
   * them.
   */
  @NonNull
  public final TextInputEditText limitEditText;

  @NonNull
  public final TextInputEditText emailPasswordEditText;

  @NonNull
  public final TextInputEditText emailPortEditText;

  @NonNull
  public final TextInputEditText emailServerEditText;

  @NonNull
  public final TextInputEditText emailUserEditText;

  @NonNull
  public final TextInputEditText lbxIpEditText;

  @NonNull
  public final TextInputEditText lbxPortEditText;

  @NonNull
  public final TextInputEditText nameEditText;

  @NonNull
  public final TextInputEditText proxyLoginEditText;

  @NonNull
  public final TextInputEditText proxyPasswordEditText;

  @NonNull
  public final FrameLayout frameLayout7;

  @NonNull
  public final LinearLayout linearExport;

  @NonNull
  public final LinearLayout linearSave;

  @NonNull
  public final RadioGroup radioGroupPoints;

  @NonNull
  public final RadioGroup radioGroupReqType;

  @NonNull
  public final ScrollView scrollViewSettings;

  /**
   * Bound from ViewIds.spinnerEmailSecurity; spinnerTLS below keeps its id's name.
   */
  @NonNull
  public final Spinner emailSecuritySpinner;

  @NonNull
  public final Spinner spinnerTLS;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textViewPoints;

  @NonNull
  public final TextView textViewRecType;

  public SettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonEmailTest, @NonNull MaterialButton buttonSettingExport,
      @NonNull MaterialButton buttonSettingSave, @NonNull MaterialButton buttonSettingsCancel,
      @NonNull MaterialButton buttonSettingsImport, @NonNull MaterialCardView cardViewArchive,
      @NonNull MaterialCardView cardViewLBXSettings,
      @NonNull MaterialCardView cardViewSensorSettings, @NonNull CheckBox checkBoxAutoSearch,
      @NonNull CheckBox checkBoxClear, @NonNull CheckBox checkBoxDataFromLbx,
      @NonNull CheckBox checkBoxNearby, @NonNull TextInputEditText editLimit,
      @NonNull TextInputEditText editTextEmailPassword,
      @NonNull TextInputEditText editTextEmailPort,
      @NonNull TextInputEditText editTextEmailServer, @NonNull TextInputEditText editTextEmailUser,
      @NonNull TextInputEditText editTextLBXIP, @NonNull TextInputEditText editTextLBXPort,
      @NonNull TextInputEditText editTextName, @NonNull TextInputEditText editTextProxyLogin,
      @NonNull TextInputEditText editTextProxyPassword, @NonNull FrameLayout frameLayout7,
      @NonNull LinearLayout linearExport, @NonNull LinearLayout linearSave,
      @NonNull RadioGroup radioGroupPoints, @NonNull RadioGroup radioGroupReqType,
      @NonNull ScrollView scrollViewSettings, @NonNull Spinner spinnerEmailSecurity,
      @NonNull Spinner spinnerTLS, @NonNull TextView textView17, @NonNull TextView textView6,
      @NonNull TextView textViewPoints, @NonNull TextView textViewRecType) {
    this.rootView = rootView;
    this.buttonEmailTest = buttonEmailTest;
    this.buttonSettingExport = buttonSettingExport;
    this.buttonSettingSave = buttonSettingSave;
    this.buttonSettingsCancel = buttonSettingsCancel;
    this.buttonSettingsImport = buttonSettingsImport;
    this.cardViewArchive = cardViewArchive;
    this.cardViewLBXSettings = cardViewLBXSettings;
    this.cardViewSensorSettings = cardViewSensorSettings;
    this.autoSearchCheckBox = checkBoxAutoSearch;
    this.clearCheckBox = checkBoxClear;
    this.checkBoxDataFromLbx = checkBoxDataFromLbx;
    this.checkBoxNearby = checkBoxNearby;
    this.limitEditText = editLimit;
    this.emailPasswordEditText = editTextEmailPassword;
    this.emailPortEditText = editTextEmailPort;
    this.emailServerEditText = editTextEmailServer;
    this.emailUserEditText = editTextEmailUser;
    this.lbxIpEditText = editTextLBXIP;
    this.lbxPortEditText = editTextLBXPort;
    this.nameEditText = editTextName;
    this.proxyLoginEditText = editTextProxyLogin;
    this.proxyPasswordEditText = editTextProxyPassword;
    this.frameLayout7 = frameLayout7;
    this.linearExport = linearExport;
    this.linearSave = linearSave;
    this.radioGroupPoints = radioGroupPoints;
    this.radioGroupReqType = radioGroupReqType;
    this.scrollViewSettings = scrollViewSettings;
    this.emailSecuritySpinner = spinnerEmailSecurity;
    this.spinnerTLS = spinnerTLS;
    this.textView17 = textView17;
    this.textView6 = textView6;
    this.textViewPoints = textViewPoints;
    this.textViewRecType = textViewRecType;
  }

  /**
   * Returns the same LinearLayout stored at construction, typed narrowly so callers need no cast.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attachment, so the root's layout attributes get no parent to
   * build layout params from.
   */
  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the settings layout, optionally attaches it to the parent and binds it
   */
  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because that makes inflate return the
    // layout's own root rather than parent, which is what bind needs; a non-null parent still
    // supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attaching, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The returned binding wraps this same root instance, so its getRoot returns the view just
    // inflated.
    return bind(root);
  }

  /**
   * Resolves each child in the order the fields are declared, keeping the id being looked up in
   * id, and returns only once every lookup has succeeded.
   */
  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives a break and names the view
    // that was not found.
    int id;
    // The labeled block is left by break on the first null lookup; the successful path returns
    // from inside it, so the code after the block runs only on failure.
    missingId: {
      id = ViewIds.buttonEmailTest;

      // findChildViewById takes its return type from this assignment, so a view that has the id
      // but a different class fails with ClassCastException here instead of reaching the
      // missing-id path.
      MaterialButton buttonEmailTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonEmailTest == null) {
        break missingId;
      }

      id = ViewIds.buttonSettingExport;
      MaterialButton buttonSettingExport = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettingExport == null) {
        break missingId;
      }

      id = ViewIds.buttonSettingSave;
      MaterialButton buttonSettingSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettingSave == null) {
        break missingId;
      }

      id = ViewIds.buttonSettingsCancel;
      MaterialButton buttonSettingsCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettingsCancel == null) {
        break missingId;
      }

      id = ViewIds.buttonSettingsImport;
      MaterialButton buttonSettingsImport = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettingsImport == null) {
        break missingId;
      }

      id = ViewIds.cardViewArchive;
      MaterialCardView cardViewArchive = ViewBindings.findChildViewById(rootView, id);
      if (cardViewArchive == null) {
        break missingId;
      }

      id = ViewIds.cardViewLBXSettings;
      MaterialCardView cardViewLBXSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardViewLBXSettings == null) {
        break missingId;
      }

      id = ViewIds.cardViewSensorSettings;
      MaterialCardView cardViewSensorSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardViewSensorSettings == null) {
        break missingId;
      }

      // The checks run in declaration order, so when several views are missing only the first is
      // reported; if both this one and checkBoxClear are absent, the message names this one.
      id = ViewIds.checkBoxAutoSearch;
      CheckBox checkBoxAutoSearch = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxAutoSearch == null) {
        break missingId;
      }

      id = ViewIds.checkBoxClear;
      CheckBox checkBoxClear = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxClear == null) {
        break missingId;
      }

      id = ViewIds.checkBoxDataFromLbx;
      CheckBox checkBoxDataFromLbx = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxDataFromLbx == null) {
        break missingId;
      }

      id = ViewIds.checkBoxNearby;
      CheckBox checkBoxNearby = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxNearby == null) {
        break missingId;
      }

      id = ViewIds.editLimit;
      TextInputEditText editLimit = ViewBindings.findChildViewById(rootView, id);
      if (editLimit == null) {
        break missingId;
      }

      id = ViewIds.editTextEmailPassword;
      TextInputEditText editTextEmailPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmailPassword == null) {
        break missingId;
      }

      id = ViewIds.editTextEmailPort;
      TextInputEditText editTextEmailPort = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmailPort == null) {
        break missingId;
      }

      id = ViewIds.editTextEmailServer;
      TextInputEditText editTextEmailServer = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmailServer == null) {
        break missingId;
      }

      id = ViewIds.editTextEmailUser;
      TextInputEditText editTextEmailUser = ViewBindings.findChildViewById(rootView, id);
      if (editTextEmailUser == null) {
        break missingId;
      }

      id = ViewIds.editTextLBXIP;
      TextInputEditText editTextLBXIP = ViewBindings.findChildViewById(rootView, id);
      if (editTextLBXIP == null) {
        break missingId;
      }

      id = ViewIds.editTextLBXPort;
      TextInputEditText editTextLBXPort = ViewBindings.findChildViewById(rootView, id);
      if (editTextLBXPort == null) {
        break missingId;
      }

      id = ViewIds.editTextName;
      TextInputEditText editTextName = ViewBindings.findChildViewById(rootView, id);
      if (editTextName == null) {
        break missingId;
      }

      id = ViewIds.editTextProxyLogin;
      TextInputEditText editTextProxyLogin = ViewBindings.findChildViewById(rootView, id);
      if (editTextProxyLogin == null) {
        break missingId;
      }

      id = ViewIds.editTextProxyPassword;
      TextInputEditText editTextProxyPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextProxyPassword == null) {
        break missingId;
      }

      // Each block repeats the same three steps: record the id, look it up, break on null. A view
      // added to the class needs a block here, a field, and a constructor argument in the matching
      // position.
      id = ViewIds.frameLayout7;
      FrameLayout frameLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout7 == null) {
        break missingId;
      }

      id = ViewIds.linearExport;
      LinearLayout linearExport = ViewBindings.findChildViewById(rootView, id);
      if (linearExport == null) {
        break missingId;
      }

      id = ViewIds.linearSave;
      LinearLayout linearSave = ViewBindings.findChildViewById(rootView, id);
      if (linearSave == null) {
        break missingId;
      }

      id = ViewIds.radioGroupPoints;
      RadioGroup radioGroupPoints = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupPoints == null) {
        break missingId;
      }

      id = ViewIds.radioGroupReqType;
      RadioGroup radioGroupReqType = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupReqType == null) {
        break missingId;
      }

      id = ViewIds.scrollViewSettings;
      ScrollView scrollViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewSettings == null) {
        break missingId;
      }

      id = ViewIds.spinnerEmailSecurity;
      Spinner spinnerEmailSecurity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEmailSecurity == null) {
        break missingId;
      }

      id = ViewIds.spinnerTLS;
      Spinner spinnerTLS = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTLS == null) {
        break missingId;
      }

      id = ViewIds.textView17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = ViewIds.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = ViewIds.textViewPoints;
      TextView textViewPoints = ViewBindings.findChildViewById(rootView, id);
      if (textViewPoints == null) {
        break missingId;
      }

      // Last required lookup; reaching the return below means all the lookups returned non-null.
      id = ViewIds.textViewRecType;
      TextView textViewRecType = ViewBindings.findChildViewById(rootView, id);
      if (textViewRecType == null) {
        break missingId;
      }

      // The root cast happens only after every child is found, so a root of another type surfaces
      // as ClassCastException here rather than as a missing-id error; the argument order must
      // match the constructor's parameter list.
      return new SettingsBinding((LinearLayout) rootView, buttonEmailTest, buttonSettingExport,
          buttonSettingSave, buttonSettingsCancel, buttonSettingsImport, cardViewArchive,
          cardViewLBXSettings, cardViewSensorSettings, checkBoxAutoSearch, checkBoxClear,
          checkBoxDataFromLbx, checkBoxNearby, editLimit, editTextEmailPassword, editTextEmailPort,
          editTextEmailServer, editTextEmailUser, editTextLBXIP, editTextLBXPort, editTextName,
          editTextProxyLogin, editTextProxyPassword, frameLayout7, linearExport, linearSave,
          radioGroupPoints, radioGroupReqType, scrollViewSettings, spinnerEmailSecurity,
          spinnerTLS, textView17, textView6, textViewPoints, textViewRecType);
    }
    // Converts the recorded id to its full name in package:type/entry form for the message;
    // getResourceName throws Resources.NotFoundException instead if the id is not a known
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
