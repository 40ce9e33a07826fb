/*
 * Holds the views of the company details form: edit fields with their TextInputLayout wrappers, a
 * few unwrapped edit fields, the send-type dropdown, a checkbox, a status text, a progress bar,
 * four buttons, a NestedScrollView and the LinearLayouts edfLayout and noDataLayout. inflate
 * builds the tree from org_fragment_layout and hands it to bind, which finds every view by id in a
 * fixed order and throws on the first one missing. The private constructor only stores what bind
 * found, so a built binding has every field set.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds org_fragment_layout, the company details form of the finance screen.
 */
public final class OrgFragmentLayoutBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts its argument to RelativeLayout, so a different root
   * element in the layout fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * One of the four buttons (act, invoice, repeat, save) bound as android.widget.Button; any
   * subclass of Button in the layout, such as a MaterialButton, also satisfies this type.
   */
  @NonNull
  public final Button actButton;

  @NonNull
  public final MaterialCheckBox agreeCheck;

  /**
   * Edit fields and their TextInputLayout wrappers are separate fields with separate ids; both
   * must be present in the layout, so removing a wrapper such as bank_layout makes bind throw even
   * if bank_edit remains.
   */
  @NonNull
  public final TextInputEditText bankEdit;

  @NonNull
  public final TextInputLayout bankLayout;

  @NonNull
  public final TextInputEditText bikEdit;

  @NonNull
  public final TextInputLayout bikLayout;

  @NonNull
  public final TextInputEditText cityEdit;

  @NonNull
  public final TextInputLayout cityLayout;

  /**
   * Typed as NestedScrollView; the assignment in bind casts to the declared type, so if the layout
   * element is not a NestedScrollView or subclass, bind throws ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public final NestedScrollView dataLayout;

  @NonNull
  public final TextInputEditText directorNameEdit;

  @NonNull
  public final TextInputLayout directorNameLayout;

  @NonNull
  public final LinearLayout edfLayout;

  @NonNull
  public final TextInputEditText emailEdit;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText houseEdit;

  @NonNull
  public final TextInputLayout houseLayout;

  @NonNull
  public final TextInputEditText indexEdit;

  @NonNull
  public final TextInputLayout indexLayout;

  @NonNull
  public final TextInputEditText innEdit;

  @NonNull
  public final TextInputLayout innLayout;

  @NonNull
  public final Button invoiceButton;

  @NonNull
  public final TextInputEditText jobTitleEdit;

  @NonNull
  public final TextInputLayout jobTitleLayout;

  /**
   * kppEdit, officeEdit, phoneEdit and regionEdit have no matching layout field here, so for them
   * only the edit views themselves are required.
   */
  @NonNull
  public final TextInputEditText kppEdit;

  @NonNull
  public final TextInputEditText ksEdit;

  /**
   * Both this and dataLayout are required ids, so neither can be dropped from the layout without
   * bind throwing.
   */
  @NonNull
  public final LinearLayout noDataLayout;

  @NonNull
  public final TextInputEditText officeEdit;

  @NonNull
  public final TextInputEditText ogrnEdit;

  @NonNull
  public final TextInputLayout ogrnLayout;

  @NonNull
  public final TextInputEditText okpoEdit;

  @NonNull
  public final TextInputLayout okpoLayout;

  @NonNull
  public final TextInputEditText orgNameEdit;

  @NonNull
  public final TextInputLayout orgNameLayout;

  @NonNull
  public final TextInputEditText phoneEdit;

  /**
   * The id progress is also used by the journal layout; lookups are scoped to this root, so the
   * names do not clash.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextInputEditText regionEdit;

  @NonNull
  public final Button repeatButton;

  @NonNull
  public final TextInputEditText rsEdit;

  @NonNull
  public final TextInputLayout rsLayout;

  @NonNull
  public final Button saveButton;

  /**
   * Bound as MaterialAutoCompleteTextView rather than as an edit field, so the dropdown methods of
   * AutoCompleteTextView are available on it.
   */
  @NonNull
  public final MaterialAutoCompleteTextView sendType;

  /**
   * Declared as TextView, so any TextView subclass in the layout satisfies the cast in bind.
   */
  @NonNull
  public final TextView statusEdoText;

  @NonNull
  public final TextInputEditText streetEdit;

  @NonNull
  public final TextInputLayout streetLayout;

  /**
   * Private, so bind is the only way to create an instance; its 45 parameters follow the
   * alphabetical order of the ids and must line up with the call at the end of bind.
   */
  private OrgFragmentLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button actButton,
      @NonNull MaterialCheckBox agreeCheck, @NonNull TextInputEditText bankEdit,
      @NonNull TextInputLayout bankLayout, @NonNull TextInputEditText bikEdit,
      @NonNull TextInputLayout bikLayout, @NonNull TextInputEditText cityEdit,
      @NonNull TextInputLayout cityLayout, @NonNull NestedScrollView dataLayout,
      @NonNull TextInputEditText directorNameEdit, @NonNull TextInputLayout directorNameLayout,
      @NonNull LinearLayout edfLayout, @NonNull TextInputEditText emailEdit,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText houseEdit,
      @NonNull TextInputLayout houseLayout, @NonNull TextInputEditText indexEdit,
      @NonNull TextInputLayout indexLayout, @NonNull TextInputEditText innEdit,
      @NonNull TextInputLayout innLayout, @NonNull Button invoiceButton,
      @NonNull TextInputEditText jobTitleEdit, @NonNull TextInputLayout jobTitleLayout,
      @NonNull TextInputEditText kppEdit, @NonNull TextInputEditText ksEdit,
      @NonNull LinearLayout noDataLayout, @NonNull TextInputEditText officeEdit,
      @NonNull TextInputEditText ogrnEdit, @NonNull TextInputLayout ogrnLayout,
      @NonNull TextInputEditText okpoEdit, @NonNull TextInputLayout okpoLayout,
      @NonNull TextInputEditText orgNameEdit, @NonNull TextInputLayout orgNameLayout,
      @NonNull TextInputEditText phoneEdit, @NonNull ProgressBar progress,
      @NonNull TextInputEditText regionEdit, @NonNull Button repeatButton,
      @NonNull TextInputEditText rsEdit, @NonNull TextInputLayout rsLayout,
      @NonNull Button saveButton, @NonNull MaterialAutoCompleteTextView sendType,
      @NonNull TextView statusEdoText, @NonNull TextInputEditText streetEdit,
      @NonNull TextInputLayout streetLayout) {
    // Assigned in parameter order; many neighbouring parameters share the type TextInputEditText
    // or TextInputLayout, so swapping two of them compiles but binds a field to the wrong view.
    this.rootView = rootView;
    this.actButton = actButton;
    this.agreeCheck = agreeCheck;
    this.bankEdit = bankEdit;
    this.bankLayout = bankLayout;
    this.bikEdit = bikEdit;
    this.bikLayout = bikLayout;
    this.cityEdit = cityEdit;
    this.cityLayout = cityLayout;
    this.dataLayout = dataLayout;
    this.directorNameEdit = directorNameEdit;
    this.directorNameLayout = directorNameLayout;
    this.edfLayout = edfLayout;
    this.emailEdit = emailEdit;
    this.emailLayout = emailLayout;
    this.houseEdit = houseEdit;
    this.houseLayout = houseLayout;
    this.indexEdit = indexEdit;
    this.indexLayout = indexLayout;
    this.innEdit = innEdit;
    this.innLayout = innLayout;
    this.invoiceButton = invoiceButton;
    this.jobTitleEdit = jobTitleEdit;
    this.jobTitleLayout = jobTitleLayout;
    this.kppEdit = kppEdit;
    this.ksEdit = ksEdit;
    this.noDataLayout = noDataLayout;
    this.officeEdit = officeEdit;
    this.ogrnEdit = ogrnEdit;
    this.ogrnLayout = ogrnLayout;
    this.okpoEdit = okpoEdit;
    this.okpoLayout = okpoLayout;
    this.orgNameEdit = orgNameEdit;
    this.orgNameLayout = orgNameLayout;
    this.phoneEdit = phoneEdit;
    this.progress = progress;
    this.regionEdit = regionEdit;
    this.repeatButton = repeatButton;
    this.rsEdit = rsEdit;
    this.rsLayout = rsLayout;
    this.saveButton = saveButton;
    this.sendType = sendType;
    this.statusEdoText = statusEdoText;
    this.streetEdit = streetEdit;
    this.streetLayout = streetLayout;
  }

  /**
   * Returns the RelativeLayout given to bind, typed more narrowly than the View that ViewBinding
   * declares.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrgFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrgFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root itself; attaching, when asked,
    // happens on the next lines.
    View root = inflater.inflate(R.layout.org_fragment_layout, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so a layout missing a required id throws here after the view
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose descendants carry these ids, such as one inflated elsewhere;
   * ViewBindings.findChildViewById skips rootView itself and searches only below it.
   */
  @NonNull
  public static OrgFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked in alphabetical order of their names, so when several are missing only the
    // first is reported: with both bank_layout and street_layout gone, the error names
    // bank_layout.
    missingId: {
      // id is set before each lookup so that a break leaves it holding the id that failed.
      id = R.id.act_button;
      Button actButton = ViewBindings.findChildViewById(rootView, id);
      if (actButton == null) {
        break missingId;
      }

      // The cast to MaterialCheckBox happens on assignment, so a plain CheckBox with this id
      // passes the lookup but fails here with ClassCastException.
      id = R.id.agree_check;
      MaterialCheckBox agreeCheck = ViewBindings.findChildViewById(rootView, id);
      if (agreeCheck == null) {
        break missingId;
      }

      id = R.id.bank_edit;
      TextInputEditText bankEdit = ViewBindings.findChildViewById(rootView, id);
      if (bankEdit == null) {
        break missingId;
      }

      // Each wrapper is looked up right after its edit field, following the alphabetical order of
      // the ids, bank_edit before bank_layout.
      id = R.id.bank_layout;
      TextInputLayout bankLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankLayout == null) {
        break missingId;
      }

      id = R.id.bik_edit;
      TextInputEditText bikEdit = ViewBindings.findChildViewById(rootView, id);
      if (bikEdit == null) {
        break missingId;
      }

      id = R.id.bik_layout;
      TextInputLayout bikLayout = ViewBindings.findChildViewById(rootView, id);
      if (bikLayout == null) {
        break missingId;
      }

      id = R.id.city_edit;
      TextInputEditText cityEdit = ViewBindings.findChildViewById(rootView, id);
      if (cityEdit == null) {
        break missingId;
      }

      id = R.id.city_layout;
      TextInputLayout cityLayout = ViewBindings.findChildViewById(rootView, id);
      if (cityLayout == null) {
        break missingId;
      }

      id = R.id.data_layout;
      NestedScrollView dataLayout = ViewBindings.findChildViewById(rootView, id);
      if (dataLayout == null) {
        break missingId;
      }

      id = R.id.director_name_edit;
      TextInputEditText directorNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (directorNameEdit == null) {
        break missingId;
      }

      id = R.id.director_name_layout;
      TextInputLayout directorNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (directorNameLayout == null) {
        break missingId;
      }

      id = R.id.edf_layout;
      LinearLayout edfLayout = ViewBindings.findChildViewById(rootView, id);
      if (edfLayout == null) {
        break missingId;
      }

      id = R.id.email_edit;
      TextInputEditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.house_edit;
      TextInputEditText houseEdit = ViewBindings.findChildViewById(rootView, id);
      if (houseEdit == null) {
        break missingId;
      }

      id = R.id.house_layout;
      TextInputLayout houseLayout = ViewBindings.findChildViewById(rootView, id);
      if (houseLayout == null) {
        break missingId;
      }

      id = R.id.index_edit;
      TextInputEditText indexEdit = ViewBindings.findChildViewById(rootView, id);
      if (indexEdit == null) {
        break missingId;
      }

      id = R.id.index_layout;
      TextInputLayout indexLayout = ViewBindings.findChildViewById(rootView, id);
      if (indexLayout == null) {
        break missingId;
      }

      id = R.id.inn_edit;
      TextInputEditText innEdit = ViewBindings.findChildViewById(rootView, id);
      if (innEdit == null) {
        break missingId;
      }

      id = R.id.inn_layout;
      TextInputLayout innLayout = ViewBindings.findChildViewById(rootView, id);
      if (innLayout == null) {
        break missingId;
      }

      id = R.id.invoice_button;
      Button invoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (invoiceButton == null) {
        break missingId;
      }

      id = R.id.job_title_edit;
      TextInputEditText jobTitleEdit = ViewBindings.findChildViewById(rootView, id);
      if (jobTitleEdit == null) {
        break missingId;
      }

      id = R.id.job_title_layout;
      TextInputLayout jobTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobTitleLayout == null) {
        break missingId;
      }

      id = R.id.kpp_edit;
      TextInputEditText kppEdit = ViewBindings.findChildViewById(rootView, id);
      if (kppEdit == null) {
        break missingId;
      }

      id = R.id.ks_edit;
      TextInputEditText ksEdit = ViewBindings.findChildViewById(rootView, id);
      if (ksEdit == null) {
        break missingId;
      }

      id = R.id.no_data_layout;
      LinearLayout noDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (noDataLayout == null) {
        break missingId;
      }

      id = R.id.office_edit;
      TextInputEditText officeEdit = ViewBindings.findChildViewById(rootView, id);
      if (officeEdit == null) {
        break missingId;
      }

      id = R.id.ogrn_edit;
      TextInputEditText ogrnEdit = ViewBindings.findChildViewById(rootView, id);
      if (ogrnEdit == null) {
        break missingId;
      }

      id = R.id.ogrn_layout;
      TextInputLayout ogrnLayout = ViewBindings.findChildViewById(rootView, id);
      if (ogrnLayout == null) {
        break missingId;
      }

      id = R.id.okpo_edit;
      TextInputEditText okpoEdit = ViewBindings.findChildViewById(rootView, id);
      if (okpoEdit == null) {
        break missingId;
      }

      id = R.id.okpo_layout;
      TextInputLayout okpoLayout = ViewBindings.findChildViewById(rootView, id);
      if (okpoLayout == null) {
        break missingId;
      }

      id = R.id.org_name_edit;
      TextInputEditText orgNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (orgNameEdit == null) {
        break missingId;
      }

      id = R.id.org_name_layout;
      TextInputLayout orgNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (orgNameLayout == null) {
        break missingId;
      }

      id = R.id.phone_edit;
      TextInputEditText phoneEdit = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdit == null) {
        break missingId;
      }

      // progress sits between phone_edit and region_edit in the id order; reordering lookups
      // changes only which missing id is reported, not the result when all exist.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.region_edit;
      TextInputEditText regionEdit = ViewBindings.findChildViewById(rootView, id);
      if (regionEdit == null) {
        break missingId;
      }

      id = R.id.repeat_button;
      Button repeatButton = ViewBindings.findChildViewById(rootView, id);
      if (repeatButton == null) {
        break missingId;
      }

      id = R.id.rs_edit;
      TextInputEditText rsEdit = ViewBindings.findChildViewById(rootView, id);
      if (rsEdit == null) {
        break missingId;
      }

      id = R.id.rs_layout;
      TextInputLayout rsLayout = ViewBindings.findChildViewById(rootView, id);
      if (rsLayout == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.send_type;
      MaterialAutoCompleteTextView sendType = ViewBindings.findChildViewById(rootView, id);
      if (sendType == null) {
        break missingId;
      }

      id = R.id.status_edo_text;
      TextView statusEdoText = ViewBindings.findChildViewById(rootView, id);
      if (statusEdoText == null) {
        break missingId;
      }

      id = R.id.street_edit;
      TextInputEditText streetEdit = ViewBindings.findChildViewById(rootView, id);
      if (streetEdit == null) {
        break missingId;
      }

      id = R.id.street_layout;
      TextInputLayout streetLayout = ViewBindings.findChildViewById(rootView, id);
      if (streetLayout == null) {
        break missingId;
      }

      // Reached only after all 44 lookups succeed; the arguments must follow the constructor's
      // order exactly.
      return new OrgFragmentLayoutBinding((RelativeLayout) rootView, actButton, agreeCheck,
          bankEdit, bankLayout, bikEdit, bikLayout, cityEdit, cityLayout, dataLayout,
          directorNameEdit, directorNameLayout, edfLayout, emailEdit, emailLayout, houseEdit,
          houseLayout, indexEdit, indexLayout, innEdit, innLayout, invoiceButton, jobTitleEdit,
          jobTitleLayout, kppEdit, ksEdit, noDataLayout, officeEdit, ogrnEdit, ogrnLayout,
          okpoEdit, okpoLayout, orgNameEdit, orgNameLayout, phoneEdit, progress, regionEdit,
          repeatButton, rsEdit, rsLayout, saveButton, sendType, statusEdoText, streetEdit,
          streetLayout);
    }
    // getResourceName gives the id's full name, such as package:id/street_layout, so the message
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends binding, so no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
